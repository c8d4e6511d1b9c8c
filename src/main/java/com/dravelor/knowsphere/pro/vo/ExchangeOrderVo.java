/*
 * Turns a stored ExchangeOrder extension into a flat, API-facing snapshot described for OpenAPI
 * through Schema annotations. The static from method reads metadata for the name and creation
 * time, spec for what was ordered and where it ships, and status for phase and shipment times,
 * then hands the nested address to ShippingAddressVo.from. Enum values leave as their constant
 * names, so clients see plain strings.
 */
package com.dravelor.knowsphere.pro.vo;

import com.dravelor.knowsphere.pro.extension.ExchangeOrder;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import run.halo.app.extension.MetadataOperator;

/**
 * 兑换订单详情
 */
@Schema(description = "兑换订单详情")
public record ExchangeOrderVo(
        @Schema(description = "订单名称（唯一标识）") String name,
        @Schema(description = "订单号") String orderNo,
        @Schema(description = "用户名") String username,
        @Schema(description = "商品名称（Extension name）") String productName,
        @Schema(description = "商品显示名称") String productDisplayName,
        @Schema(description = "商品类型", allowableValues = {"VIRTUAL", "PHYSICAL"}) String productType,
        @Schema(description = "消耗积分") Integer pointsSpent,
        @Schema(description = "收货地址") ShippingAddressVo shippingAddress,
        @Schema(description = "快递公司") String shippingCompany,
        @Schema(description = "快递单号") String trackingNumber,
        @Schema(description = "订单状态", allowableValues = {"COMPLETED", "PENDING_SHIPMENT", "SHIPPED"}) String phase,
        @Schema(description = "创建时间") Instant createdAt,
        @Schema(description = "发货时间") Instant shippedAt,
        @Schema(description = "完成时间") Instant completedAt
) {
    // Builds the view in one pass with no lookups; the order argument, its spec and its metadata
    // are each dereferenced without a check, so none may be null.
    public static ExchangeOrderVo from(ExchangeOrder order) {
        ExchangeOrder.ExchangeOrderSpec spec = order.getSpec();
        // Status comes through getStatusOrDefault rather than a plain getter, and phase, shippedAt
        // and completedAt are all read from it.
        ExchangeOrder.ExchangeOrderStatus status = order.getStatusOrDefault();
        MetadataOperator metadata = order.getMetadata();
        // Arguments follow the record's component order; swapping adjacent String fields such as
        // shippingCompany and trackingNumber would compile yet mislabel data. A null productType
        // or phase maps to null, otherwise SHIPPED becomes "SHIPPED".
        return new ExchangeOrderVo(
                metadata.getName(),
                spec.getOrderNo(),
                spec.getUsername(),
                spec.getProductName(),
                spec.getProductDisplayName(),
                spec.getProductType() != null ? spec.getProductType().name() : null,
                spec.getPointsSpent(),
                ShippingAddressVo.from(spec.getShippingAddress()),
                spec.getShippingCompany(),
                spec.getTrackingNumber(),
                status.getPhase() != null ? status.getPhase().name() : null,
                metadata.getCreationTimestamp(),
                status.getShippedAt(),
                status.getCompletedAt()
        );
    }

    /**
     * 收货地址 VO
     */
    @Schema(description = "收货地址")
    public record ShippingAddressVo(
            @Schema(description = "收件人") String recipientName,
            @Schema(description = "电话") String phone,
            @Schema(description = "省") String province,
            @Schema(description = "市") String city,
            @Schema(description = "区") String district,
            @Schema(description = "详细地址") String address
    ) {
        public static ShippingAddressVo from(ExchangeOrder.ShippingAddress addr) {
            // A missing address yields a null shippingAddress rather than a record of null fields.
            if (addr == null) {
                return null;
            }
            return new ShippingAddressVo(
                    addr.getRecipientName(),
                    addr.getPhone(),
                    addr.getProvince(),
                    addr.getCity(),
                    addr.getDistrict(),
                    addr.getAddress()
            );
        }
    }
}
