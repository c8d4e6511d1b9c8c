package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

/**
 * 任务详情
 *
 * @param name 任务名称（唯一标识）
 * @param displayName 任务显示名称
 * @param description 任务描述
 * @param type 任务类型
 * @param triggerType 触发类型
 * @param targetCount 目标次数
 * @param targetType 目标类型
 * @param targetName 目标名称
 * @param rewardType 奖励类型
 * @param rewardValue 奖励值
 * @param rewardDisplay 奖励显示文本
 * @param enabled 是否启用
 * @param sortOrder 排序顺序
 * @param startAt 开始时间
 * @param expireAt 过期时间
 * @param completedCount 完成人数
 * @param claimedCount 领取人数
 * @param userProgress 用户当前进度
 * @param targetProgress 用户目标进度
 * @param userStatus 用户任务状态
 */
@Schema(description = "任务详情")
public record TaskVo(
        @Schema(description = "任务名称（唯一标识）")
        String name,
        @Schema(description = "任务显示名称")
        String displayName,
        @Schema(description = "任务描述")
        String description,
        @Schema(description = "任务类型", allowableValues = {"daily", "once", "weekly", "monthly"})
        String type,
        @Schema(description = "触发类型", allowableValues = {"checkin", "read", "purchase", "share", "invite", "comment"})
        String triggerType,
        @Schema(description = "目标次数")
        Integer targetCount,
        @Schema(description = "目标类型")
        String targetType,
        @Schema(description = "目标名称")
        String targetName,
        @Schema(description = "奖励类型", allowableValues = {"points", "coupon", "membership_days"})
        String rewardType,
        @Schema(description = "奖励值")
        String rewardValue,
        @Schema(description = "奖励显示文本")
        String rewardDisplay,
        @Schema(description = "是否启用")
        Boolean enabled,
        @Schema(description = "排序顺序")
        Integer sortOrder,
        @Schema(description = "开始时间")
        Instant startAt,
        @Schema(description = "过期时间")
        Instant expireAt,
        @Schema(description = "完成人数")
        Integer completedCount,
        @Schema(description = "领取人数")
        Integer claimedCount,
        @Schema(description = "用户当前进度")
        Integer userProgress,
        @Schema(description = "用户目标进度")
        Integer targetProgress,
        @Schema(description = "用户任务状态", allowableValues = {"in_progress", "completed", "claimed"})
        String userStatus) {
}
