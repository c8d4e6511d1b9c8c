/*
 * Holds the plugin's site-wide feature switches and per-module settings as one custom extension
 * resource. A spec object groups a flag map with nested config objects for points, distribution,
 * paywall, payment, paid Q&A, comment rewards, comment badges, content rating and API access. The
 * top-level accessors return a fresh default object when the spec or a section is missing. Each
 * nested config's hand-written getters then replace null fields with built-in defaults. So, for
 * fields that have such a getter, a stored null reads as the default rather than as off or empty.
 */
package com.dravelor.knowsphere.core.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 功能设置实体类 - 用于控制各功能模块的启用状态和参数配置
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "FeatureSettings", group = "knowsphere.dravelor.com", 
     version = "v1alpha1", singular = "featuresetting", plural = "featuresettings")
public class FeatureSettings extends AbstractExtension {

    /**
     * A fixed resource name exposed as a constant; nothing in this class checks that an instance
     * actually carries it.
     */
    public static final String SINGLETON_NAME = "feature-settings";

    /**
     * Can still be null after deserialization or construction, which is why every accessor below
     * tests it before use.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private FeatureSettingsSpec spec;

    /**
     * 检查功能是否启用
     */
    public boolean isFeatureEnabled(String feature) {
        // A missing spec or a missing flag map turns every feature on, so an empty resource starts
        // with all modules enabled.
        if (spec == null || spec.getEnabledFeatures() == null) {
            return true; // 默认启用
        }
        // Only an explicitly stored false disables a feature; a name that was never stored, such
        // as a newly added module, reads as true.
        return spec.getEnabledFeatures().getOrDefault(feature, true);
    }

    /**
     * 设置功能启用状态
     */
    public void setFeatureEnabled(String feature, boolean enabled) {
        // Creates the spec and the map on demand so a flag can be written even on an empty
        // resource. A spec created here also gets its default section objects from the field
        // initializers.
        if (spec == null) {
            spec = new FeatureSettingsSpec();
        }
        if (spec.getEnabledFeatures() == null) {
            spec.setEnabledFeatures(new HashMap<>());
        }
        // Changes only this in-memory object; saving it is up to the caller. Writing the same
        // feature name again overwrites the earlier value.
        spec.getEnabledFeatures().put(feature, enabled);
    }

    /**
     * 获取积分配置
     */
    public PointsConfig getPointsConfig() {
        // When the section is absent, a new default object is returned but not attached to spec,
        // so edits to it are lost. When the section is present, the stored instance is returned
        // and edits to it change this resource. All accessors below follow this pattern.
        if (spec == null || spec.getPoints() == null) {
            return new PointsConfig();
        }
        return spec.getPoints();
    }

    /**
     * 获取分销配置
     */
    public DistributionConfig getDistributionConfig() {
        if (spec == null || spec.getDistribution() == null) {
            return new DistributionConfig();
        }
        return spec.getDistribution();
    }

    /**
     * 获取付费墙配置
     */
    public PaywallConfig getPaywallConfig() {
        if (spec == null || spec.getPaywall() == null) {
            return new PaywallConfig();
        }
        return spec.getPaywall();
    }

    /**
     * 获取支付配置
     */
    public PaymentConfig getPaymentConfig() {
        if (spec == null || spec.getPayment() == null) {
            return new PaymentConfig();
        }
        return spec.getPayment();
    }

    /**
     * 获取内容评分配置
     */
    public ContentRatingConfig getContentRatingConfig() {
        if (spec == null || spec.getContentRating() == null) {
            return new ContentRatingConfig();
        }
        return spec.getContentRating();
    }

    /**
     * Paid Q&A, comment reward, comment badge and API access sections use the same
     * detached-default fallback as the accessors above.
     */
    public PaidQaConfig getPaidQaConfig() {
        if (spec == null || spec.getPaidQa() == null) {
            return new PaidQaConfig();
        }
        return spec.getPaidQa();
    }

    public CommentRewardConfig getCommentRewardConfig() {
        if (spec == null || spec.getCommentReward() == null) {
            return new CommentRewardConfig();
        }
        return spec.getCommentReward();
    }

    public CommentBadgeConfig getCommentBadgeConfig() {
        if (spec == null || spec.getCommentBadge() == null) {
            return new CommentBadgeConfig();
        }
        return spec.getCommentBadge();
    }

