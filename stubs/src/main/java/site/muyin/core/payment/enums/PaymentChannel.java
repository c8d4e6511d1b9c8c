/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * PaymentChannel: the merchant channels the plugin names (LywqChannelSelector's candidates and the
 * query channels in PaymentPluginAdapterImpl), each with its payment kind, and the static
 * getPaymentType the plugin calls by reflection.
 */
package site.muyin.core.payment.enums;

/**
 * Stand-in: merchant payment channel.
 */
public enum PaymentChannel {
    FAST_INSTANT_TRADE_PAY(PaymentType.ALIPAY),
    QUICK_WAP_WAY(PaymentType.ALIPAY),
    FACE_TO_FACE_PAYMENT(PaymentType.ALIPAY),
    QR_CODE_OFFLINE(PaymentType.ALIPAY),
    EPAY_ALIPAY(PaymentType.ALIPAY),
    YPAY_ALIPAY(PaymentType.ALIPAY),
    HUPIJIAO_ALIPAY(PaymentType.ALIPAY),
    CUSTOM_ALIPAY(PaymentType.ALIPAY),
    WECHATPAY_NATIVE(PaymentType.WECHAT),
    WECHATPAY_H5(PaymentType.WECHAT),
    EPAY_WECHAT(PaymentType.WECHAT),
    YPAY_WECHAT(PaymentType.WECHAT),
    HUPIJIAO_WECHAT(PaymentType.WECHAT),
    CUSTOM_WECHAT(PaymentType.WECHAT),
    UNKNOWN(PaymentType.UNKNOWN);

    private final PaymentType paymentType;

    PaymentChannel(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    /** The payment kind of a channel; UNKNOWN for none. */
    public static PaymentType getPaymentType(PaymentChannel channel) {
        return channel == null ? PaymentType.UNKNOWN : channel.paymentType;
    }
}
