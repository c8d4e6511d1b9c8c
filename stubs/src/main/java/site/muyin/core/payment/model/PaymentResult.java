/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * PaymentResult: the payment provider's answer about a merchant trade, read by
 * PaymentPluginAdapterImpl through its getters and the record accessors of Response and QrCode.
 */
package site.muyin.core.payment.model;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Data;

import site.muyin.core.payment.enums.PaymentStatus;

/**
 * Stand-in: merchant payment result.
 */
@Data
@Builder
public class PaymentResult {
    private Response response;
    private String orderId;
    private String paymentId;
    /** The trade number of the payment, set once paid. */
    private String tradeNo;
    private PaymentStatus status;
    private BigDecimal amount;
    private String paymentUrl;
    private QrCode qrCode;
    /** When the trade was paid (ISO-8601), null while unpaid. */
    private String paymentTime;

    /** The call's outcome: HTTP-like code (200 is success) and message. */
    public record Response(Integer code, String msg) {
    }

    /** What the payer scans: the text to encode, or an image address. */
    public record QrCode(String qrCodeContent, String qrCodeUrl) {
    }
}
