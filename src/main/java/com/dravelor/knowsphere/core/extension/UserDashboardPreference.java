/*
 * Defines a Halo extension resource that stores one user's dashboard ordering and preferences: a
 * username, two ordered string lists, and two insertion-ordered maps. Calling initDefaults
 * replaces a null spec or any null collection with an empty one, so readers can iterate without
 * null checks.
 */
package com.dravelor.knowsphere.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 用户层工作台偏好。
 * <p>
 * 存储用户自定义的模块排序和 UC 个人中心入口排序等信息。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "UserDashboardPreference", group = "knowsphere.dravelor.com",
        version = "v1alpha1", singular = "userdashboardpreference",
        plural = "userdashboardpreferences")
public class UserDashboardPreference extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private UserDashboardPreferenceSpec spec;

    /**
     * 初始化默认值。
     */
    public void initDefaults() {
        // The spec's field initializers only apply when the spec object itself is built, and a
        // setter can still store null, so the spec and each collection are checked separately.
        if (spec == null) {
            this.spec = new UserDashboardPreferenceSpec();
        }
        if (this.spec.getConsoleModuleOrder() == null) {
            this.spec.setConsoleModuleOrder(new java.util.ArrayList<>());
        }
        if (this.spec.getUcEntryOrder() == null) {
            this.spec.setUcEntryOrder(new java.util.ArrayList<>());
        }
        if (this.spec.getLayoutPreferences() == null) {
            // A LinkedHashMap keeps key insertion order, matching the spec's own defaults.
            this.spec.setLayoutPreferences(new java.util.LinkedHashMap<>());
        }
        if (this.spec.getDisplayPreferences() == null) {
            this.spec.setDisplayPreferences(new java.util.LinkedHashMap<>());
        }
    }

    @Data
    @Schema(name = "UserDashboardPreferenceSpec")
    public static class UserDashboardPreferenceSpec {

        @Schema(description = "用户名", requiredMode = REQUIRED)
        private String username;

        /**
         * List position gives the display order of module identifiers.
         */
        @Schema(description = "控制台首页模块排序")
        private List<String> consoleModuleOrder = new java.util.ArrayList<>();

        @Schema(description = "UC 个人中心入口排序")
        private List<String> ucEntryOrder = new java.util.ArrayList<>();

        /**
         * Each key maps to an ordered list of strings.
         */
        @Schema(description = "布局偏好扩展字段")
        private Map<String, List<String>> layoutPreferences = new java.util.LinkedHashMap<>();

        @Schema(description = "展示偏好扩展字段")
        private Map<String, String> displayPreferences = new java.util.LinkedHashMap<>();
    }
}
