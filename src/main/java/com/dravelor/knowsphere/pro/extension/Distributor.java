/*
 * Defines a Halo extension resource for a distributor. Its spec holds the user's name, promotion
 * code, level and parent, and its status holds the review phase, commission amounts and counters.
 * Helper methods read the phase string to answer state questions, supply defaults when the spec or
 * status is missing, and derive the withdrawable balance. The phase checks treat a null status as
 * none of the four phases. getStatusOrDefault, by contrast, creates and stores a pending status,
 * so calling it first makes isPending return true afterwards.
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

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "Distributor", group = "knowsphere.dravelor.com", version = "v1alpha1", singular = "distributor", plural = "distributors")
public class Distributor extends AbstractExtension {

    /**
     * The spec is marked required in the generated schema, but the status is not, so the status
     * may be null until something sets it.
     */
    @Schema(requiredMode = REQUIRED)
    private DistributorSpec spec;

    private DistributorStatus status;

    /**
     * 获取状态，为空时初始化为待审核的默认状态
     */
    public DistributorStatus getStatusOrDefault() {
        // The default status is stored on the object, not just returned, so later calls reuse it.
        // For example, on a fresh distributor this sets the phase to pending and all amounts and
        // counts to zero.
        if (status == null) {
            status = new DistributorStatus();
            status.setPhase("pending");
            status.setTotalCommission(java.math.BigDecimal.ZERO);
            status.setPendingCommission(java.math.BigDecimal.ZERO);
            status.setWithdrawnAmount(java.math.BigDecimal.ZERO);
            status.setDirectCount(0);
            status.setTeamCount(0);
            status.setOrderCount(0);
        }
        return status;
    }

    /**
     * 判断分销商是否待审核
     */
    public boolean isPending() {
        // Putting the literal first makes a null phase yield false instead of throwing.
        return status != null && "pending".equals(status.getPhase());
    }

    /**
     * 判断分销商是否已通过
     */
    public boolean isApproved() {
        return status != null && "approved".equals(status.getPhase());
    }

    /**
     * 判断分销商是否已拒绝
     */
    public boolean isRejected() {
        return status != null && "rejected".equals(status.getPhase());
    }

    /**
     * 判断分销商是否已禁用
     */
    public boolean isDisabled() {
        return status != null && "disabled".equals(status.getPhase());
    }

    /**
     * 判断是否可以推广（必须审核通过）
     */
    public boolean canPromote() {
        // Only the approved phase allows promotion. Pending, rejected, disabled, a null phase and
        // a null status all return false.
        return isApproved();
    }

    /**
     * 获取等级名称
     */
    public String getLevelOrDefault() {
        if (spec != null && spec.getLevel() != null) {
            return spec.getLevel();
        }
        // The fallback is used when either the spec or its level is null.
        return "normal";
    }

    /**
     * 获取可提现余额
     */
    public java.math.BigDecimal getAvailableBalance() {
        if (status == null) {
            return java.math.BigDecimal.ZERO;
        }
        // A null amount counts as zero, and pending commission is left out of the result. For
        // example, a total of 100 and withdrawn 30 give 70.
        java.math.BigDecimal total = status.getTotalCommission() != null ? status.getTotalCommission() : java.math.BigDecimal.ZERO;
        java.math.BigDecimal withdrawn = status.getWithdrawnAmount() != null ? status.getWithdrawnAmount() : java.math.BigDecimal.ZERO;
        return total.subtract(withdrawn);
    }

    /**
     * 判断是否有上级分销商
     */
    public boolean hasParent() {
        // An empty parent name is treated the same as no parent.
        return spec != null && spec.getParentUsername() != null && !spec.getParentUsername().isEmpty();
    }

    /**
     * 分销商规格
     */
    @Data
    @Schema(name = "DistributorSpec")
    public static class DistributorSpec {

        @Schema(description = "用户名", requiredMode = REQUIRED)
        private String username;

        @Schema(description = "推广码（唯一）", requiredMode = REQUIRED)
        private String promotionCode;

        @Schema(description = "分销员等级", allowableValues = {"normal", "senior", "partner"})
        private String level;

        @Schema(description = "上级分销员用户名")
        private String parentUsername;

        @Schema(description = "申请理由")
        private String applyReason;

        @Schema(description = "拒绝理由")
        private String rejectReason;

        @Schema(description = "真实姓名（提现用）")
        private String realName;

        @Schema(description = "联系方式")
        private String contactInfo;
    }

    /**
     * 分销商状态
     */
    @Data
    @Schema(name = "DistributorStatus")
    public static class DistributorStatus {

        /**
         * These strings must match the literals compared in the phase check methods above, which
         * are case-sensitive.
         */
        @Schema(description = "状态", allowableValues = {"pending", "approved", "rejected", "disabled"})
        private String phase;

        @Schema(description = "审核通过时间")
        private Instant approvedAt;

        @Schema(description = "审核拒绝时间")
        private Instant rejectedAt;

        /**
         * The available balance is derived from this value minus the withdrawn amount.
         */
        @Schema(description = "累计佣金", minimum = "0")
        private java.math.BigDecimal totalCommission;

        @Schema(description = "待结算佣金", minimum = "0")
        private java.math.BigDecimal pendingCommission;

        @Schema(description = "已提现金额", minimum = "0")
        private java.math.BigDecimal withdrawnAmount;

        @Schema(description = "直推人数", minimum = "0")
        private Integer directCount;

        @Schema(description = "团队总人数", minimum = "0")
        private Integer teamCount;

        @Schema(description = "推广订单数", minimum = "0")
        private Integer orderCount;
    }
}
