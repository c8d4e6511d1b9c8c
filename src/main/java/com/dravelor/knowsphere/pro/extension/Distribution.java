/*
 * Records one order's two-level distribution chain as a Halo extension resource: a spec with the
 * order, the buyer, up to two distributors and their stored commission amounts and rates, plus a
 * status that tracks the settlement phase. The helper methods read spec and status defensively,
 * treating a missing spec, a missing status or a null amount as absent or zero. Phase checks
 * compare against the lowercase strings pending, settled and cancelled. Only getStatusOrDefault
 * changes the object, by creating a pending status when none exists.
 */
package com.dravelor.knowsphere.pro.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 订单分销记录
 * 
 * <p>记录订单的分销链关系及佣金信息，支持两级分销。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@GVK(kind = "Distribution", group = "knowsphere.dravelor.com", version = "v1alpha1",
     plural = "distributions", singular = "distribution")
public class Distribution extends AbstractExtension {

    /**
     * Marked required in the schema, yet every helper below still checks spec for null, and a null
     * spec yields zero amounts and no level-two distributor.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private DistributionSpec spec;

    /**
     * May stay null until a setter or getStatusOrDefault fills it in.
     */
    private DistributionStatus status;

    /**
     * 获取状态对象，如果不存在则返回默认值
     * 
     * @return 分销状态对象（不会为 null）
     */
    public DistributionStatus getStatusOrDefault() {
        // Creates the status lazily and stores it on the object, so after this call isPending
        // returns true for a record that had no status before.
        if (status == null) {
            status = new DistributionStatus();
            status.setPhase("pending");
        }
        return status;
    }

    /**
     * 判断分销是否待处理
     * 
     * @return true 如果状态为 pending
     */
    public boolean isPending() {
        // With a null status, all three phase checks return false even though getStatusOrDefault
        // would report pending; putting the constant first keeps a null phase from throwing.
        return status != null && "pending".equals(status.getPhase());
    }

    /**
     * 判断分销是否已结算
     * 
     * @return true 如果状态为 settled
     */
    public boolean isSettled() {
        // The match is exact and case-sensitive, so a phase of "Settled" is not treated as
        // settled.
        return status != null && "settled".equals(status.getPhase());
    }

    /**
     * 判断分销是否已取消
     * 
     * @return true 如果状态为 cancelled
     */
    public boolean isCancelled() {
        return status != null && "cancelled".equals(status.getPhase());
    }

    /**
     * 判断是否有二级分销员
     * 
     * @return true 如果有二级分销员
     */
    public boolean hasLevel2Distributor() {
        // An empty username counts the same as null, meaning no level-two distributor.
        return spec != null && spec.getLevel2Username() != null 
            && !spec.getLevel2Username().isEmpty();
    }

    /**
     * 获取总佣金金额（一级+二级）
     * 
     * @return 总佣金金额
     */
    public BigDecimal getTotalCommission() {
        // Example: level-one commission 12.50 with a null level-two commission gives 12.50 + 0 =
        // 12.50.
        if (spec == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal level1 = spec.getLevel1Commission() != null 
            ? spec.getLevel1Commission() : BigDecimal.ZERO;
        BigDecimal level2 = spec.getLevel2Commission() != null 
            ? spec.getLevel2Commission() : BigDecimal.ZERO;
        // BigDecimal.add keeps the larger scale of the two operands, so 12.50 + 3.5 returns 16.00.
        // The sum uses only the stored amounts and never recomputes them from the rates.
        return level1.add(level2);
    }

    /**
     * 获取一级佣金金额
     * 
     * @return 一级佣金金额，未设置时返回 0
     */
    public BigDecimal getLevel1CommissionOrZero() {
        // Uses the same null-to-zero fallback as getTotalCommission, so the two level getters
        // together add up to the total.
        return spec != null && spec.getLevel1Commission() != null 
            ? spec.getLevel1Commission() : BigDecimal.ZERO;
    }

    /**
     * 获取二级佣金金额
     * 
     * @return 二级佣金金额，未设置时返回 0
     */
    public BigDecimal getLevel2CommissionOrZero() {
        // Returns the stored level-two amount without checking hasLevel2Distributor, so a nonzero
        // amount comes back even when the level-two username is empty.
        return spec != null && spec.getLevel2Commission() != null 
            ? spec.getLevel2Commission() : BigDecimal.ZERO;
    }

    /**
     * 分销记录规格
     */
    @EqualsAndHashCode
    @ToString
    @Data
    @NoArgsConstructor
    @Schema(name = "DistributionSpec")
    public static class DistributionSpec {

        /**
         * 关联订单名称
         */
        @Schema(description = "关联订单名称", requiredMode = Schema.RequiredMode.REQUIRED)
        private String orderName;

        /**
         * 订单号
         */
        @Schema(description = "订单号", requiredMode = Schema.RequiredMode.REQUIRED)
        private String orderNo;

        /**
         * 订单金额
         */
        @Schema(description = "订单金额", requiredMode = Schema.RequiredMode.REQUIRED,
                minimum = "0")
        private BigDecimal orderAmount;

        /**
         * 购买用户用户名
         */
        @Schema(description = "购买用户", requiredMode = Schema.RequiredMode.REQUIRED)
        private String buyerUsername;

        /**
         * 商品类型
         */
        @Schema(description = "商品类型")
        private String productType;

        /**
         * 商品 ID
         */
        @Schema(description = "商品ID")
        private String productId;

        /**
         * 商品标题
         */
        @Schema(description = "商品标题")
        private String productTitle;

        /**
         * 一级分销员用户名
         */
        @Schema(description = "一级分销员用户名", requiredMode = Schema.RequiredMode.REQUIRED)
        private String level1Username;

        /**
         * 一级佣金金额
         */
        @Schema(description = "一级佣金", minimum = "0")
        private BigDecimal level1Commission;

        /**
         * 一级佣金比例（百分比）
         */
        @Schema(description = "一级佣金比例", minimum = "0", maximum = "100")
        private BigDecimal level1Rate;

        /**
         * 二级分销员用户名（可为空，表示无二级分销）
         */
        @Schema(description = "二级分销员用户名（可为空）")
        private String level2Username;

        /**
         * 二级佣金金额
         */
        @Schema(description = "二级佣金", minimum = "0")
        private BigDecimal level2Commission;

        /**
         * 二级佣金比例（百分比）
         */
        @Schema(description = "二级佣金比例", minimum = "0", maximum = "100")
        private BigDecimal level2Rate;
    }

    /**
     * 分销记录状态
     */
    @EqualsAndHashCode
    @ToString
    @Data
    @NoArgsConstructor
    @Schema(name = "DistributionStatus")
    public static class DistributionStatus {

        /**
         * 状态：pending-待结算，settled-已结算，cancelled-已取消
         */
        @Schema(description = "状态", allowableValues = {"pending", "settled", "cancelled"})
        private String phase;

        /**
         * 结算时间
         */
        @Schema(description = "结算时间")
        private Instant settledAt;

        /**
         * 取消时间
         */
        @Schema(description = "取消时间")
        private Instant cancelledAt;

        /**
         * 取消原因
         */
        @Schema(description = "取消原因")
        private String cancelReason;
    }
}
