/*
 * Derives a refund request id from an order number: the SHA-256 of its UTF-8 bytes, hex-encoded,
 * cut to the first 30 characters and prefixed with KS, which gives 32 characters that are the same
 * for every call with that order.
 */
package com.dravelor.knowsphere.core.payment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class RefundIdentity {
    private RefundIdentity() {
    }

    public static String forOrder(String orderNo) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(orderNo.getBytes(StandardCharsets.UTF_8));
            return "KS" + HexFormat.of().formatHex(digest).substring(0, 30);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
