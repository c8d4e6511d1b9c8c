/*
 * Defines a Halo extension resource for a user's withdrawal request, with the submitted data in a
 * nested spec and the review progress in a nested status. Helper methods read the status phase
 * string to answer state questions, substitute defaults for a missing status or amount, and map
 * the payout method code to a Chinese label. Only getStatusOrDefault changes the object, by
 * attaching a new pending status; the phase checks never create one.
 */
package com.dravelor.knowsphere.pro.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 提现申请模型
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "Withdrawal", group = "knowsphere.dravelor.com", version = "v1alpha1",
    singular = "withdrawal", plural = "withdrawals")
public class Withdrawal extends AbstractExtension {

    /**
     * The schema marks spec as required, but every helper below still guards against a null spec.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private WithdrawalSpec spec;

    /**
     * Status is optional; each phase check treats a null status as matching no phase.
     */
    private WithdrawalStatus status;

    /**
     * 获取状态，如果不存在则创建默认状态
     */
    public WithdrawalStatus getStatusOrDefault() {
        // The new status is stored on the object, so after this call isPending returns true where
        // it returned false before.
        if (this.status == null) {
            this.status = new WithdrawalStatus();
            this.status.setPhase("pending");
        }
        return this.status;
    }

    /**
     * 是否待审核
     */
    public boolean isPending() {
        // The literal is on the left so a null phase yields false instead of throwing; phases such
        // as reserving, rejecting, completing or failed make all four checks false.
        return this.status != null && "pending".equals(this.status.getPhase());
    }

    /**
     * 是否已审核通过
     */
    public boolean isApproved() {
        return this.status != null && "approved".equals(this.status.getPhase());
    }

    /**
     * 是否已拒绝
     */
    public boolean isRejected() {
        return this.status != null && "rejected".equals(this.status.getPhase());
    }

    /**
     * 是否已完成
     */
    public boolean isCompleted() {
        return this.status != null && "completed".equals(this.status.getPhase());
    }

    /**
     * 是否可以审核（待审状态）
     */
    public boolean canReview() {
        // Review is allowed only from pending, so a withdrawal still in reserving gets false here.
        return this.isPending();
    }

    /**
     * 是否可以标记完成（已审核通过状态）
     */
    public boolean canComplete() {
        // Completion is allowed only from approved, so a pending request must be approved first.
        return this.isApproved();
    }

    /**
     * 获取提现金额，如果不存在则返回 0
     */
    public BigDecimal getAmountOrZero() {
        // A null spec and a null amount both yield zero, so callers can add amounts without null
        // checks.
        if (this.spec != null && this.spec.getAmount() != null) {
            return this.spec.getAmount();
        }
        return BigDecimal.ZERO;
    }

    /**
     * 获取提现方式标签
     */
    public String getWithdrawMethodDisplayName() {
        if (this.spec == null || this.spec.getWithdrawMethod() == null) {
            return "未知";
        }
        // Known codes get labels, for example "bank" gives "银行卡"; any other code, such as
        // "paypal", is returned unchanged.
        return switch (this.spec.getWithdrawMethod()) {
            case "alipay" -> "支付宝";
            case "wechat" -> "微信";
            case "bank" -> "银行卡";
            default -> this.spec.getWithdrawMethod();
        };
    }

    /**
     * WithdrawalSpec - 提现申请规格
     */
    @Data
    @Schema(name = "WithdrawalSpec")
    public static class WithdrawalSpec {

        @Schema(description = "申请用户", requiredMode = Schema.RequiredMode.REQUIRED)
        private String username;

        @Schema(description = "提现金额", requiredMode = Schema.RequiredMode.REQUIRED, minimum = "0")
        private BigDecimal amount;

        @Schema(description = "提现方式", allowableValues = {"alipay", "wechat", "bank"},
            requiredMode = Schema.RequiredMode.REQUIRED)
        private String withdrawMethod;

        @Schema(description = "账户信息（加密存储）", requiredMode = Schema.RequiredMode.REQUIRED)
        private String accountInfo;

        @Schema(description = "备注")
        private String remark;
    }

    /**
     * WithdrawalStatus - 提现申请状态
     */
    @Data
    @Schema(name = "WithdrawalStatus")
    public static class WithdrawalStatus {

        /**
         * Eight phases are allowed here, but the outer class has checks for only four of them.
         */
        @Schema(description = "状态", allowableValues = {"reserving", "pending", "approved", "rejecting", "rejected", "completing", "completed", "failed"})
        private String phase;

        @Schema(description = "余额冻结完成时间")
        private Instant reservedAt;

        @Schema(description = "审核通过时间")
        private Instant approvedAt;

        @Schema(description = "审核拒绝时间")
        private Instant rejectedAt;

        @Schema(description = "完成时间")
        private Instant completedAt;

        @Schema(description = "拒绝原因")
        private String rejectReason;

        @Schema(description = "转账流水号")
        private String transactionNo;

        @Schema(description = "申请失败原因")
        private String failureReason;
    }
}
