/*
 * Holds a fixed, static catalog of all 21 feature ids with a name, description, group and proOnly
 * flag, plus a table of direct prerequisites. Both maps are filled once in the static initializer
 * and are only read afterwards. The lookups either read them by key or scan them:
 * getFeaturesByGroup and getDependents filter entries, and getDependencies reads prerequisites.
 * Nothing here consults the active edition, so proOnly describes a feature rather than what the
 * current install enables.
 */
package com.dravelor.knowsphere.core.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

/**
 * 专业版功能注册表
 *
 * <p>集中管理专业版功能与基础版功能的差异</p>
 */
public class ProFeatureRegistry {

    // ========== 分组枚举 ==========

    public enum FeatureGroup {
        /**
         * fromId scans these constants in declaration order and returns null for an unknown or
         * null id, because "core".equals(null) is false.
         */
        CORE("core", "核心功能"),
        MARKETING("marketing", "营销推广"),
        INTERACTION("interaction", "互动功能"),
        DATA("data", "数据分析"),
        SYSTEM("system", "系统功能");

        @Getter
        private final String id;
        @Getter
        private final String name;

        FeatureGroup(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public static FeatureGroup fromId(String id) {
            for (FeatureGroup group : values()) {
                if (group.id.equals(id)) {
                    return group;
                }
            }
            return null;
        }
    }

    // ========== 功能元数据 ==========

    @Data
    @AllArgsConstructor
    public static class FeatureMeta {
        private String name;
        private String description;
        private FeatureGroup group;
        private boolean proOnly;
    }

    // ========== 功能列表 ==========

    private static final Map<String, FeatureMeta> FEATURES = new LinkedHashMap<>();
    /**
     * Maps a feature to its direct prerequisites only. Chains are not expanded: column-advanced
     * lists column-basic, whose own entry lists content-paywall.
     */
    private static final Map<String, List<String>> DEPENDENCIES = new HashMap<>();

    static {
        // 核心功能（基础版）
        FEATURES.put(EditionConfig.FEATURE_CONTENT_PAYWALL, new FeatureMeta(
            "内容定价", "访问规则设置、专栏管理等", FeatureGroup.CORE, false
        ));
        FEATURES.put(EditionConfig.FEATURE_MEMBERSHIP_BASIC, new FeatureMeta(
            "会员系统", "会员等级、会员套餐", FeatureGroup.CORE, false
        ));
        FEATURES.put(EditionConfig.FEATURE_ORDER_MANAGEMENT, new FeatureMeta(
            "订单管理", "订单列表、订单详情", FeatureGroup.CORE, false
        ));
        FEATURES.put(EditionConfig.FEATURE_COUPON_BASIC, new FeatureMeta(
            "优惠券", "优惠券创建、发放、核销", FeatureGroup.CORE, false
        ));
        FEATURES.put(EditionConfig.FEATURE_POINTS_BASIC, new FeatureMeta(
            "积分系统", "积分获取、积分消费", FeatureGroup.CORE, false
        ));
        FEATURES.put(EditionConfig.FEATURE_COLUMN_BASIC, new FeatureMeta(
            "专栏功能", "专栏创建、专栏订阅", FeatureGroup.CORE, false
        ));
        FEATURES.put(EditionConfig.FEATURE_STATS_BASIC, new FeatureMeta(
            "基础统计", "收入统计、订单统计", FeatureGroup.CORE, false
        ));

        // 高级专栏（专业版）
        FEATURES.put(EditionConfig.FEATURE_COLUMN_ADVANCED, new FeatureMeta(
            "高级专栏", "阅读进度追踪、内容滴灌、学习统计", FeatureGroup.CORE, true
        ));

        // 营销推广
        FEATURES.put(EditionConfig.FEATURE_DISTRIBUTION, new FeatureMeta(
            "分销系统", "二级分销、佣金结算、分销海报", FeatureGroup.MARKETING, true
        ));
        FEATURES.put(EditionConfig.FEATURE_ACTIVITY_GIFT, new FeatureMeta(
            "活动礼包", "多活动权益配置、定时发放与领取追溯", FeatureGroup.MARKETING, false
        ));

        // 互动功能
        FEATURES.put(EditionConfig.FEATURE_COMMENT_WIDGET, new FeatureMeta(
            "自定义评论区", "使用 KnowSphere 自定义评论组件", FeatureGroup.INTERACTION, false
        ));
        FEATURES.put(EditionConfig.FEATURE_PAID_QA, new FeatureMeta(
            "付费问答", "一对一付费咨询", FeatureGroup.INTERACTION, true
        ));
        FEATURES.put(EditionConfig.FEATURE_CONTENT_RATING, new FeatureMeta(
            "内容评分", "内容评分管理、评分排行", FeatureGroup.INTERACTION, true
        ));
        FEATURES.put(EditionConfig.FEATURE_TASK_SYSTEM, new FeatureMeta(
            "任务系统", "任务中心、任务奖励", FeatureGroup.INTERACTION, true
        ));
        FEATURES.put(EditionConfig.FEATURE_COMMENT_REWARD, new FeatureMeta(
            "评论打赏", "评论打赏、打赏统计", FeatureGroup.INTERACTION, true
        ));

        // 数据分析
        FEATURES.put(EditionConfig.FEATURE_ADVANCED_ANALYTICS, new FeatureMeta(
            "高级数据分析", "转化漏斗、用户画像、报表导出", FeatureGroup.DATA, true
        ));
        FEATURES.put(EditionConfig.FEATURE_ORDER_EXPORT, new FeatureMeta(
            "订单导出", "Excel/CSV 导出", FeatureGroup.DATA, false
        ));

        // 系统功能（专业版）
        FEATURES.put(EditionConfig.FEATURE_MULTI_AUTHOR, new FeatureMeta(
            "多作者", "作者管理、收益分成", FeatureGroup.SYSTEM, true
        ));
        FEATURES.put(EditionConfig.FEATURE_API_ACCESS, new FeatureMeta(
            "API 访问", "开放 API 接口", FeatureGroup.SYSTEM, true
        ));
        FEATURES.put(EditionConfig.FEATURE_AUTO_RENEW, new FeatureMeta(
            "自动续费", "会员到期自动扣款", FeatureGroup.SYSTEM, true
        ));
        FEATURES.put(EditionConfig.FEATURE_POINTS_MALL, new FeatureMeta(
            "积分商城", "积分兑换商品", FeatureGroup.SYSTEM, true
        ));

        // ========== 功能依赖定义 ==========
        DEPENDENCIES.put(EditionConfig.FEATURE_ORDER_EXPORT, List.of(EditionConfig.FEATURE_ORDER_MANAGEMENT));
        DEPENDENCIES.put(EditionConfig.FEATURE_POINTS_MALL, List.of(EditionConfig.FEATURE_POINTS_BASIC));
        DEPENDENCIES.put(EditionConfig.FEATURE_TASK_SYSTEM, List.of(EditionConfig.FEATURE_POINTS_BASIC));
        DEPENDENCIES.put(EditionConfig.FEATURE_COLUMN_BASIC, List.of(EditionConfig.FEATURE_CONTENT_PAYWALL));
        DEPENDENCIES.put(EditionConfig.FEATURE_COLUMN_ADVANCED, List.of(EditionConfig.FEATURE_COLUMN_BASIC));
        // comment-reward is the only feature with two prerequisites.
        DEPENDENCIES.put(EditionConfig.FEATURE_COMMENT_REWARD, List.of(EditionConfig.FEATURE_ORDER_MANAGEMENT, EditionConfig.FEATURE_COMMENT_WIDGET));
    }

