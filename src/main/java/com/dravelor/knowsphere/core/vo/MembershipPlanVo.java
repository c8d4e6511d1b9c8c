/*
 * Carries one membership plan to the user center as a Lombok @Data bean whose generated accessors
 * let callers fill and read it, while the Swagger annotations only document each field; plan
 * fields sit beside values copied from the linked membership level.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 用户中心会员套餐 VO
 */
@Data
@Schema(name = "MembershipPlanVo", description = "会员套餐信息")
public class MembershipPlanVo {
    
    @Schema(description = "资源名称")
    private String name;
    
    @Schema(description = "套餐标题")
    private String title;
    
    @Schema(description = "套餐描述")
    private String description;
    
    @Schema(description = "会员等级名称（metadata.name）")
    private String levelName;
    
    @Schema(description = "会员等级显示名称")
    private String levelDisplayName;
    
    @Schema(description = "会员等级优先级")
    private Integer levelPriority;
    
    @Schema(description = "价格")
    private BigDecimal price;
    
    @Schema(description = "原价")
    private BigDecimal originalPrice;
    
    @Schema(description = "有效天数")
    private Integer durationDays;
    
    /**
     * The allowable values appear only in the API docs, since no validation annotation here
     * rejects other strings.
     */
    @Schema(description = "时长类型", allowableValues = {"month", "quarter", "year", "forever"})
    private String durationType;
    
    @Schema(description = "套餐自身权益列表（手动配置）")
    private List<String> benefits;
    
    @Schema(description = "等级权益列表（来自关联等级的配置）")
    private List<String> levelBenefits;
    
    /**
     * Nothing in this class merges the other two benefit lists, so whoever builds the VO must set
     * this one.
     */
    @Schema(description = "完整权益列表（自动生成 + 等级权益 + 套餐权益合并）")
    private List<String> allBenefits;
    
    @Schema(description = "等级主题色")
    private String levelColor;
    
    @Schema(description = "等级图标")
    private String levelIcon;
    
    @Schema(description = "是否推荐")
    private Boolean recommended;
}
