/*
 * Issues and checks signed, expiring tokens, carried in a cookie, showing that a password for an
 * access rule was already accepted for one target. A token is "v1.<expiry seconds>.<rule
 * fingerprint>.<signature>". The fingerprint hashes the rule's name, metadata version and stored
 * credential, and the signature is an HMAC-SHA256 over the normalized target type, target name and
 * the first three parts. Verification rebuilds both from the current rule and target, so a token
 * stops working when it expires, when any of those rule values change, or when it is presented for
 * another target. The signing key comes from a system property, then an environment variable, and
 * otherwise is random per instance.
 */
package com.dravelor.knowsphere.core.security;

import com.dravelor.knowsphere.core.extension.AccessRule;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Slf4j
@Component
public class PasswordAccessTokenService {

    static final String SECRET_PROPERTY = "knowsphere.security.password-token-secret";
    static final String SECRET_ENV = "KNOWSPHERE_PASSWORD_TOKEN_SECRET";

    private static final String TOKEN_VERSION = "v1";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String COOKIE_PREFIX = "ks-pw-";
    private static final int RANDOM_SECRET_BYTES = 32;

    private final AccessPasswordService passwordService;
    private final Clock clock;
    /**
     * Raw HMAC key, copied in the constructor so later changes to the caller's array don't affect
     * signing.
     */
    private final byte[] signingKey;

    @Autowired
    public PasswordAccessTokenService(AccessPasswordService passwordService) {
        // The key is resolved once, when the bean is constructed.
        this(passwordService, Clock.systemUTC(), loadSigningKey());
    }

    PasswordAccessTokenService(AccessPasswordService passwordService, Clock clock, byte[] signingKey) {
        this.passwordService = passwordService;
        this.clock = clock;
        this.signingKey = signingKey.clone();
    }

    public ResponseCookie createCookie(AccessRule rule, String targetType, String targetName,
                                       Duration maxAge, boolean secure) {
        // Null, zero or negative ages fall back to one day; the same value sets both the token
        // expiry and the cookie Max-Age.
        var safeMaxAge = maxAge == null || maxAge.isZero() || maxAge.isNegative()
                ? Duration.ofDays(1) : maxAge;
        String token = issueToken(rule, targetType, targetName, safeMaxAge);
        // The cookie name depends on the target, so one browser can hold separate tokens for
        // different targets.
        return ResponseCookie.from(cookieName(targetType, targetName), token)
                .maxAge(safeMaxAge)
                .path("/")
                .httpOnly(true)
                .secure(secure)
                .sameSite("Lax")
                .build();
    }

    public String issueToken(AccessRule rule, String targetType, String targetName, Duration maxAge) {
        // Throws IllegalArgumentException when the rule has no usable password credential.
        var fingerprint = ruleFingerprint(rule);
        // Expiry is in whole epoch seconds; for example, issuing at 1000s with a one-day age gives
        // 87400.
        long expiresAt = clock.instant().plus(maxAge).getEpochSecond();
        var payload = TOKEN_VERSION + "." + expiresAt + "." + fingerprint;
        return payload + "." + sign(targetType, targetName, payload);
    }

    public boolean verifyToken(String token, AccessRule rule, String targetType, String targetName) {
        if (!StringUtils.hasText(token)) return false;
        // Limit -1 keeps empty parts, so a token with a trailing dot splits into five parts and is
        // rejected.
        var parts = token.split("\\.", -1);
        if (parts.length != 4 || !TOKEN_VERSION.equals(parts[0])) return false;

        try {
            long expiresAt = Long.parseLong(parts[1]);
            // A token expiring exactly now counts as expired.
            if (!Instant.ofEpochSecond(expiresAt).isAfter(clock.instant())) return false;
            var expectedFingerprint = ruleFingerprint(rule);
            if (!constantTimeEquals(parts[2], expectedFingerprint)) return false;
            var payload = String.join(".", parts[0], parts[1], parts[2]);
            // The payload is rebuilt from the received parts and re-signed with the current
            // target, so changing any part or the target breaks the match.
            return constantTimeEquals(parts[3], sign(targetType, targetName, payload));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String cookieName(String targetType, String targetName) {
        // Base64url of a 32-byte digest has 43 characters and only the first 24 are kept, giving
        // names of "ks-pw-" plus 24 characters; targets are trimmed, and null becomes empty as in
        // sign.
        return COOKIE_PREFIX + sha256Base64(normalize(targetType) + "\n" + normalize(targetName)).substring(0, 24);
    }

    private String ruleFingerprint(AccessRule rule) {
        var credential = passwordService.credential(rule)
                .orElseThrow(() -> new IllegalArgumentException("访问规则未配置口令"));
        // Missing metadata or version contribute empty strings instead of failing.
        var ruleName = rule.getMetadata() != null ? rule.getMetadata().getName() : "";
        var ruleVersion = rule.getMetadata() != null && rule.getMetadata().getVersion() != null
                ? rule.getMetadata().getVersion().toString() : "";
        // The stored credential, hashed or plain, is part of the fingerprint, so changing the
        // password invalidates existing tokens while the token carries only a digest.
        return sha256Base64(ruleName + "\n" + ruleVersion + "\n" + credential);
    }

    private String sign(String targetType, String targetName, String payload) {
        try {
            // A new Mac is created per call, since Mac instances are not thread-safe.
            var mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(signingKey, HMAC_ALGORITHM));
            byte[] bytes = mac.doFinal((normalize(targetType) + "\n" + normalize(targetName) + "\n" + payload)
                    .getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Password access token signing is not available", e);
        }
    }

    private static byte[] loadSigningKey() {
        String configured = System.getProperty(SECRET_PROPERTY);
        if (!StringUtils.hasText(configured)) {
            configured = System.getenv(SECRET_ENV);
        }
        if (StringUtils.hasText(configured)) {
            // Configured text of any length is hashed to a fixed 32-byte key.
            return sha256(configured.getBytes(StandardCharsets.UTF_8));
        }

        // Without configuration the key is random per instance, so tokens issued before a restart
        // fail verification afterwards.
        var random = new byte[RANDOM_SECRET_BYTES];
        new SecureRandom().nextBytes(random);
        log.warn("未配置 {}（或系统属性 {}），口令访问 Cookie 将在插件重启后失效", SECRET_ENV, SECRET_PROPERTY);
        return random;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean constantTimeEquals(String left, String right) {
        // Returns false for different lengths and otherwise compares without stopping at the first
        // difference.
        return MessageDigest.isEqual(
                left.getBytes(StandardCharsets.UTF_8),
                right.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Base64(String value) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(sha256(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
