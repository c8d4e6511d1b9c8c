package com.dravelor.knowsphere.pro.vo;

import java.math.BigDecimal;

/**
 * 有效作者绑定信息
 */
public record EffectiveAuthorBinding(
        String targetType,
        String targetName,
        String authorProfileName,
        String authorType,
        String username,
        String displayName,
        String avatar,
        String bio,
        String title,
        String role,
        Integer displayOrder,
        Boolean participatesInRevenue,
        BigDecimal revenueRatio,
        boolean virtualBinding
) {
}
