/*
 * Defines a Halo extension resource for a points-mall exchange order. The spec records who
 * exchanged which product, its type, the points spent and optional shipping data, and the status
 * holds the order phase plus processing flags. getStatusOrDefault lazily creates a status whose
 * phase depends on the product type and stores it on the object. The is* predicates only read spec
 * or status and never create a default, so their answers can change once getStatusOrDefault has
 * run. OrderPhase pairs each constant with a lowercase code and a Chinese label.
 */
package com.dravelor.knowsphere.pro.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 积分商城兑换订单
 * 记录用户兑换商品的积分消耗和发货信息
 */
@EqualsAndHashCode(callSuper = true)
@Data
@GVK(
        group = "knowsphere.dravelor.com",
        kind = "ExchangeOrder",
        plural = "exchangeorders",
        singular = "exchangeorder",
        version = "v1alpha1"
)
public class ExchangeOrder extends AbstractExtension {

    /**
     * Marked required in the schema, yet every method below checks spec for null before reading
     * it.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private ExchangeOrderSpec spec;

    private ExchangeOrderStatus status;

    /**
     * 获取状态，如果为空则返回默认状态（虚拟商品已完成，实体商品待发货）
     */
    public ExchangeOrderStatus getStatusOrDefault() {
        // The new status is assigned to the field, so it is built once and later calls and the
        // phase checks see it. For example, a VIRTUAL order with no status becomes COMPLETED with
        // completedAt set to the time of that first call.
        if (status == null) {
            status = new ExchangeOrderStatus();
            // 根据商品类型设置默认状态
            if (spec != null && MallProduct.ProductType.VIRTUAL == spec.getProductType()) {
                status.setPhase(OrderPhase.COMPLETED);
                status.setCompletedAt(java.time.Instant.now());
            } else {
                // Also reached when spec or its productType is null, so an order with no type
                // information defaults to awaiting shipment.
                status.setPhase(OrderPhase.PENDING_SHIPMENT);
            }
        }
        return status;
    }

    /**
     * 是否为虚拟商品订单
     */
    public boolean isVirtualOrder() {
        // A null spec or null productType makes both this and isPhysicalOrder false.
        return spec != null && MallProduct.ProductType.VIRTUAL == spec.getProductType();
    }

    /**
     * 是否为实体商品订单
     */
    public boolean isPhysicalOrder() {
        return spec != null && MallProduct.ProductType.PHYSICAL == spec.getProductType();
    }

    /**
     * 是否已完成
     */
    public boolean isCompleted() {
        // Returns false while status is null instead of applying the default, so a virtual order
        // reads as not completed until getStatusOrDefault has been called.
        return status != null && OrderPhase.COMPLETED == status.getPhase();
    }

    /**
     * 是否待发货
     */
    public boolean isPendingShipment() {
        return status != null && OrderPhase.PENDING_SHIPMENT == status.getPhase();
    }

    /**
     * 是否已发货
     */
    public boolean isShipped() {
        return status != null && OrderPhase.SHIPPED == status.getPhase();
    }

    @Data
    @Schema(name = "ExchangeOrderSpec")
    public static class ExchangeOrderSpec {

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "订单号", maxLength = 64)
        private String orderNo;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "用户名")
        private String username;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "商品名称（Extension name）")
        private String productName;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "商品显示名称")
        private String productDisplayName;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "商品类型")
        private MallProduct.ProductType productType;

        /**
         * The minimum of 1 is schema metadata only and is not enforced in this class.
         */
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "消耗积分", minimum = "1")
        private Integer pointsSpent;

        /**
         * Optional in the schema, so virtual orders may leave the address and carrier fields null.
         */
        @Schema(description = "收货地址（实体物品）")
        private ShippingAddress shippingAddress;

        @Schema(description = "快递公司")
        private String shippingCompany;

        @Schema(description = "快递单号")
        private String trackingNumber;
    }

    @Data
    @Schema(name = "ExchangeOrderStatus")
    public static class ExchangeOrderStatus {

        @Schema(description = "订单状态", requiredMode = Schema.RequiredMode.REQUIRED)
        private OrderPhase phase;

        @Schema(description = "完成时间")
        private java.time.Instant completedAt;

        @Schema(description = "发货时间")
        private java.time.Instant shippedAt;

        /**
         * These wrapper Booleans can be null, which callers must handle apart from false.
         */
        @Schema(description = "库存是否已预留")
        private Boolean stockReserved;

        @Schema(description = "积分是否已扣减")
        private Boolean pointsDebited;

        @Schema(description = "虚拟奖励是否已发放")
        private Boolean rewardDelivered;

        @Schema(description = "处理失败原因")
        private String failureReason;
    }

    /**
     * 收货地址
     */
    @Data
    @Schema(name = "ShippingAddress", description = "收货地址")
    public static class ShippingAddress {

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "收件人")
        private String recipientName;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "电话")
        private String phone;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "省")
        private String province;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "市")
        private String city;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "区")
        private String district;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "详细地址")
        private String address;
    }

    /**
     * 订单状态
     */
    public enum OrderPhase {

        /**
         * 处理中
         */
        PROCESSING("processing", "处理中"),

        /**
         * 已完成
         */
        COMPLETED("completed", "已完成"),

        /**
         * 待发货（实体商品）
         */
        PENDING_SHIPMENT("pending_shipment", "待发货"),

        /**
         * 已发货（实体商品）
         */
        SHIPPED("shipped", "已发货"),

        /**
         * 失败
         */
        FAILED("failed", "失败");

        /**
         * Lombok generates a getter for each field. The enum offers no lookup from a code back to
         * its constant.
         */
        @Getter
        private final String value;

        @Getter
        private final String description;

        OrderPhase(String value, String description) {
            this.value = value;
            this.description = description;
        }
    }
}
