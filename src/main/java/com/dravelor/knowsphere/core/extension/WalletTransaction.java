/*
 * Defines a Halo extension resource that records one wallet transaction, registered as kind
 * WalletTransaction in group knowsphere.dravelor.com, version v1alpha1. It carries the metadata
 * inherited from AbstractExtension plus a required spec. Lombok generates accessors, and equality
 * also compares the inherited fields.
 */
package com.dravelor.knowsphere.core.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
    kind = "WalletTransaction",
    group = "knowsphere.dravelor.com",
    version = "v1alpha1",
    plural = "wallettransactions",
    singular = "wallettransaction"
)
public class WalletTransaction extends AbstractExtension {

    /**
     * Required only in the generated OpenAPI schema, since Java itself still allows the field to
     * be null.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private WalletTransactionSpec spec;

    /** 交易类型常量 */
    public static final String TYPE_AUTHOR_REVENUE = "author_revenue";

    @Data
    @Schema(name = "WalletTransactionSpec")
    public static class WalletTransactionSpec {
        @Schema(description = "用户名", requiredMode = Schema.RequiredMode.REQUIRED)
        private String username;

        /**
         * The allowable values only document the schema, so the setter accepts any string. The
         * shared TYPE_AUTHOR_REVENUE constant keeps code and schema spelling in step.
         */
        @Schema(
            description = "交易类型",
            allowableValues = {
                "recharge",
                "spend",
                "refund",
                "gift",
                "redeem",
                "checkin",
                TYPE_AUTHOR_REVENUE,
                "withdrawal_reserve",
                "withdrawal_release",
                "withdrawal"
            }
        )
        private String type;

        @Schema(description = "资产类型", allowableValues = {"balance", "points"})
        private String assetType;

        /**
         * BigDecimal keeps decimal money values exact, unlike double.
         */
        @Schema(description = "交易金额（余额）")
        private BigDecimal amount;

        /**
         * A boxed Integer can be null, which tells an unset value apart from zero.
         */
        @Schema(description = "交易积分")
        private Integer points;

        @Schema(description = "交易前余额")
        private BigDecimal balanceBefore;

        @Schema(description = "交易后余额")
        private BigDecimal balanceAfter;

        @Schema(description = "交易前冻结余额")
        private BigDecimal reservedBalanceBefore;

        @Schema(description = "交易后冻结余额")
        private BigDecimal reservedBalanceAfter;

        @Schema(description = "交易前积分")
        private Integer pointsBefore;

        @Schema(description = "交易后积分")
        private Integer pointsAfter;

        @Schema(description = "关联订单名称")
        private String orderName;

        @Schema(description = "关联卡密名称")
        private String cardName;

        /**
         * This class only stores the key and does not check it for uniqueness.
         */
        @Schema(description = "业务幂等键")
        private String operationKey;

        @Schema(description = "备注")
        private String remark;

        /**
         * An Instant is a zone-free point on the UTC timeline.
         */
        @Schema(description = "交易时间")
        private Instant transactionAt;
    }
}
