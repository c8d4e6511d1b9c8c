/*
 * Manages API access tokens for the "api-access" feature and checks incoming tokens against them,
 * with every public call first passing the feature gate in ensureFeatureEnabled. createToken
 * builds a random two-part token, stores only its SHA-256 hash with the public prefix, and returns
 * the plain value just once in the create result. authenticate splits the prefix off a raw token,
 * finds the stored token by that prefix, compares hashes, then checks enabled, revoked, expiry and
 * scope before recording usage. Reads, updates, revokes and deletes all go through the reactive
 * extension client, and toVo turns stored tokens into views for every call that returns one.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.pro.extension.ApiAccessToken;
import com.dravelor.knowsphere.pro.query.ApiAccessTokenQuery;
import com.dravelor.knowsphere.pro.service.ApiAccessTokenService;
import com.dravelor.knowsphere.pro.vo.ApiAccessScopeVo;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenCreateRequest;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenCreateResult;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenUpdateRequest;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenVo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * API Token 管理与鉴权实现。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiAccessTokenServiceImpl implements ApiAccessTokenService {
    /**
     * Marks the public part of every token; extractPrefix rejects any raw token whose part before
     * the first dot does not start with it.
     */
    private static final String TOKEN_PREFIX = "ks_";
    /**
     * 9 random bytes encode to 12 unpadded Base64url characters, so a stored prefix is 15
     * characters long.
     */
    private static final int PUBLIC_ID_BYTES = 9;
    /**
     * 24 random bytes encode to 32 characters, so a full plain token is 15 + 1 + 32 = 48
     * characters.
     */
    private static final int SECRET_BYTES = 24;
    /**
     * Whitelist checked by normalizeScopes; any other scope name in a create or update request is
     * refused with 400.
     */
    private static final Set<String> ALLOWED_SCOPES = Set.of(
            "stats:read",
            "orders:read",
            "purchases:read"
    );

    private final ReactiveExtensionClient client;
    private final FeatureGate featureGate;
    /**
     * Shared by all calls for token randomness.
     */
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * URL-safe alphabet without padding, so a generated part never contains a dot and cannot be
     * confused with the prefix delimiter.
     */
    private final Base64.Encoder base64UrlEncoder = Base64.getUrlEncoder().withoutPadding();

    @Override
    public Mono<List<ApiAccessScopeVo>> listScopes() {
        // The scope list is returned only once the feature check has completed without error.
        return ensureFeatureEnabled()
                .thenReturn(AVAILABLE_SCOPES);
    }

    @Override
    public Mono<ListResult<ApiAccessTokenVo>> listTokens(ApiAccessTokenQuery query) {
        // The page is mapped item by item through toVo, and ListResultUtils.map then puts the
        // mapped items back into the original paging data.
        return ensureFeatureEnabled()
                .then(client.listBy(ApiAccessToken.class, query.toListOptions(), query.toPageRequest()))
                .flatMap(result -> Flux.fromIterable(result.getItems())
                        .map(this::toVo)
                        .collectList()
                        .map(items -> ListResultUtils.map(result, items)));
    }

    @Override
    public Mono<ApiAccessTokenCreateResult> createToken(ApiAccessTokenCreateRequest request, String createdBy) {
        // Building inside fromSupplier means the 400 errors thrown by the validators become error
        // signals, and they appear only after the feature check passes.
        return ensureFeatureEnabled()
                .then(Mono.fromSupplier(() -> buildToken(request, createdBy)))
                .flatMap(bundle -> client.create(bundle.token())
                        .map(created -> new ApiAccessTokenCreateResult(toVo(created), bundle.plainToken())));
    }

    @Override
    public Mono<ApiAccessTokenVo> updateToken(String name, ApiAccessTokenUpdateRequest request) {
        return ensureFeatureEnabled()
                .then(client.fetch(ApiAccessToken.class, name))
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "API 密钥不存在")))
                .flatMap(token -> {
                    ApiAccessToken.ApiAccessTokenSpec spec = token.getSpec();
                    if (spec == null) {
                        spec = new ApiAccessToken.ApiAccessTokenSpec();
                        token.setSpec(spec);
                    }
                    // A blank or missing display name leaves the current name as it is, while a
                    // non-blank one is trimmed and length-checked.
                    if (StringUtils.hasText(request.displayName())) {
                        spec.setDisplayName(normalizeDisplayName(request.displayName()));
                    }
                    // A non-null description that is blank clears the stored description to null.
                    if (request.description() != null) {
                        spec.setDescription(normalizeNullable(request.description()));
                    }
                    // A non-null but empty scope list is rejected here, because no default scope
                    // is applied on update.
                    if (request.scopes() != null) {
                        spec.setScopes(normalizeScopes(request.scopes(), false));
                    }
                    if (request.enabled() != null) {
                        spec.setEnabled(request.enabled());
                    }
                    // Applied on every update, so a request without expiresAt sets the stored
                    // expiry to null.
                    spec.setExpiresAt(validateExpiresAt(request.expiresAt()));
                    return client.update(token)
                            .map(this::toVo);
                });
    }

    @Override
    public Mono<ApiAccessTokenVo> revokeToken(String name, String revokedBy) {
        return ensureFeatureEnabled()
                .then(client.fetch(ApiAccessToken.class, name))
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "API 密钥不存在")))
                .flatMap(token -> {
                    // Revocation only changes the status; spec.enabled is left alone, and
                    // resolvePhase reports "revoked" ahead of any other state.
                    ApiAccessToken.ApiAccessTokenStatus status = token.getStatusOrDefault();
                    status.setPhase("revoked");
                    status.setRevokedAt(Instant.now());
                    // A blank revoker is recorded as "system", matching how buildToken records the
                    // creator.
                    status.setRevokedBy(StringUtils.hasText(revokedBy) ? revokedBy : "system");
                    return client.update(token).map(this::toVo);
                });
    }

    @Override
    public Mono<Void> deleteToken(String name) {
        return ensureFeatureEnabled()
                .then(client.fetch(ApiAccessToken.class, name))
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "API 密钥不存在")))
                .flatMap(client::delete)
                .then();
    }

    @Override
    public Mono<ApiAccessPrincipal> authenticate(String rawToken, String requiredScope, String remoteIp) {
        return ensureFeatureEnabled()
                .then(Mono.defer(() -> {
                    if (!StringUtils.hasText(rawToken)) {
                        return Mono.error(invalidToken());
                    }
                    // For example "ks_AbCdEfGhIjKl.secret" yields the prefix "ks_AbCdEfGhIjKl",
                    // which must equal a stored spec.tokenPrefix.
                    String prefix = extractPrefix(rawToken);
                    if (!StringUtils.hasText(prefix)) {
                        return Mono.error(invalidToken());
                    }
                    ListOptions options = ListOptions.builder()
                            .fieldQuery(Queries.equal("spec.tokenPrefix", prefix))
                            .build();
                    // Only the first token with a matching prefix is checked; no match gives the
                    // same 401 as a malformed token.
                    return client.listAll(ApiAccessToken.class, options, null)
                            .next()
                            .switchIfEmpty(Mono.error(invalidToken()))
                            .flatMap(token -> authenticateToken(token, rawToken, requiredScope, remoteIp));
                }));
    }

    @Override
    public ApiAccessTokenVo toVo(ApiAccessToken token) {
        ApiAccessToken.ApiAccessTokenSpec spec = token.getSpec();
        ApiAccessToken.ApiAccessTokenStatus status = token.getStatusOrDefault();
        String phase = resolvePhase(token);
        return new ApiAccessTokenVo(
                token.getMetadata() != null ? token.getMetadata().getName() : null,
                spec != null ? spec.getDisplayName() : null,
                spec != null ? spec.getDescription() : null,
                spec != null ? maskToken(spec.getTokenPrefix()) : null,
                spec != null ? spec.getTokenPrefix() : null,
                spec != null && spec.getScopes() != null ? List.copyOf(spec.getScopes()) : List.of(),
                spec != null ? spec.getEnabled() : null,
                phase,
                spec != null ? spec.getCreatedBy() : null,
                token.getMetadata() != null ? token.getMetadata().getCreationTimestamp() : null,
                spec != null ? spec.getExpiresAt() : null,
                status.getLastUsedAt(),
                status.getLastUsedIp(),
                status.getUsageCount()
        );
    }

    private Mono<ApiAccessPrincipal> authenticateToken(
            ApiAccessToken token,
            String rawToken,
            String requiredScope,
            String remoteIp
    ) {
        // The hash is compared before any status check, so a caller without the right secret gets
        // 401 and learns nothing about whether the token is disabled, revoked or expired.
        if (token.getSpec() == null || !matchesToken(token, rawToken)) {
            return Mono.error(invalidToken());
        }
        if (!token.isEnabled()) {
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "API 密钥已禁用"));
        }
        if (token.isRevoked()) {
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "API 密钥已吊销"));
        }
        if (token.isExpired()) {
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "API 密钥已过期"));
        }
        // Each failed state check returns its own 403 message, tested in the order enabled,
        // revoked, expired, then scope.
        if (!token.hasScope(requiredScope)) {
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "API 密钥缺少授权范围: " + requiredScope));
        }
        ApiAccessToken.ApiAccessTokenSpec spec = token.getSpec();
        ApiAccessPrincipal principal = new ApiAccessPrincipal(
                token.getMetadata().getName(),
                spec.getDisplayName(),
                spec.getScopes() != null ? List.copyOf(spec.getScopes()) : List.of(),
                spec.getExpiresAt()
        );
        // A failure while saving usage data is logged and dropped, so a valid token still
        // authenticates even when that update fails.
        return markUsed(token, remoteIp)
                .onErrorResume(e -> {
                    log.warn("Failed to update API token usage state: {}", e.getMessage());
                    return Mono.empty();
                })
                .thenReturn(principal);
    }

    private Mono<Void> markUsed(ApiAccessToken token, String remoteIp) {
        ApiAccessToken.ApiAccessTokenStatus status = token.getStatusOrDefault();
        status.setLastUsedAt(Instant.now());
        status.setLastUsedIp(StringUtils.hasText(remoteIp) ? remoteIp : null);
        // A missing count starts from 0, so the first recorded use stores 1.
        status.setUsageCount((status.getUsageCount() == null ? 0L : status.getUsageCount()) + 1L);
        return client.update(token).then();
    }

    private Mono<Void> ensureFeatureEnabled() {
        // Completes empty when the feature is available, letting the chained then step run;
        // otherwise it fails with 403, using the gate's reason when one is given.
        return featureGate.getFeatureStatus("api-access")
                .flatMap(result -> {
                    if (result.isAvailable()) {
                        return Mono.empty();
                    }
                    String reason = StringUtils.hasText(result.getReason())
                            ? result.getReason()
                            : "API 访问需要 Pro 版本或已被禁用";
                    return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, reason));
                });
    }

    private TokenBundle buildToken(ApiAccessTokenCreateRequest request, String createdBy) {
        // All validation runs before any random values are made, so a bad request never produces
        // token material.
        String displayName = normalizeDisplayName(request.displayName());
        Instant expiresAt = validateExpiresAt(request.expiresAt());
        List<String> scopes = normalizeScopes(request.scopes(), true);
        String tokenPrefix = TOKEN_PREFIX + randomUrl(PUBLIC_ID_BYTES);
        // The dot separates the public prefix from the secret; the hash covers the whole string,
        // prefix included.
        String plainToken = tokenPrefix + "." + randomUrl(SECRET_BYTES);

        ApiAccessToken token = new ApiAccessToken();
        token.setMetadata(new Metadata());
        // The client fills in the rest of the name from this generateName base.
        token.getMetadata().setGenerateName("api-token-");

        ApiAccessToken.ApiAccessTokenSpec spec = new ApiAccessToken.ApiAccessTokenSpec();
        spec.setDisplayName(displayName);
        spec.setDescription(normalizeNullable(request.description()));
        spec.setTokenPrefix(tokenPrefix);
        spec.setTokenHash(hashToken(plainToken));
        spec.setScopes(scopes);
        // A missing enabled flag means the token starts enabled.
        spec.setEnabled(request.enabled() != null ? request.enabled() : true);
        spec.setExpiresAt(expiresAt);
        spec.setCreatedBy(StringUtils.hasText(createdBy) ? createdBy : "system");
        token.setSpec(spec);

        ApiAccessToken.ApiAccessTokenStatus status = new ApiAccessToken.ApiAccessTokenStatus();
        status.setPhase("active");
        status.setUsageCount(0L);
        token.setStatus(status);
        return new TokenBundle(token, plainToken);
    }

    private String normalizeDisplayName(String displayName) {
        if (!StringUtils.hasText(displayName)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "密钥名称不能为空");
        }
        String normalized = displayName.trim();
        // The limit is checked after trimming, so surrounding whitespace does not count toward the
        // 80 characters.
        if (normalized.length() > 80) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "密钥名称不能超过 80 个字符");
        }
        return normalized;
    }

    private String normalizeNullable(String value) {
        return StringUtils.hasText(value) ? value.trim() : null;
    }

    private Instant validateExpiresAt(Instant expiresAt) {
        // A null expiry passes through unchanged; a time equal to now counts as not in the future
        // and is rejected.
        if (expiresAt != null && !expiresAt.isAfter(Instant.now())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "过期时间必须晚于当前时间");
        }
        return expiresAt;
    }

    /**
     * On create, a null or empty list falls back to stats:read; on update, it is a 400 error.
     */
    private List<String> normalizeScopes(List<String> scopes, boolean useDefaultWhenEmpty) {
        if (scopes == null || scopes.isEmpty()) {
            if (useDefaultWhenEmpty) {
                return List.of("stats:read");
            }
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "至少选择一个授权范围");
        }
        // Keeps first-seen order and drops duplicates, so [" orders:read", "stats:read",
        // "orders:read", ""] becomes [orders:read, stats:read].
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String scope : scopes) {
            if (!StringUtils.hasText(scope)) {
                continue;
            }
            String trimmed = scope.trim();
            if (!ALLOWED_SCOPES.contains(trimmed)) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "不支持的授权范围: " + trimmed);
            }
            normalized.add(trimmed);
        }
        // A list made only of blank entries ends up here and is refused, even on create, because
        // the default applies only to a null or empty list.
        if (normalized.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "至少选择一个授权范围");
        }
        return List.copyOf(normalized);
    }

    private boolean matchesToken(ApiAccessToken token, String rawToken) {
        String storedHash = token.getSpec().getTokenHash();
        if (!StringUtils.hasText(storedHash)) {
            return false;
        }
        byte[] expected = storedHash.getBytes(StandardCharsets.UTF_8);
        byte[] actual = hashToken(rawToken).getBytes(StandardCharsets.UTF_8);
        // Constant-time comparison of the two hex digests, so the time taken does not depend on
        // how many leading characters match.
        return MessageDigest.isEqual(expected, actual);
    }

    private String extractPrefix(String rawToken) {
        String token = rawToken.trim();
        int delimiter = token.indexOf('.');
        // A missing dot (-1) or a leading dot (0) both mean there is no usable prefix.
        if (delimiter <= 0) {
            return null;
        }
        String prefix = token.substring(0, delimiter);
        return prefix.startsWith(TOKEN_PREFIX) ? prefix : null;
    }

    private String randomUrl(int byteLength) {
        byte[] bytes = new byte[byteLength];
        secureRandom.nextBytes(bytes);
        return base64UrlEncoder.encodeToString(bytes);
    }

    private String hashToken(String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hashed.length * 2);
            for (byte b : hashed) {
                // Two lowercase hex digits per byte give a 64-character digest for SHA-256.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 algorithm is not available", e);
        }
    }

    /**
     * The phase is worked out from the spec and status flags instead of read from the stored
     * phase, with revoked taking priority over disabled, and disabled over expired.
     */
    private String resolvePhase(ApiAccessToken token) {
        if (token.isRevoked()) {
            return "revoked";
        }
        if (!token.isEnabled()) {
            return "disabled";
        }
        if (token.isExpired()) {
            return "expired";
        }
        return "active";
    }

    private String maskToken(String prefix) {
        return StringUtils.hasText(prefix) ? prefix + ".********" : null;
    }

    private ResponseStatusException invalidToken() {
        return new ResponseStatusException(HttpStatus.UNAUTHORIZED, "API Token 无效");
    }

    /**
     * Carries the unsaved entity together with the plain token, which is never stored.
     */
    private record TokenBundle(com.dravelor.knowsphere.pro.extension.ApiAccessToken token, String plainToken) {
    }
}
