/*
 * Holds the time-window rules for gift packages: normalizeAndValidate checks and cleans the
 * schedule mode and times, timeStatus classifies the window against a clock, and isAvailable
 * combines that status with the archived and enabled flags.
 */
package com.dravelor.knowsphere.core.gift;

import com.dravelor.knowsphere.core.extension.GiftPackage;

import java.time.Clock;

/**
 * 集中维护礼包的发放时间窗口规则.
 */
public final class GiftSchedulePolicy {

    public static final String MODE_ALWAYS = "always";
    public static final String MODE_RANGE = "range";

    private GiftSchedulePolicy() {}

    public static GiftPackage normalizeAndValidate(GiftPackage activity) {
        if (activity == null || activity.getSpec() == null) {
            throw new IllegalArgumentException("活动礼包配置不能为空");
        }
        var config = activity.getSpec();
        var startTime = config.getStartTime();
        var endTime = config.getEndTime();
        var scheduleMode = config.getScheduleMode();

        // Always mode drops any stored times, so timeStatus later reports always_valid.
        if (MODE_ALWAYS.equals(scheduleMode)) {
            config.setScheduleMode(MODE_ALWAYS);
            config.setStartTime(null);
            config.setEndTime(null);
            return activity;
        }

        // Any other mode, including null, is rejected.
        if (!MODE_RANGE.equals(scheduleMode)) {
            throw new IllegalArgumentException("无效的活动时间模式");
        }

        if (startTime == null || endTime == null) {
            throw new IllegalArgumentException("指定时间模式下请同时填写开始时间和结束时间");
        }

        // Equal times are rejected too, for example start and end both at 10:00.
        if (!startTime.isBefore(endTime)) {
            throw new IllegalArgumentException("活动开始时间必须早于结束时间");
        }

        config.setScheduleMode(MODE_RANGE);
        return activity;
    }

    public static boolean isAvailable(GiftPackage activity) {
        if (activity == null
                || activity.getSpec() == null
                || Boolean.TRUE.equals(activity.getSpec().getArchived())) {
            return false;
        }
        // Enabled must be exactly TRUE; null counts as disabled.
        if (!Boolean.TRUE.equals(activity.getSpec().getEnabled())) {
            return false;
        }
        var status = timeStatus(activity);
        return "active".equals(status) || "always_valid".equals(status);
    }

    public static String timeStatus(GiftPackage activity) {
        return timeStatus(activity, Clock.systemDefaultZone());
    }

    /**
     * Takes the clock as a parameter, so callers in this package can fix the current instant; the
     * public overload uses the system default zone.
     */
    static String timeStatus(GiftPackage activity, Clock clock) {
        if (activity == null || activity.getSpec() == null) {
            return "ended";
        }
        var config = activity.getSpec();
        if (Boolean.TRUE.equals(config.getArchived())) {
            return "archived";
        }
        var startTime = config.getStartTime();
        var endTime = config.getEndTime();
        // Only the stored times are read here, not the schedule mode; if one bound is missing,
        // that side of the window stays open.
        if (startTime == null && endTime == null) {
            return "always_valid";
        }
        var now = clock.instant();
        if (startTime != null && now.isBefore(startTime)) {
            return "not_started";
        }
        // Both bounds are inclusive: with start 10:00 and end 12:00, a now of exactly 12:00 is
        // neither after the end nor before the start, so it is active.
        if (endTime != null && now.isAfter(endTime)) {
            return "ended";
        }
        return "active";
    }
}
