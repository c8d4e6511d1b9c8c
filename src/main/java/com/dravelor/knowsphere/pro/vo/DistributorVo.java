package com.dravelor.knowsphere.pro.vo;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;

/**
 * 分销员响应 VO。
 */
@Builder
public record DistributorVo(
        String name,
        String username,
        String displayName,
        String avatar,
        String promotionCode,
        String level,
        String phase,
        String parentUsername,
        String applyReason,
        String rejectReason,
        String realName,
        String contactInfo,
        BigDecimal totalCommission,
        BigDecimal pendingCommission,
        BigDecimal withdrawnAmount,
        Integer directCount,
        Integer teamCount,
        Integer orderCount,
        Instant createdAt,
        Instant approvedAt
) {
}
