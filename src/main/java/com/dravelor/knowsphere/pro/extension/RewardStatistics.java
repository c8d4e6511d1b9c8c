/*
 * Defines a Halo custom resource holding reward totals for a single comment, registered in the
 * same group and version as the rating statistics. Lombok supplies accessors and equality that
 * include inherited metadata.
 */
package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 打赏统计聚合实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
    group = "knowsphere.dravelor.com",
    version = "v1alpha1",
    kind = "RewardStatistics",
    plural = "rewardstatistics",
    singular = "rewardstatistic"
)
public class RewardStatistics extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private RewardStatisticsSpec spec;

    @Data
    @Schema(name = "RewardStatisticsSpec")
    public static class RewardStatisticsSpec {

        @Schema(description = "评论名称（Comment Extension name）")
        private String commentName;

        @Schema(description = "总打赏次数")
        private Integer totalCount;

        /**
         * BigDecimal keeps the summed amount exact, avoiding the rounding drift a double would
         * build up over many additions.
         */
        @Schema(description = "总打赏金额")
        private BigDecimal totalAmount;

        @Schema(description = "最后更新时间")
        private Instant lastUpdatedAt;
    }
}
