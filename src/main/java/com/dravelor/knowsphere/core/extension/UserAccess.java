/*
 * Defines a Halo extension record of one user's access to one target resource, with how it was
 * acquired, the linked order and an optional time window. getUserTargetKey returns a stored key
 * when one is set and otherwise joins username, target type and target name through
 * buildUserTargetKey. isValid compares the current instant with the optional start and end of the
 * window.
 */
package com.dravelor.knowsphere.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.util.StringUtils;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 用户访问权 —— 记录用户对某个资源的获取结果。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "UserAccess", group = "knowsphere.dravelor.com", version = "v1alpha1",
    singular = "useraccess", plural = "useraccesses")
public class UserAccess extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private UserAccessSpec spec;

    /**
     * 获取用户-资源唯一键
     * <p>
     * 如果 spec 中有 userTargetKey 则直接返回，否则根据 username、targetType、targetName 拼装。
     *
     * @return 用户-资源唯一键
     */
    public String getUserTargetKey() {
        // A missing spec yields a null key instead of a thrown exception.
        if (spec == null) {
            return null;
        }
        // hasText treats an empty or whitespace-only stored key as absent, so such a key falls
        // back to the built one.
        if (StringUtils.hasText(spec.getUserTargetKey())) {
            return spec.getUserTargetKey();
        }
        return buildUserTargetKey(spec.getUsername(), spec.getTargetType(), spec.getTargetName());
    }

    /**
     * 构建用户-资源唯一键
     *
     * @param username   用户名
     * @param targetType 目标类型
     * @param targetName 目标名称
     * @return 用户-资源唯一键
     */
    public static String buildUserTargetKey(String username, String targetType, String targetName) {
        // Null parts become empty segments: ("alice", "post", "p1") gives "alice--post--p1", while
        // (null, "post", "p1") gives "--post--p1".
        return String.join("--",
            username == null ? "" : username,
            targetType == null ? "" : targetType,
            targetName == null ? "" : targetName);
    }

    /**
     * 判断当前访问权是否有效
     * <p>
     * 检查 effectiveAt（含）和 expireAt（含）两个时间边界。
     *
     * @return 当前时刻在 [effectiveAt, expireAt] 范围内返回 true
     */
    public boolean isValid() {
        // Requires a non-null spec. The instant is read once, so both bounds are checked against
        // the same moment.
        Instant now = Instant.now();
        // isBefore is strict, so access that starts exactly now already counts as valid. A null
        // start puts no lower limit on the window.
        if (spec.getEffectiveAt() != null && now.isBefore(spec.getEffectiveAt())) {
            return false;
        }
        // isAfter is strict, so the exact expiry instant still counts as valid.
        if (spec.getExpireAt() != null && now.isAfter(spec.getExpireAt())) {
            return false;
        }
        return true;
    }

    @Data
    @Schema(name = "UserAccessSpec")
    public static class UserAccessSpec {

        @Schema(description = "用户名", requiredMode = REQUIRED)
        private String username;

        @Schema(description = "目标类型",
            allowableValues = {"post", "column", "category", "tag", "singlePage", "question"})
        private String targetType;

        @Schema(description = "目标名称（Halo 资源的 metadata.name）")
        private String targetName;

        @Schema(description = "关联订单名称")
        private String orderName;

        /**
         * When set, this value overrides the key built from the three fields above.
         */
        @Schema(description = "用户-资源唯一键")
        private String userTargetKey;

        @Schema(description = "获取方式",
            allowableValues = {"purchase", "membership", "gift", "redeem"})
        private String acquireType;

        @Schema(description = "生效时间")
        private Instant effectiveAt;

        @Schema(description = "过期时间，null 表示永久")
        private Instant expireAt;
    }
}
