/*
 * Presents a stored API access key for listing without exposing its secret: the token appears only
 * masked and as its prefix. It also carries the granted scopes, the enabled flag, a phase limited
 * in the schema to active, disabled, expired or revoked, creator and creation time, expiry, and
 * usage tracking through last use time, last client IP and a running count.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

@Schema(name = "ApiAccessTokenVo", description = "API 访问密钥")
public record ApiAccessTokenVo(
        @Schema(description = "资源名称")
        String name,
        @Schema(description = "密钥名称")
        String displayName,
        @Schema(description = "密钥说明")
        String description,
        @Schema(description = "脱敏 Token")
        String maskedToken,
        @Schema(description = "Token 前缀")
        String tokenPrefix,
        @Schema(description = "授权范围")
        List<String> scopes,
        @Schema(description = "是否启用")
        Boolean enabled,
        @Schema(description = "当前状态", allowableValues = {"active", "disabled", "expired", "revoked"})
        String phase,
        @Schema(description = "创建人")
        String createdBy,
        @Schema(description = "创建时间")
        Instant createdAt,
        @Schema(description = "过期时间")
        Instant expiresAt,
        @Schema(description = "最后使用时间")
        Instant lastUsedAt,
        @Schema(description = "最后使用 IP")
        String lastUsedIp,
        @Schema(description = "使用次数")
        Long usageCount
) {
}
