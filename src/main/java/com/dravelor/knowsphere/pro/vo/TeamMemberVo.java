package com.dravelor.knowsphere.pro.vo;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;

/**
 * 团队成员信息
 *
 * @param username 用户名
 * @param displayName 显示名称
 * @param avatar 头像
 * @param level 级别
 * @param contribution 贡献金额
 * @param bindAt 绑定时间
 */
@Builder
public record TeamMemberVo(
        String username,
        String displayName,
        String avatar,
        String level,
        BigDecimal contribution,
        Instant bindAt) {
}