    // ========== 便捷方法 ==========

    /**
     * 获取功能元数据
     */
    public static FeatureMeta getFeatureMeta(String feature) {
        // Returns null for an id that was never registered.
        return FEATURES.get(feature);
    }

    /**
     * 获取所有已注册功能
     */
    public static Set<String> getAllProFeatures() {
        // Despite the method name, this includes base features with proOnly false. It is a
        // read-only view of all 21 ids in insertion order.
        return Collections.unmodifiableSet(FEATURES.keySet());
    }

    /**
     * 获取所有功能元数据
     */
    public static Map<String, FeatureMeta> getAllFeatures() {
        // The map view is read-only, but its FeatureMeta values are the shared, mutable instances.
        return Collections.unmodifiableMap(FEATURES);
    }

    /**
     * 获取功能依赖
     */
    public static List<String> getDependencies(String feature) {
        // Features without an entry, such as content-paywall, get an empty immutable list instead
        // of null.
        return DEPENDENCIES.getOrDefault(feature, Collections.emptyList());
    }

    /**
     * 获取依赖此功能的其他功能
     */
    public static List<String> getDependents(String feature) {
        // A reverse lookup that scans every prerequisite list. For example, "points-basic" yields
        // points-mall and task-system, in HashMap iteration order, which is unspecified.
        List<String> dependents = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : DEPENDENCIES.entrySet()) {
            if (entry.getValue().contains(feature)) {
                dependents.add(entry.getKey());
            }
        }
        return dependents;
    }

    /**
     * 判断功能是否为专业版限定
     */
    public static boolean isProOnly(String feature) {
        // Unregistered ids count as not pro-only.
        FeatureMeta meta = FEATURES.get(feature);
        return meta != null && meta.isProOnly();
    }

    /**
     * 获取分组内的功能
     */
    public static List<String> getFeaturesByGroup(FeatureGroup group) {
        // Enum identity comparison keeps insertion order, so DATA yields advanced-analytics then
        // order-export. A null group matches no entry and gives an empty list.
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, FeatureMeta> entry : FEATURES.entrySet()) {
            if (entry.getValue().getGroup() == group) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * 获取所有分组
     */
    public static List<FeatureGroup> getAllGroups() {
        // Returns a fixed-size list in declaration order: CORE, MARKETING, INTERACTION, DATA,
        // SYSTEM.
        return Arrays.asList(FeatureGroup.values());
    }
}
