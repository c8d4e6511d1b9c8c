/*
 * Decides whether a user may claim a gift package by combining three checks: not yet claimed, the
 * new-user rule for reserved packages, and GiftSchedulePolicy.isAvailable.
 */
package com.dravelor.knowsphere.core.gift;

import com.dravelor.knowsphere.core.extension.GiftPackage;

/**
 * 新用户礼包资格策略.
 */
public final class ActivityGiftAudiencePolicy {

    private ActivityGiftAudiencePolicy() {
    }

    /**
     * A null activity or spec means no new-user rule applies.
     */
    public static boolean requiresNewUser(GiftPackage activity) {
        return activity != null
                && activity.getSpec() != null
                && Boolean.TRUE.equals(activity.getSpec().getReserved());
    }

    public static boolean isEligible(GiftPackage activity, boolean newUser, boolean claimed) {
        return !claimed
                && (!requiresNewUser(activity) || newUser)
                && GiftSchedulePolicy.isAvailable(activity);
    }
}
