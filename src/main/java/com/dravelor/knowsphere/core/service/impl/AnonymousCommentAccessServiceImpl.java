/*
 * Issues and checks per-target cookies that let an anonymous commenter be recognised later on a
 * post or single page where they have an approved comment. issueAccessCookie hashes the trimmed,
 * lower-cased email. It then confirms through commentExistsByEmailHash that the target has an
 * approved comment with an Email owner of that hash. If so, it returns a cookie whose name is
 * derived from the target and whose value is the hash plus an HMAC over target type, name and
 * hash. hasAnonymousCommentAccess reads that cookie from the exchange in the Reactor context,
 * verifies the HMAC with the same in-memory key and repeats the comment lookup. A valid cookie
 * therefore stops granting access once no approved matching comment remains.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.service.AnonymousCommentAccessService;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.reactive.ServerWebExchangeContextFilter;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Comment;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;

/**
 * 匿名评论访问服务实现。
 */
@Slf4j
@Service
public class AnonymousCommentAccessServiceImpl implements AnonymousCommentAccessService {

    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String COOKIE_PREFIX = "ks-cv-";
    /**
     * The token carries no timestamp, so this max-age sent to the browser and the lifetime of the
     * signing key are the only limits on how long a cookie stays usable.
     */
    private static final Duration COOKIE_MAX_AGE = Duration.ofDays(180);

    private final ReactiveExtensionClient client;
    /**
     * Key for HMAC-SHA256 signing, held only in memory. A new random 32-byte key is drawn each
     * time the service is constructed, so a cookie signed by an earlier instance fails
     * verification.
     */
    private final byte[] signingSecret;

    public AnonymousCommentAccessServiceImpl(ReactiveExtensionClient client) {
        this.client = client;
        this.signingSecret = new byte[32];
        new SecureRandom().nextBytes(this.signingSecret);
    }

    /**
     * Unsupported type or blank name gives false at once. A missing exchange, a missing cookie or
     * a bad signature all leave the cookie lookup empty, which defaultIfEmpty turns into false
     * rather than an error.
     */
    @Override
    public Mono<Boolean> hasAnonymousCommentAccess(String targetType, String targetName) {
        if (!supportsTargetType(targetType) || !StringUtils.hasText(targetName)) {
            return Mono.just(false);
        }
        return resolveEmailHashFromCookie(targetType, targetName)
            .flatMap(emailHash -> commentExistsByEmailHash(emailHash, targetType, targetName))
            .defaultIfEmpty(false);
    }

    /**
     * The email is hashed before the blank checks; hashAnonymousEmail returns null for a blank
     * email, which produces the second error. An unsupported type passes the blank checks but the
     * lookup answers false, so the caller gets the IllegalStateException. buildCookie runs eagerly
     * as thenReturn's argument, but its cookie is emitted only after the lookup is true.
     */
    @Override
    public Mono<ResponseCookie> issueAccessCookie(
        String targetType,
        String targetName,
        String email,
        boolean secure
    ) {
        var normalizedType = normalizeTargetType(targetType);
        var normalizedName = normalizeTargetName(targetName);
        var emailHash = hashAnonymousEmail(email);
        if (!StringUtils.hasText(normalizedType) || !StringUtils.hasText(normalizedName)) {
            return Mono.error(new IllegalArgumentException("评论可见目标不能为空"));
        }
        if (!StringUtils.hasText(emailHash)) {
            return Mono.error(new IllegalArgumentException("匿名评论邮箱不能为空"));
        }

        return commentExistsByEmailHash(emailHash, normalizedType, normalizedName)
            .filter(Boolean::booleanValue)
            .switchIfEmpty(Mono.error(new IllegalStateException("评论尚未通过审核或身份不匹配")))
            .thenReturn(buildCookie(normalizedType, normalizedName, emailHash, secure));
    }

    /**
     * Lists every comment and filters in memory. hasElements emits true on the first match and
     * false if none matches.
     */
    private Mono<Boolean> commentExistsByEmailHash(String emailHash, String targetType, String targetName) {
        var subjectRef = resolveSubjectRef(targetType);
        if (subjectRef == null || !StringUtils.hasText(emailHash)) {
            return Mono.just(false);
        }
        return client
            .listAll(Comment.class, ListOptions.builder().build(), null)
            .filter(comment -> {
                var spec = comment.getSpec();
                if (spec == null || spec.getSubjectRef() == null || spec.getOwner() == null) {
                    return false;
                }
                Ref targetRef = spec.getSubjectRef();
                var subjectMatch =
                    subjectRef.group().equals(targetRef.getGroup())
                        && subjectRef.kind().equals(targetRef.getKind())
                        && targetName.equals(targetRef.getName());
                // A null approved flag counts as not approved.
                var approved = Boolean.TRUE.equals(spec.getApproved());
                var owner = spec.getOwner();
                // Halo keeps a guest's address as the owner name (kind Email); it is hashed the
                // same way as at issue time before comparing.
                var storedHash = Comment.CommentOwner.KIND_EMAIL.equals(owner.getKind())
                    ? hashAnonymousEmail(owner.getName()) : null;
                // Owners of any kind other than Email get a null stored hash, so they never match.
                return subjectMatch && approved && emailHash.equals(storedHash);
            })
            .hasElements();
    }

