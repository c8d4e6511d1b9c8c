package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.ContentRating;
import com.dravelor.knowsphere.pro.extension.RatingStatistics;
import com.dravelor.knowsphere.pro.vo.RatingManagementOverview;

import java.time.Instant;
import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;

/**
 * 内容评分服务接口
 */
public interface ContentRatingService {

    /**
     * 提交评分（创建或更新）
     * 
     * @param username    用户名
     * @param contentType 内容类型
     * @param contentName 内容名称
     * @param rating      评分
     * @param comment     评分评论
     * @return 评分记录
     */
    Mono<ContentRating> submitRating(String username, String contentType, String contentName, int rating,
            String comment);

    /**
     * 获取用户对内容的评分
     * 
     * @param username    用户名
     * @param contentType 内容类型
     * @param contentName 内容名称
     * @return 评分记录
     */
    Mono<ContentRating> getUserRating(String username, String contentType, String contentName);

    /**
     * 删除评分
     * 
     * @param ratingName 评分资源名称
     * @return 无返回值
     */
    Mono<Void> deleteRating(String ratingName);

    /**
     * 批量删除评分
     * 
     * @param ratingNames 评分资源名称列表
     * @return 无返回值
     */
    Mono<Void> batchDeleteRatings(List<String> ratingNames);

    /**
     * 删除用户对内容的评分
     * 
     * @param username    用户名
     * @param contentType 内容类型
     * @param contentName 内容名称
     * @return 无返回值
     */
    Mono<Void> deleteUserRating(String username, String contentType, String contentName);

    /**
     * 查询评分列表
     * 
     * @param query 查询条件
     * @return 评分列表
     */
    Mono<ListResult<ContentRating>> listRatings(ContentRatingQuery query);

    /**
     * 获取评分统计信息
     * 
     * @param contentType 内容类型
     * @param contentName 内容名称
     * @return 评分统计信息
     */
    Mono<RatingStatistics> getStatistics(String contentType, String contentName);

    /**
     * 查询评分排行榜
     * 
     * @param query 查询条件
     * @return 排行列表
     */
    Mono<ListResult<RatingStatistics>> listRanking(RankingQuery query);

    /**
     * 获取热门评分内容
     * 
     * @param contentType 内容类型
     * @param limit       返回数量限制
     * @return 热门内容列表
     */
    Flux<RatingStatistics> listTopRated(String contentType, int limit);

    /**
     * 重新计算评分统计信息
     * 
     * @param contentType 内容类型
     * @param contentName 内容名称
     * @return 无返回值
     */
    Mono<Void> recalculateStatistics(String contentType, String contentName);

    /**
     * 审核评分（通过/拒绝）
     * 
     * @param ratingName   评分资源名称
     * @param reviewStatus 审核状态
     * @param reviewedBy   审核人
     * @return 更新后的评分
     */
    Mono<ContentRating> reviewRating(String ratingName,
                                     ContentRating.ReviewStatus reviewStatus,
                                     String reviewedBy);

    /**
     * 设置评分为精选/取消精选
     * 
     * @param ratingName 评分资源名称
     * @param featured   是否精选
     * @return 更新后的评分
     */
    Mono<ContentRating> setFeatured(String ratingName, boolean featured);

    /**
     * 批量更新评分信息
     * 
     * @param ratingNames 评分资源名称列表
     * @param action      操作类型
     * @param operator    操作人
     * @return 无返回值
     */
    Mono<Void> batchUpdateRatings(List<String> ratingNames,
                                  RatingBatchAction action,
                                  String operator);

    /**
     * 查询评分管理总览
     * 
     * @return 评分总览
     */
    Mono<RatingManagementOverview> getManagementOverview();

    /**
     * 查询公开评分评论列表
     * 
     * @param contentType 内容类型
     * @param contentName 内容名称
     * @param page        页码
     * @param size        每页数量
     * @return 公开评论列表
     */
    Mono<ListResult<PublicRatingReview>> listApprovedReviews(String contentType,
                                                             String contentName,
                                                             int page,
                                                             int size);

    /**
     * 内容评分查询条件
     */
    record ContentRatingQuery(
            String contentType,
            String contentName,
            String username,
            Integer rating,
            ContentRating.ReviewStatus reviewStatus,
            String keyword,
            Boolean featured,
            int page,
            int size
    ) {}

    /**
     * 评分排行查询条件
     */
    record RankingQuery(
            String contentType,
            Integer minRatingCount,
            int page,
            int size
    ) {}

    /**
     * 评分批量操作
     */
    enum RatingBatchAction {
        /**
         * One action is applied to every name in the list of a single batchUpdateRatings call,
         * together with one operator. Enum valueOf matches names exactly and case-sensitively, so
         * renaming a constant breaks any caller that parses it from text.
         */
        APPROVE,
        REJECT,
        /**
         * The featured pair takes a direction, one constant per value of setFeatured's boolean,
         * rather than one toggle constant.
         */
        MARK_FEATURED,
        UNMARK_FEATURED,
        /**
         * This overlaps batchDeleteRatings, which takes the same list of names but no operator.
         * Reordering constants changes ordinal() and the order of values().
         */
        DELETE
    }

    /**
     * 公开展示的评分评论
     */
    record PublicRatingReview(
            String username,
            int rating,
            String comment,
            Instant updatedAt
    ) {}
}
