/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * PaymentStatus: the state of a merchant trade. The plugin reads the constant's name (SUCCESS is
 * paid, FAILED failed, any other pending) and its getValue() as the gateway status.
 */
package site.muyin.core.payment.enums;

/**
 * Stand-in: merchant trade state.
 */
public enum PaymentStatus {
    /** Created, not paid (yet). */
    PENDING("pending"),
    /** Paid. */
    SUCCESS("success"),
    /** Failed. */
    FAILED("failed"),
    /** Closed before it was paid. */
    CLOSED("closed");

    private final String value;

    PaymentStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
