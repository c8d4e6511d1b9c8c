/*
 * Defines the MembershipLevel custom resource, registered with Halo through @GVK. Its spec holds
 * display attributes, a priority used to compare levels, an access scope with its targets,
 * free-text benefits and an enabled flag. Lombok generates the accessors, and equality also
 * compares the inherited metadata fields.
 */
package com.dravelor.knowsphere.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 会员等级 Extension - 定义会员权益
 *
 * <p>等级由 MembershipPlan 通过 metadata.name 引用（{@code spec.levelName}），
 * 会员记录中冗余保存等级的 priority，用于权限判断：数字越大等级越高，高等级可访问低等级内容。
 *
 * <p>示例：
 *
 * <pre>{@code
 * apiVersion: knowsphere.dravelor.com/v1alpha1
 * kind: MembershipLevel
 * metadata:
 *   name: level-gold
 * spec:
 *   displayName: "黄金会员"
 *   priority: 2
 *   color: "#f5a623"
 *   accessScope: all
 *   benefits:
 *     - "专属徽章"
 *   enabled: true
 * }</pre>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
        group = "knowsphere.dravelor.com",
        version = "v1alpha1",
        kind = "MembershipLevel",
        plural = "membershiplevels",
        singular = "membershiplevel")
public class MembershipLevel extends AbstractExtension {

    /**
     * Marked required in the schema; nothing in this class checks it at runtime.
     */
    @Schema(requiredMode = REQUIRED)
    private MembershipLevelSpec spec;

    /**
     * The explicit schema name keeps the OpenAPI model called MembershipLevelSpec instead of a
     * nested-class name.
     */
    @Data
    @Schema(name = "MembershipLevelSpec")
    public static class MembershipLevelSpec {

        @Schema(description = "等级名称", requiredMode = REQUIRED, maxLength = 100)
        private String displayName;

        /**
         * Higher numbers are higher levels. Memberships copy this value into levelPriority when
         * they are opened or renewed; a null priority grants no level-based access.
         */
        @Schema(description = "等级优先级（数字越大等级越高）", requiredMode = REQUIRED, minimum = "0")
        private Integer priority;

        @Schema(description = "等级主题色")
        private String color;

        @Schema(description = "等级图标")
        private String icon;

        /**
         * With "all" the targets list is not consulted; "category" and "tag" narrow access to the
         * names in accessTargets.
         */
        @Schema(description = "访问范围", allowableValues = {"all", "category", "tag"})
        private String accessScope;

        /**
         * Category or tag names, read only when accessScope is "category" or "tag".
         */
        @Schema(description = "访问范围对应的分类或标签名称列表")
        private List<String> accessTargets;

        /**
         * Plain text entries shown as given; none of them is interpreted in this class.
         */
        @Schema(description = "等级自定义权益")
        private List<String> benefits;

        /**
         * Boolean wrapper: an omitted value stays null and is indexed as the text "null", so it
         * is neither listed as enabled nor as disabled.
         */
        @Schema(description = "是否启用")
        private Boolean enabled;
    }
}
