/*
 * Carries what a client sends to create an API access key; only displayName is schema-required,
 * enabled is a boxed Boolean so null differs from false, and a null expiresAt means long-lived.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

@Schema(name = "ApiAccessTokenCreateRequest", description = "创建 API 访问密钥请求")
public record ApiAccessTokenCreateRequest(
        @Schema(description = "密钥名称", requiredMode = Schema.RequiredMode.REQUIRED)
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
