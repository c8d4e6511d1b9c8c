/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * PaymentRequest: what the plugin hands the payment provider to start, query or close a merchant
 * trade (PaymentPluginAdapterImpl builds it by reflection: no-argument constructor, setters).
 */
package site.muyin.core.payment.model;

import java.math.BigDecimal;

import lombok.Data;

import site.muyin.core.payment.enums.PaymentChannel;
import site.muyin.core.payment.enums.PaymentType;

/**
 * Stand-in: merchant payment request.
 */
@Data
public class PaymentRequest {
    private BigDecimal amount;
    private String subject;
    private String body;
    /** The calling platform's order number. */
    private String orderId;
    /** The merchant trade id (query and close). */
    private String paymentId;
    private PaymentChannel paymentChannel;
    private PaymentType paymentType;
    private String userId;
    private String clientIp;
    /** The calling platform, which with orderId identifies a trade. */
    private String platform;
    private String returnUrl;
    private String notifyUrl;
}
