/*
 * Lets callers tell a gateway refusal apart from other IllegalStateException failures.
 */
package com.dravelor.knowsphere.core.payment;

/** 网关明确拒绝退款。 */
public class RefundRejectedException extends IllegalStateException {
    public RefundRejectedException(String message) {
        super(message);
    }
}
