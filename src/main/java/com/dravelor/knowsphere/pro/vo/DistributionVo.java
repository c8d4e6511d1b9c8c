/*
 * Immutable record of one distribution order: buyer, product, first- and second-level usernames
 * with their commissions, phase, and creation and settlement times. Lombok generates its builder.
 */
package com.dravelor.knowsphere.pro.vo;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;

@Builder
public record DistributionVo(
        String name,
        String orderNo,
        BigDecimal orderAmount,
        String buyerUsername,
        String buyerDisplayName,
        String productType,
        String productTitle,
        String level1Username,
        BigDecimal level1Commission,
        String level2Username,
        BigDecimal level2Commission,
        String phase,
        Instant createdAt,
        Instant settledAt
) {
}
