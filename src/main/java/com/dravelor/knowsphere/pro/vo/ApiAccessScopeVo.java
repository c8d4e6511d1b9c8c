/*
 * Describes one grantable access scope for clients, giving an identifier, a display name and an
 * explanation, each marked required in the schema.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "ApiAccessScopeVo", description = "API 访问授权范围")
public record ApiAccessScopeVo(
        @Schema(description = "范围标识", requiredMode = Schema.RequiredMode.REQUIRED)
        String id,
        @Schema(description = "显示名称", requiredMode = Schema.RequiredMode.REQUIRED)
        String displayName,
        @Schema(description = "说明", requiredMode = Schema.RequiredMode.REQUIRED)
        String description
) {
}
