package com.dravelor.knowsphere.core.config;

import java.util.Set;

/**
 * 版本配置接口
 *
 * <p>KnowSphere 支持两种版本：</p>
 * <ul>
 *   <li>BASE - 基础版（核心知识付费功能）</li>
 *   <li>PRO - 专业版（高级功能解锁）</li>
 * </ul>
 *
 * <p>版本通过 application.yaml 配置文件控制。</p>
 */
public interface EditionConfig {

    // ========== 功能标识常量 ==========
    // 基础版功能
    String FEATURE_CONTENT_PAYWALL = "content-paywall";
    /**
     * These string values are what hasFeature compares and what ProFeatureRegistry uses as keys.
     * Changing one changes every match on it.
     */
    String FEATURE_MEMBERSHIP_BASIC = "membership-basic";
    String FEATURE_ORDER_MANAGEMENT = "order-management";
    String FEATURE_COUPON_BASIC = "coupon-basic";
    String FEATURE_POINTS_BASIC = "points-basic";
    String FEATURE_COLUMN_BASIC = "column-basic";
    String FEATURE_STATS_BASIC = "stats-basic";

    // 扩展功能
    String FEATURE_COLUMN_ADVANCED = "column-advanced";
    String FEATURE_DISTRIBUTION = "distribution";
    String FEATURE_ADVANCED_ANALYTICS = "advanced-analytics";
    String FEATURE_TASK_SYSTEM = "task-system";
    String FEATURE_PAID_QA = "paid-qa";
    String FEATURE_MULTI_AUTHOR = "multi-author";
    String FEATURE_API_ACCESS = "api-access";
    String FEATURE_AUTO_RENEW = "auto-renew";
    String FEATURE_ORDER_EXPORT = "order-export";
    String FEATURE_POINTS_MALL = "points-mall";
    /**
     * Although it is grouped here with the extended features, this is also in the base edition
     * set.
     */
    String FEATURE_ACTIVITY_GIFT = "activity-gift";
    String FEATURE_CONTENT_RATING = "content-rating";
    String FEATURE_COMMENT_REWARD = "comment-reward";
    String FEATURE_COMMENT_WIDGET = "comment-widget";

    // ========== 核心方法 ==========

    /**
     * 获取当前版本标识
     * @return 版本标识，如 "base" 或 "pro"
     */
    String getEdition();

    /**
     * 获取版本显示名称
     * @return 版本显示名称，如 "KnowSphere 知识付费" 或 "KnowSphere Pro 知识付费"
     */
    String getDisplayName();

    /**
     * 获取当前版本启用的功能集合
     * @return 功能标识集合
     */
    Set<String> getFeatures();

    /**
     * 检查功能是否启用
     * @param feature 功能标识
     * @return 是否启用
     */
    default boolean hasFeature(String feature) {
        // Matching is exact and case-sensitive. With DynamicEditionConfig's Set.of sets, a null
        // feature throws NullPointerException instead of returning false.
        return getFeatures().contains(feature);
    }
}
