/*
 * Immutable summary of distributor counts and commission totals; Lombok's builder leaves any unset
 * component null.
 */
package com.dravelor.knowsphere.pro.vo;

import java.math.BigDecimal;

import lombok.Builder;

@Builder
public record DistributionOverviewVo(
        Integer totalDistributors,
        Integer pendingDistributors,
        Integer pendingWithdrawals,
        BigDecimal totalCommission,
        BigDecimal pendingCommission
) {
}
