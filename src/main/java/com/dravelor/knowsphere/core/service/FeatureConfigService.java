package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.extension.FeatureSettings;

import reactor.core.publisher.Mono;

/**
 * 功能配置服务接口
 * 提供改进后的配置访问，支持默认值和缓存
 */
public interface FeatureConfigService {

    /**
     * 获取功能设置
     * 如果不存在则返回默认配置
     *
     * @return 功能设置
     */
    Mono<FeatureSettings> getFeatureSettings();

    /**
     * 获取积分配置
     * 如果不存在则返回默认配置
     *
     * @return 积分配置
     */
    Mono<FeatureSettings.PointsConfig> getPointsConfig();

    /**
     * 获取分发配置
     * 如果不存在则返回默认配置
     *
     * @return 分发配置
     */
    Mono<FeatureSettings.DistributionConfig> getDistributionConfig();

    /**
     * 获取付费墙配置
     * 如果不存在则返回默认配置
     *
     * @return 付费墙配置
     */
    Mono<FeatureSettings.PaywallConfig> getPaywallConfig();

    /**
     * 获取支付配置
     * 如果不存在则返回默认配置
     *
     * @return 支付配置
     */
    Mono<FeatureSettings.PaymentConfig> getPaymentConfig();

    /**
     * 更新积分配置
     *
     * @param config 新配置
     * @return 无
     */
    Mono<Void> updatePointsConfig(FeatureSettings.PointsConfig config);

    /**
     * 更新分发配置
     *
     * @param config 新配置
     * @return 无
     */
    Mono<Void> updateDistributionConfig(FeatureSettings.DistributionConfig config);

    /**
     * 更新付费墙配置
     *
     * @param config 新配置
     * @return 无
     */
    Mono<Void> updatePaywallConfig(FeatureSettings.PaywallConfig config);

    /**
     * 更新支付配置
     *
     * @param config 新配置
     * @return 无
     */
    Mono<Void> updatePaymentConfig(FeatureSettings.PaymentConfig config);

    /**
     * 获取付费问答配置
     * 如果不存在则返回默认配置
     *
     * @return 付费问答配置
     */
    Mono<FeatureSettings.PaidQaConfig> getPaidQaConfig();

    /**
     * 更新付费问答配置
     *
     * @param config 新配置
     * @return 无
     */
    Mono<Void> updatePaidQaConfig(FeatureSettings.PaidQaConfig config);

    /**
     * 获取评论奖励配置
     * 如果不存在则返回默认配置
     *
     * @return 评论奖励配置
     */
    Mono<FeatureSettings.CommentRewardConfig> getCommentRewardConfig();

    /**
     * 更新评论奖励配置
     *
     * @param config 新配置
     * @return 无
     */
    Mono<Void> updateCommentRewardConfig(FeatureSettings.CommentRewardConfig config);

    /**
     * 获取评论徽章配置
     * 如果不存在则返回默认配置
     *
     * @return 评论徽章配置
     */
    Mono<FeatureSettings.CommentBadgeConfig> getCommentBadgeConfig();

    /**
     * 更新评论徽章配置
     *
     * @param config 新配置
     * @return 无
     */
    Mono<Void> updateCommentBadgeConfig(FeatureSettings.CommentBadgeConfig config);

    /**
     * 获取开放 API 配置
     * 如果不存在则返回默认配置
     *
     * @return API 访问配置
     */
    Mono<FeatureSettings.ApiAccessConfig> getApiAccessConfig();

    /**
     * 更新开放 API 配置
     *
     * @param config API 访问配置
     * @return 无
     */
    Mono<Void> updateApiAccessConfig(FeatureSettings.ApiAccessConfig config);

    /**
     * 获取内容分级配置
     * 如果不存在则返回默认配置
     *
     * @return 内容分级配置
     */
    Mono<FeatureSettings.ContentRatingConfig> getContentRatingConfig();

    /**
     * 更新内容分级配置
     *
     * @param config 内容分级配置
     * @return 无
     */
    Mono<Void> updateContentRatingConfig(FeatureSettings.ContentRatingConfig config);
}
