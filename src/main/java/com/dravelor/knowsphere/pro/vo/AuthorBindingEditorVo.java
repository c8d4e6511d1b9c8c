/*
 * Copies an EffectiveAuthorBinding into the record the author-binding editor reads. The profile
 * name and the missing-profile flag come from the caller, not from the binding.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

@Schema(name = "AuthorBindingEditorVo")
public record AuthorBindingEditorVo(
    @Schema(description = "作者档案名称") String authorProfileName,
    @Schema(description = "作者展示名") String authorDisplayName,
    @Schema(description = "作者类型") String authorType,
    @Schema(description = "内部作者用户名") String username,
    @Schema(description = "作者角色") String role,
    @Schema(description = "展示顺序") Integer displayOrder,
    @Schema(description = "是否参与分成") Boolean participatesInRevenue,
    @Schema(description = "分成比例") BigDecimal revenueRatio,
    @Schema(description = "备注") String remark,
    @Schema(description = "是否为兼容旧字段生成的虚拟绑定") boolean virtualBinding,
    @Schema(description = "是否缺少可写回的作者档案") boolean profileMissing) {

    /**
     * Both authorProfileName and profileMissing are taken only from the arguments, so the caller
     * decides which profile the row writes back to and whether that profile exists.
     */
    public static AuthorBindingEditorVo from(
        EffectiveAuthorBinding binding,
        String authorProfileName,
        boolean profileMissing) {
        // remark is always passed as null, so a record built here never carries a remark. Every
        // other binding field is copied unchanged, nulls included.
        return new AuthorBindingEditorVo(
            authorProfileName,
            binding.displayName(),
            binding.authorType(),
            binding.username(),
            binding.role(),
            binding.displayOrder(),
            binding.participatesInRevenue(),
            binding.revenueRatio(),
            null,
            binding.virtualBinding(),
            profileMissing);
    }
}
