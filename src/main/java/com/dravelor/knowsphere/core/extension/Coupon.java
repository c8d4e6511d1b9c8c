/*
 * Defines a Halo extension resource for a coupon, pairing a required configuration spec with a
 * status of claim and use counters. isAvailable checks the spec against the current time and the
 * claimed count, and calculateDiscount turns an order amount into a discount by coupon type.
 * getStatusOrDefault fills in a zeroed status on first access, while isAvailable reads status
 * without creating it.
 */
package com.dravelor.knowsphere.core.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@EqualsAndHashCode(callSuper = true)
@Data
@GVK(kind = "Coupon", group = "knowsphere.dravelor.com", version = "v1alpha1",
        singular = "coupon", plural = "coupons")
public class Coupon extends AbstractExtension {
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private CouponSpec spec;
    private CouponStatus status;

    /**
     * Creates a status with both counts at zero and stores it on this object, so later calls
     * return the same instance.
     */
    public CouponStatus getStatusOrDefault() {
        if (status == null) {
            status = new CouponStatus();
            status.setClaimedCount(0);
            status.setUsedCount(0);
        }
        return status;
    }

    public boolean isAvailable() {
        // Only an explicit TRUE enables the coupon; null counts as disabled.
        if (!Boolean.TRUE.equals(spec.getEnabled())) return false;
        var now = Instant.now();
        // A null startAt or expireAt leaves that side of the time window open.
        if (spec.getStartAt() != null && now.isBefore(spec.getStartAt())) return false;
        if (spec.getExpireAt() != null && now.isAfter(spec.getExpireAt())) return false;
        // With no status yet, the totalCount quota check is skipped; otherwise the coupon is
        // unavailable once claimedCount reaches totalCount.
        if (spec.getTotalCount() != null && status != null
                && status.getClaimedCount() >= spec.getTotalCount()) return false;
        return true;
    }

    public BigDecimal calculateDiscount(BigDecimal orderAmount) {
        // A fixed coupon returns its value without looking at orderAmount.
        if ("fixed".equals(spec.getType())) {
            return spec.getValue();
        } else if ("percent".equals(spec.getType())) {
            // Value is a percentage: an order of 200 at value 15 gives 200 * 15 / 100 = 30, which
            // a maxDiscount of 20 then caps to 20.
            var discount = orderAmount.multiply(spec.getValue()).divide(BigDecimal.valueOf(100L));
            if (spec.getMaxDiscount() != null && discount.compareTo(spec.getMaxDiscount()) > 0) {
                return spec.getMaxDiscount();
            }
            return discount;
        }
        // A type other than fixed or percent, including null, yields no discount.
        return BigDecimal.ZERO;
    }

    @Data
    @Schema(name = "CouponSpec")
    public static class CouponSpec {
        @Schema(description = "优惠券名称", requiredMode = Schema.RequiredMode.REQUIRED)
        private String displayName;
        @Schema(description = "优惠券类型", allowableValues = {"fixed", "percent"})
        private String type;
        @Schema(description = "优惠值（固定金额或折扣百分比）", minimum = "0")
        private BigDecimal value;
        @Schema(description = "最低消费金额", minimum = "0")
        private BigDecimal minAmount;
        @Schema(description = "最大优惠金额（折扣券用）", minimum = "0")
        private BigDecimal maxDiscount;
        @Schema(description = "适用范围", allowableValues = {"all", "post", "column", "membership"})
        private String scope;
        @Schema(description = "适用的商品名称列表")
        private List<String> applicableProducts;
        @Schema(description = "发放总量", minimum = "0")
        private Integer totalCount;
        @Schema(description = "每人限领数量", minimum = "1")
        private Integer perUserLimit;
        @Schema(description = "生效时间")
        private Instant startAt;
        @Schema(description = "过期时间")
        private Instant expireAt;
        @Schema(description = "是否启用")
        private Boolean enabled;
        @Schema(description = "是否公开领取")
        private Boolean publicClaim;
    }

    @Data
    @Schema(name = "CouponStatus")
    public static class CouponStatus {
        @Schema(description = "已领取数量")
        private Integer claimedCount;
        @Schema(description = "已使用数量")
        private Integer usedCount;
    }
}
