package com.dravelor.knowsphere.pro.vo;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;

/**
 * 提现信息
 *
 * @param name 提现资源名称
 * @param username 用户名
 * @param displayName 显示名称
 * @param amount 提现金额
 * @param withdrawMethod 提现方式
 * @param accountInfo 账户信息
 * @param phase 状态
 * @param rejectReason 拒绝原因
 * @param transactionNo 交易流水号
 * @param createdAt 创建时间
 * @param approvedAt 批准时间
 * @param completedAt 完成时间
 */
@Builder
public record WithdrawalVo(
        String name,
        String username,
        String displayName,
        BigDecimal amount,
        String withdrawMethod,
        String accountInfo,
        String phase,
        String rejectReason,
        String transactionNo,
        Instant createdAt,
        Instant approvedAt,
        Instant completedAt) {
}
