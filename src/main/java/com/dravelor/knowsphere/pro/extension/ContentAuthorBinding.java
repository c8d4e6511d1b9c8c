/*
 * Records which author profile a published column, post or question belongs to, as a Halo
 * extension whose spec carries the target, the profile, the role and the revenue settings. The
 * instance helpers read the spec and fall back to null, false or 0 when the spec or a field is
 * absent, so callers never need their own null checks. The static key builder lets code form the
 * same composite key without an instance.
 */
package com.dravelor.knowsphere.pro.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.util.StringUtils;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 文章/专栏/问答级作者归属绑定。
 * <p>
 * 表达某个发布内容与作者档案之间的归属关系。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "knowsphere.dravelor.com", version = "v1alpha1",
        kind = "ContentAuthorBinding", plural = "contentauthorbindings",
        singular = "contentauthorbinding")
public class ContentAuthorBinding extends AbstractExtension {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private ContentAuthorBindingSpec spec;

    public static final String TARGET_COLUMN = "column";
    public static final String TARGET_POST = "post";
    public static final String TARGET_QUESTION = "question";
    public static final String ROLE_PRIMARY = "primary";
    public static final String ROLE_COAUTHOR = "coauthor";

    /**
     * Delegates to the static builder, so the result is null both when the spec is missing and
     * when any of its three parts is blank.
     */
    public String getTargetAuthorKey() {
        if (spec == null) {
            return null;
        }
        return buildTargetAuthorKey(spec.getTargetType(), spec.getTargetName(),
                spec.getAuthorProfileName());
    }

    /**
     * Joins the parts with "/", e.g. "post", "intro", "profile-1" gives "post/intro/profile-1"; a
     * null, empty or whitespace-only part yields null instead of a partial key.
     */
    public static String buildTargetAuthorKey(String targetType, String targetName,
                                              String authorProfileName) {
        if (!StringUtils.hasText(targetType)
                || !StringUtils.hasText(targetName)
                || !StringUtils.hasText(authorProfileName)) {
            return null;
        }
        return targetType + "/" + targetName + "/" + authorProfileName;
    }

    public boolean isPrimary() {
        // Exact, case-sensitive match: a null role, "coauthor" or "Primary" all give false.
        return spec != null && ROLE_PRIMARY.equals(spec.getRole());
    }

    public boolean participatesInRevenue() {
        // A null flag counts as not participating, so only an explicit true qualifies.
        return spec != null && Boolean.TRUE.equals(spec.getParticipatesInRevenue());
    }

    public int getDisplayOrderOrDefault() {
        // An unset order sorts as 0, alongside any binding explicitly given 0.
        return spec != null && spec.getDisplayOrder() != null ? spec.getDisplayOrder() : 0;
    }

    @Data
    @Schema(name = "ContentAuthorBindingSpec")
    public static class ContentAuthorBindingSpec {

        @Schema(description = "目标内容类型",
                allowableValues = {"column", "post", "question"},
                requiredMode = Schema.RequiredMode.REQUIRED)
        private String targetType;

        @Schema(description = "目标内容名称", requiredMode = Schema.RequiredMode.REQUIRED)
        private String targetName;

        @Schema(description = "作者档案名称", requiredMode = Schema.RequiredMode.REQUIRED)
        private String authorProfileName;

        @Schema(description = "作者角色", allowableValues = {"primary", "coauthor"})
        private String role;

        @Schema(description = "展示顺序")
        private Integer displayOrder;

        @Schema(description = "是否参与收益分成")
        private Boolean participatesInRevenue;

        /**
         * The 0 to 100 bounds exist only as schema metadata; nothing in this class checks them.
         */
        @Schema(description = "收益分成比例", minimum = "0", maximum = "100")
        private BigDecimal revenueRatio;

        @Schema(description = "备注")
        private String remark;
    }
}
