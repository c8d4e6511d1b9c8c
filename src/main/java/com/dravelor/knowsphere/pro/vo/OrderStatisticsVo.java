package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 订单统计数据
 */
@Schema(description = "订单统计数据")
public record OrderStatisticsVo(
        @Schema(description = "订单总数") int totalOrders,
        @Schema(description = "待发货订单数") int pendingShipment,
        @Schema(description = "已发货订单数") int shipped,
        @Schema(description = "已完成订单数") int completed,
        @Schema(description = "累计消耗积分") int totalPointsSpent
) {
}
