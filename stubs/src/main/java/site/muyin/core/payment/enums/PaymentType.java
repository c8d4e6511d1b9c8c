/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * PaymentType: the kind of payment a channel belongs to; the plugin sets it on a PaymentRequest
 * from PaymentChannel.getPaymentType.
 */
package site.muyin.core.payment.enums;

/**
 * Stand-in: payment kind.
 */
public enum PaymentType {
    ALIPAY,
    WECHAT,
    UNKNOWN
}
