/*
 * Defines the Task resource as a Halo extension of kind Task in group knowsphere.dravelor.com,
 * version v1alpha1. It pairs a required spec that describes the task with an optional status that
 * holds two counters. Its helper methods read the spec and fill in defaults: isAvailable checks
 * the enabled flag and the start/expire window against the current clock, and getTargetCount falls
 * back to 1. getStatusOrDefault creates a zeroed status on first use and keeps it on this object.
 */
package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 任务实体，表示一个签到/学习/购买等任务。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "Task", group = "knowsphere.dravelor.com", version = "v1alpha1", 
     plural = "tasks", singular = "task")
public class Task extends AbstractExtension {
    
    /**
     * isAvailable and getTargetCount read this field without a null check, so they assume spec has
     * been set.
     */
    @Schema(requiredMode = REQUIRED)
    private TaskSpec spec;
    
    /**
     * May be absent; use getStatusOrDefault to read it without handling null.
     */
    private TaskStatus status;
    
    /**
     * 获取状态，如果为 null 则初始化为默认状态并返回。
     */
    public TaskStatus getStatusOrDefault() {
        // The zeroed status is stored on this object, so later calls and the plain getter return
        // that same instance instead of null.
        if (this.status == null) {
            this.status = new TaskStatus();
            this.status.setCompletedCount(0);
            this.status.setClaimedCount(0);
        }
        return this.status;
    }
    
    /**
     * 检查任务是否在有效期内可用。
     */
    public boolean isAvailable() {
        // A null flag counts as disabled, so only an explicit true lets the time checks run.
        if (spec.getEnabled() == null || !spec.getEnabled()) {
            return false;
        }
        
        Instant now = Instant.now();
        
        // The bounds are inclusive: if now equals startAt or expireAt exactly, it is neither
        // before nor after, so the task stays available. A null bound leaves that side of the
        // window open.
        if (spec.getStartAt() != null && now.isBefore(spec.getStartAt())) {
            return false;
        }
        
        if (spec.getExpireAt() != null && now.isAfter(spec.getExpireAt())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * 获取目标完成次数，默认为1。
     */
    public int getTargetCount() {
        // The default of 1 applies when there is no trigger condition or its targetCount is null;
        // a condition with targetCount 5 returns 5.
        if (spec.getTriggerCondition() != null && spec.getTriggerCondition().getTargetCount() != null) {
            return spec.getTriggerCondition().getTargetCount();
        }
        return 1;
    }
    
    @Data
    @Schema(name = "TaskSpec")
    public static class TaskSpec {
        @Schema(description = "任务名称", requiredMode = REQUIRED)
        private String displayName;
        
        @Schema(description = "任务描述")
        private String description;
        
        /**
         * allowableValues only documents the schema; the setter accepts any string.
         */
        @Schema(description = "任务类型", allowableValues = {"daily", "once", "weekly", "monthly"})
        private String type;

        @Schema(description = "触发类型", allowableValues = {"checkin", "read", "purchase", "share", "invite", "comment"})
        private String triggerType;

        @Schema(description = "触发条件")
        private TriggerCondition triggerCondition;

        @Schema(description = "奖励类型", allowableValues = {"points", "coupon", "membership_days"})
        private String rewardType;

        /**
         * The text holds either an amount or a coupon name, depending on rewardType.
         */
        @Schema(description = "奖励值或优惠券名称")
        private String rewardValue;

        @Schema(description = "开始时间")
        private Instant startAt;

        @Schema(description = "过期时间")
        private Instant expireAt;
        
        @Schema(description = "是否启用")
        private Boolean enabled;
        
        @Schema(description = "排序顺序")
        private Integer sortOrder;
    }
    
    @Data
    @Schema(name = "TriggerCondition")
    public static class TriggerCondition {
        @Schema(description = "目标次数")
        private Integer targetCount;
        
        @Schema(description = "目标类型（如特定分类）")
        private String targetType;
        
        @Schema(description = "目标名称")
        private String targetName;
    }
    
    @Data
    @Schema(name = "TaskStatus")
    public static class TaskStatus {
        /**
         * These wrapper Integers stay null unless the status was created through
         * getStatusOrDefault.
         */
        @Schema(description = "完成人数")
        private Integer completedCount;
        
        @Schema(description = "领取人数")
        private Integer claimedCount;
    }
}
