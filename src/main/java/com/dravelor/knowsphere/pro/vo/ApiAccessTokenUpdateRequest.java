/*
 * Carries changes to an existing API access key; no component is schema-required and each is a
 * reference type that may be null, while the schema describes a null expiresAt as long-lived.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

@Schema(name = "ApiAccessTokenUpdateRequest", description = "更新 API 访问密钥请求")
public record ApiAccessTokenUpdateRequest(
        @Schema(description = "密钥名称")
        String displayName,
        @Schema(description = "密钥说明")
        String description,
        @Schema(description = "授权范围")
        List<String> scopes,
        @Schema(description = "是否启用")
        Boolean enabled,
        @Schema(description = "过期时间，空表示长期有效")
        Instant expiresAt
) {
}
