/*
 * Records, for each user and column, which chapters a timed release has unlocked and when the next
 * one is due. The chapter-list helper returns the list held in spec, first creating and storing an
 * empty list if none exists, so callers can add names in place. The key helper joins username and
 * columnName with a slash and returns null if either part is missing.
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
 * 专栏定时解锁的用户级状态（按用户区分）。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "UserDripState", group = "knowsphere.dravelor.com", version = "v1alpha1",
     plural = "userdripstates", singular = "userdripstate")
public class UserDripState extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private UserDripStateSpec spec;

    /**
     * 获取已解锁章节名列表，为 null 时返回空列表并写回 spec。
     *
     * <p>不参与序列化：否则读回时 Jackson 会经此 getter 把列表再追加进 spec 的列表。</p>
     */
    @JsonIgnore
    public List<String> getUnlockedChapterNamesOrDefault() {
        // Without a spec, the new list is not attached to anything, so names a caller adds to it
        // are lost.
        if (spec == null) {
            return new ArrayList<>();
        }
        if (spec.getUnlockedChapterNames() == null) {
            // The empty list is stored back first, so later changes to the returned list appear in
            // spec.
            spec.setUnlockedChapterNames(new ArrayList<>());
        }
        return spec.getUnlockedChapterNames();
    }

    /**
     * 拼接唯一 key：username + "/" + columnName。
     */
    public String getUserColumnDripKey() {
        // Returns null rather than a partial key; for example, username "u1" and column "col-a"
        // give "u1/col-a".
        if (spec == null) {
            return null;
        }
        String username = spec.getUsername();
        String columnName = spec.getColumnName();
        if (username == null || columnName == null) {
            return null;
        }
        return username + "/" + columnName;
    }

    @Data
    @Schema(name = "UserDripStateSpec")
    public static class UserDripStateSpec {
        @Schema(description = "用户名", requiredMode = REQUIRED)
        private String username;
        @Schema(description = "专栏名称", requiredMode = REQUIRED)
        private String columnName;
        @Schema(description = "订阅锚点时间（购买时间）", requiredMode = REQUIRED)
        private Instant subscriptionAnchor;
        @Schema(description = "已解锁的章节名称列表")
        private List<String> unlockedChapterNames;
        @Schema(description = "下一章节预计解锁时间，null 表示全部已解锁")
        private Instant nextUnlockTime;
    }
}
