/*
 * Read-only author entry for display, built from an EffectiveAuthorBinding with one derived flag
 * telling whether the author is the primary one.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "AuthorDisplayVo")
public record AuthorDisplayVo(
    @Schema(description = "作者档案名称") String authorProfileName,
    @Schema(description = "作者类型") String authorType,
    @Schema(description = "内部作者用户名") String username,
    @Schema(description = "展示名") String displayName,
    @Schema(description = "头像") String avatar,
    @Schema(description = "简介") String bio,
    @Schema(description = "头衔") String title,
    @Schema(description = "角色") String role,
    @Schema(description = "是否主作者") boolean primary,
    @Schema(description = "展示顺序") Integer displayOrder,
    @Schema(description = "是否为旧字段回退生成的虚拟绑定") boolean virtualBinding) {

    /**
     * primary is computed, not copied: it is true only when role equals "primary" exactly, so a
     * null role or "Primary" gives false.
     */
    public static AuthorDisplayVo from(EffectiveAuthorBinding binding) {
        return new AuthorDisplayVo(
            binding.authorProfileName(),
            binding.authorType(),
            binding.username(),
            binding.displayName(),
            binding.avatar(),
            binding.bio(),
            binding.title(),
            binding.role(),
            "primary".equals(binding.role()),
            binding.displayOrder(),
            binding.virtualBinding());
    }
}
