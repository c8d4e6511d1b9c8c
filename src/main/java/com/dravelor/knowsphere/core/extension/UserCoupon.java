/*
 * Defines a Halo extension record of one coupon held by one user: its status, claim and use times,
 * the order it was spent on and an operation key. isAvailable combines the status string with an
 * optional expiry time.
 */
package com.dravelor.knowsphere.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 用户优惠券 —— 记录用户持有的优惠券。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "UserCoupon", group = "knowsphere.dravelor.com", version = "v1alpha1",
    singular = "usercoupon", plural = "usercoupons")
public class UserCoupon extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private UserCouponSpec spec;

    /**
     * 判断用户持有的优惠券是否可用
     * <p>
     * 需同时满足 status 为 "available" 且未过期。
     *
     * @return 可用返回 true，否则 false
     */
    public boolean isAvailable() {
        // Calling equals on the literal lets a null status return false without an exception.
        // "locked", "used" and "expired" all fail this check. Requires a non-null spec.
        if (!"available".equals(spec.getStatus())) {
            return false;
        }
        // A null expireAt means the coupon never expires by time. A coupon whose status is still
        // "available" but whose expiry has passed also returns false here.
        if (spec.getExpireAt() != null && Instant.now().isAfter(spec.getExpireAt())) {
            return false;
        }
        return true;
    }

    @Data
    @Schema(name = "UserCouponSpec")
    public static class UserCouponSpec {

        @Schema(description = "用户名", requiredMode = REQUIRED)
        private String username;

        @Schema(description = "优惠券名称（关联 Coupon）", requiredMode = REQUIRED)
        private String couponName;

        @Schema(description = "状态",
            allowableValues = {"available", "locked", "used", "expired"})
        private String status;

        @Schema(description = "领取时间")
        private Instant claimedAt;

        @Schema(description = "使用时间")
        private Instant usedAt;

        @Schema(description = "使用的订单名称")
        private String usedOrderName;

        @Schema(description = "领取操作幂等键")
        private String operationKey;

        @Schema(description = "过期时间")
        private Instant expireAt;
    }
}
