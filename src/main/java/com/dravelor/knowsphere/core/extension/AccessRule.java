/*
 * Models a content access rule as a Halo extension: the spec names one target resource, its
 * preview limits and a list of unlock methods, and the status records validity and paid-boundary
 * conflicts. The type checks such as isPaid or isLogin all go through hasUnlockMethod, which scans
 * spec.unlockMethods for a matching type string. isScheduledAccessible builds on isScheduled and
 * then compares the scheduled entry's time with the current clock. A rule can list several unlock
 * methods at once, so more than one type check can be true for the same rule.
 */
package com.dravelor.knowsphere.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.dravelor.knowsphere.core.vo.PaidContentBoundaryConflict;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 内容访问规则 Extension
 * 用于管理任意内容资源的访问控制规则
 */
@Data
@GVK(
    kind = "AccessRule",
    group = "knowsphere.dravelor.com",
    version = "v1alpha1",
    singular = "accessrule",
    plural = "accessrules"
)
@EqualsAndHashCode(callSuper = true)
public class AccessRule extends AbstractExtension {

    /**
     * Every helper below dereferences spec, so it must be set before any of them is called.
     */
    @Schema(requiredMode = REQUIRED)
    private AccessRuleSpec spec;

    private AccessRuleStatus status;

    /**
     * Lazily creates the status with phase "valid" and stores it on the rule, so later calls
     * return the same object and changes made through it persist.
     */
    public AccessRuleStatus getStatusOrDefault() {
        if (status == null) {
            status = new AccessRuleStatus();
            status.setPhase("valid");
        }
        return status;
    }

    /**
     * Built by plain string concatenation: targetType "post" and targetName "hello" give
     * "post/hello", and a null part appears as the text "null".
     */
    public String getTargetKey() {
        return spec.getTargetType() + "/" + spec.getTargetName();
    }

    public boolean isFree() {
        return hasUnlockMethod("free");
    }

    public boolean isPaid() {
        return hasUnlockMethod("paid");
    }

    public boolean isMembership() {
        return hasUnlockMethod("membership");
    }

    public boolean isLevel() {
        return hasUnlockMethod("level");
    }

    public boolean isLogin() {
        return hasUnlockMethod("login");
    }

    public boolean isPassword() {
        return hasUnlockMethod("password");
    }

    public boolean isComment() {
        return hasUnlockMethod("comment");
    }

    public boolean isScheduled() {
        return hasUnlockMethod("scheduled");
    }

    /**
     * Rules without a scheduled entry are never time-gated. Otherwise only the first scheduled
     * entry counts: a null time means open now. Because isAfter is strict, access opens only after
     * the exact instant, so at 10:00:00 a rule set for 10:00:00 is still closed.
     */
    public boolean isScheduledAccessible() {
        if (!isScheduled()) {
            return true;
        }
        return spec.getUnlockMethods().stream()
            .filter(m -> "scheduled".equals(m.getType()))
            .findFirst()
            .map(m -> m.getScheduledAccessAt() == null || Instant.now().isAfter(m.getScheduledAccessAt()))
            .orElse(true);
    }

    /**
     * Matching is exact and case-sensitive. A null or empty list makes every type check return
     * false, and duplicate entries are harmless because anyMatch stops at the first hit.
     */
    private boolean hasUnlockMethod(String type) {
        List<UnlockMethod> methods = spec.getUnlockMethods();
        if (methods == null || methods.isEmpty()) {
            return false;
        }
        // Calling equals on the argument means an entry whose type is null simply fails to match
        // instead of throwing.
        return methods.stream().anyMatch(m -> type.equals(m.getType()));
    }

    @Data
    @Schema(name = "AccessRuleSpec")
    public static class AccessRuleSpec {

        @Schema(
            description = "目标类型",
            requiredMode = REQUIRED,
            allowableValues = {"post", "column", "category", "tag", "singlePage", "question"}
        )
        private String targetType;

        @Schema(description = "目标名称（Halo 资源的 metadata.name）", requiredMode = REQUIRED)
        private String targetName;

        @Schema(description = "目标显示名称（用于前端展示）")
        private String targetDisplayName;

        @Schema(description = "目标永久链接（用于前端跳转）")
        private String targetPermalink;

        @Schema(description = "试看比例 0-100", minimum = "0", maximum = "100")
        private Integer previewRatio;

        @Schema(description = "试看字数（优先于比例）", minimum = "0")
        private Integer previewLength;

        @Schema(description = "是否启用")
        private Boolean enabled;

        @Schema(description = "解锁方式列表")
        private List<UnlockMethod> unlockMethods;
    }

    @Data
    @Schema(name = "UnlockMethod")
    public static class UnlockMethod {

        @Schema(
            description = "解锁方式类型",
            requiredMode = REQUIRED,
            allowableValues = {"free", "paid", "membership", "level", "login", "password", "comment", "scheduled"}
        )
        private String type;

        @Schema(description = "价格（paid 类型必填）", minimum = "0")
        private BigDecimal price;

        @Schema(description = "原价（用于显示划线价）", minimum = "0")
        private BigDecimal originalPrice;

        @Schema(description = "购买后有效天数，0表示永久", minimum = "0")
        private Integer validDays;

        @Schema(description = "允许访问的会员等级列表（membership 类型，为空表示所有会员）")
        private List<String> allowedLevels;

        @Schema(description = "要求的最低会员等级名称（level 类型必填）")
        private String requiredLevel;

        @Schema(description = "要求的最低等级优先级（冗余字段，便于查询）")
        private Integer requiredLevelPriority;

        @Schema(description = "访问口令（password 类型必填）")
        private String password;

        @Schema(description = "定时访问时间（scheduled 类型必填，在此时间后可访问）")
        private Instant scheduledAccessAt;
    }

    @Data
    @Schema(name = "AccessRuleStatus")
    public static class AccessRuleStatus {

        /**
         * getStatusOrDefault fills this with "valid" when no status exists yet.
         */
        @Schema(description = "状态", allowableValues = {"valid", "invalid"})
        private String phase;

        @Schema(description = "状态原因")
        private String reason;

        @Schema(description = "状态说明")
        private String message;

        @Schema(description = "付费边界冲突列表")
        private List<PaidContentBoundaryConflict> boundaryConflicts;
    }
}
