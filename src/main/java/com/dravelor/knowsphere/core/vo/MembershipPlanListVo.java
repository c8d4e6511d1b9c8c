package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * 用户中心会员套餐列表响应
 */
@Schema(description = "用户中心会员套餐列表响应")
public record MembershipPlanListVo(
    @Schema(description = "套餐列表") List<MembershipPlanVo> items,
    @Schema(description = "总数") Integer total
) {}
