/*
 * Distribution settings response record with a hand-written builder that supplies defaults for
 * every component, so callers set only what differs. Each builder setter overwrites one field and
 * returns the same builder for chaining. build() then passes the fields to the canonical
 * constructor.
 */
package com.dravelor.knowsphere.pro.vo;

import java.math.BigDecimal;
import java.util.List;

/**
 * 分销设置响应
 */
public record DistributionSettingsVo(
    boolean enabled,
    BigDecimal level1Rate,
    BigDecimal level2Rate,
    BigDecimal minWithdrawAmount,
    List<String> withdrawMethods,
    int settlementDelayDays,
    String applyCondition
) {
    /**
     * Each call returns a fresh builder holding the defaults below, so builders never share state.
     */
    public static DistributionSettingsVoBuilder builder() {
        return new DistributionSettingsVoBuilder();
    }

    /**
     * The defaults apply when a setter is not called: disabled, zero level rates, a minimum
     * withdrawal of 100, no withdraw methods, a 7-day settlement delay and apply condition "none".
     * Setters assign whatever they get, so passing null replaces a default with null.
     */
    public static class DistributionSettingsVoBuilder {
        private boolean enabled = false;
        private BigDecimal level1Rate = BigDecimal.ZERO;
        private BigDecimal level2Rate = BigDecimal.ZERO;
        private BigDecimal minWithdrawAmount = BigDecimal.valueOf(100);
        private List<String> withdrawMethods = List.of();
        private int settlementDelayDays = 7;
        private String applyCondition = "none";

        public DistributionSettingsVoBuilder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public DistributionSettingsVoBuilder level1Rate(BigDecimal level1Rate) {
            this.level1Rate = level1Rate;
            return this;
        }

        public DistributionSettingsVoBuilder level2Rate(BigDecimal level2Rate) {
            this.level2Rate = level2Rate;
            return this;
        }

        public DistributionSettingsVoBuilder minWithdrawAmount(BigDecimal minWithdrawAmount) {
            this.minWithdrawAmount = minWithdrawAmount;
            return this;
        }

        public DistributionSettingsVoBuilder withdrawMethods(List<String> withdrawMethods) {
            this.withdrawMethods = withdrawMethods;
            return this;
        }

        public DistributionSettingsVoBuilder settlementDelayDays(int settlementDelayDays) {
            this.settlementDelayDays = settlementDelayDays;
            return this;
        }

        public DistributionSettingsVoBuilder applyCondition(String applyCondition) {
            this.applyCondition = applyCondition;
            return this;
        }

        /**
         * Reads the builder's current fields, so the same builder can build again after more
         * setter calls. The withdrawMethods list goes into the record as passed, not copied.
         * level1Rate and level2Rate share a type, so swapping them here would still compile.
         */
        public DistributionSettingsVo build() {
            return new DistributionSettingsVo(enabled, level1Rate, level2Rate,
                    minWithdrawAmount, withdrawMethods, settlementDelayDays, applyCondition);
        }
    }
}
