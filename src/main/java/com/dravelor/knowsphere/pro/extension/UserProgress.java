/*
 * Stores one user's reading progress in one column as a Halo extension. The spec holds the names
 * of read posts, the last read post and time, and cached completed and total counts. The count
 * helpers treat a missing spec or count as zero, and the percent and completion checks are built
 * on them. markPostAsRead adds each name only once and then resets completedCount to the list
 * size, so the count matches the list only when posts are added through it. No method here changes
 * totalCount.
 */
package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 用户阅读进度扩展对象
 * 按用户+专栏粒度记录已读章节与最后阅读信息。
 *
 * 主要功能：
 * - 记录用户在专栏内的已读章节列表
 * - 缓存已完成数与总章节数用于进度展示
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "UserProgress", group = "knowsphere.dravelor.com",
     version = "v1alpha1", singular = "userprogress", plural = "userprogresses")
public class UserProgress extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private UserProgressSpec spec;

    @Data
    @Schema(name = "UserProgressSpec")
    public static class UserProgressSpec {

        @Schema(description = "用户名", requiredMode = REQUIRED)
        private String username;

        @Schema(description = "专栏名称", requiredMode = REQUIRED)
        private String columnName;

        @Schema(description = "最后阅读的章节（Post metadata.name）")
        private String lastReadPostName;

        @Schema(description = "最后阅读时间")
        private Instant lastReadAt;

        @Schema(description = "已阅读的章节列表")
        private List<String> readPostNames;

        @Schema(description = "已完成章节数")
        private Integer completedCount;

        @Schema(description = "总章节数（快照）")
        private Integer totalCount;
    }

    // ========== 便捷方法 ==========

    /**
     * 获取已读文章列表
     *
     * <p>不参与序列化：否则读回时 Jackson 会经此 getter 把列表再追加进 spec 的列表。</p>
     */
    @JsonIgnore
    public List<String> getReadPostNamesOrDefault() {
        // With no spec, an empty list that is not attached to anything is returned, so anything
        // added to it is discarded.
        if (spec == null) {
            return new ArrayList<>();
        }
        // An empty list is stored in the spec before returning it, so callers that add to the
        // returned list change the spec itself.
        if (spec.getReadPostNames() == null) {
            spec.setReadPostNames(new ArrayList<>());
        }
        return spec.getReadPostNames();
    }

    /**
     * 获取已完成章节数
     */
    public int getCompletedCountOrDefault() {
        return spec != null && spec.getCompletedCount() != null
            ? spec.getCompletedCount() : 0;
    }

    /**
     * 获取总章节数
     */
    public int getTotalCountOrDefault() {
        return spec != null && spec.getTotalCount() != null
            ? spec.getTotalCount() : 0;
    }

    /**
     * 计算完成百分比
     */
    public int calculateProgressPercent() {
        // A zero total returns 0 rather than dividing by zero.
        int total = getTotalCountOrDefault();
        if (total == 0) {
            return 0;
        }
        int completed = getCompletedCountOrDefault();
        // Integer division truncates, so 2 of 3 read gives 66.
        return (completed * 100) / total;
    }

    /**
     * 检查某篇文章是否已读
     */
    public boolean hasReadPost(String postName) {
        // The list is read directly so that a plain check never creates an empty list in the spec.
        if (postName == null || spec == null || spec.getReadPostNames() == null) {
            return false;
        }
        return spec.getReadPostNames().contains(postName);
    }

    /**
     * 标记文章为已读
     */
    public boolean markPostAsRead(String postName) {
        if (postName == null) {
            return false;
        }

        List<String> readPosts = getReadPostNamesOrDefault();
        // Rejecting duplicates keeps the list set-like, so its size is the number of distinct
        // posts read.
        if (readPosts.contains(postName)) {
            return false;  // 已经读过
        }

        readPosts.add(postName);
        // The count follows the list size, so adding a third distinct post sets it to 3.
        spec.setCompletedCount(readPosts.size());
        return true;  // 新标记为已读
    }

    /**
     * 更新最后阅读信息
     */
    public void updateLastRead(String postName) {
        if (spec == null) {
            return;
        }
        spec.setLastReadPostName(postName);
        // The time comes from the system clock when this is called, not from the reading event.
        spec.setLastReadAt(Instant.now());
    }

    /**
     * 生成键：{username}/{columnName}
     */
    public String getUserColumnProgressKey() {
        if (spec == null) {
            return null;
        }
        String username = spec.getUsername();
        String columnName = spec.getColumnName();
        // A username "a" and column "b" give "a/b"; if either part is missing, the result is null.
        if (username != null && columnName != null) {
            return username + "/" + columnName;
        }
        return null;
    }

    /**
     * 检查是否完成该专栏
     */
    public boolean isCompleted() {
        int total = getTotalCountOrDefault();
        // A zero total never counts as complete, even if posts have been read.
        if (total == 0) {
            return false;
        }
        // Using >= means a completed count above the snapshot total still counts as complete.
        return getCompletedCountOrDefault() >= total;
    }
}