    /**
     * The exchange is only found if ServerWebExchangeContextFilter has placed it in the
     * subscriber's context. Outside a request this emits empty.
     */
    private Mono<String> resolveEmailHashFromCookie(String targetType, String targetName) {
        return Mono.deferContextual(ctx -> {
            if (!ctx.hasKey(ServerWebExchangeContextFilter.EXCHANGE_CONTEXT_ATTRIBUTE)) {
                return Mono.empty();
            }
            var exchange = (ServerWebExchange) ctx.get(ServerWebExchangeContextFilter.EXCHANGE_CONTEXT_ATTRIBUTE);
            // The cookie name depends on the target, so each post or page has its own cookie and
            // one cookie cannot unlock another target.
            var cookie = exchange.getRequest().getCookies().getFirst(buildCookieName(targetType, targetName));
            if (cookie == null || !StringUtils.hasText(cookie.getValue())) {
                return Mono.empty();
            }
            var emailHash = verifyToken(cookie.getValue(), targetType, targetName);
            return StringUtils.hasText(emailHash) ? Mono.just(emailHash) : Mono.empty();
        });
    }

    /**
     * Marked httpOnly and SameSite Lax, with path "/" so the browser sends it on every path of the
     * site.
     */
    private ResponseCookie buildCookie(String targetType, String targetName, String emailHash, boolean secure) {
        return ResponseCookie.from(buildCookieName(targetType, targetName), buildToken(emailHash, targetType, targetName))
            .httpOnly(true)
            .secure(secure)
            .sameSite("Lax")
            .path("/")
            .maxAge(COOKIE_MAX_AGE)
            .build();
    }

    /**
     * Token layout is lowercase hex hash, a dot, then unpadded base64url HMAC. A 32-byte
     * HMAC-SHA256 result encodes to 43 characters, so the token is 64 + 1 + 43 = 108 characters.
     */
    private String buildToken(String emailHash, String targetType, String targetName) {
        var normalizedHash = normalizeHash(emailHash);
        var signature = sign(targetType, targetName, normalizedHash);
        return normalizedHash + "." + signature;
    }

    private String verifyToken(String token, String targetType, String targetName) {
        // The limit of 2 splits only at the first dot. A value with no dot is rejected as having
        // no signature.
        var parts = token.split("\\.", 2);
        if (parts.length != 2) {
            return null;
        }
        // Lower-casing here matches what sign does, so an upper-case hex hash in the cookie still
        // verifies and the lower-case form is what gets returned.
        var emailHash = normalizeHash(parts[0]);
        var providedSignature = parts[1];
        var expectedSignature = sign(targetType, targetName, emailHash);
        // MessageDigest.isEqual compares the full byte arrays rather than stopping at the first
        // difference.
        if (!MessageDigest.isEqual(
            providedSignature.getBytes(StandardCharsets.UTF_8),
            expectedSignature.getBytes(StandardCharsets.UTF_8))) {
            // Only the target and cookie name are logged, not the cookie value.
            log.warn(
                "匿名评论访问凭证签名校验失败: target={}/{}, cookie={}",
                targetType,
                targetName,
                buildCookieName(targetType, targetName)
            );
            return null;
        }
        return emailHash;
    }

    /**
     * A fresh Mac is created per call. Each part is normalised and joined with newlines, for
     * example "post\nmy-post\n<hash>". A type and name pair therefore signs to the same value
     * however it was padded with whitespace.
     */
    private String sign(String targetType, String targetName, String emailHash) {
        try {
            var mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(signingSecret, HMAC_ALGORITHM));
            var payload = normalizeTargetType(targetType)
                + "\n" + normalizeTargetName(targetName)
                + "\n" + normalizeHash(emailHash);
            var raw = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            throw new IllegalStateException("匿名评论访问凭证签名失败", ex);
        }
    }

    /**
     * For key "post:my-post", the name is "ks-cv-" followed by the first 24 of the 64 hex digits
     * of its SHA-256, giving 30 characters.
     */
    private String buildCookieName(String targetType, String targetName) {
        var key = normalizeTargetType(targetType) + ":" + normalizeTargetName(targetName);
        var shortHash = sha256Hex(key).substring(0, 24);
        return COOKIE_PREFIX + shortHash;
    }

    private String hashAnonymousEmail(String email) {
        if (!StringUtils.hasText(email)) {
            return null;
        }
        return sha256Hex(email.trim().toLowerCase());
    }

    /**
     * Each byte is formatted with %02x, which prints negative bytes as their unsigned two-digit
     * form. The result is always 64 lowercase hex characters.
     */
    private String sha256Hex(String raw) {
        try {
            var digest = MessageDigest.getInstance(HASH_ALGORITHM);
            var bytes = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            var builder = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 algorithm is not available", ex);
        }
    }

    private String normalizeHash(String hash) {
        return StringUtils.hasText(hash) ? hash.trim().toLowerCase() : null;
    }

    private String normalizeTargetType(String targetType) {
        return StringUtils.hasText(targetType) ? targetType.trim() : null;
    }

    private String normalizeTargetName(String targetName) {
        return StringUtils.hasText(targetName) ? targetName.trim() : null;
    }

    private boolean supportsTargetType(String targetType) {
        return resolveSubjectRef(targetType) != null;
    }

    /**
     * Only the exact trimmed values "post" and "singlePage" are supported. Case matters, so "Post"
     * resolves to null.
     */
    private SubjectRefSpec resolveSubjectRef(String targetType) {
        var normalizedType = normalizeTargetType(targetType);
        if (!StringUtils.hasText(normalizedType)) {
            return null;
        }
        return switch (normalizedType) {
            case "post" -> new SubjectRefSpec("content.halo.run", "Post");
            case "singlePage" -> new SubjectRefSpec("content.halo.run", "SinglePage");
            default -> null;
        };
    }

    private record SubjectRefSpec(String group, String kind) {
    }
}
