/*
 * Immutable record joining a task's definition and reward with one user's progress on it;
 * accessors, equality and toString come from the record form.
 */
package com.dravelor.knowsphere.core.vo;

public record UserTaskFinderVo(
    String name,
    String displayName,
    String description,
    String type,
    String triggerType,
    Integer targetCount,
    String rewardType,
    String rewardValue,
    String rewardDisplay,
    Integer sortOrder,
    // 用户进度信息
    Integer userProgress,
    Integer targetProgress,
    String userStatus,
    Integer progressPercentage
) {
}
