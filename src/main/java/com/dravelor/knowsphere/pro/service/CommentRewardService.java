/*
 * Declares the comment reward flow: createRewardOrder opens a payment Order for a sender, a
 * comment and an amount, and onOrderPaid handles that order once it is paid. Per-comment
 * RewardStatistics can be read singly, in a batch, as a paged ranking, or recalculated. Record
 * listings for all users and for one user, an overall StatsOverview, and the RewardConfig complete
 * the set.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.pro.extension.CommentReward;
import com.dravelor.knowsphere.pro.extension.RewardStatistics;
import com.dravelor.knowsphere.pro.vo.CommentRewardVo;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;

/**
 * 评论赞赏服务。
 */
public interface CommentRewardService {

    /** 创建评论赞赏支付订单 */
    Mono<Order> createRewardOrder(String senderUsername, String commentName, BigDecimal amount);

    /** 订单支付完成后的处理 */
    Mono<Void> onOrderPaid(Order order);

    /** 查询评论赞赏记录列表 */
    Mono<ListResult<CommentReward>> listRewards(RewardQuery query);

    /** 查询用户自己的赞赏记录列表 */
    Mono<ListResult<CommentRewardVo>> listMyRewards(String username, String commentName, int page, int size);

    /** 赞赏概览统计 */
    Mono<StatsOverview> getStatsOverview();

    /** 分页获取赞赏排行评论 */
    Mono<ListResult<RewardStatistics>> getTopRewardedComments(int page, int size);

    /**
     * Reads the statistics of one comment, looked up by comment name.
     */
    Mono<RewardStatistics> getRewardStatistics(String commentName);

    /**
     * Batch form of getRewardStatistics, streaming results for a list of comment names.
     */
    Flux<RewardStatistics> batchGetRewardStatistics(List<String> commentNames);

    /** 重算评论赞赏统计 */
    Mono<Void> recalculateStatistics(String commentName);

    /** 读取评论赞赏配置 */
    Mono<RewardConfig> getConfig();

    /** 保存评论赞赏配置 */
    Mono<RewardConfig> updateConfig(RewardConfig config);

    /** 评论赞赏查询参数 */
    record RewardQuery(
        String senderUsername, String commentOwner, String commentName,
        Instant startTime, Instant endTime, int page, int size
    ) {}

    /**
     * Totals returned by getStatsOverview: a reward count plus sums of amount, commission and net
     * payout.
     */
    record StatsOverview(long totalCount, BigDecimal totalAmount, BigDecimal totalCommission, BigDecimal totalNetPayout) {}
    /**
     * Exchanged by getConfig and updateConfig: a list of amount tiers and a commission rate.
     */
    record RewardConfig(List<BigDecimal> amountTiers, BigDecimal commissionRate) {}
}
