package com.dravelor.knowsphere.core.vo;

/**
 * 任务目录项 VO
 */
public record TaskFinderVo(
        String name,
        String displayName,
        String description,
        String type,
        String triggerType,
        Integer targetCount,
        String rewardType,
        String rewardValue,
        String rewardDisplay,
        Integer sortOrder
) {}
