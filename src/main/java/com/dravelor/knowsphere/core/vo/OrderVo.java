/*
 * Carries one order for API responses: buyer username, product type, id, title, display name and
 * preview link, three BigDecimal money amounts, a phase string for status, creation, payment,
 * completion and refund instants, and payment channel, serial number and remark. All fields are
 * private with Lombok-generated getters and setters, and none has a default, so any value a caller
 * never sets stays null in the response.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;

@Data
@Schema(name = "OrderVo", description = "订单信息")
public class OrderVo {

    /**
     * 资源名称
     */
    @Schema(description = "资源名称")
    private String name;

    /**
     * 订单号
     */
    @Schema(description = "订单号")
    private String orderNo;

    /**
     * 用户名
     */
    @Schema(description = "用户名")
    private String username;

    /**
     * 商品类型
     */
    @Schema(description = "商品类型")
    private String productType;

    /**
     * 商品ID
     */
    @Schema(description = "商品ID")
    private String productId;

    /**
     * 商品标题
     */
    @Schema(description = "商品标题")
    private String productTitle;

    /**
     * 商品展示名称
     */
    @Schema(description = "商品展示名称")
    private String productDisplayName;

    /**
     * 商品预览链接
     */
    @Schema(description = "商品预览链接")
    private String productPermalink;

    /**
     * 订单金额
     */
    @Schema(description = "订单金额")
    private BigDecimal amount;

    /**
     * 实付金额
     */
    @Schema(description = "实付金额")
    private BigDecimal paidAmount;

    /**
     * 优惠金额
     */
    @Schema(description = "优惠金额")
    private BigDecimal discountAmount;

    /**
     * 订单状态
     */
    @Schema(description = "订单状态")
    private String phase;

    /**
     * 创建时间
     */
    @Schema(description = "创建时间")
    private Instant createdAt;

    /**
     * 支付时间
     */
    @Schema(description = "支付时间")
    private Instant paidAt;

    /**
     * 完成时间
     */
    @Schema(description = "完成时间")
    private Instant completedAt;

    /**
     * 退款时间
     */
    @Schema(description = "退款时间")
    private Instant refundedAt;

    /**
     * 支付渠道
     */
    @Schema(description = "支付渠道")
    private String paymentChannel;

    /**
     * 支付流水号
     */
    @Schema(description = "支付流水号")
    private String paymentNo;

    /**
     * 订单备注
     */
    @Schema(description = "订单备注")
    private String remark;
}
