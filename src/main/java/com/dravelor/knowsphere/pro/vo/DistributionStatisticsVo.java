/*
 * Per-distributor statistics record with a hand-written builder whose defaults are all zero. A
 * caller can fill only the figures it computed and still get a record with no null components.
 * Each setter overwrites one field and returns the builder for chaining, and build() passes the
 * fields to the canonical constructor in declaration order.
 */
package com.dravelor.knowsphere.pro.vo;

import java.math.BigDecimal;

/**
 * 分销员统计数据
 */
public record DistributionStatisticsVo(
    BigDecimal todayCommission,
    BigDecimal monthCommission,
    BigDecimal totalCommission,
    BigDecimal pendingCommission,
    BigDecimal withdrawnAmount,
    Integer directCount,
    Integer teamCount,
    Integer todayNewCount,
    Integer orderCount
) {
    /**
     * Each call starts a new builder at all-zero defaults, so concurrent or repeated builds do not
     * see each other's values.
     */
    public static DistributionStatisticsVoBuilder builder() {
        return new DistributionStatisticsVoBuilder();
    }

    /**
     * Every money field starts at BigDecimal.ZERO and every count at 0. For example,
     * builder().orderCount(3).build() yields zero commissions and counts with orderCount 3.
     * Because setters assign as given, passing null reintroduces a null component.
     */
    public static class DistributionStatisticsVoBuilder {
        private BigDecimal todayCommission = BigDecimal.ZERO;
        private BigDecimal monthCommission = BigDecimal.ZERO;
        private BigDecimal totalCommission = BigDecimal.ZERO;
        private BigDecimal pendingCommission = BigDecimal.ZERO;
        private BigDecimal withdrawnAmount = BigDecimal.ZERO;
        private Integer directCount = 0;
        private Integer teamCount = 0;
        private Integer todayNewCount = 0;
        private Integer orderCount = 0;

        public DistributionStatisticsVoBuilder todayCommission(BigDecimal todayCommission) {
            this.todayCommission = todayCommission;
            return this;
        }

        public DistributionStatisticsVoBuilder monthCommission(BigDecimal monthCommission) {
            this.monthCommission = monthCommission;
            return this;
        }

        public DistributionStatisticsVoBuilder totalCommission(BigDecimal totalCommission) {
            this.totalCommission = totalCommission;
            return this;
        }

        public DistributionStatisticsVoBuilder pendingCommission(BigDecimal pendingCommission) {
            this.pendingCommission = pendingCommission;
            return this;
        }

        public DistributionStatisticsVoBuilder withdrawnAmount(BigDecimal withdrawnAmount) {
            this.withdrawnAmount = withdrawnAmount;
            return this;
        }

        /**
         * Direct and team counts are separate fields. Nothing here makes teamCount at least
         * directCount, so callers must supply consistent values.
         */
        public DistributionStatisticsVoBuilder directCount(Integer directCount) {
            this.directCount = directCount;
            return this;
        }

        public DistributionStatisticsVoBuilder teamCount(Integer teamCount) {
            this.teamCount = teamCount;
            return this;
        }

        public DistributionStatisticsVoBuilder todayNewCount(Integer todayNewCount) {
            this.todayNewCount = todayNewCount;
            return this;
        }

        public DistributionStatisticsVoBuilder orderCount(Integer orderCount) {
            this.orderCount = orderCount;
            return this;
        }

        /**
         * Argument order must match the record's component order exactly. The five BigDecimal and
         * four Integer values are each the same type, so a swapped pair would compile and silently
         * misreport figures.
         */
        public DistributionStatisticsVo build() {
            return new DistributionStatisticsVo(todayCommission, monthCommission,
                    totalCommission, pendingCommission, withdrawnAmount,
                    directCount, teamCount, todayNewCount, orderCount);
        }
    }
}
