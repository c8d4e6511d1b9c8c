package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

/**
 * 内容评分统计 VO
 *
 * @param contentType 内容类型（post、column）
 * @param contentName 内容名称（Extension name）
 * @param averageRating 平均评分
 * @param totalCount 总评分人数
 * @param distribution 星级分布，键为 1-5 星，值为该星级的评分数
 */
@Schema(name = "RatingStatisticsVo")
public record RatingStatisticsVo(
    @Schema(description = "内容类型") String contentType,
    @Schema(description = "内容名称") String contentName,
    @Schema(description = "平均评分") Double averageRating,
    @Schema(description = "总评分人数") Integer totalCount,
    @Schema(description = "星级分布（1-5 星 → 评分数）") Map<Integer, Integer> distribution
) {

    /**
     * 空统计对象（无评分或评分功能未开启时使用）
     *
     * @param contentType 内容类型
     * @param contentName 内容名称
     * @return 平均分 0、总数 0、各星级均为 0 的统计对象
     */
    public static RatingStatisticsVo empty(String contentType, String contentName) {
        // Zeros instead of nulls, with all five star keys present, so a template can render the
        // distribution without null checks.
        return new RatingStatisticsVo(contentType, contentName, 0.0, 0,
            Map.of(1, 0, 2, 0, 3, 0, 4, 0, 5, 0));
    }
}
