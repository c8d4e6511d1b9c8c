/*
 * Defines the AuthorProfile extension, whose spec holds an author's display data, contact details
 * and settlement account. isInternal is the only logic: it reads authorType to tell authors bound
 * to a site user apart from external ones.
 */
package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 作者档案
 * 内部作者（internal）绑定站内用户名；外部作者（external）不绑定用户，收益通过线下结算（ExternalAuthorSettlement）。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "AuthorProfile", group = "knowsphere.dravelor.com", version = "v1alpha1",
     singular = "authorprofile", plural = "authorprofiles")
public class AuthorProfile extends AbstractExtension {

    /**
     * The schema marks spec as required, yet isInternal still checks it for null, so an incomplete
     * resource reads as not internal instead of throwing.
     */
    @Schema(requiredMode = REQUIRED)
    private AuthorProfileSpec spec;

    /**
     * 是否为内部作者（绑定站内用户）
     */
    public boolean isInternal() {
        // The type must be exactly "internal"; a null spec or type is not internal.
        return spec != null && "internal".equals(spec.getAuthorType());
    }

    @Data
    @Schema(name = "AuthorProfileSpec")
    public static class AuthorProfileSpec {

        @Schema(description = "作者展示名", requiredMode = REQUIRED)
        private String displayName;

        @Schema(description = "作者短链标识（唯一）")
        private String slug;

        @Schema(description = "作者头像")
        private String avatar;

        @Schema(description = "作者简介")
        private String bio;

        @Schema(description = "作者头衔")
        private String title;

        /**
         * The type is stored as free text. Only the exact lowercase value "internal" makes
         * isInternal true, so "Internal", a blank or any other value all count as not internal.
         */
        @Schema(description = "作者类型", allowableValues = {"internal", "external"},
                requiredMode = REQUIRED)
        private String authorType;

        @Schema(description = "内部作者用户名（external 作者不可设置）")
        private String username;

        @Schema(description = "联系人姓名")
        private String contactName;

        @Schema(description = "联系邮箱")
        private String email;

        @Schema(description = "联系电话")
        private String phone;

        @Schema(description = "微信号")
        private String wechat;

        @Schema(description = "结算方式")
        private String settlementMethod;

        @Schema(description = "结算账号")
        private String settlementAccount;

        @Schema(description = "收款账户名")
        private String accountName;

        /**
         * This is a boxed Boolean, so a missing value stays null rather than false, and readers
         * have to decide how to treat null.
         */
        @Schema(description = "是否启用")
        private Boolean enabled;
    }
}
