package com.dravelor.knowsphere.pro.vo;

import com.dravelor.knowsphere.core.vo.OrderVo;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 创建问题返回结果 VO
 */
@Schema(description = "创建问题返回结果")
public record QuestionCreateResultVo(
        @Schema(description = "问题信息")
        QuestionVo question,

        @Schema(description = "订单信息")
        OrderVo order
) {
}
