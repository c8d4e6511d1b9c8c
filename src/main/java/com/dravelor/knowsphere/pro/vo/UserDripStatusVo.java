package com.dravelor.knowsphere.pro.vo;

import java.time.Instant;
import java.util.List;

/**
 * 用户连载状态 VO
 *
 * @param subscriptionAnchor 订阅基准时间
 * @param unlockedCount 已解锁章节数
 * @param totalCount 总章节数
 * @param nextUnlockTime 下一个解锁时间
 * @param chapters 章节列表
 */
public record UserDripStatusVo(
    Instant subscriptionAnchor,
    Integer unlockedCount,
    Integer totalCount,
    Instant nextUnlockTime,
    List<ChapterDripItem> chapters
) {

    /**
     * 章节连载状态项
     *
     * @param chapterName 章节名称
     * @param chapterTitle 章节标题
     * @param dripStatus 连载状态
     * @param unlockTime 解锁时间
     */
    public record ChapterDripItem(
        String chapterName,
        String chapterTitle,
        String dripStatus,
        Instant unlockTime
    ) {
    }
}
