/*
 * Exposes one order through the open API: order number, buyer username, purchased product by type,
 * identifier and title, a status phase, lifecycle timestamps and the payment channel. Money uses
 * BigDecimal so order, paid and discount amounts keep exact decimal values; the record enforces no
 * relation among them, and paidAt or completedAt may be null when those steps have not happened.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

@Schema(name = "ApiOrderVo", description = "开放 API 订单信息")
public record ApiOrderVo(
        @Schema(description = "资源名称")
        String name,
        @Schema(description = "订单号")
        String orderNo,
        @Schema(description = "用户名")
        String username,
        @Schema(description = "商品类型")
        String productType,
        @Schema(description = "商品标识")
        String productId,
        @Schema(description = "商品标题")
        String productTitle,
        @Schema(description = "订单金额")
        BigDecimal amount,
        @Schema(description = "实付金额")
        BigDecimal paidAmount,
        @Schema(description = "优惠金额")
        BigDecimal discountAmount,
        @Schema(description = "订单状态")
        String phase,
        @Schema(description = "创建时间")
        Instant createdAt,
        @Schema(description = "支付时间")
        Instant paidAt,
        @Schema(description = "完成时间")
        Instant completedAt,
        @Schema(description = "支付渠道")
        String paymentChannel
) {
}
