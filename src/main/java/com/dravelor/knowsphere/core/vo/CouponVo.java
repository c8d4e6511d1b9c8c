/*
 * A single coupon shape serves both claimable coupons and coupons the user holds. For claimable
 * coupons the holding fields (status, received and used times) stay null. estimatedDiscount is
 * filled only when an order amount is supplied. Lombok generates the accessors only, so instances
 * are filled through setters.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;

/**
 * 优惠券展示信息 VO
 *
 * <p>可领取的优惠券只有券本身的字段；用户已持有的优惠券另带持有状态与领取、使用时间。
 */
@Data
@Schema(name = "CouponVo", description = "优惠券信息")
public class CouponVo {

    @Schema(description = "优惠券名称（Coupon 的 metadata.name）")
    private String name;

    @Schema(description = "优惠券标题")
    private String title;

    /**
     * Decides how discountValue is read: an amount for "fixed", a percentage for "percent".
     */
    @Schema(description = "优惠券类型", allowableValues = {"fixed", "percent"})
    private String type;

    /**
     * A fixed amount for "fixed" coupons, a percentage for "percent" coupons.
     */
    @Schema(description = "优惠值（固定金额或折扣百分比）")
    private BigDecimal discountValue;

    @Schema(description = "最低消费金额")
    private BigDecimal minAmount;

    /**
     * Applies to percent coupons as a cap on the computed discount.
     */
    @Schema(description = "最大优惠金额（折扣券用）")
    private BigDecimal maxDiscount;

    /**
     * Limited to the listed values, which name the kinds of purchase the coupon covers.
     */
    @Schema(description = "适用范围", allowableValues = {"all", "post", "column", "membership"})
    private String scope;

    @Schema(description = "生效时间")
    private Instant startTime;

    @Schema(description = "过期时间")
    private Instant endTime;

    /**
     * Null for coupons the user does not hold. "unused" stands for a held coupon that is still
     * available.
     */
    @Schema(description = "用户优惠券状态", allowableValues = {"unused", "locked", "used", "expired"})
    private String userCouponStatus;

    /**
     * Filled only for held coupons, together with userCouponStatus.
     */
    @Schema(description = "领取时间")
    private Instant receivedAt;

    @Schema(description = "使用时间")
    private Instant usedAt;

    /**
     * Set only when an order amount is given; null otherwise.
     */
    @Schema(description = "按订单金额预估的优惠金额")
    private BigDecimal estimatedDiscount;
}