    public ApiAccessConfig getApiAccessConfig() {
        if (spec == null || spec.getApiAccess() == null) {
            return new ApiAccessConfig();
        }
        return spec.getApiAccess();
    }

    /**
     * Field initializers give a constructor-built spec non-null sections. A deserialized or
     * setter-assigned spec can still hold nulls, so the outer accessors keep their null checks.
     */
    @Data
    @Schema(name = "FeatureSettingsSpec")
    public static class FeatureSettingsSpec {
        
        /**
         * Keys are free-form feature names; any key absent from this map counts as enabled in
         * isFeatureEnabled.
         */
        @Schema(description = "功能启用状态映射")
        private Map<String, Boolean> enabledFeatures = new HashMap<>();

        @Schema(description = "积分系统设置")
        private PointsConfig points = new PointsConfig();

        @Schema(description = "分销系统设置")
        private DistributionConfig distribution = new DistributionConfig();

        @Schema(description = "访问控制设置")
        private PaywallConfig paywall = new PaywallConfig();

        @Schema(description = "支付设置")
        private PaymentConfig payment = new PaymentConfig();

        @Schema(description = "付费问答设置")
        private PaidQaConfig paidQa = new PaidQaConfig();

        @Schema(description = "评论打赏设置")
        private CommentRewardConfig commentReward = new CommentRewardConfig();

        @Schema(description = "评论徽章设置")
        private CommentBadgeConfig commentBadge = new CommentBadgeConfig();

        @Schema(description = "内容评分设置")
        private ContentRatingConfig contentRating = new ContentRatingConfig();

        @Schema(description = "API 访问安全设置")
        private ApiAccessConfig apiAccess = new ApiAccessConfig();
    }

    /**
     * The builder and the all-args constructor leave unspecified fields null. Defaults come only
     * from the hand-written getters, which replace the ones Lombok would generate.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "PointsConfig")
    public static class PointsConfig {
        @Schema(description = "签到积分", defaultValue = "10")
        private Integer checkinPoints;

        @Schema(description = "连续签到加成", defaultValue = "5")
        private Integer continuousBonus;

        /**
         * Going by the description, with the default of 100, 250 points are worth 2.5 yuan.
         */
        @Schema(description = "积分兑换比例（多少积分=1元）", defaultValue = "100")
        private Integer pointsToYuan;

        /**
         * The schema defaultValue only documents the default; this getter is what applies it, so
         * the two must be changed together.
         */
        public Integer getCheckinPoints() {
            return checkinPoints != null ? checkinPoints : 10;
        }

        public Integer getContinuousBonus() {
            return continuousBonus != null ? continuousBonus : 5;
        }

