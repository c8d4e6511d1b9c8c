/*
 * Unchecked IllegalStateException subclass carrying only a message, thrown by the payment checks.
 */
package com.dravelor.knowsphere.core.payment.security;

public class PaymentSecurityException extends IllegalStateException {
    public PaymentSecurityException(String message) {
        super(message);
    }
}
