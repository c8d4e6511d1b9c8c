/*
 * Works out the product edition once, when Spring constructs the component, by reading
 * knowsphere.edition from the classpath application.yaml. It falls back to "base" when the file,
 * the key or the parse is missing or fails. getDisplayName and getFeatures compare the stored
 * value case-sensitively with "pro". Any other value, such as "Pro" or "enterprise", gets the base
 * name and features, although getEdition still returns it unchanged. PRO_FEATURES contains every
 * entry of BASE_FEATURES plus the paid extras.
 */
package com.dravelor.knowsphere.core.config;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

/**
 * 动态版本配置 - 从配置文件加载
 *
 * <p>版本配置通过 application.yaml 的 knowsphere.edition 控制：</p>
 * <ul>
 *   <li>base - 基础版（默认）</li>
 *   <li>pro - 专业版（高级专栏、分销等）</li>
 * </ul>
 */
@Slf4j
@Component
public class DynamicEditionConfig implements EditionConfig {

    /**
     * 基础版功能
     */
    private static final Set<String> BASE_FEATURES = Set.of(
        FEATURE_CONTENT_PAYWALL,
        FEATURE_MEMBERSHIP_BASIC,
        FEATURE_ORDER_MANAGEMENT,
        FEATURE_COUPON_BASIC,
        FEATURE_POINTS_BASIC,
        FEATURE_COLUMN_BASIC,
        FEATURE_STATS_BASIC,
        FEATURE_ACTIVITY_GIFT
    );

    /**
     * 专业版功能
     */
    private static final Set<String> PRO_FEATURES = Set.of(
        // 继承基础版功能
        FEATURE_CONTENT_PAYWALL,
        FEATURE_MEMBERSHIP_BASIC,
        FEATURE_ORDER_MANAGEMENT,
        FEATURE_COUPON_BASIC,
        FEATURE_POINTS_BASIC,
        FEATURE_COLUMN_BASIC,
        FEATURE_STATS_BASIC,
        // 专业版增值功能
        FEATURE_COLUMN_ADVANCED,
        FEATURE_DISTRIBUTION,
        FEATURE_ADVANCED_ANALYTICS,
        FEATURE_TASK_SYSTEM,
        FEATURE_PAID_QA,
        FEATURE_CONTENT_RATING,
        FEATURE_COMMENT_REWARD,
        FEATURE_COMMENT_WIDGET,
        FEATURE_MULTI_AUTHOR,
        FEATURE_API_ACCESS,
        FEATURE_AUTO_RENEW,
        FEATURE_ORDER_EXPORT,
        FEATURE_POINTS_MALL,
        FEATURE_ACTIVITY_GIFT
    );

    /**
     * This value is fixed at construction, so changing the YAML has no effect until a new instance
     * is built.
     */
    private final String edition;

    public DynamicEditionConfig() {
        this.edition = loadEditionFromConfig();
    }

    /**
     * 从 application.yaml 加载版本配置
     */
    private String loadEditionFromConfig() {
        try {
            // getResourceAsStream returns null when the file is absent, which skips straight to
            // the default.
            try (InputStream is = getClass().getClassLoader().getResourceAsStream("application.yaml")) {
                if (is != null) {
                    Yaml yaml = new Yaml();
                    // An empty YAML document loads as null, which the next check turns into the
                    // default.
                    Map<String, Object> config = yaml.load(is);
                    if (config != null && config.containsKey("knowsphere")) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> knowsphere = (Map<String, Object>) config.get("knowsphere");
                        if (knowsphere != null && knowsphere.containsKey("edition")) {
                            // String.valueOf converts any scalar: 2 becomes "2", and an explicit
                            // null value becomes the text "null", which then gets base features.
                            String value = String.valueOf(knowsphere.get("edition"));
                            log.info("KnowSphere edition loaded: {}", value);
                            return value;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Parse errors, I/O failures and cast errors all end up here and fall through to
            // "base".
            log.warn("Failed to load edition config, using default: {}", e.getMessage());
        }
        log.info("KnowSphere using default edition: base");
        return "base";
    }

    @Override
    public String getEdition() {
        return edition;
    }

    @Override
    public String getDisplayName() {
        // Only the exact lowercase "pro" selects the Pro name.
        return "pro".equals(edition) ? "KnowSphere Pro 知识付费" : "KnowSphere 知识付费";
    }

    @Override
    public Set<String> getFeatures() {
        // The same exact match decides the feature set, so getDisplayName and getFeatures always
        // agree.
        return "pro".equals(edition) ? PRO_FEATURES : BASE_FEATURES;
    }
}
