/*
 * Defines a Halo custom extension resource, registered under the GVK below, that records the
 * settlement of an external author's income records. The outer object carries the extension
 * metadata and a spec. getPhaseOrDefault reads the phase from that spec and falls back to the
 * draft constant. Lombok generates the accessors, and equality also compares the superclass
 * fields.
 */
package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.util.StringUtils;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 收益结算单：对一笔或多笔收益流水进行结算，并记录结算阶段。
 *
 * <p>阶段定义（Phase）：
 *  - draft：草稿
 *  - processing：结算中
 *  - settled：已结算
 *  - cancelled：已取消
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "ExternalAuthorSettlement", plural = "externalauthorsettlements", singular = "externalauthorsettlement", group = "knowsphere.dravelor.com", version = "v1alpha1")
public class ExternalAuthorSettlement extends AbstractExtension {

    /** 草稿阶段 */
    public static final String PHASE_DRAFT = "draft";
    /** 结算中阶段 */
    public static final String PHASE_PROCESSING = "processing";
    /** 已结算阶段 */
    public static final String PHASE_SETTLED = "settled";
    /** 已取消阶段 */
    public static final String PHASE_CANCELLED = "cancelled";

    /**
     * Marked required in the schema, yet getPhaseOrDefault still handles a null spec.
     */
    @Schema(requiredMode = REQUIRED)
    private ExternalAuthorSettlementSpec spec;

    /**
     * 获取阶段，默认为 draft
     *
     * @return 结算阶段
     */
    public String getPhaseOrDefault() {
        // hasText treats null, empty and whitespace-only strings as missing, so a phase of "  "
        // yields "draft".
        return (spec != null && StringUtils.hasText(spec.getPhase()))
                ? spec.getPhase() : PHASE_DRAFT;
    }

    @Data
    @Schema(name = "ExternalAuthorSettlementSpec")
    public static class ExternalAuthorSettlementSpec {

        @Schema(description = "外部作者档案名称", requiredMode = REQUIRED)
        private String authorProfileName;

        /**
         * Names of the income record resources this settlement covers.
         */
        @Schema(description = "关联收益流水名称列表")
        private List<String> recordNames;

        /**
         * The minimum of 0 is a schema declaration; nothing in this class checks it.
         */
        @Schema(description = "结算总金额", minimum = "0")
        private BigDecimal totalAmount;

        /**
         * The schema lists the same strings as the PHASE constants above.
         */
        @Schema(description = "结算阶段", allowableValues = {"draft", "processing", "settled", "cancelled"})
        private String phase;

        @Schema(description = "结算单号")
        private String settlementNo;

        @Schema(description = "操作人用户名")
        private String operatorUsername;

        @Schema(description = "备注")
        private String remark;

        @Schema(description = "结算完成时间")
        private Instant settledAt;
    }
}
