/*
 * Defines the Order extension resource (group knowsphere.dravelor.com, version v1alpha1, plural
 * orders). It pairs a spec, which describes what was bought and how it was paid, with a status,
 * which tracks the order's phase, timestamps and refund amount. Lombok generates the accessors,
 * and equality also compares the inherited extension fields. getStatusOrDefault gives readers a
 * non-null status.
 */
package com.dravelor.knowsphere.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 订单
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
    group = "knowsphere.dravelor.com",
    version = "v1alpha1",
    kind = "Order",
    plural = "orders",
    singular = "order"
)
public class Order extends AbstractExtension {

    /**
     * Required only in the generated schema; the Java field has no default, so it is null until
     * set.
     */
    @Schema(requiredMode = REQUIRED)
    private OrderSpec spec;

    private OrderStatus status;

    /**
     * If status is null, this creates one with phase "pending" and stores it on the order, so
     * later calls and getStatus return that same instance. An existing status is returned as-is,
     * even if its phase is null.
     */
    public OrderStatus getStatusOrDefault() {
        if (status == null) {
            status = new OrderStatus();
            status.setPhase("pending");
        }
        return status;
    }

    @Data
    @Schema(name = "OrderSpec")
    public static class OrderSpec {

        @Schema(description = "订单号", requiredMode = REQUIRED, maxLength = 64)
        private String orderNo;

        @Schema(description = "用户名", requiredMode = REQUIRED)
        private String username;

        /**
         * These allowable values only document the schema; nothing in this class checks the string
         * against them.
         */
        @Schema(description = "商品类型", allowableValues = {"post", "column", "category", "tag", "singlePage",
            "membership", "question"})
        private String productType;

        @Schema(description = "商品ID/名称")
        private String productId;

        @Schema(description = "商品标题")
        private String productTitle;

        @Schema(description = "订单金额", minimum = "0")
        private BigDecimal amount;

        @Schema(description = "实付金额", minimum = "0")
        private BigDecimal paidAmount;

        @Schema(description = "优惠金额", minimum = "0")
        private BigDecimal discountAmount;

        @Schema(description = "使用的优惠券名称")
        private String couponName;

        @Schema(description = "积分抵扣数量", minimum = "0")
        private Integer pointsDeducted;

        @Schema(description = "支付渠道")
        private String paymentChannel;

        @Schema(description = "支付提供方标识")
        private String paymentProviderId;

        @Schema(description = "第三方支付流水号")
        private String paymentNo;

        @Schema(description = "订单过期时间")
        private Instant expiredAt;

        @Schema(description = "备注")
        private String remark;
    }

    @Data
    @Schema(name = "OrderStatus")
    public static class OrderStatus {

        /**
         * Phase is a plain string, so values outside this list are not rejected by this class.
         */
        @Schema(description = "订单状态", allowableValues = {"pending", "initiating", "cancelling", "paying", "paid",
            "completing", "completed", "refunding", "refund_finalizing", "refund_failed", "refunded", "cancelled",
            "expired"})
        private String phase;

        @Schema(description = "关单完成后的目标状态")
        private String closeTargetPhase;

        @Schema(description = "网关下单开始时间，用于崩溃恢复")
        private Instant paymentInitiatedAt;

        @Schema(description = "支付时间")
        private Instant paidAt;

        @Schema(description = "完成时间")
        private Instant completedAt;

        @Schema(description = "退款时间")
        private Instant refundedAt;

        @Schema(description = "退款金额")
        private BigDecimal refundAmount;
    }
}
