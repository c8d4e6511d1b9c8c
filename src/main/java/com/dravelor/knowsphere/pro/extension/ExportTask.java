/*
 * Defines the ExportTask extension for asynchronous order exports. The spec stores the filters and
 * the admin who requested the export. The status tracks the phase and, once the task finishes,
 * either the file location, download name and row count, or an error message. The console download
 * route reads status.filename to name the attachment it sends.
 */
package com.dravelor.knowsphere.pro.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 订单异步导出任务
 * 记录导出条件与生成结果；导出文件在任务完成 24 小时后由 ExportTaskCleanupScheduler 清理。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
        group = "knowsphere.dravelor.com",
        kind = "ExportTask",
        plural = "exporttasks",
        singular = "exporttask",
        version = "v1alpha1"
)
public class ExportTask extends AbstractExtension {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private ExportTaskSpec spec;

    private ExportTaskStatus status;

    @Data
    @Schema(name = "ExportTaskSpec")
    public static class ExportTaskSpec {

        @Schema(description = "导出订单类型", allowableValues = {"order", "exchange"})
        private String orderType;

        @Schema(description = "文件格式", allowableValues = {"xlsx", "csv"})
        private String format;

        @Schema(description = "开始时间（筛选条件）")
        private Instant dateStart;

        @Schema(description = "结束时间（筛选条件）")
        private Instant dateEnd;

        /**
         * This field is named orderStatus here, while the export request calls the same filter
         * status.
         */
        @Schema(description = "订单状态（筛选条件）")
        private String orderStatus;

        @Schema(description = "商品类型（筛选条件）")
        private String productType;

        @Schema(description = "支付渠道（筛选条件）")
        private String paymentChannel;

        @Schema(description = "下单用户名（筛选条件）")
        private String username;

        @Schema(description = "发起导出的管理员用户名")
        private String requestedBy;
    }

    @Data
    @Schema(name = "ExportTaskStatus")
    public static class ExportTaskStatus {

        @Schema(description = "任务阶段", allowableValues = {"processing", "completed", "failed"})
        private String phase;

        @Schema(description = "导出文件路径")
        private String fileKey;

        /**
         * This is the readable name used in the download's Content-Disposition header, as distinct
         * from fileKey, which locates the stored file.
         */
        @Schema(description = "下载文件名")
        private String filename;

        @Schema(description = "导出记录数")
        private Integer totalCount;

        @Schema(description = "失败原因")
        private String errorMessage;

        /**
         * This is set on both success and failure; per the class description, the 24-hour cleanup
         * window is counted from this time.
         */
        @Schema(description = "完成时间（成功或失败）")
        private Instant completedAt;
    }
}
