/*
 * Defines the CommentReward extension: one record per paid reward order on a comment. It holds the
 * sender, the comment and its owner, and the amount split into platform commission and the owner's
 * net share. All values are stored as given; this class computes nothing and has no behavior
 * beyond its accessors.
 */
package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 评论打赏记录
 * 每笔已支付的打赏订单对应一条记录（按 orderName 唯一），记录打赏金额、平台佣金与评论作者实得金额。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
    group = "knowsphere.dravelor.com",
    version = "v1alpha1",
    kind = "CommentReward",
    plural = "commentrewards",
    singular = "commentreward"
)
public class CommentReward extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private CommentRewardSpec spec;

    @Data
    @Schema(name = "CommentRewardSpec")
    public static class CommentRewardSpec {

        @Schema(description = "打赏人用户名", requiredMode = REQUIRED)
        private String senderUsername;

        @Schema(description = "评论名称（Comment Extension name）", requiredMode = REQUIRED)
        private String commentName;

        /**
         * This is null when the comment was not written by a site user, so any code that credits
         * the owner has to handle a missing owner.
         */
        @Schema(description = "评论作者用户名（非站内用户评论时为空）")
        private String commentOwner;

        @Schema(description = "打赏金额", minimum = "0")
        private BigDecimal amount;

        @Schema(description = "平台佣金", minimum = "0")
        private BigDecimal commissionAmount;

        /**
         * Example: an amount of 10.00 with a commission of 1.50 gives a netAmount of 8.50. The
         * three values are separate fields, so they stay consistent only if they are written
         * together.
         */
        @Schema(description = "评论作者实得金额（打赏金额 - 平台佣金）", minimum = "0")
        private BigDecimal netAmount;

        @Schema(description = "关联订单名称（Order Extension name），唯一")
        private String orderName;

        @Schema(description = "打赏状态", allowableValues = {"completed"})
        private String status;

        @Schema(description = "打赏时间")
        private Instant createdAt;
    }
}
