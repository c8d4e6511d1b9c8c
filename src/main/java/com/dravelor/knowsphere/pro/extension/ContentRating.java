/*
 * Stores one user's rating of a post or column as a Halo extension, together with an optional text
 * review that is moderated through a review status, a featured flag and reviewer details. The
 * class holds only data and performs no checks.
 */
package com.dravelor.knowsphere.pro.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 内容评分记录
 * <p>
 * 追踪用户对文章和专栏的评分，支持文字评价审核和优质评价标记。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "knowsphere.dravelor.com", version = "v1alpha1",
        kind = "ContentRating", plural = "contentratings",
        singular = "contentrating")
public class ContentRating extends AbstractExtension {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private ContentRatingSpec spec;

    @Data
    @Schema(name = "ContentRatingSpec")
    public static class ContentRatingSpec {

        @Schema(description = "评分用户名")
        private String username;

        @Schema(description = "内容类型: post, column")
        private String contentType;

        @Schema(description = "内容名称（Extension name）")
        private String contentName;

        /**
         * The 1 to 5 range is documented but not enforced here.
         */
        @Schema(description = "评分值: 1-5")
        private Integer rating;

        @Schema(description = "用户填写的文字评价，最多 500 字")
        private String comment;

        @Schema(description = "文字评价审核状态")
        private ReviewStatus reviewStatus;

        /**
         * The false default is schema metadata only, so the field may still be null.
         */
        @Schema(description = "是否标记为优质评价", defaultValue = "false")
        private Boolean featured;

        @Schema(description = "审核时间")
        private Instant reviewedAt;

        @Schema(description = "审核人用户名")
        private String reviewedBy;

        @Schema(description = "首次评分时间")
        private Instant createdAt;

        @Schema(description = "最后更新时间")
        private Instant updatedAt;
    }

    /**
     * Moderation state for the text review, stored in the spec's reviewStatus field.
     */
    public enum ReviewStatus {
        PENDING, APPROVED, REJECTED
    }
}
