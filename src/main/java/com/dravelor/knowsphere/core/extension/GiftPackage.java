/*
 * Defines a stored custom resource for a gift package: `spec` holds the configured campaign and
 * its reward items, and `status` holds claim counters. Helper methods read `spec` to decide
 * whether the package can be used now. `isAvailable` checks the flags first and then hands off to
 * the time check. `getTimeStatus` sorts the time window into a label, and `getStatusOrDefault`
 * fills in an empty `status` on first use.
 */
package com.dravelor.knowsphere.core.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "GiftPackage", group = "knowsphere.dravelor.com", version = "v1alpha1",
        plural = "giftpackages", singular = "giftpackage")
public class GiftPackage extends AbstractExtension {

    /**
     * `isWithinTimeRange` and `getTimeStatus` read this without a null check, so callers must make
     * sure it is set; `isAvailable` and `isAutomaticMode` do check it.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private GiftPackageSpec spec;

    /**
     * May be null until `getStatusOrDefault` fills it in.
     */
    private GiftPackageStatus status;

    @Data
    @Schema(name = "GiftPackageSpec")
    public static class GiftPackageSpec {

        /**
         * 活动名称
         */
        @Schema(description = "活动名称", requiredMode = Schema.RequiredMode.REQUIRED)
        private String displayName;

        /**
         * 活动描述
         */
        @Schema(description = "活动描述")
        private String description;

        /**
         * 礼包宣传图
         */
        @Schema(description = "礼包宣传图地址，可为空")
        private String cover;

        /**
         * 是否启用
         */
        @Schema(description = "是否启用")
        private Boolean enabled;

        /**
         * 发放模式：automatic-自动发放，manual-手动分配
         */
        @Schema(description = "发放模式", allowableValues = {"automatic", "manual"})
        private String distributionMode;

        /**
         * 时间模式：always-永远有效，range-指定时间范围
         */
        @Schema(description = "活动时间模式", allowableValues = {"always", "range"})
        private String scheduleMode;

        /**
         * 开始时间
         */
        @Schema(description = "开始时间")
        private Instant startTime;

        /**
         * 结束时间
         */
        @Schema(description = "结束时间")
        private Instant endTime;

        /**
         * 活动权益列表
         */
        @Schema(description = "活动权益列表")
        private List<GiftItem> giftItems;

        /**
         * 是否为系统预留活动
         */
        @Schema(description = "是否为系统预留活动")
        private Boolean reserved;

        /**
         * 是否已归档
         */
        @Schema(description = "是否已归档")
        private Boolean archived;
    }

    /**
     * Reward values are kept as strings whatever the type, so points and days stay text here.
     */
    @Data
    @Schema(name = "GiftItem", description = "活动权益")
    public static class GiftItem {

        /**
         * 奖励类型：coupon-优惠券，points-积分，membership_days-会员天数
         */
        @Schema(description = "奖励类型", allowableValues = {"coupon", "points", "membership_days"})
        private String rewardType;

        /**
         * 奖励值：优惠券名称、积分数、会员天数
         */
        @Schema(description = "奖励值（优惠券名称/积分数/天数）")
        private String rewardValue;

        /**
         * 描述
         */
        @Schema(description = "项目描述")
        private String description;
    }

    @Data
    @Schema(name = "GiftPackageStatus")
    public static class GiftPackageStatus {

        /**
         * 累计领取数
         */
        @Schema(description = "累计领取数")
        private Integer totalClaims;

        /**
         * 今日领取数
         */
        @Schema(description = "今日领取数")
        private Integer todayClaims;

        /**
         * 最后领取时间
         */
        @Schema(description = "最后领取时间")
        private Instant lastClaimTime;
    }

    /**
     * 获取状态，如果不存在则返回默认状态
     */
    public GiftPackageStatus getStatusOrDefault() {
        if (status == null) {
            // The new object is written back into the field, so later calls return the same
            // instance. Counters start at 0, while `lastClaimTime` stays null.
            status = new GiftPackageStatus();
            status.setTotalClaims(0);
            status.setTodayClaims(0);
        }
        return status;
    }

    /**
     * 检查礼包是否可用
     */
    public boolean isAvailable() {
        // A null `enabled` counts as disabled and a null `archived` counts as not archived. An
        // archived package is unavailable even when enabled.
        if (spec == null || Boolean.TRUE.equals(spec.getArchived()) || !Boolean.TRUE.equals(spec.getEnabled())) {
            return false;
        }

        return isWithinTimeRange();
    }

    /**
     * 检查当前时间是否在有效期内
     */
    public boolean isWithinTimeRange() {
        // The clock is read once, so both bounds are checked against the same instant. The
        // comparisons are strict, so a time equal to `startTime` or `endTime` still counts as in
        // range. `scheduleMode` is not read: a null bound is simply open.
        Instant now = Instant.now();

        // 检查开始时间
        if (spec.getStartTime() != null && now.isBefore(spec.getStartTime())) {
            return false;
        }

        // 检查结束时间
        if (spec.getEndTime() != null && now.isAfter(spec.getEndTime())) {
            return false;
        }

        return true;
    }

    /**
     * 获取时间状态描述
     */
    public String getTimeStatus() {
        // With no bounds, this returns before reading the clock.
        if (spec.getStartTime() == null && spec.getEndTime() == null) {
            return "always_valid";
        }

        Instant now = Instant.now();

        // The start is checked before the end. If `startTime` is tomorrow and `endTime` was
        // yesterday, the result is `not_started`, not `ended`.
        if (spec.getStartTime() != null && now.isBefore(spec.getStartTime())) {
            return "not_started";
        }

        if (spec.getEndTime() != null && now.isAfter(spec.getEndTime())) {
            return "ended";
        }

        return "active";
    }

    /**
     * 是否为自动发放模式
     */
    public boolean isAutomaticMode() {
        // The match is exact and case-sensitive, so `manual`, a null value or any other string
        // counts as non-automatic.
        return spec != null && "automatic".equals(spec.getDistributionMode());
    }
}
