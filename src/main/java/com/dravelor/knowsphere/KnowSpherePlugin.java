package com.dravelor.knowsphere;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.extension.Coupon;
import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.extension.GiftClaimRecord;
import com.dravelor.knowsphere.core.extension.GiftPackage;
import com.dravelor.knowsphere.core.extension.Membership;
import com.dravelor.knowsphere.core.extension.MembershipLevel;
import com.dravelor.knowsphere.core.extension.MembershipPlan;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.extension.RechargeCard;
import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.core.extension.UserCoupon;
import com.dravelor.knowsphere.core.extension.UserDashboardPreference;
import com.dravelor.knowsphere.core.extension.UserWallet;
import com.dravelor.knowsphere.core.extension.WalletTransaction;
import com.dravelor.knowsphere.pro.extension.ApiAccessToken;
import com.dravelor.knowsphere.pro.extension.AuthorProfile;
import com.dravelor.knowsphere.pro.extension.AuthorRevenueRecord;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.CommentReward;
import com.dravelor.knowsphere.pro.extension.ContentAuthorBinding;
import com.dravelor.knowsphere.pro.extension.ContentRating;
import com.dravelor.knowsphere.pro.extension.Distribution;
import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.extension.DistributorRelation;
import com.dravelor.knowsphere.pro.extension.ExchangeOrder;
import com.dravelor.knowsphere.pro.extension.ExportTask;
import com.dravelor.knowsphere.pro.extension.ExternalAuthorSettlement;
import com.dravelor.knowsphere.pro.extension.MallProduct;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.extension.RatingStatistics;
import com.dravelor.knowsphere.pro.extension.RewardStatistics;
import com.dravelor.knowsphere.pro.extension.Task;
import com.dravelor.knowsphere.pro.extension.UserDripState;
import com.dravelor.knowsphere.pro.extension.UserProgress;
import com.dravelor.knowsphere.pro.extension.UserTask;
import com.dravelor.knowsphere.pro.extension.Withdrawal;

import java.time.Instant;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

import site.muyin.core.auth.PluginAuthManager;

/**
 * KnowSphere 插件主类
 * 启动时注册自定义模型，停止时注销
 */
@Slf4j
@Component
public class KnowSpherePlugin extends BasePlugin {

    private final SchemeManager schemeManager;
    private final PluginAuthManager pluginAuthManager;

    public KnowSpherePlugin(PluginContext pluginContext, SchemeManager schemeManager,
                             PluginAuthManager pluginAuthManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
        this.pluginAuthManager = pluginAuthManager;
    }

    @Override
    public void start() {
        log.info("KnowSphere 插件启动中...");
        // This runs before any model is registered. If the check aborts start by throwing,
        // registerSchemes is never reached and there is nothing to undo.
        pluginAuthManager.pluginStartCheck();
        registerSchemes();
        log.info("KnowSphere 插件启动成功！");
    }

    @Override
    public void stop() {
        log.info("KnowSphere 插件停止中...");
        unregisterSchemes();
        log.info("KnowSphere 插件已停止");
    }

