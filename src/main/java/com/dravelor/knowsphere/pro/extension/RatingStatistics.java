/*
 * Defines a Halo custom resource that holds aggregated rating figures for one piece of content.
 * The GVK annotation registers it under group knowsphere.dravelor.com, version v1alpha1, and all
 * data lives in the single spec object. Lombok generates accessors, and equality includes the
 * inherited metadata because callSuper is true.
 */
package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 评分统计聚合实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
    group = "knowsphere.dravelor.com",
    version = "v1alpha1",
    kind = "RatingStatistics",
    plural = "ratingstatistics",
    singular = "ratingstatistic"
)
public class RatingStatistics extends AbstractExtension {

    /**
     * Marked required only in the generated API schema; Lombok adds no null check, so a built
     * instance can still have a null spec.
     */
    @Schema(requiredMode = REQUIRED)
    private RatingStatisticsSpec spec;

    @Data
    @Schema(name = "RatingStatisticsSpec")
    public static class RatingStatisticsSpec {

        @Schema(description = "内容类型: post, column")
        private String contentType;

        @Schema(description = "内容名称（Extension name）")
        private String contentName;

        /**
         * No rounding happens in this class, so the one-decimal form in the description must be
         * produced by whoever sets the value.
         */
        @Schema(description = "平均评分（保留一位小数）")
        private Double averageRating;

        @Schema(description = "总评分人数")
        private Integer totalCount;

        /**
         * The star buckets are boxed Integers, so a freshly built spec leaves each of them null
         * rather than zero.
         */
        @Schema(description = "1 星评分数")
        private Integer star1Count;

        @Schema(description = "2 星评分数")
        private Integer star2Count;

        @Schema(description = "3 星评分数")
        private Integer star3Count;

        @Schema(description = "4 星评分数")
        private Integer star4Count;

        @Schema(description = "5 星评分数")
        private Integer star5Count;

        /**
         * Nothing in this class ties the sum of the review-status counts to totalCount.
         */
        @Schema(description = "已通过评价数")
        private Integer approvedCount;

        @Schema(description = "待审核评价数")
        private Integer pendingCount;

        @Schema(description = "已拒绝评价数")
        private Integer rejectedCount;

        @Schema(description = "优质评价数")
        private Integer featuredCount;

        @Schema(description = "最后更新时间")
        private Instant lastUpdatedAt;
    }
}
