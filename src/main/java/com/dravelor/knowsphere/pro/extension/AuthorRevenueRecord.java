package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.util.StringUtils;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 创作者收益台账。一条记录对应一个收益拆分行，记录一次订单里
 * 某个内容在某个来源下的某条分账结果。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "knowsphere.dravelor.com", version = "v1alpha1", kind = "AuthorRevenueRecord", plural = "authorrevenuerecords", singular = "authorrevenuerecord")
public class AuthorRevenueRecord extends AbstractExtension {

    public static final String RECIPIENT_INTERNAL = "internal";
    public static final String RECIPIENT_EXTERNAL = "external";
    public static final String RECIPIENT_PLATFORM = "platform";

    public static final String SOURCE_ORDER_PAID = "order_paid";
    public static final String SOURCE_QUESTION_PAID = "question_paid";
    public static final String SOURCE_QUESTION_WATCH_PAID = "question_watch_paid";

    /**
     * The phase string itself is held in the spec, so changing a value here stops existing records
     * from matching it.
     */
    public static final String PHASE_PENDING = "pending";
    public static final String PHASE_WALLET_CREDITED = "wallet_credited";
    public static final String PHASE_WAITING_SETTLEMENT = "waiting_settlement";
    public static final String PHASE_SETTLED = "settled";
    public static final String PHASE_CANCELLED = "cancelled";
    public static final String PHASE_REVERSAL_REQUIRED = "reversal_required";

    /**
     * 平台收益接收标识。作者档案名固定为 {@code "__platform__"}。
     */
    public static final String PLATFORM_PROFILE_NAME = "__platform__";

    @Schema(requiredMode = REQUIRED)
    private AuthorRevenueRecordSpec spec;

    /**
     * 获取业务键，字段不全时返回 null。
     */
    public String getRevenueRecordKey() {
        // A null spec or any blank key field (null, empty or whitespace-only) returns null.
        // Recipient type, amounts and phase are not part of the key, so records differing only in
        // those share one key.
        if (spec == null
                || !StringUtils.hasText(spec.getOrderName())
                || !StringUtils.hasText(spec.getTargetType())
                || !StringUtils.hasText(spec.getTargetName())
                || !StringUtils.hasText(spec.getAuthorProfileName())
                || !StringUtils.hasText(spec.getSourceType())) {
            return null;
        }
        // Joins the fields in a fixed order with "/", e.g. order "o1", type "post", name "p1",
        // profile "__platform__", source "order_paid" give "o1/post/p1/__platform__/order_paid".
        return spec.getOrderName() + "/"
                + spec.getTargetType() + "/"
                + spec.getTargetName() + "/"
                + spec.getAuthorProfileName() + "/"
                + spec.getSourceType();
    }

    /**
     * 获取收益阶段，空值默认为 pending。
     */
    public String getPhaseOrDefault() {
        // Never returns null or blank. A missing spec or a whitespace-only phase reads as pending.
        return (spec == null || !StringUtils.hasText(spec.getPhase()))
                ? PHASE_PENDING
                : spec.getPhase();
    }

    @Data
    @Schema(name = "AuthorRevenueRecordSpec")
    public static class AuthorRevenueRecordSpec {

        @Schema(description = "目标内容类型", requiredMode = REQUIRED)
        private String targetType;

        @Schema(description = "目标内容名称", requiredMode = REQUIRED)
        private String targetName;

        @Schema(description = "订单名称", requiredMode = REQUIRED)
        private String orderName;

        @Schema(description = "作者档案名称", requiredMode = REQUIRED)
        private String authorProfileName;

        @Schema(description = "收益接收者类型", allowableValues = {
                RECIPIENT_INTERNAL, RECIPIENT_EXTERNAL, RECIPIENT_PLATFORM
        }, requiredMode = REQUIRED)
        private String recipientType;

        @Schema(description = "内部作者用户名")
        private String recipientUsername;

        @Schema(description = "收益来源类型", allowableValues = {
                SOURCE_ORDER_PAID, SOURCE_QUESTION_PAID, SOURCE_QUESTION_WATCH_PAID
        }, requiredMode = REQUIRED)
        private String sourceType;

        /**
         * These minimum and maximum values only describe the schema. Nothing in this class checks
         * or clamps the amounts.
         */
        @Schema(description = "分账前总金额", minimum = "0")
        private BigDecimal grossAmount;

        @Schema(description = "收益比例", minimum = "0", maximum = "100")
        private BigDecimal revenueRatio;

        @Schema(description = "应结算金额", minimum = "0")
        private BigDecimal settleAmount;

        /**
         * Not required in the schema. When absent, getPhaseOrDefault treats the record as pending.
         */
        @Schema(description = "收益阶段", allowableValues = {
                PHASE_PENDING,
                PHASE_WALLET_CREDITED,
                PHASE_WAITING_SETTLEMENT,
                PHASE_SETTLED,
                PHASE_CANCELLED,
                PHASE_REVERSAL_REQUIRED
        })
        private String phase;

        @Schema(description = "快照作者展示名")
        private String snapshotAuthorDisplayName;

        @Schema(description = "快照作者角色")
        private String snapshotRole;

        @Schema(description = "备注")
        private String remark;

        @Schema(description = "创建时间")
        private Instant createdAt;
    }
}