        public Integer getPointsToYuan() {
            return pointsToYuan != null ? pointsToYuan : 100;
        }
    }

    /**
     * The rates are BigDecimal percentages per their descriptions, so a level1Rate of 10 stands
     * for ten percent, not a fraction of 0.10.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "DistributionConfig")
    public static class DistributionConfig {
        @Schema(description = "自动审核分销员申请", defaultValue = "false")
        private Boolean autoApprove;

        @Schema(description = "一级佣金比例(%)", defaultValue = "10")
        private BigDecimal level1Rate;

        @Schema(description = "二级佣金比例(%)", defaultValue = "5")
        private BigDecimal level2Rate;

        @Schema(description = "结算延迟天数", defaultValue = "7")
        private Integer settlementDelayDays;

        @Schema(description = "最低提现金额", defaultValue = "100")
        private BigDecimal minWithdrawAmount;

        @Schema(description = "允许的提现方式")
        private List<String> withdrawMethods;

        /**
         * The description lists none, purchased and member; the getter passes any other string
         * through unchanged.
         */
        @Schema(description = "申请条件: none, purchased, member", defaultValue = "none")
        private String applyCondition;

        @Schema(description = "排除的商品（不参与分销）")
        private List<String> excludedProducts;

        public Boolean getAutoApprove() {
            return autoApprove != null ? autoApprove : false;
        }

        public BigDecimal getLevel1Rate() {
            return level1Rate != null ? level1Rate : BigDecimal.valueOf(10);
        }

        public BigDecimal getLevel2Rate() {
            return level2Rate != null ? level2Rate : BigDecimal.valueOf(5);
        }

        public Integer getSettlementDelayDays() {
            return settlementDelayDays != null ? settlementDelayDays : 7;
        }

        public BigDecimal getMinWithdrawAmount() {
            return minWithdrawAmount != null ? minWithdrawAmount : BigDecimal.valueOf(100);
        }

        public List<String> getWithdrawMethods() {
            // Each call with no stored list builds a new mutable list of the two default methods,
            // so adding to the result leaves the config itself unchanged.
            return withdrawMethods != null ? withdrawMethods : new ArrayList<>(List.of("alipay", "wechat"));
        }

        public String getApplyCondition() {
            return applyCondition != null ? applyCondition : "none";
        }

        public List<String> getExcludedProducts() {
            // Returns a new empty list when unset, so with no configuration no product is
            // excluded.
            return excludedProducts != null ? excludedProducts : new ArrayList<>();
        }
    }

    /**
     * Only the preview ratio, the two flags, the selectors and the background have fallback
     * getters. The five prompt-text fields read as null when unset, leaving any fallback text to
     * their readers.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "PaywallConfig")
    public static class PaywallConfig {
        @Schema(description = "默认试看比例(%)", defaultValue = "30")
        private Integer defaultPreviewRatio;

        @Schema(description = "允许手动标记付费墙位置", defaultValue = "true")
        private Boolean allowManualMarker;

        @Schema(description = "显示价格", defaultValue = "true")
        private Boolean showPrice;

        @Schema(description = "付费内容提示文案")
        private String paywallTextPaid;

        @Schema(description = "会员内容提示文案")
        private String paywallTextMembership;

        @Schema(description = "登录可见提示文案")
        private String paywallTextLogin;

        @Schema(description = "口令认证提示文案")
        private String paywallTextPassword;

        @Schema(description = "评论可见提示文案")
        private String paywallTextComment;

        /**
         * Stored as one raw string; splitting on commas or newlines is left to the reader. An
         * unset value reads as an empty string.
         */
        @Schema(description = "分类/标签页主内容容器选择器，多个选择器可用英文逗号或换行分隔")
        private String routeContentSelectors;

        @Schema(description = "分类/专栏付费墙默认背景图")
        private String defaultCollectionBackground;

        public Integer getDefaultPreviewRatio() {
            return defaultPreviewRatio != null ? defaultPreviewRatio : 30;
        }

        public Boolean getAllowManualMarker() {
            return allowManualMarker != null ? allowManualMarker : true;
        }

        public Boolean getShowPrice() {
            return showPrice != null ? showPrice : true;
        }

        public String getRouteContentSelectors() {
            return routeContentSelectors != null ? routeContentSelectors : "";
        }

        public String getDefaultCollectionBackground() {
            return defaultCollectionBackground != null ? defaultCollectionBackground : "";
        }
    }

    /**
     * Order expiry, the points-deduction settings and the callback domain fall back to defaults.
     * The alipay and wechat sections never come back null through their getters.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "PaymentConfig")
    public static class PaymentConfig {
        @Schema(description = "订单超时时间（分钟）", defaultValue = "30")
        private Integer orderExpireMinutes;

        @Schema(description = "允许积分抵扣", defaultValue = "true")
        private Boolean allowPointsDeduct;

        /**
         * Per the description, the default of 50 caps deduction at half the amount, for example at
         * most 50 of a 100 order.
         */
        @Schema(description = "最大积分抵扣比例(%)", defaultValue = "50")
        private Integer maxPointsDeductRatio;

        @Schema(description = "支付回调域名")
        private String callbackDomain;

        @Schema(description = "支付宝配置")
        private BuiltinAlipayConfig alipay;

        @Schema(description = "微信支付配置")
        private BuiltinWechatConfig wechat;

        public Integer getOrderExpireMinutes() {
            return orderExpireMinutes != null ? orderExpireMinutes : 30;
        }

        public Boolean getAllowPointsDeduct() {
            return allowPointsDeduct != null ? allowPointsDeduct : true;
        }

        public Integer getMaxPointsDeductRatio() {
            return maxPointsDeductRatio != null ? maxPointsDeductRatio : 50;
        }

        public String getCallbackDomain() {
            return callbackDomain != null ? callbackDomain : "";
        }

        /**
         * A default Alipay object returned here is detached and has enabled false, so an unset
         * section behaves as disabled.
         */
        public BuiltinAlipayConfig getAlipay() {
            return alipay != null ? alipay : new BuiltinAlipayConfig();
        }

        public BuiltinWechatConfig getWechat() {
            return wechat != null ? wechat : new BuiltinWechatConfig();
        }
    }

    /**
     * Both allow-lists read as empty lists when unset. This class only stores the limits and
     * lists; it applies none of them.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "ApiAccessConfig")
    public static class ApiAccessConfig {
        @Schema(description = "允许访问开放 API 的域名白名单")
        private List<String> allowedDomains;

        /**
         * Entries may be single IPs or CIDR ranges per the description; they are kept as plain
         * strings without parsing.
         */
        @Schema(description = "允许访问开放 API 的 IP 或 CIDR 白名单")
        private List<String> allowedIps;

        @Schema(description = "是否启用防刷限制", defaultValue = "true")
        private Boolean rateLimitEnabled;

        @Schema(description = "单个 API 密钥每分钟请求上限", defaultValue = "60")
        private Integer tokenRequestsPerMinute;

        @Schema(description = "单个 IP 每分钟请求上限", defaultValue = "120")
        private Integer ipRequestsPerMinute;

        /**
         * Taken with blockMinutes and the defaults, an IP reaching 30 invalid authentication
         * attempts in a minute is meant to be blocked for 5 minutes, per the descriptions.
         */
        @Schema(description = "单个 IP 每分钟无效鉴权上限", defaultValue = "30")
        private Integer invalidAuthAttemptsPerMinute;

        @Schema(description = "达到无效鉴权上限后的封禁分钟数", defaultValue = "5")
        private Integer blockMinutes;

        public List<String> getAllowedDomains() {
            return allowedDomains != null ? allowedDomains : new ArrayList<>();
        }

        public List<String> getAllowedIps() {
            return allowedIps != null ? allowedIps : new ArrayList<>();
        }

        public Boolean getRateLimitEnabled() {
            return rateLimitEnabled != null ? rateLimitEnabled : true;
        }

        public Integer getTokenRequestsPerMinute() {
            return tokenRequestsPerMinute != null ? tokenRequestsPerMinute : 60;
        }

        public Integer getIpRequestsPerMinute() {
            return ipRequestsPerMinute != null ? ipRequestsPerMinute : 120;
        }

        public Integer getInvalidAuthAttemptsPerMinute() {
            return invalidAuthAttemptsPerMinute != null ? invalidAuthAttemptsPerMinute : 30;
        }

        public Integer getBlockMinutes() {
            return blockMinutes != null ? blockMinutes : 5;
        }
    }

    /**
     * Only enabled and the protocol fields (product code, gateway, sign type, charset, format and
     * encrypt key) have fallbacks. The app ID, seller ID and both keys read as null when unset.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "BuiltinAlipayConfig")
    public static class BuiltinAlipayConfig {
        @Schema(description = "是否启用内置支付宝", defaultValue = "false")
        private Boolean enabled;

        @Schema(description = "应用 ID")
        private String appId;

        /**
         * Per the description, when set this value is used to check the merchant identity on
         * callbacks.
         */
        @Schema(description = "支付宝商户 PID（配置后用于校验回调商户身份）")
        private String sellerId;

        @Schema(description = "商户私钥")
        private String privateKey;

        @Schema(description = "支付宝公钥")
        private String publicKey;

        @Schema(description = "产品码")
        private String productCode;

        @Schema(description = "网关域名")
        private String gateway;

        @Schema(description = "签名类型")
        private String signType;

        @Schema(description = "字符集")
        private String charset;

        @Schema(description = "格式")
        private String format;

        @Schema(description = "接口加密密钥")
        private String encryptKey;

        public Boolean getEnabled() {
            return enabled != null ? enabled : false;
        }

        public String getProductCode() {
            return productCode != null ? productCode : "FAST_INSTANT_TRADE_PAY";
        }

        /**
         * The default gateway is a bare host name with no scheme.
         */
        public String getGateway() {
            return gateway != null ? gateway : "openapi.alipay.com";
        }

        public String getSignType() {
            return signType != null ? signType : "RSA2";
        }

        public String getCharset() {
            return charset != null ? charset : "UTF-8";
        }

        public String getFormat() {
            return format != null ? format : "json";
        }

        public String getEncryptKey() {
            return encryptKey != null ? encryptKey : "";
        }
    }

    /**
     * Only enabled has a fallback; the app ID, merchant number, private key, API v3 key and serial
     * number read as null until configured.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "BuiltinWechatConfig")
    public static class BuiltinWechatConfig {
        @Schema(description = "是否启用内置微信支付", defaultValue = "false")
        private Boolean enabled;

        @Schema(description = "应用 ID")
        private String appId;

        @Schema(description = "商户号")
        private String mchId;

        @Schema(description = "商户私钥")
        private String privateKey;

        @Schema(description = "API V3 密钥")
        private String apiV3Key;

        @Schema(description = "商户证书序列号")
        private String certSerialNo;

        public Boolean getEnabled() {
            return enabled != null ? enabled : false;
        }
    }

    /**
     * The default platform share is 20, meaning twenty percent per the description, for example 20
     * of a 100 payment.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "PaidQaConfig")
    public static class PaidQaConfig {
        @Schema(description = "平台分成比例(%)", defaultValue = "20")
        private BigDecimal platformRate;

        public BigDecimal getPlatformRate() {
            return platformRate != null ? platformRate : BigDecimal.valueOf(20);
        }
    }

    /**
     * With no tiers configured, the tier getter yields an empty list and the commission defaults
     * to zero, so the platform takes no cut.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "CommentRewardConfig")
    public static class CommentRewardConfig {
        @Schema(description = "打赏金额档位列表")
        private List<BigDecimal> amountTiers;

        @Schema(description = "平台佣金比例(%)", defaultValue = "0")
        private BigDecimal commissionRate;

        public List<BigDecimal> getAmountTiers() {
            return amountTiers != null ? amountTiers : new ArrayList<>();
        }

        public BigDecimal getCommissionRate() {
            return commissionRate != null ? commissionRate : BigDecimal.ZERO;
        }
    }

    /**
     * Badges are disabled by default, and the level list reads as empty when unset.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "CommentBadgeConfig")
    public static class CommentBadgeConfig {
        @Schema(description = "是否启用评论徽章", defaultValue = "false")
        private Boolean enabled;

        @Schema(description = "评论徽章等级列表")
        private List<CommentBadgeLevel> levels;

        public Boolean getEnabled() {
            return enabled != null ? enabled : false;
        }

        public List<CommentBadgeLevel> getLevels() {
            return levels != null ? levels : new ArrayList<>();
        }
    }

    /**
     * Each level ties a badge style to commenters, either by logged-in user ID or by an MD5 hash
     * of an anonymous commenter's email. Only those two lists have fallbacks; the key, label and
     * colour fields stay null when unset.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "CommentBadgeLevel")
    public static class CommentBadgeLevel {
        @Schema(description = "等级标识")
        private String key;

        @Schema(description = "徽章文案")
        private String label;

        @Schema(description = "背景色")
        private String backgroundColor;

        @Schema(description = "文字颜色")
        private String textColor;

        @Schema(description = "边框颜色")
        private String borderColor;

        @Schema(description = "关联的登录用户 ID 列表")
        private List<String> userIds;

        @Schema(description = "关联的匿名用户邮箱 MD5 Hash 列表")
        private List<String> anonymousEmailHashes;

        public List<String> getUserIds() {
            return userIds != null ? userIds : new ArrayList<>();
        }

        public List<String> getAnonymousEmailHashes() {
            return anonymousEmailHashes != null ? anonymousEmailHashes : new ArrayList<>();
        }
    }

    /**
     * Updates are allowed by default; only an explicitly stored false forbids changing a submitted
     * rating.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "ContentRatingConfig")
    public static class ContentRatingConfig {
        @Schema(description = "是否允许用户修改已提交的评分和评价", defaultValue = "true")
        private Boolean allowUpdate;

        public Boolean getAllowUpdate() {
            return allowUpdate != null ? allowUpdate : true;
        }
    }
}
