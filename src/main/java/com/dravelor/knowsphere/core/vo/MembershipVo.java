/*
 * Holds a user's membership status for API responses: level name, display name, priority, color
 * and icon, the plan, start and expiry instants, remaining days, auto-renew flag and benefit list.
 * Lombok generates the accessors, and the static factory builds the fixed non-member shape, with
 * only the active flag and remaining days set.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import lombok.Data;

@Data
@Schema(name = "MembershipVo", description = "会员状态信息")
public class MembershipVo {

    /**
     * 是否为会员
     */
    @Schema(description = "是否为会员")
    private boolean active;

    /**
     * 会员等级名称（metadata.name）
     */
    @Schema(description = "会员等级名称（metadata.name）")
    private String levelName;

    /**
     * 会员等级显示名称
     */
    @Schema(description = "会员等级显示名称")
    private String levelDisplayName;

    /**
     * 会员等级优先级
     */
    @Schema(description = "会员等级优先级")
    private Integer levelPriority;

    /**
     * 会员等级主题色
     */
    @Schema(description = "会员等级主题色")
    private String levelColor;

    /**
     * 会员等级图标
     */
    @Schema(description = "会员等级图标")
    private String levelIcon;

    /**
     * 套餐名称
     */
    @Schema(description = "套餐名称")
    private String planName;

    /**
     * 开始时间
     */
    @Schema(description = "开始时间")
    private Instant startAt;

    /**
     * 过期时间
     */
    @Schema(description = "过期时间")
    private Instant expireAt;

    /**
     * 剩余天数，-1表示永久
     */
    @Schema(description = "剩余天数，-1表示永久")
    private Integer remainingDays;

    /**
     * 是否自动续费
     */
    @Schema(description = "是否自动续费")
    private Boolean autoRenew;

    /**
     * 权益列表（自动生成 + 等级配置的权益合并）
     */
    @Schema(description = "权益列表（自动生成 + 等级配置的权益合并）")
    private List<String> benefits;

    /**
     * 构建非会员响应
     */
    public static MembershipVo notMember() {
        MembershipVo vo = new MembershipVo();
        vo.setActive(false);
        // Zero rather than null marks a non-member, kept apart from -1, which means permanent.
        vo.setRemainingDays(0);
        return vo;
    }
}
