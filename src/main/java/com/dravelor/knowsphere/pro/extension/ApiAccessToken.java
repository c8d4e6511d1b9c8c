/*
 * Defines a Halo extension resource for a programmatic access key, whose spec holds the token's
 * hash, displayable prefix, scopes, enabled flag and expiry, and whose status tracks phase, usage
 * and revocation. Helper methods answer access checks from both parts. getStatusOrDefault fills
 * missing status values with defaults, and isRevoked reads through it.
 */
package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 程序化接入密钥。
 * <p>
 * 只保存 token 哈希和可展示前缀。
 */
@Data
@GVK(
    group = "knowsphere.dravelor.com",
    version = "v1alpha1",
    kind = "ApiAccessToken",
    plural = "apiaccesstokens",
    singular = "apiaccesstoken"
)
@EqualsAndHashCode(callSuper = true)
public class ApiAccessToken extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private ApiAccessTokenSpec spec;

    private ApiAccessTokenStatus status;

    /**
     * Mutates the stored status: a null status becomes a new one with phase active and count 0,
     * and a null phase or usage count is filled on its own, so callers can read them without null
     * checks.
     */
    public ApiAccessTokenStatus getStatusOrDefault() {
        if (status == null) {
            status = new ApiAccessTokenStatus();
            status.setPhase("active");
            status.setUsageCount(0L);
        }
        if (status.getPhase() == null) {
            status.setPhase("active");
        }
        if (status.getUsageCount() == null) {
            status.setUsageCount(0L);
        }
        return status;
    }

    public boolean isEnabled() {
        // Only an explicit false disables the key; a null enabled counts as enabled, but a missing
        // spec counts as disabled.
        return spec != null && !Boolean.FALSE.equals(spec.getEnabled());
    }

    public boolean isRevoked() {
        // May create or fill the status object as a side effect.
        return "revoked".equals(getStatusOrDefault().getPhase());
    }

    public boolean isExpired() {
        // A null expiresAt never expires; isAfter is strict, so the token is still valid at
        // exactly expiresAt.
        return spec != null && spec.getExpiresAt() != null
            && Instant.now().isAfter(spec.getExpiresAt());
    }

    public boolean hasScope(String scope) {
        // A null scope always passes; otherwise the scope must appear in the list exactly as
        // given.
        return scope == null || (spec != null && spec.getScopes() != null
            && spec.getScopes().contains(scope));
    }

    /**
     * API 密钥 Spec。
     */
    @Data
    @Schema(name = "ApiAccessTokenSpec")
    public static class ApiAccessTokenSpec {
        @Schema(description = "密钥名称", requiredMode = REQUIRED)
        private String displayName;

        @Schema(description = "密钥说明")
        private String description;

        @Schema(description = "可公开展示的 Token 前缀")
        private String tokenPrefix;

        @Schema(description = "Token SHA-256 哈希，永不返回明文")
        private String tokenHash;

        @Schema(description = "授权范围")
        private List<String> scopes;

        @Schema(description = "是否启用")
        private Boolean enabled;

        @Schema(description = "过期时间，空表示长期有效")
        private Instant expiresAt;

        @Schema(description = "创建人")
        private String createdBy;
    }

    /**
     * API 密钥 Status。
     */
    @Data
    @Schema(name = "ApiAccessTokenStatus")
    public static class ApiAccessTokenStatus {
        @Schema(description = "状态", allowableValues = {"active", "revoked"})
        private String phase;

        @Schema(description = "最后使用时间")
        private Instant lastUsedAt;

        @Schema(description = "最后使用 IP")
        private String lastUsedIp;

        @Schema(description = "使用次数")
        private Long usageCount;

        @Schema(description = "吊销时间")
        private Instant revokedAt;

        @Schema(description = "吊销人")
        private String revokedBy;
    }
}
