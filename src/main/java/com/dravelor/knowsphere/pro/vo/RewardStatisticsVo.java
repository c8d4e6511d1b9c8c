package com.dravelor.knowsphere.pro.vo;

import java.math.BigDecimal;

/**
 * 评论打赏统计 VO
 *
 * @param commentName 评论资源名称
 * @param totalCount 打赏总次数
 * @param totalAmount 打赏总金额
 */
public record RewardStatisticsVo(
    String commentName,
    int totalCount,
    BigDecimal totalAmount
) {

    /**
     * 空统计对象（无打赏记录时使用）
     *
     * @param commentName 评论资源名称
     * @return 空统计对象
     */
    public static RewardStatisticsVo empty(String commentName) {
        // Uses zero and BigDecimal.ZERO instead of nulls, so callers can add or show the totals
        // directly.
        return new RewardStatisticsVo(commentName, 0, BigDecimal.ZERO);
    }
}
