/*
 * Defines the Column extension: a series bound to one category, with pricing, chapter ordering,
 * drip-unlock rules, and a status holding counters and boundary conflicts. The helper getters give
 * usable values for unset fields. getStatusOrDefault creates and keeps a draft status,
 * getChapterOrderByOrDefault falls back to priority, and getSortOrderOrDefault falls back to 0.
 * Spec fields are boxed, so an omitted value stays null rather than zero or false.
 */
package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.dravelor.knowsphere.core.vo.PaidContentBoundaryConflict;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 技术专栏
 * 一个专栏绑定一个分类，分类下的文章即专栏章节；支持整栏购买、单章购买与滴灌（按订阅时间逐步解锁）。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "Column", group = "knowsphere.dravelor.com", version = "v1alpha1",
     singular = "column", plural = "columns")
public class Column extends AbstractExtension {

    /**
     * 默认章节排序规则
     */
    public static final String DEFAULT_CHAPTER_ORDER_BY = "priority";

    /**
     * 默认状态阶段，与 status.phase 索引对缺省值的处理一致
     */
    public static final String DEFAULT_PHASE = "draft";

    /**
     * The schema marks spec as required, but every helper getter below tolerates a null spec.
     */
    @Schema(requiredMode = REQUIRED)
    private ColumnSpec spec;

    /**
     * This may be null. Read it through getStatusOrDefault wherever a non-null status with zeroed
     * counters is needed.
     */
    private ColumnStatus status;

    /**
     * 获取状态，如果为空则初始化为默认状态（草稿、计数为 0）并保存在当前对象上。
     */
    public ColumnStatus getStatusOrDefault() {
        // The default is stored on this column, so callers can write into the returned status
        // and a later read sees the same instance.
        if (status == null) {
            // The status is filled in only when it is absent entirely. An existing status whose
            // counters are null is returned as is, with those counters left null.
            status = new ColumnStatus();
            status.setPhase(DEFAULT_PHASE);
            status.setArticleCount(0);
            status.setSubscriberCount(0);
            status.setTotalViews(0L);
        }
        return status;
    }

    /**
     * 获取章节排序规则，未设置时为 priority。
     *
     * @return createTime / publishTime / priority（或原样返回的未知值）
     */
    public String getChapterOrderByOrDefault() {
        // A blank value such as "  " counts as unset, so it also yields "priority".
        if (spec == null || spec.getChapterOrderBy() == null || spec.getChapterOrderBy().isBlank()) {
            return DEFAULT_CHAPTER_ORDER_BY;
        }
        // Any other non-blank value is returned unchanged and is not checked against the allowed
        // values; for example, "title" comes back as "title".
        return spec.getChapterOrderBy();
    }

    /**
     * 获取排序值，未设置时为 0。
     */
    public int getSortOrderOrDefault() {
        // A null spec and a null sortOrder both give 0, so a column with no sort order ranks the
        // same as one set explicitly to 0.
        return spec != null && spec.getSortOrder() != null ? spec.getSortOrder() : 0;
    }

    @Data
    @Schema(name = "ColumnSpec")
    public static class ColumnSpec {

        @Schema(description = "专栏名称", requiredMode = REQUIRED)
        private String displayName;

        @Schema(description = "专栏简介")
        private String description;

        @Schema(description = "封面图")
        private String cover;

        @Schema(description = "关联分类名称（metadata.name），一个分类只能关联一个专栏",
                requiredMode = REQUIRED)
        private String categoryName;

        @Schema(description = "专栏作者用户名")
        private String authorUsername;

        /**
         * BigDecimal keeps money amounts exact. A null price is possible, since nothing here
         * defaults it.
         */
        @Schema(description = "整栏价格，大于 0 时为付费专栏", minimum = "0")
        private BigDecimal price;

        @Schema(description = "原价（划线价）", minimum = "0")
        private BigDecimal originalPrice;

        @Schema(description = "章节排序规则", allowableValues = {"priority", "publishTime", "createTime"},
                defaultValue = "priority")
        private String chapterOrderBy;

        @Schema(description = "是否允许单章购买")
        private Boolean allowChapterPurchase;

        @Schema(description = "单章价格", minimum = "0")
        private BigDecimal chapterPrice;

        @Schema(description = "是否启用")
        private Boolean enabled;

        @Schema(description = "排序值")
        private Integer sortOrder;

        /**
         * The switch and the rule are separate fields, so a dripRule can be stored while dripping
         * is switched off.
         */
        @Schema(description = "是否启用滴灌（按订阅时间逐步解锁章节）")
        private Boolean dripEnabled;

        @Schema(description = "滴灌规则")
        private DripRule dripRule;
    }

    @Data
    @Schema(name = "ColumnStatus")
    public static class ColumnStatus {

        @Schema(description = "状态阶段", allowableValues = {"draft", "published", "archived"})
        private String phase;

        @Schema(description = "已发布文章数")
        private Integer articleCount;

        @Schema(description = "订阅用户数")
        private Integer subscriberCount;

        @Schema(description = "总阅读量")
        private Long totalViews;

        @Schema(description = "状态原因")
        private String reason;

        @Schema(description = "状态说明")
        private String message;

        @Schema(description = "付费边界冲突列表")
        private List<PaidContentBoundaryConflict> boundaryConflicts;
    }

    /**
     * 滴灌规则
     * interval：从起解章节起每隔 intervalDays 天解锁一章；fixed：按 schedule 中每章配置的天数解锁。
     * 章节序号从 1 开始，前 freeChapterCount 章始终解锁。
     */
    @Data
    @Schema(name = "DripRule")
    public static class DripRule {

        @Schema(description = "滴灌模式", allowableValues = {"interval", "fixed"})
        private String mode;

        /**
         * This is boxed, so an unset count stays null. The documented default of 1 is not applied
         * in this class.
         */
        @Schema(description = "免费章节数（默认 1）", minimum = "0")
        private Integer freeChapterCount;

        @Schema(description = "起解章节序号（interval 模式，默认 1）", minimum = "1")
        private Integer startChapterIndex;

        @Schema(description = "解锁间隔天数（interval 模式，默认 1）", minimum = "1")
        private Integer intervalDays;

        @Schema(description = "固定解锁计划（fixed 模式）")
        private List<FixedScheduleItem> schedule;

        @Schema(description = "章节解锁时是否通知用户")
        private Boolean notifyOnUnlock;

        /**
         * 固定解锁计划项
         */
        @Data
        @Schema(name = "FixedScheduleItem")
        public static class FixedScheduleItem {

            /**
             * The index is 1-based, the same numbering used by freeChapterCount and
             * startChapterIndex.
             */
            @Schema(description = "章节序号（从 1 开始）", minimum = "1")
            private Integer chapterIndex;

            @Schema(description = "订阅后第几天解锁")
            private Integer unlockDaysAfterSubscription;
        }
    }
}
