/*
 * Hashes, verifies and upgrades the password of an access rule's "password" unlock method. Encoded
 * passwords use PBKDF2 with HMAC-SHA256, stored as a self-describing string of prefix, iteration
 * count, salt and hash, so verification reads its parameters from the stored value. Stored values
 * without the prefix are compared as plain text. `upgradePlaintextPasswords` rewrites such values
 * with `encode`, and `credential` exposes the stored value, encoded or not, for other components
 * to bind to.
 */
package com.dravelor.knowsphere.core.security;

import com.dravelor.knowsphere.core.extension.AccessRule;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class AccessPasswordService {

    /**
     * The encoded form is prefix + iterations + "$" + base64url salt + "$" + base64url hash; with
     * a 16-byte salt and a 32-byte hash this is the prefix, "210000", 22 characters and 43
     * characters.
     */
    static final String ENCODED_PREFIX = "$ks-pbkdf2-sha256$";
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 210_000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    private final SecureRandom secureRandom;

    public AccessPasswordService() {
        this(new SecureRandom());
    }

    /**
     * Lets a caller supply the random source used for salts.
     */
    AccessPasswordService(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    public boolean matches(String rawPassword, AccessRule rule) {
        // Only the first unlock method of type "password" is consulted; a missing rule, a missing
        // method or a blank stored password all give false.
        return passwordMethod(rule)
                .map(AccessRule.UnlockMethod::getPassword)
                .filter(StringUtils::hasText)
                .map(storedPassword -> matches(rawPassword, storedPassword))
                .orElse(false);
    }

    public boolean matches(String rawPassword, String storedPassword) {
        if (!StringUtils.hasText(rawPassword) || !StringUtils.hasText(storedPassword)) {
            return false;
        }
        // Stored value not yet hashed: compare as plain text
        if (!isEncoded(storedPassword)) {
            // MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first
            // differing byte.
            return MessageDigest.isEqual(
                    rawPassword.getBytes(StandardCharsets.UTF_8),
                    storedPassword.getBytes(StandardCharsets.UTF_8));
        }

        var encoded = parse(storedPassword);
        // A prefixed value that fails to parse never matches.
        if (encoded == null) return false;
        // Uses the stored salt and iteration count, so values encoded with any count inside the
        // accepted range still verify.
        var candidate = derive(rawPassword, encoded.salt(), encoded.iterations());
        return MessageDigest.isEqual(candidate, encoded.hash());
    }

    public String encode(String rawPassword) {
        if (!StringUtils.hasText(rawPassword)) {
            throw new IllegalArgumentException("访问口令不能为空");
        }
        byte[] salt = new byte[SALT_BYTES];
        // Each call draws a fresh salt, so encoding the same password twice gives different
        // strings; compare with matches, not string equality.
        secureRandom.nextBytes(salt);
        byte[] hash = derive(rawPassword, salt, ITERATIONS);
        var encoder = Base64.getUrlEncoder().withoutPadding();
        return ENCODED_PREFIX + ITERATIONS + "$"
                + encoder.encodeToString(salt) + "$"
                + encoder.encodeToString(hash);
    }

    public boolean isEncoded(String value) {
        return value != null && value.startsWith(ENCODED_PREFIX);
    }

    public boolean upgradePlaintextPasswords(AccessRule rule) {
        if (rule == null || rule.getSpec() == null || rule.getSpec().getUnlockMethods() == null) {
            return false;
        }
        boolean changed = false;
        for (var method : rule.getSpec().getUnlockMethods()) {
            // Skips null entries, non-password methods, blank passwords and already encoded
            // values, so a second call on the same rule changes nothing and returns false.
            if (method == null || !"password".equals(method.getType())
                    || !StringUtils.hasText(method.getPassword()) || isEncoded(method.getPassword())) {
                continue;
            }
            // Mutates the method in place; the rule object is changed but not stored here.
            method.setPassword(encode(method.getPassword()));
            changed = true;
        }
        return changed;
    }

    public Optional<String> credential(AccessRule rule) {
        return passwordMethod(rule)
                .map(AccessRule.UnlockMethod::getPassword)
                .filter(StringUtils::hasText);
    }

    private Optional<AccessRule.UnlockMethod> passwordMethod(AccessRule rule) {
        if (rule == null || rule.getSpec() == null || rule.getSpec().getUnlockMethods() == null) {
            return Optional.empty();
        }
        return rule.getSpec().getUnlockMethods().stream()
                .filter(method -> method != null && "password".equals(method.getType()))
                .findFirst();
    }

    /**
     * Returns 256 bits (32 bytes) of PBKDF2 output.
     */
    private byte[] derive(String rawPassword, byte[] salt, int iterations) {
        var keySpec = new PBEKeySpec(rawPassword.toCharArray(), salt, iterations, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 password hashing is not available", e);
        } finally {
            // Clears the char copy held by the key spec whether or not derivation succeeds.
            keySpec.clearPassword();
        }
    }

    private EncodedPassword parse(String value) {
        try {
            String body = value.substring(ENCODED_PREFIX.length());
            // Limit -1 keeps trailing empty parts, so "n$salt$" gives three parts with an empty
            // hash; that hash decodes to zero bytes and fails the length check instead of being
            // dropped.
            String[] parts = body.split("\\$", -1);
            if (parts.length != 3) return null;
            int iterations = Integer.parseInt(parts[0]);
            // Counts outside 100,000 to 2,000,000 are rejected, which bounds the work a stored
            // value can demand.
            if (iterations < 100_000 || iterations > 2_000_000) return null;
            var decoder = Base64.getUrlDecoder();
            byte[] salt = decoder.decode(parts[1]);
            byte[] hash = decoder.decode(parts[2]);
            // Salts shorter than 16 bytes and hashes other than exactly 32 bytes are rejected.
            if (salt.length < SALT_BYTES || hash.length != HASH_BITS / 8) return null;
            return new EncodedPassword(iterations, salt, hash);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private record EncodedPassword(int iterations, byte[] salt, byte[] hash) {}
}
