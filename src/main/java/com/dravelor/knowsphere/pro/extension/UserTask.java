/*
 * Tracks one user's progress on one task as a Halo extension, with a status string, completion and
 * claim times, and a period key. The helpers treat "completed", "claiming" and "claimed" as done,
 * only "completed" as claimable, and only "claimed" as claimed, so "claiming" sits between
 * finishing and claiming. Every helper reads spec without a null check, so spec must be set before
 * any of them is called.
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
 * 用户任务扩展对象
 * 记录任务进度与领取状态。
 *
 * 主要功能：
 * - 维护任务进度、完成/领取状态与周期标识
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "UserTask", group = "knowsphere.dravelor.com",
     version = "v1alpha1", singular = "usertask", plural = "usertasks")
public class UserTask extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private UserTaskSpec spec;

    /**
     * 任务是否已完成
     */
    public boolean isCompleted() {
        // A null or unknown status matches none of these, so the task counts as not completed.
        return "completed".equals(spec.getStatus()) || "claiming".equals(spec.getStatus()) || "claimed".equals(spec.getStatus());
    }

    /**
     * 任务是否已领取
     */
    public boolean isClaimed() {
        return "claimed".equals(spec.getStatus());
    }

    /**
     * 任务是否可以领取
     */
    public boolean canClaim() {
        return "completed".equals(spec.getStatus());
    }

    /**
     * 获取当前进度（空值安全）
     */
    public int getProgressOrDefault() {
        return spec.getProgress() != null ? spec.getProgress() : 0;
    }

    /**
     * 获取目标进度（空值安全）
     */
    public int getTargetProgressOrDefault() {
        // A missing target defaults to 1, so a progress of 1 is enough to reach 100 percent.
        return spec.getTargetProgress() != null ? spec.getTargetProgress() : 1;
    }

    /**
     * 计算进度百分比
     */
    public int getProgressPercentage() {
        int target = getTargetProgressOrDefault();
        // A zero or negative target is reported as fully done instead of dividing by zero.
        if (target <= 0) {
            return 100;
        }
        int current = getProgressOrDefault();
        // The result is capped, so 5 of 3 gives min(100, 166) = 100, and truncated, so 1 of 3
        // gives 33.
        return Math.min(100, (current * 100) / target);
    }

    @Data
    @Schema(name = "UserTaskSpec")
    public static class UserTaskSpec {
        @Schema(description = "用户名", requiredMode = REQUIRED)
        private String username;

        @Schema(description = "任务名称", requiredMode = REQUIRED)
        private String taskName;

        @Schema(description = "当前进度")
        private Integer progress;

        @Schema(description = "目标进度")
        private Integer targetProgress;

        @Schema(description = "任务状态", allowableValues = {"in_progress", "completed", "claiming", "claimed"})
        private String status;

        @Schema(description = "完成时间")
        private Instant completedAt;

        @Schema(description = "领取时间")
        private Instant claimedAt;

        @Schema(description = "周期标识 (如 2024-01-15 表示当天)")
        private String periodKey;
    }
}
