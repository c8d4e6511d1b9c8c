/*
 * Computes when each chapter of a column unlocks under a drip rule, measured from the subscriber's
 * anchor time. The other public methods all go through computeUnlockTime. It returns null for a
 * missing rule, a free chapter or an unknown mode, and otherwise hands off to interval arithmetic
 * or a fixed schedule lookup. getChapterStatus compares that time with a now supplied by the
 * caller. computeNextUnlockTime targets the chapter after those already unlocked.
 * computeSchedulePreview replays the rule from the epoch to list each chapter's day offset. The
 * class holds no state, so every result depends only on its arguments.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.Column;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 滴灌引擎
 * 
 */
@Component
public class DripEngine {

    /**
     * 计算章节解锁时间
     * 
     * @param dripRule            滴灌规则
     * @param chapterIndex        章节索引（从1开始）
     * @param subscriptionAnchor  订阅锚点时间
     * @return 解锁时间，null 表示无需等待（免费章节或无规则）
     */
    public Instant computeUnlockTime(Column.DripRule dripRule, int chapterIndex,
            Instant subscriptionAnchor) {
        // A missing rule means no drip control, so no chapter has to wait.
        if (dripRule == null) {
            return null;
        }

        // 免费章节始终无等待
        int freeCount = dripRule.getFreeChapterCount() != null ? dripRule.getFreeChapterCount() : 1;
        // Free chapters are checked before any mode, so they stay open even if the interval or
        // schedule would place them later. With freeChapterCount unset only chapter 1 is free, and
        // chapter 2 goes on to the mode check.
        if (chapterIndex <= freeCount) {
            return null;
        }

        // The mode is matched by exact string. A null mode or any value other than interval or
        // fixed falls through to the null result below, which callers read as no wait.
        String mode = dripRule.getMode();
        if ("interval".equals(mode)) {
            return computeIntervalUnlockTime(dripRule, chapterIndex, subscriptionAnchor);
        } else if ("fixed".equals(mode)) {
            return computeFixedUnlockTime(dripRule, chapterIndex, subscriptionAnchor);
        }

        return null;
    }

    /**
     * 获取章节的当前解锁状态
     *
     * <p>状态判定优先级：
     * <ol>
     *   <li>dripRule 为 null → not_applicable</li>
     *   <li>解锁时间为 null（免费章节或无规则）→ unlocked</li>
     *   <li>当前时间 >= 解锁时间 → unlocked</li>
     *   <li>当前时间 < 解锁时间 → locked</li>
     * </ol>
     *
     * @param dripRule            滴灌规则
     * @param chapterIndex        章节索引（从1开始）
     * @param subscriptionAnchor  订阅锚点时间
     * @param now                 当前时间
     * @return 章节滴灌状态
     */
    public ChapterDripStatus getChapterStatus(Column.DripRule dripRule, int chapterIndex,
            Instant subscriptionAnchor, Instant now) {
        // dripRule 为 null → 免费访问
        if (dripRule == null) {
            return new ChapterDripStatus("not_applicable", null);
        }

        Instant unlockTime = computeUnlockTime(dripRule, chapterIndex, subscriptionAnchor);

        // 解锁时间为 null（免费章节或无规则）→ unlocked
        if (unlockTime == null) {
            return new ChapterDripStatus("unlocked", null);
        }

        // 根据当前时间判定解锁/锁定
        if (!now.isBefore(unlockTime)) {
            // The check uses not-before, so a chapter whose unlock time equals now already counts
            // as unlocked.
            return new ChapterDripStatus("unlocked", unlockTime);
        } else {
            return new ChapterDripStatus("locked", unlockTime);
        }
    }

    /**
     * 章节滴灌状态记录
     *
     * @param status     状态值：locked / unlocked / not_applicable
     * @param unlockTime 解锁时间，不适用时为 null
     */
    public record ChapterDripStatus(String status, Instant unlockTime) {}

