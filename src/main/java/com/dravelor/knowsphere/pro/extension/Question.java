/*
 * Defines a Halo extension resource for a paid question. Its spec holds the question, prices,
 * watch permission, asker and answer, and its status holds the lifecycle phase, timestamps, watch
 * count and revenue split. getStatusOrDefault creates a default status when none exists, while the
 * phase checks only read the status and never create one.
 */
package com.dravelor.knowsphere.pro.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 问答中心 · 问题模型
 * - 问题有付费、采纳等概念。
 * - 状态流转（pending_payment / paid / answered / accepted / closed / refunded）。
 * - 状态中记录围观次数与分账收入（总收入、平台收入、回答者收入）。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@GVK(kind = "Question", group = "knowsphere.dravelor.com", version = "v1alpha1", singular = "question", plural = "questions")
public class Question extends AbstractExtension {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private QuestionSpec spec;

    private QuestionStatus status;

    /**
     * Creates the status only when it is null and stores it on this object, so the first call
     * changes the resource and later calls return that same instance. A status that already exists
     * is returned as it is, even if some of its fields are null.
     */
    public QuestionStatus getStatusOrDefault() {
        if (status == null) {
            status = new QuestionStatus();
            status.setPhase("pending_payment");
            status.setWatchCount(0);
            status.setTotalRevenue(BigDecimal.ZERO);
            status.setPlatformRevenue(BigDecimal.ZERO);
            status.setAnswererRevenue(BigDecimal.ZERO);
        }
        return status;
    }

    /**
     * Returns false when no status exists instead of creating the default one. The phase must
     * match exactly and is case-sensitive, so "Paid" or a later phase such as "accepted" also
     * gives false.
     */
    public boolean isPaid() {
        return status != null && "paid".equals(status.getPhase());
    }

    public boolean isAnswered() {
        return status != null && "answered".equals(status.getPhase());
    }

    public boolean isAccepted() {
        return status != null && "accepted".equals(status.getPhase());
    }

    @Data
    @ToString
    @Schema(name = "QuestionSpec")
    public static class QuestionSpec {
        @Schema(description = "问题标题", requiredMode = Schema.RequiredMode.REQUIRED)
        private String title;

        @Schema(description = "问题内容", requiredMode = Schema.RequiredMode.REQUIRED)
        private String content;

        /**
         * The minimum of 0 only documents the schema and is not checked by any code in this class.
         */
        @Schema(description = "提问价格", minimum = "0")
        private BigDecimal price;

        @Schema(description = "围观价格", minimum = "0")
        private BigDecimal watchPrice;

        @Schema(description = "是否允许围观")
        private Boolean allowWatch;

        @Schema(description = "提问者用户名", requiredMode = Schema.RequiredMode.REQUIRED)
        private String asker;

        @Schema(description = "回答者用户名")
        private String answerer;

        @Schema(description = "回答内容")
        private String answer;

        @Schema(description = "提问时间")
        private Instant askedAt;
    }

    @Data
    @ToString
    @Schema(name = "QuestionStatus")
    public static class QuestionStatus {
        /**
         * The setter accepts any string, so the allowed values are only documented, not enforced.
         */
        @Schema(description = "状态", allowableValues = {"pending_payment", "paid", "answered", "accepted", "closed", "refunded"})
        private String phase;

        @Schema(description = "支付完成时间")
        private Instant paidAt;

        @Schema(description = "回答时间")
        private Instant answeredAt;

        @Schema(description = "采纳时间")
        private Instant acceptedAt;

        /**
         * May be null when a status is supplied from outside; it starts at 0 only through
         * getStatusOrDefault.
         */
        @Schema(description = "围观次数")
        private Integer watchCount;

        @Schema(description = "总收入")
        private BigDecimal totalRevenue;

        @Schema(description = "平台收入")
        private BigDecimal platformRevenue;

        @Schema(description = "回答者收入")
        private BigDecimal answererRevenue;
    }
}
