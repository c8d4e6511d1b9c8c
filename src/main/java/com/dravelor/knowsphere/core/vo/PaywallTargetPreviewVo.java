/*
 * Immutable records that describe a paywalled item for a preview: the outer record pairs a summary
 * of the restricted target and of its column or category context with a list of related posts, and
 * the nested records hold each summary's fields.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

/**
 * Paywall target summary and related post preview.
 */
@Schema(name = "PaywallTargetPreviewVo", description = "付费墙目标摘要与相关文章预览")
public record PaywallTargetPreviewVo(
	@Schema(description = "当前受限内容摘要") TargetSummary target,
	@Schema(description = "文章所属的专栏或分类上下文摘要") TargetSummary context,
	@Schema(description = "用于预览的相关文章列表") List<RelatedPostSummary> relatedPosts
) {

	/**
	 * Used for both target and context; the schema restricts type to post, column or category, and
	 * the count and chapter fields are boxed, so they may be null.
	 */
	@Schema(name = "PaywallTargetSummary", description = "付费墙展示目标摘要")
	public record TargetSummary(
		@Schema(description = "目标类型", allowableValues = {"post", "column", "category"}) String type,
		@Schema(description = "目标名称") String name,
		@Schema(description = "目标标签") String label,
		@Schema(description = "展示名称") String displayName,
		@Schema(description = "描述信息") String description,
		@Schema(description = "跳转链接") String permalink,
		@Schema(description = "封面图") String cover,
		@Schema(description = "文章数量") Integer articleCount,
		@Schema(description = "是否允许单章购买") Boolean allowChapterPurchase,
		@Schema(description = "单章价格") BigDecimal chapterPrice
	) {
	}

	/**
	 * publishTime is an Instant, a point on the UTC timeline with no zone attached.
	 */
	@Schema(name = "PaywallRelatedPostSummary", description = "付费墙相关文章摘要")
	public record RelatedPostSummary(
		@Schema(description = "文章名称") String name,
		@Schema(description = "文章标题") String title,
		@Schema(description = "文章摘要") String excerpt,
		@Schema(description = "文章链接") String permalink,
		@Schema(description = "封面图") String cover,
		@Schema(description = "发布时间") Instant publishTime,
		@Schema(description = "是否为免费试看文章") Boolean freePreview
	) {
	}
}