    /**
     * 计算滴灌全周期天数数组
     * 用于表单预览，返回所有章节的解锁天数
     * 
     * @param dripRule      滴灌规则
     * @param totalChapters 总章节数
     * @return 每个章节的解锁天数
     */
    public List<DripPreviewItem> computeSchedulePreview(Column.DripRule dripRule, int totalChapters) {
        List<DripPreviewItem> preview = new ArrayList<>();

        // A chapter count of zero or less yields an empty list rather than an error.
        if (dripRule == null || totalChapters <= 0) {
            return preview;
        }

        // 以 EPOCH 作为锚点进行预览计算
        Instant referenceAnchor = Instant.EPOCH;

        for (int i = 1; i <= totalChapters; i++) {
            Instant unlockTime = computeUnlockTime(dripRule, i, referenceAnchor);
            int unlockDays;
            if (unlockTime == null) {
                unlockDays = 0;
            } else {
                // With the epoch as anchor, the offset equals the rule's day count. For example, a
                // 7 day interval from start chapter 1 puts chapter 4 at the epoch plus 21 days, so
                // toDays gives 21. A fixed item with 0 days returns the anchor itself and also
                // shows as 0, the same as a free chapter.
                Duration diff = Duration.between(referenceAnchor, unlockTime);
                unlockDays = (int) diff.toDays();
            }
            preview.add(new DripPreviewItem(i, unlockDays));
        }

        return preview;
    }

    /**
     * 计算下一章节的解锁时间
     * 
     * @param dripRule            滴灌规则
     * @param currentUnlockedCount 当前已解锁章节数
     * @param totalChapters       总章节数
     * @param subscriptionAnchor  订阅锚点时间
     * @return 下一章节解锁时间，null 表示无需等待或无更多章节
     */
    public Instant computeNextUnlockTime(Column.DripRule dripRule, int currentUnlockedCount,
            int totalChapters, Instant subscriptionAnchor) {
        // Returns null once the unlocked count reaches the total. Otherwise it asks about the next
        // index, so 3 of 5 unlocked asks about chapter 4, whose time may itself be null if it is
        // free.
        if (dripRule == null || currentUnlockedCount >= totalChapters) {
            return null;
        }

        int nextChapterIndex = currentUnlockedCount + 1;
        return computeUnlockTime(dripRule, nextChapterIndex, subscriptionAnchor);
    }

    /**
     * 按周期规则模式计算解锁时间
     * 
     * 公式：unlockTime = anchor + (chapterIndex - startChapterIndex) * intervalDays
     */
    private Instant computeIntervalUnlockTime(Column.DripRule dripRule, int chapterIndex,
            Instant subscriptionAnchor) {
        int startIndex = dripRule.getStartChapterIndex() != null
                ? dripRule.getStartChapterIndex() : 1;
        int intervalDays = dripRule.getIntervalDays() != null
                ? dripRule.getIntervalDays() : 1;

        // The cast widens the difference to long before multiplying, so a large index times the
        // interval cannot overflow int. For example, start 2, interval 3 and chapter 5 give
        // (5-2)*3 = 9 days after the anchor. Chapters at or before the start give a zero or
        // negative offset and open at once.
        long offsetDays = (long) (chapterIndex - startIndex) * intervalDays;
        if (offsetDays <= 0) {
            // 起解章节及之前的章节，无需等待
            return null;
        }

        return subscriptionAnchor.plus(Duration.ofDays(offsetDays));
    }

    /**
     * 按固定时间模式计算解锁时间
     * 
     * 从 schedule 配置中查找对应章节的解锁天数
     */
    private Instant computeFixedUnlockTime(Column.DripRule dripRule, int chapterIndex,
            Instant subscriptionAnchor) {
        List<Column.DripRule.FixedScheduleItem> schedule = dripRule.getSchedule();
        if (schedule == null || schedule.isEmpty()) {
            return null;
        }

        for (Column.DripRule.FixedScheduleItem item : schedule) {
            // The first item whose index matches wins, so any later duplicate entry for the same
            // chapter is ignored. Items with a null index are skipped, and a missing day count
            // means the chapter unlocks at the anchor itself.
            if (item.getChapterIndex() != null && item.getChapterIndex() == chapterIndex) {
                int days = item.getUnlockDaysAfterSubscription() != null
                        ? item.getUnlockDaysAfterSubscription() : 0;
                return subscriptionAnchor.plus(Duration.ofDays(days));
            }
        }

        // schedule 中未配置该章节，视为无需等待
        return null;
    }

    /**
     * 滴灌预览项
     */
    public record DripPreviewItem(int chapterIndex, int unlockDaysAfterSubscription) {}

}
