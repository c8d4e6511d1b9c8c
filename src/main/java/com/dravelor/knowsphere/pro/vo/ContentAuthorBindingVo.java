package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * 内容作者绑定视图
 */
@Schema(name = "ContentAuthorBindingVo")
public record ContentAuthorBindingVo(
        @Schema(description = "绑定资源名称") String bindingName,
        @Schema(description = "目标类型") String targetType,
        @Schema(description = "目标名称") String targetName,
        @Schema(description = "目标显示名称") String targetDisplayName,
        @Schema(description = "预览路径") String previewPath,
        @Schema(description = "作者档案名称") String authorProfileName,
        @Schema(description = "作者展示名") String authorDisplayName,
        @Schema(description = "作者类型") String authorType,
        @Schema(description = "内部作者用户名") String username,
        @Schema(description = "作者角色") String role,
        @Schema(description = "展示顺序") Integer displayOrder,
        @Schema(description = "是否参与分成") Boolean participatesInRevenue,
        @Schema(description = "分成比例") BigDecimal revenueRatio,
        @Schema(description = "备注") String remark,
        @Schema(description = "创建时间") Instant createdAt
) {
}