    /**
     * Registers every extension type with its index specs. The first argument of each single(...)
     * is the index name that queries refer to. The index function decides the value, and it need
     * not be the field of that name: several read model methods or substitute defaults.
     */
    private void registerSchemes() {
        // 订单，订单号为唯一索引
        schemeManager.register(Order.class, indexSpecs -> {
            // This index is unique, so a second Order with the same orderNo is rejected.
            indexSpecs.add(IndexSpecs.<Order, String>single("spec.orderNo", String.class)
                    .indexFunc(order -> Optional.ofNullable(order.getSpec())
                            .map(Order.OrderSpec::getOrderNo)
                            .orElse(null))
                    .unique(true));
            indexSpecs.add(IndexSpecs.<Order, String>single("spec.username", String.class)
                    .indexFunc(order -> Optional.ofNullable(order.getSpec())
                            .map(Order.OrderSpec::getUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Order, String>single("spec.productType", String.class)
                    .indexFunc(order -> Optional.ofNullable(order.getSpec())
                            .map(Order.OrderSpec::getProductType)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Order, String>single("spec.productId", String.class)
                    .indexFunc(order -> Optional.ofNullable(order.getSpec())
                            .map(Order.OrderSpec::getProductId)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Order, String>single("spec.paymentNo", String.class)
                    .indexFunc(order -> Optional.ofNullable(order.getSpec())
                            .map(Order.OrderSpec::getPaymentNo)
                            .orElse(null)));
            // There is no fallback here. A missing status or phase indexes as null, unlike the
            // models further down that default to a phase name.
            indexSpecs.add(IndexSpecs.<Order, String>single("status.phase", String.class)
                    .indexFunc(order -> Optional.ofNullable(order.getStatus())
                            .map(Order.OrderStatus::getPhase)
                            .orElse(null)));
        });

        // 访问规则
        schemeManager.register(AccessRule.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<AccessRule, String>single("spec.targetType", String.class)
                    .indexFunc(rule -> Optional.ofNullable(rule.getSpec())
                            .map(AccessRule.AccessRuleSpec::getTargetType)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<AccessRule, String>single("spec.targetName", String.class)
                    .indexFunc(rule -> Optional.ofNullable(rule.getSpec())
                            .map(AccessRule.AccessRuleSpec::getTargetName)
                            .orElse(null)));
            // The value comes from the model's getTargetKey(), not directly from a spec getter,
            // even though the index name is under spec.
            indexSpecs.add(IndexSpecs.<AccessRule, String>single("spec.targetKey", String.class)
                    .indexFunc(rule -> rule.getTargetKey()));
            indexSpecs.add(IndexSpecs.<AccessRule, String>single("spec.targetDisplayName", String.class)
                    .indexFunc(rule -> Optional.ofNullable(rule.getSpec())
                            .map(AccessRule.AccessRuleSpec::getTargetDisplayName)
                            .orElse(null)));
            // An object with no status, or with a status whose phase is null, is indexed as
            // "valid", because map turns a null phase into an empty Optional. A query for "valid"
            // therefore also matches these objects.
            indexSpecs.add(IndexSpecs.<AccessRule, String>single("status.phase", String.class)
                    .indexFunc(rule -> Optional.ofNullable(rule.getStatus())
                            .map(AccessRule.AccessRuleStatus::getPhase)
                            .orElse("valid")));
        });

        // 用户访问权限
        schemeManager.register(UserAccess.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<UserAccess, String>single("spec.username", String.class)
                    .indexFunc(ua -> Optional.ofNullable(ua.getSpec())
                            .map(UserAccess.UserAccessSpec::getUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<UserAccess, String>single("spec.targetType", String.class)
                    .indexFunc(ua -> Optional.ofNullable(ua.getSpec())
                            .map(UserAccess.UserAccessSpec::getTargetType)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<UserAccess, String>single("spec.targetName", String.class)
                    .indexFunc(ua -> Optional.ofNullable(ua.getSpec())
                            .map(UserAccess.UserAccessSpec::getTargetName)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<UserAccess, String>single("spec.acquireType", String.class)
                    .indexFunc(ua -> Optional.ofNullable(ua.getSpec())
                            .map(UserAccess.UserAccessSpec::getAcquireType)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<UserAccess, String>single("spec.orderName", String.class)
                    .indexFunc(ua -> Optional.ofNullable(ua.getSpec())
                            .map(UserAccess.UserAccessSpec::getOrderName)
                            .orElse(null)));
            // This index is typed as Instant, so queries pass Instant values. The timestamp keys
            // on WalletTransaction, Question, UserDripState, GiftClaimRecord and CommentReward are
            // strings instead.
            indexSpecs.add(IndexSpecs.<UserAccess, Instant>single("spec.effectiveAt", Instant.class)
                    .indexFunc(ua -> Optional.ofNullable(ua.getSpec())
                            .map(UserAccess.UserAccessSpec::getEffectiveAt)
                            .orElse(null)));
            // This index is unique, so only one UserAccess can exist per userTargetKey. The value
            // is read from the spec as stored, so whoever writes the spec must fill it in.
            indexSpecs.add(IndexSpecs.<UserAccess, String>single("spec.userTargetKey", String.class)
                    .indexFunc(ua -> Optional.ofNullable(ua.getSpec())
                            .map(UserAccess.UserAccessSpec::getUserTargetKey)
                            .orElse(null))
                    .unique(true));
        });

        // 会员
        schemeManager.register(Membership.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<Membership, String>single("spec.username", String.class)
                    .indexFunc(m -> Optional.ofNullable(m.getSpec())
                            .map(Membership.MembershipSpec::getUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Membership, String>single("spec.levelName", String.class)
                    .indexFunc(m -> Optional.ofNullable(m.getSpec())
                            .map(Membership.MembershipSpec::getLevelName)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Membership, String>single("spec.orderName", String.class)
                    .indexFunc(m -> Optional.ofNullable(m.getSpec())
                            .map(Membership.MembershipSpec::getOrderName)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Membership, String>single("status.phase", String.class)
                    .indexFunc(m -> Optional.ofNullable(m.getStatus())
                            .map(Membership.MembershipStatus::getPhase)
                            .orElse(null)));
        });

        // 会员等级
        schemeManager.register(MembershipLevel.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<MembershipLevel, Integer>single("spec.priority", Integer.class)
                    .indexFunc(l -> Optional.ofNullable(l.getSpec())
                            .map(MembershipLevel.MembershipLevelSpec::getPriority)
                            .orElse(null)));
            // String.valueOf makes the key the text "true" or "false", so filters must compare
            // text, not booleans. If getEnabled() returns a null Boolean, the key becomes the text
            // "null" instead of a missing value.
            indexSpecs.add(IndexSpecs.<MembershipLevel, String>single("spec.enabled", String.class)
                    .indexFunc(l -> Optional.ofNullable(l.getSpec())
                            .map(spec -> String.valueOf(spec.getEnabled()))
                            .orElse(null)));
        });

        // 会员套餐方案
        schemeManager.register(MembershipPlan.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<MembershipPlan, String>single("spec.levelName", String.class)
                    .indexFunc(p -> Optional.ofNullable(p.getSpec())
                            .map(MembershipPlan.MembershipPlanSpec::getLevelName)
                            .orElse(null)));
            // This is the same text key as the MembershipLevel enabled index: "true", "false", or
            // "null" for a null Boolean.
            indexSpecs.add(IndexSpecs.<MembershipPlan, String>single("spec.enabled", String.class)
                    .indexFunc(p -> Optional.ofNullable(p.getSpec())
                            .map(spec -> String.valueOf(spec.getEnabled()))
                            .orElse(null)));
        });

        // 优惠券
        schemeManager.register(Coupon.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<Coupon, String>single("spec.type", String.class)
                    .indexFunc(c -> Optional.ofNullable(c.getSpec())
                            .map(Coupon.CouponSpec::getType)
                            .orElse(null)));
            // This is the same "true"/"false"/"null" text key as the other enabled indexes.
            indexSpecs.add(IndexSpecs.<Coupon, String>single("spec.enabled", String.class)
                    .indexFunc(c -> Optional.ofNullable(c.getSpec())
                            .map(spec -> String.valueOf(spec.getEnabled()))
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Coupon, String>single("spec.scope", String.class)
                    .indexFunc(c -> Optional.ofNullable(c.getSpec())
                            .map(Coupon.CouponSpec::getScope)
                            .orElse(null)));
        });

        // 用户优惠券
        schemeManager.register(UserCoupon.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<UserCoupon, String>single("spec.username", String.class)
                    .indexFunc(uc -> Optional.ofNullable(uc.getSpec())
                            .map(UserCoupon.UserCouponSpec::getUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<UserCoupon, String>single("spec.couponName", String.class)
                    .indexFunc(uc -> Optional.ofNullable(uc.getSpec())
                            .map(UserCoupon.UserCouponSpec::getCouponName)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<UserCoupon, String>single("spec.status", String.class)
                    .indexFunc(uc -> Optional.ofNullable(uc.getSpec())
                            .map(UserCoupon.UserCouponSpec::getStatus)
                            .orElse(null)));
        });

        // 用户钱包
        schemeManager.register(UserWallet.class, indexSpecs -> {
            // This index is unique, so there is at most one wallet per username.
            indexSpecs.add(IndexSpecs.<UserWallet, String>single("spec.username", String.class)
                    .indexFunc(w -> Optional.ofNullable(w.getSpec())
                            .map(UserWallet.UserWalletSpec::getUsername)
                            .orElse(null))
                    .unique(true));
        });

        // 用户仪表盘首选项
        schemeManager.register(UserDashboardPreference.class, indexSpecs -> {
            // This index is unique, so there is at most one dashboard preference per username.
            indexSpecs.add(IndexSpecs.<UserDashboardPreference, String>single("spec.username", String.class)
                    .indexFunc(preference -> Optional.ofNullable(preference.getSpec())
                            .map(UserDashboardPreference.UserDashboardPreferenceSpec::getUsername)
                            .orElse(null))
                    .unique(true));
        });

        // 充值卡
        schemeManager.register(RechargeCard.class, indexSpecs -> {
            // This index is unique, so each recharge card code can exist only once.
            indexSpecs.add(IndexSpecs.<RechargeCard, String>single("spec.code", String.class)
                    .indexFunc(c -> Optional.ofNullable(c.getSpec())
                            .map(RechargeCard.RechargeCardSpec::getCode)
                            .orElse(null))
                    .unique(true));
            indexSpecs.add(IndexSpecs.<RechargeCard, String>single("spec.batchNo", String.class)
                    .indexFunc(c -> Optional.ofNullable(c.getSpec())
                            .map(RechargeCard.RechargeCardSpec::getBatchNo)
                            .orElse(null)));
            // This follows the same rule as the AccessRule phase: a card with no status or no
            // phase is indexed as "available".
            indexSpecs.add(IndexSpecs.<RechargeCard, String>single("status.phase", String.class)
                    .indexFunc(c -> Optional.ofNullable(c.getStatus())
                            .map(RechargeCard.RechargeCardStatus::getPhase)
                            .orElse("available")));
        });

        // 钱包交易记录
        schemeManager.register(WalletTransaction.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<WalletTransaction, String>single("spec.username", String.class)
                    .indexFunc(t -> Optional.ofNullable(t.getSpec())
                            .map(WalletTransaction.WalletTransactionSpec::getUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<WalletTransaction, String>single("spec.type", String.class)
                    .indexFunc(t -> Optional.ofNullable(t.getSpec())
                            .map(WalletTransaction.WalletTransactionSpec::getType)
                            .orElse(null)));
            // The value is stored as Instant.toString text (ISO-8601 in UTC), so filters and
            // sorting on this key compare strings, not instants.
            indexSpecs.add(IndexSpecs.<WalletTransaction, String>single("spec.transactionAt", String.class)
                    .indexFunc(t -> Optional.ofNullable(t.getSpec())
                            .map(spec -> spec.getTransactionAt() != null
                                    ? spec.getTransactionAt().toString() : null)
                            .orElse(null)));
            // This uses toString(), so the stored text is whatever that type's toString returns.
            // The productType keys further down use name() instead.
            indexSpecs.add(IndexSpecs.<WalletTransaction, String>single("spec.assetType", String.class)
                    .indexFunc(t -> Optional.ofNullable(t.getSpec())
                            .map(spec -> spec.getAssetType() != null
                                    ? spec.getAssetType().toString() : null)
                            .orElse(null)));
        });

        // 功能开关配置
        schemeManager.register(FeatureSettings.class);

        // ============================================================
        // Pro 扩展模型
        // ============================================================

        // 作者档案
        schemeManager.register(AuthorProfile.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<AuthorProfile, String>single("spec.displayName", String.class)
                    .indexFunc(profile -> Optional.ofNullable(profile.getSpec())
                            .map(AuthorProfile.AuthorProfileSpec::getDisplayName)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<AuthorProfile, String>single("spec.authorType", String.class)
                    .indexFunc(profile -> Optional.ofNullable(profile.getSpec())
                            .map(AuthorProfile.AuthorProfileSpec::getAuthorType)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<AuthorProfile, String>single("spec.username", String.class)
                    .indexFunc(profile -> Optional.ofNullable(profile.getSpec())
                            .map(AuthorProfile.AuthorProfileSpec::getUsername)
                            .orElse(null)));
            // This index is unique, so no two author profiles can share a slug.
            indexSpecs.add(IndexSpecs.<AuthorProfile, String>single("spec.slug", String.class)
                    .indexFunc(profile -> Optional.ofNullable(profile.getSpec())
                            .map(AuthorProfile.AuthorProfileSpec::getSlug)
                            .orElse(null))
                    .unique(true));
            // This is the same "true"/"false"/"null" text key as the other enabled indexes.
            indexSpecs.add(IndexSpecs.<AuthorProfile, String>single("spec.enabled", String.class)
                    .indexFunc(profile -> Optional.ofNullable(profile.getSpec())
                            .map(spec -> String.valueOf(spec.getEnabled()))
                            .orElse(null)));
        });

        // 内容作者绑定
        schemeManager.register(ContentAuthorBinding.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<ContentAuthorBinding, String>single("spec.targetType", String.class)
                    .indexFunc(binding -> Optional.ofNullable(binding.getSpec())
                            .map(ContentAuthorBinding.ContentAuthorBindingSpec::getTargetType)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<ContentAuthorBinding, String>single("spec.targetName", String.class)
                    .indexFunc(binding -> Optional.ofNullable(binding.getSpec())
                            .map(ContentAuthorBinding.ContentAuthorBindingSpec::getTargetName)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<ContentAuthorBinding, String>single("spec.authorProfileName", String.class)
                    .indexFunc(binding -> Optional.ofNullable(binding.getSpec())
                            .map(ContentAuthorBinding.ContentAuthorBindingSpec::getAuthorProfileName)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<ContentAuthorBinding, String>single("spec.role", String.class)
                    .indexFunc(binding -> Optional.ofNullable(binding.getSpec())
                            .map(ContentAuthorBinding.ContentAuthorBindingSpec::getRole)
                            .orElse(null)));
            // This is a unique key computed by getTargetAuthorKey(), so any combination that
            // method produces can be bound only once.
            indexSpecs.add(IndexSpecs.<ContentAuthorBinding, String>single("spec.targetAuthorKey", String.class)
                    .indexFunc(binding -> binding.getTargetAuthorKey())
                    .unique(true));
        });

        // 作者收益记录
        schemeManager.register(AuthorRevenueRecord.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<AuthorRevenueRecord, String>single("spec.orderName", String.class)
                    .indexFunc(record -> Optional.ofNullable(record.getSpec())
                            .map(AuthorRevenueRecord.AuthorRevenueRecordSpec::getOrderName)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<AuthorRevenueRecord, String>single("spec.authorProfileName", String.class)
                    .indexFunc(record -> Optional.ofNullable(record.getSpec())
                            .map(AuthorRevenueRecord.AuthorRevenueRecordSpec::getAuthorProfileName)
                            .orElse(null)));
            // The default for a missing phase comes from getPhaseOrDefault, not from this index
            // function.
            indexSpecs.add(IndexSpecs.<AuthorRevenueRecord, String>single("spec.phase", String.class)
                    .indexFunc(AuthorRevenueRecord::getPhaseOrDefault));
            indexSpecs.add(IndexSpecs.<AuthorRevenueRecord, String>single("spec.targetType", String.class)
                    .indexFunc(record -> Optional.ofNullable(record.getSpec())
                            .map(AuthorRevenueRecord.AuthorRevenueRecordSpec::getTargetType)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<AuthorRevenueRecord, String>single("spec.sourceType", String.class)
                    .indexFunc(record -> Optional.ofNullable(record.getSpec())
                            .map(AuthorRevenueRecord.AuthorRevenueRecordSpec::getSourceType)
                            .orElse(null)));
            // This is Instant-typed like the UserAccess effectiveAt index, while the CommentReward
            // createdAt index is a string.
            indexSpecs.add(IndexSpecs.<AuthorRevenueRecord, Instant>single("spec.createdAt", Instant.class)
                    .indexFunc(record -> Optional.ofNullable(record.getSpec())
                            .map(AuthorRevenueRecord.AuthorRevenueRecordSpec::getCreatedAt)
                            .orElse(null)));
            // This is unique on getRevenueRecordKey(), so two revenue records that produce the
            // same key cannot both be stored.
            indexSpecs.add(IndexSpecs.<AuthorRevenueRecord, String>single("spec.revenueRecordKey", String.class)
                    .indexFunc(record -> record.getRevenueRecordKey())
                    .unique(true));
        });

        // 外部作者结算
        schemeManager.register(ExternalAuthorSettlement.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<ExternalAuthorSettlement, String>single("spec.authorProfileName", String.class)
                    .indexFunc(settlement -> Optional.ofNullable(settlement.getSpec())
                            .map(ExternalAuthorSettlement.ExternalAuthorSettlementSpec::getAuthorProfileName)
                            .orElse(null)));
            // The default for a missing phase comes from getPhaseOrDefault, not from this index
            // function.
            indexSpecs.add(IndexSpecs.<ExternalAuthorSettlement, String>single("spec.phase", String.class)
                    .indexFunc(ExternalAuthorSettlement::getPhaseOrDefault));
        });

        // API 令牌
        schemeManager.register(ApiAccessToken.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<ApiAccessToken, String>single("spec.displayName", String.class)
                    .indexFunc(token -> Optional.ofNullable(token.getSpec())
                            .map(ApiAccessToken.ApiAccessTokenSpec::getDisplayName)
                            .orElse(null)));
            // This index is unique, so no two tokens can share a prefix.
            indexSpecs.add(IndexSpecs.<ApiAccessToken, String>single("spec.tokenPrefix", String.class)
                    .indexFunc(token -> Optional.ofNullable(token.getSpec())
                            .map(ApiAccessToken.ApiAccessTokenSpec::getTokenPrefix)
                            .orElse(null))
                    .unique(true));
            // This is the same "true"/"false"/"null" text key as the other enabled indexes.
            indexSpecs.add(IndexSpecs.<ApiAccessToken, String>single("spec.enabled", String.class)
                    .indexFunc(token -> Optional.ofNullable(token.getSpec())
                            .map(spec -> String.valueOf(spec.getEnabled()))
                            .orElse(null)));
            // A token with no status or no phase is indexed as "active", so queries for active
            // tokens include it.
            indexSpecs.add(IndexSpecs.<ApiAccessToken, String>single("status.phase", String.class)
                    .indexFunc(token -> Optional.ofNullable(token.getStatus())
                            .map(ApiAccessToken.ApiAccessTokenStatus::getPhase)
                            .orElse("active")));
        });

        // 任务
        schemeManager.register(Task.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<Task, String>single("spec.type", String.class)
                    .indexFunc(t -> Optional.ofNullable(t.getSpec())
                            .map(Task.TaskSpec::getType)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Task, String>single("spec.triggerType", String.class)
                    .indexFunc(t -> Optional.ofNullable(t.getSpec())
                            .map(Task.TaskSpec::getTriggerType)
                            .orElse(null)));
            // This is the same "true"/"false"/"null" text key as the other enabled indexes.
            indexSpecs.add(IndexSpecs.<Task, String>single("spec.enabled", String.class)
                    .indexFunc(t -> Optional.ofNullable(t.getSpec())
                            .map(spec -> String.valueOf(spec.getEnabled()))
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Task, Integer>single("spec.sortOrder", Integer.class)
                    .indexFunc(t -> Optional.ofNullable(t.getSpec())
                            .map(spec -> spec.getSortOrder())
                            .orElse(null)));
        });

        // 问答
        schemeManager.register(Question.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<Question, String>single("spec.title", String.class)
                    .indexFunc(q -> Optional.ofNullable(q.getSpec())
                            .map(Question.QuestionSpec::getTitle)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Question, String>single("spec.asker", String.class)
                    .indexFunc(q -> Optional.ofNullable(q.getSpec())
                            .map(Question.QuestionSpec::getAsker)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Question, String>single("spec.answerer", String.class)
                    .indexFunc(q -> Optional.ofNullable(q.getSpec())
                            .map(Question.QuestionSpec::getAnswerer)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Question, String>single("status.phase", String.class)
                    .indexFunc(q -> Optional.ofNullable(q.getStatus())
                            .map(Question.QuestionStatus::getPhase)
                            .orElse(null)));
            // This is an Instant.toString text key, so comparisons on it are string comparisons.
            indexSpecs.add(IndexSpecs.<Question, String>single("spec.askedAt", String.class)
                    .indexFunc(q -> Optional.ofNullable(q.getSpec())
                            .map(Question.QuestionSpec::getAskedAt)
                            .map(Instant::toString)
                            .orElse(null)));
        });

        // 用户任务完成
        schemeManager.register(UserTask.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<UserTask, String>single("spec.username", String.class)
                    .indexFunc(ut -> Optional.ofNullable(ut.getSpec())
                            .map(UserTask.UserTaskSpec::getUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<UserTask, String>single("spec.taskName", String.class)
                    .indexFunc(ut -> Optional.ofNullable(ut.getSpec())
                            .map(UserTask.UserTaskSpec::getTaskName)
                            .orElse(null)));
            // 用户/任务/周期 唯一，未设置周期时按 "once" 处理
            indexSpecs.add(IndexSpecs.<UserTask, String>single("spec.userTaskPeriod", String.class)
                    .indexFunc(ut -> {
                        var spec = ut.getSpec();
                        // Without both a username and a task name, this returns null rather than a
                        // partial key such as "u1/null/once".
                        if (spec == null || spec.getUsername() == null || spec.getTaskName() == null) {
                            return null;
                        }
                        // An unset period counts as "once", so a task without periods can be
                        // completed once per user. A record whose periodKey is literally "once"
                        // gets the same key as an unset one and conflicts with it.
                        var periodKey = spec.getPeriodKey() != null ? spec.getPeriodKey() : "once";
                        // For example, username "u1", task "t1" and period "p1" give "u1/t1/p1".
                        // The parts are joined unescaped, so keys stay distinct only while
                        // usernames and task names contain no "/".
                        return spec.getUsername() + "/" + spec.getTaskName() + "/" + periodKey;
                    })
                    .unique(true));
        });

        // 专栏
        schemeManager.register(Column.class, indexSpecs -> {
            // This index is unique, so each category can back at most one column.
            indexSpecs.add(IndexSpecs.<Column, String>single("spec.categoryName", String.class)
                    .indexFunc(c -> Optional.ofNullable(c.getSpec())
                            .map(Column.ColumnSpec::getCategoryName)
                            .orElse(null))
                    .unique(true));
            // This is the same "true"/"false"/"null" text key as the other enabled indexes.
            indexSpecs.add(IndexSpecs.<Column, String>single("spec.enabled", String.class)
                    .indexFunc(c -> Optional.ofNullable(c.getSpec())
                            .map(spec -> String.valueOf(spec.getEnabled()))
                            .orElse(null)));
            // A column with no status or no phase is indexed as "draft".
            indexSpecs.add(IndexSpecs.<Column, String>single("status.phase", String.class)
                    .indexFunc(c -> Optional.ofNullable(c.getStatus())
                            .map(Column.ColumnStatus::getPhase)
                            .orElse("draft")));
            indexSpecs.add(IndexSpecs.<Column, String>single("spec.authorUsername", String.class)
                    .indexFunc(c -> Optional.ofNullable(c.getSpec())
                            .map(Column.ColumnSpec::getAuthorUsername)
                            .orElse(null)));
            // A missing spec and a null sortOrder both index as 0, so unordered columns sort
            // together with those explicitly set to 0. The Task and MallProduct sortOrder indexes
            // leave null as null.
            indexSpecs.add(IndexSpecs.<Column, Integer>single("spec.sortOrder", Integer.class)
                    .indexFunc(c -> Optional.ofNullable(c.getSpec())
                            .map(spec -> spec.getSortOrder() != null ? spec.getSortOrder() : 0)
                            .orElse(0)));
        });

        // 用户专栏进度
        schemeManager.register(UserProgress.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<UserProgress, String>single("spec.username", String.class)
                    .indexFunc(up -> Optional.ofNullable(up.getSpec())
                            .map(UserProgress.UserProgressSpec::getUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<UserProgress, String>single("spec.columnName", String.class)
                    .indexFunc(up -> Optional.ofNullable(up.getSpec())
                            .map(UserProgress.UserProgressSpec::getColumnName)
                            .orElse(null)));
            // This is a unique key from getUserColumnProgressKey(), so there is one progress
            // record per key that method produces.
            indexSpecs.add(IndexSpecs.<UserProgress, String>single("spec.userColumnProgress", String.class)
                    .indexFunc(UserProgress::getUserColumnProgressKey)
                    .unique(true));
        });

        // 用户滴灌状态
        schemeManager.register(UserDripState.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<UserDripState, String>single("spec.username", String.class)
                    .indexFunc(ds -> Optional.ofNullable(ds.getSpec())
                            .map(UserDripState.UserDripStateSpec::getUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<UserDripState, String>single("spec.columnName", String.class)
                    .indexFunc(ds -> Optional.ofNullable(ds.getSpec())
                            .map(UserDripState.UserDripStateSpec::getColumnName)
                            .orElse(null)));
            // This is a unique key from getUserColumnDripKey(), so there is one drip state per key
            // that method produces.
            indexSpecs.add(IndexSpecs.<UserDripState, String>single("spec.userColumnDrip", String.class)
                    .indexFunc(UserDripState::getUserColumnDripKey)
                    .unique(true));
            // This is an Instant.toString text key, so comparisons on it are string comparisons.
            indexSpecs.add(IndexSpecs.<UserDripState, String>single("spec.nextUnlockTime", String.class)
                    .indexFunc(ds -> Optional.ofNullable(ds.getSpec())
                            .map(UserDripState.UserDripStateSpec::getNextUnlockTime)
                            .map(Instant::toString)
                            .orElse(null)));
        });

        // 分销商
        schemeManager.register(Distributor.class, indexSpecs -> {
            // This index is unique, so each username has at most one distributor record.
            indexSpecs.add(IndexSpecs.<Distributor, String>single("spec.username", String.class)
                    .indexFunc(d -> Optional.ofNullable(d.getSpec())
                            .map(Distributor.DistributorSpec::getUsername)
                            .orElse(null))
                    .unique(true));
            // This index is unique, so each promotion code maps to exactly one distributor.
            indexSpecs.add(IndexSpecs.<Distributor, String>single("spec.promotionCode", String.class)
                    .indexFunc(d -> Optional.ofNullable(d.getSpec())
                            .map(Distributor.DistributorSpec::getPromotionCode)
                            .orElse(null))
                    .unique(true));
            // A distributor with no status or no phase is indexed as "pending".
            indexSpecs.add(IndexSpecs.<Distributor, String>single("status.phase", String.class)
                    .indexFunc(d -> Optional.ofNullable(d.getStatus())
                            .map(Distributor.DistributorStatus::getPhase)
                            .orElse("pending")));
            indexSpecs.add(IndexSpecs.<Distributor, String>single("spec.parentUsername", String.class)
                    .indexFunc(d -> Optional.ofNullable(d.getSpec())
                            .map(Distributor.DistributorSpec::getParentUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Distributor, String>single("spec.level", String.class)
                    .indexFunc(d -> Optional.ofNullable(d.getSpec())
                            .map(Distributor.DistributorSpec::getLevel)
                            .orElse(null)));
        });

        // 分销关系
        schemeManager.register(DistributorRelation.class, indexSpecs -> {
            // This index is unique on username, so a user can be bound to only one distributor.
            indexSpecs.add(IndexSpecs.<DistributorRelation, String>single("spec.username", String.class)
                    .indexFunc(r -> Optional.ofNullable(r.getSpec())
                            .map(DistributorRelation.DistributorRelationSpec::getUsername)
                            .orElse(null))
                    .unique(true));
            indexSpecs.add(IndexSpecs.<DistributorRelation, String>single("spec.distributorUsername", String.class)
                    .indexFunc(r -> Optional.ofNullable(r.getSpec())
                            .map(DistributorRelation.DistributorRelationSpec::getDistributorUsername)
                            .orElse(null)));
        });

        // 分销记录
        schemeManager.register(Distribution.class, indexSpecs -> {
            // This index is unique, so there is at most one distribution record per order.
            indexSpecs.add(IndexSpecs.<Distribution, String>single("spec.orderName", String.class)
                    .indexFunc(d -> Optional.ofNullable(d.getSpec())
                            .map(Distribution.DistributionSpec::getOrderName)
                            .orElse(null))
                    .unique(true));
            indexSpecs.add(IndexSpecs.<Distribution, String>single("spec.level1Username", String.class)
                    .indexFunc(d -> Optional.ofNullable(d.getSpec())
                            .map(Distribution.DistributionSpec::getLevel1Username)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<Distribution, String>single("spec.level2Username", String.class)
                    .indexFunc(d -> Optional.ofNullable(d.getSpec())
                            .map(Distribution.DistributionSpec::getLevel2Username)
                            .orElse(null)));
            // A distribution record with no status or no phase is indexed as "pending".
            indexSpecs.add(IndexSpecs.<Distribution, String>single("status.phase", String.class)
                    .indexFunc(d -> Optional.ofNullable(d.getStatus())
                            .map(Distribution.DistributionStatus::getPhase)
                            .orElse("pending")));
        });

        // 提现记录
        schemeManager.register(Withdrawal.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<Withdrawal, String>single("spec.username", String.class)
                    .indexFunc(w -> Optional.ofNullable(w.getSpec())
                            .map(Withdrawal.WithdrawalSpec::getUsername)
                            .orElse(null)));
            // A withdrawal with no status or no phase is indexed as "pending".
            indexSpecs.add(IndexSpecs.<Withdrawal, String>single("status.phase", String.class)
                    .indexFunc(w -> Optional.ofNullable(w.getStatus())
                            .map(Withdrawal.WithdrawalStatus::getPhase)
                            .orElse("pending")));
        });

        // 商品
        schemeManager.register(MallProduct.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<MallProduct, String>single("spec.displayName", String.class)
                    .indexFunc(p -> Optional.ofNullable(p.getSpec())
                            .map(MallProduct.MallProductSpec::getDisplayName)
                            .orElse(null)));
            // name() gives the enum constant name regardless of any toString override, so queries
            // use the constant name.
            indexSpecs.add(IndexSpecs.<MallProduct, String>single("spec.productType", String.class)
                    .indexFunc(p -> Optional.ofNullable(p.getSpec())
                            .map(spec -> spec.getProductType() != null ? spec.getProductType().name() : null)
                            .orElse(null)));
            // This is the same "true"/"false"/"null" text key as the other enabled indexes.
            indexSpecs.add(IndexSpecs.<MallProduct, String>single("spec.enabled", String.class)
                    .indexFunc(p -> Optional.ofNullable(p.getSpec())
                            .map(spec -> String.valueOf(spec.getEnabled()))
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<MallProduct, Integer>single("spec.sortOrder", Integer.class)
                    .indexFunc(p -> Optional.ofNullable(p.getSpec())
                            .map(MallProduct.MallProductSpec::getSortOrder)
                            .orElse(null)));
            // The stock flag is stored as text in the same way as the enabled indexes, so filters
            // use "true" or "false".
            indexSpecs.add(IndexSpecs.<MallProduct, String>single("status.outOfStock", String.class)
                    .indexFunc(p -> Optional.ofNullable(p.getStatus())
                            .map(status -> String.valueOf(status.getOutOfStock()))
                            .orElse(null)));
        });

        // 兑换订单
        schemeManager.register(ExchangeOrder.class, indexSpecs -> {
            // This index is unique, so a second exchange order with the same orderNo is rejected.
            indexSpecs.add(IndexSpecs.<ExchangeOrder, String>single("spec.orderNo", String.class)
                    .indexFunc(o -> Optional.ofNullable(o.getSpec())
                            .map(ExchangeOrder.ExchangeOrderSpec::getOrderNo)
                            .orElse(null))
                    .unique(true));
            indexSpecs.add(IndexSpecs.<ExchangeOrder, String>single("spec.username", String.class)
                    .indexFunc(o -> Optional.ofNullable(o.getSpec())
                            .map(ExchangeOrder.ExchangeOrderSpec::getUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<ExchangeOrder, String>single("spec.productName", String.class)
                    .indexFunc(o -> Optional.ofNullable(o.getSpec())
                            .map(ExchangeOrder.ExchangeOrderSpec::getProductName)
                            .orElse(null)));
            // This uses the same name()-based key as MallProduct's productType, so the two can be
            // compared directly.
            indexSpecs.add(IndexSpecs.<ExchangeOrder, String>single("spec.productType", String.class)
                    .indexFunc(o -> Optional.ofNullable(o.getSpec())
                            .map(spec -> spec.getProductType() != null ? spec.getProductType().name() : null)
                            .orElse(null)));
            // The phase is stored by enum constant name. A missing status or phase stays null.
            indexSpecs.add(IndexSpecs.<ExchangeOrder, String>single("status.phase", String.class)
                    .indexFunc(o -> Optional.ofNullable(o.getStatus())
                            .map(status -> status.getPhase() != null ? status.getPhase().name() : null)
                            .orElse(null)));
        });

        // 礼包
        schemeManager.register(GiftPackage.class, indexSpecs -> {
            // This is the same "true"/"false"/"null" text key as the other enabled indexes.
            indexSpecs.add(IndexSpecs.<GiftPackage, String>single("spec.enabled", String.class)
                    .indexFunc(g -> Optional.ofNullable(g.getSpec())
                            .map(spec -> String.valueOf(spec.getEnabled()))
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<GiftPackage, String>single("spec.distributionMode", String.class)
                    .indexFunc(g -> Optional.ofNullable(g.getSpec())
                            .map(GiftPackage.GiftPackageSpec::getDistributionMode)
                            .orElse(null)));
            // The archived flag is stored as text, so filters use "true" or "false".
            indexSpecs.add(IndexSpecs.<GiftPackage, String>single("spec.archived", String.class)
                    .indexFunc(g -> Optional.ofNullable(g.getSpec())
                            .map(spec -> String.valueOf(spec.getArchived()))
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<GiftPackage, String>single("spec.displayName", String.class)
                    .indexFunc(g -> Optional.ofNullable(g.getSpec())
                            .map(GiftPackage.GiftPackageSpec::getDisplayName)
                            .orElse(null)));
        });

        // 礼包领取记录
        schemeManager.register(GiftClaimRecord.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<GiftClaimRecord, String>single("spec.username", String.class)
                    .indexFunc(r -> Optional.ofNullable(r.getSpec())
                            .map(GiftClaimRecord.GiftClaimRecordSpec::getUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<GiftClaimRecord, String>single("spec.campaignName", String.class)
                    .indexFunc(r -> Optional.ofNullable(r.getSpec())
                            .map(GiftClaimRecord.GiftClaimRecordSpec::getCampaignName)
                            .orElse(null)));
            // This is an Instant.toString text key, so comparisons on it are string comparisons.
            indexSpecs.add(IndexSpecs.<GiftClaimRecord, String>single("spec.claimTime", String.class)
                    .indexFunc(r -> Optional.ofNullable(r.getSpec())
                            .map(GiftClaimRecord.GiftClaimRecordSpec::getClaimTime)
                            .map(Instant::toString)
                            .orElse(null)));
            // This is a unique key from getUserClaimKey(), so any claim that produces an existing
            // key is rejected.
            indexSpecs.add(IndexSpecs.<GiftClaimRecord, String>single("spec.userClaimKey", String.class)
                    .indexFunc(GiftClaimRecord::getUserClaimKey)
                    .unique(true));
            indexSpecs.add(IndexSpecs.<GiftClaimRecord, String>single("status.phase", String.class)
                    .indexFunc(r -> Optional.ofNullable(r.getStatus())
                            .map(GiftClaimRecord.GiftClaimRecordStatus::getPhase)
                            .orElse(null)));
        });

        // 导出任务
        schemeManager.register(ExportTask.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<ExportTask, String>single("spec.requestedBy", String.class)
                    .indexFunc(t -> Optional.ofNullable(t.getSpec())
                            .map(ExportTask.ExportTaskSpec::getRequestedBy)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<ExportTask, String>single("status.phase", String.class)
                    .indexFunc(t -> Optional.ofNullable(t.getStatus())
                            .map(ExportTask.ExportTaskStatus::getPhase)
                            .orElse(null)));
        });

        // 内容评分
        schemeManager.register(ContentRating.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<ContentRating, String>single("spec.username", String.class)
                    .indexFunc(r -> Optional.ofNullable(r.getSpec())
                            .map(ContentRating.ContentRatingSpec::getUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<ContentRating, String>single("spec.contentType", String.class)
                    .indexFunc(r -> Optional.ofNullable(r.getSpec())
                            .map(ContentRating.ContentRatingSpec::getContentType)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<ContentRating, String>single("spec.contentName", String.class)
                    .indexFunc(r -> Optional.ofNullable(r.getSpec())
                            .map(ContentRating.ContentRatingSpec::getContentName)
                            .orElse(null)));
            // This stores the enum constant name from name(), so filters must use the constant
            // name exactly as written in the enum.
            indexSpecs.add(IndexSpecs.<ContentRating, String>single("spec.reviewStatus", String.class)
                    .indexFunc(r -> Optional.ofNullable(r.getSpec())
                            .map(ContentRating.ContentRatingSpec::getReviewStatus)
                            .map(Enum::name)
                            .orElse(null)));
            // This index is declared as Boolean, unlike the text-valued enabled indexes. A missing
            // spec and a null featured value both index as FALSE, because map yields an empty
            // Optional on a null result.
            indexSpecs.add(IndexSpecs.<ContentRating, Boolean>single("spec.featured", Boolean.class)
                    .indexFunc(r -> Optional.ofNullable(r.getSpec())
                            .map(ContentRating.ContentRatingSpec::getFeatured)
                            .orElse(Boolean.FALSE)));
        });

        // 评分统计聚合
        schemeManager.register(RatingStatistics.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<RatingStatistics, String>single("spec.contentType", String.class)
                    .indexFunc(s -> Optional.ofNullable(s.getSpec())
                            .map(RatingStatistics.RatingStatisticsSpec::getContentType)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<RatingStatistics, String>single("spec.contentName", String.class)
                    .indexFunc(s -> Optional.ofNullable(s.getSpec())
                            .map(RatingStatistics.RatingStatisticsSpec::getContentName)
                            .orElse(null)));
        });

        // 评论打赏
        schemeManager.register(CommentReward.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<CommentReward, String>single("spec.senderUsername", String.class)
                    .indexFunc(cr -> Optional.ofNullable(cr.getSpec())
                            .map(CommentReward.CommentRewardSpec::getSenderUsername)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<CommentReward, String>single("spec.commentName", String.class)
                    .indexFunc(cr -> Optional.ofNullable(cr.getSpec())
                            .map(CommentReward.CommentRewardSpec::getCommentName)
                            .orElse(null)));
            indexSpecs.add(IndexSpecs.<CommentReward, String>single("spec.commentOwner", String.class)
                    .indexFunc(cr -> Optional.ofNullable(cr.getSpec())
                            .map(CommentReward.CommentRewardSpec::getCommentOwner)
                            .orElse(null)));
            // This index is unique, so there is at most one comment reward per order.
            indexSpecs.add(IndexSpecs.<CommentReward, String>single("spec.orderName", String.class)
                    .indexFunc(cr -> Optional.ofNullable(cr.getSpec())
                            .map(CommentReward.CommentRewardSpec::getOrderName)
                            .orElse(null))
                    .unique(true));
            indexSpecs.add(IndexSpecs.<CommentReward, String>single("spec.status", String.class)
                    .indexFunc(cr -> Optional.ofNullable(cr.getSpec())
                            .map(CommentReward.CommentRewardSpec::getStatus)
                            .orElse(null)));
            // This is an Instant.toString text key. The AuthorRevenueRecord createdAt index is
            // typed as Instant instead.
            indexSpecs.add(IndexSpecs.<CommentReward, String>single("spec.createdAt", String.class)
                    .indexFunc(cr -> Optional.ofNullable(cr.getSpec())
                            .map(CommentReward.CommentRewardSpec::getCreatedAt)
                            .map(Instant::toString)
                            .orElse(null)));
        });

        // 打赏统计
        schemeManager.register(RewardStatistics.class, indexSpecs -> {
            // This index is unique, so there is one statistics record per comment.
            indexSpecs.add(IndexSpecs.<RewardStatistics, String>single("spec.commentName", String.class)
                    .indexFunc(rs -> Optional.ofNullable(rs.getSpec())
                            .map(RewardStatistics.RewardStatisticsSpec::getCommentName)
                            .orElse(null))
                    .unique(true));
        });

        // The count is a literal and is not derived from the calls above. There are 13 core models
        // and 24 Pro models, which makes 37. Update it whenever a register call is added or
        // removed, or the log will report the wrong number.
        log.info("已注册 {} 个自定义模型", 37);
    }

    /**
     * This must stay in step with registerSchemes. A type that is registered there but missing
     * here stays registered after stop. Each call rebuilds the scheme from the class alone to name
     * the one to remove.
     */
    private void unregisterSchemes() {
        // 核心扩展模型
        schemeManager.unregister(Scheme.buildFromType(Order.class));
        schemeManager.unregister(Scheme.buildFromType(AccessRule.class));
        schemeManager.unregister(Scheme.buildFromType(UserAccess.class));
        schemeManager.unregister(Scheme.buildFromType(Membership.class));
        schemeManager.unregister(Scheme.buildFromType(MembershipLevel.class));
        schemeManager.unregister(Scheme.buildFromType(MembershipPlan.class));
        schemeManager.unregister(Scheme.buildFromType(Coupon.class));
        schemeManager.unregister(Scheme.buildFromType(UserCoupon.class));
        schemeManager.unregister(Scheme.buildFromType(UserWallet.class));
        schemeManager.unregister(Scheme.buildFromType(UserDashboardPreference.class));
        schemeManager.unregister(Scheme.buildFromType(RechargeCard.class));
        schemeManager.unregister(Scheme.buildFromType(WalletTransaction.class));
        schemeManager.unregister(Scheme.buildFromType(FeatureSettings.class));
        // Pro 扩展模型
        schemeManager.unregister(Scheme.buildFromType(AuthorProfile.class));
        schemeManager.unregister(Scheme.buildFromType(ContentAuthorBinding.class));
        schemeManager.unregister(Scheme.buildFromType(AuthorRevenueRecord.class));
        schemeManager.unregister(Scheme.buildFromType(ExternalAuthorSettlement.class));
        schemeManager.unregister(Scheme.buildFromType(ApiAccessToken.class));
        schemeManager.unregister(Scheme.buildFromType(Task.class));
        schemeManager.unregister(Scheme.buildFromType(Question.class));
        schemeManager.unregister(Scheme.buildFromType(UserTask.class));
        schemeManager.unregister(Scheme.buildFromType(Column.class));
        schemeManager.unregister(Scheme.buildFromType(UserProgress.class));
        schemeManager.unregister(Scheme.buildFromType(UserDripState.class));
        schemeManager.unregister(Scheme.buildFromType(Distributor.class));
        schemeManager.unregister(Scheme.buildFromType(DistributorRelation.class));
        schemeManager.unregister(Scheme.buildFromType(Distribution.class));
        schemeManager.unregister(Scheme.buildFromType(Withdrawal.class));
        schemeManager.unregister(Scheme.buildFromType(MallProduct.class));
        schemeManager.unregister(Scheme.buildFromType(ExchangeOrder.class));
        schemeManager.unregister(Scheme.buildFromType(GiftPackage.class));
        schemeManager.unregister(Scheme.buildFromType(GiftClaimRecord.class));
        schemeManager.unregister(Scheme.buildFromType(ExportTask.class));
        schemeManager.unregister(Scheme.buildFromType(ContentRating.class));
        schemeManager.unregister(Scheme.buildFromType(RatingStatistics.class));
        schemeManager.unregister(Scheme.buildFromType(CommentReward.class));
        schemeManager.unregister(Scheme.buildFromType(RewardStatistics.class));
        log.info("已注销所有自定义模型");
    }
}
