/*
 * Defines a Halo custom extension resource holding one user's wallet: a spec with current
 * balances, lifetime totals and a string-keyed map of pending operations. Resource identity and
 * metadata come from AbstractExtension, and Lombok generates accessors plus equals and hashCode
 * that include the parent's fields. initDefaults fills null numeric fields with zero and a null
 * map with an empty one, so it must run after spec is set.
 */
package com.dravelor.knowsphere.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "UserWallet", group = "knowsphere.dravelor.com",
        version = "v1alpha1",
        singular = "userwallet", plural = "userwallets")
public class UserWallet extends AbstractExtension {

    /**
     * Marked required only in the schema; initDefaults reads it without a null check, so calling
     * it while spec is null throws NullPointerException.
     */
    @Schema(requiredMode = REQUIRED)
    private UserWalletSpec spec;

    /**
     * Initialize default values for wallet fields.
     */
    public void initDefaults() {
        // Only null fields are replaced and existing values are kept as they are, so a second call
        // changes nothing.
        if (spec.getBalance() == null) {
            spec.setBalance(BigDecimal.ZERO);
        }
        if (spec.getReservedBalance() == null) {
            spec.setReservedBalance(BigDecimal.ZERO);
        }
        if (spec.getPoints() == null) {
            spec.setPoints(0);
        }
        if (spec.getTotalRecharge() == null) {
            spec.setTotalRecharge(BigDecimal.ZERO);
        }
        if (spec.getTotalSpent() == null) {
            spec.setTotalSpent(BigDecimal.ZERO);
        }
        if (spec.getTotalPointsEarned() == null) {
            spec.setTotalPointsEarned(0);
        }
        if (spec.getTotalPointsSpent() == null) {
            spec.setTotalPointsSpent(0);
        }
        if (spec.getPendingOperations() == null) {
            // A LinkedHashMap keeps pending operations in insertion order when they are iterated.
            spec.setPendingOperations(new LinkedHashMap<>());
        }
    }

    @Data
    @Schema(name = "UserWalletSpec")
    public static class UserWalletSpec {

        @Schema(requiredMode = REQUIRED, description = "用户名")
        private String username;

        /**
         * The minimum of 0 is schema metadata only; nothing in this class enforces it.
         */
        @Schema(description = "账户余额", minimum = "0")
        private BigDecimal balance;

        @Schema(description = "冻结余额", minimum = "0")
        private BigDecimal reservedBalance;

        @Schema(description = "积分", minimum = "0")
        private Integer points;

        @Schema(description = "累计充值金额")
        private BigDecimal totalRecharge;

        @Schema(description = "累计消费金额")
        private BigDecimal totalSpent;

        @Schema(description = "累计获得积分")
        private Integer totalPointsEarned;

        @Schema(description = "累计消费积分")
        private Integer totalPointsSpent;

        /**
         * Entries are keyed by string, while each PendingOperation also stores an operationKey;
         * nothing here ties the two together.
         */
        @Schema(description = "待落账的钱包操作，仅用于故障恢复")
        private Map<String, PendingOperation> pendingOperations;
    }

    @Data
    @Schema(name = "PendingWalletOperation")
    public static class PendingOperation {

        private String operationKey;

        private String type;

        private String assetType;

        private BigDecimal amount;

        private Integer points;

        /**
         * Each operation records before and after snapshots of balance, reserved balance and
         * points; nothing here checks them against amount or points.
         */
        private BigDecimal balanceBefore;

        private BigDecimal balanceAfter;

        private BigDecimal reservedBalanceBefore;

        private BigDecimal reservedBalanceAfter;

        private Integer pointsBefore;

        private Integer pointsAfter;

        private String orderName;

        private String cardName;

        private String remark;

        private Instant transactionAt;
    }
}
