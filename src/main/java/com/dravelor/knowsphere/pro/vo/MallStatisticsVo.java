package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 积分商城统计数据
 */
@Schema(description = "积分商城统计数据")
public record MallStatisticsVo(
        @Schema(description = "商品总数") int totalProducts,
        @Schema(description = "上架商品数") int enabledProducts,
        @Schema(description = "售罄商品数") int outOfStockProducts,
        @Schema(description = "累计兑换数量") int totalExchanged
) {
}
