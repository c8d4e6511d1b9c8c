package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * 内容归属编辑器数据
 */
@Schema(name = "ContentAuthorBindingDetailVo")
public record ContentAuthorBindingDetailVo(
        @Schema(description = "目标类型") String targetType,
        @Schema(description = "目标名称") String targetName,
        @Schema(description = "目标显示名称") String targetDisplayName,
        @Schema(description = "预览路径") String previewPath,
        @Schema(description = "当前生效作者绑定") List<EffectiveAuthorBinding> effectiveBindings,
        @Schema(description = "当前可编辑绑定项") List<AuthorBindingEditorVo> editorItems
) {
}
