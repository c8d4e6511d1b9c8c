/*
 * Reports the credential behind the current request: its resource name, display name, granted
 * scopes and expiry, with no token text included.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

@Schema(name = "ApiAccessProfileVo", description = "当前 API 访问凭证信息")
public record ApiAccessProfileVo(
        @Schema(description = "密钥名称")
        String name,
        @Schema(description = "密钥显示名称")
        String displayName,
        @Schema(description = "授权范围")
        List<String> scopes,
        @Schema(description = "过期时间")
        Instant expiresAt
) {
}
