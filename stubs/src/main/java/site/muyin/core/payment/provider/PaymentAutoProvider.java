/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * PaymentAutoProvider: the external payment provider the plugin creates by reflection in
 * base/config/PaymentPluginConfig (constructor (ExtensionGetter, PluginCacheManager)) and calls in
 * PaymentPluginAdapterImpl: initiatePayment, queryPaymentByOrderIdAndPlatform, closePayment. The
 * real one passes these to the merchant's payment service; this stand-in keeps the merchant's
 * trades in memory. A trade stays unpaid: only a test's own call to markPaid pays it.
 */
package site.muyin.core.payment.provider;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.extensionpoint.ExtensionGetter;

import site.muyin.core.cache.PluginCacheManager;
import site.muyin.core.payment.enums.PaymentStatus;
import site.muyin.core.payment.model.PaymentRequest;
import site.muyin.core.payment.model.PaymentResult;

/**
 * Stand-in: external payment provider.
 */
public class PaymentAutoProvider {

    private final Map<String, Trade> trades = new ConcurrentHashMap<>();

    /** Same parameter types as the outside library's constructor; neither is needed here. */
    public PaymentAutoProvider(ExtensionGetter extensionGetter, PluginCacheManager pluginCacheManager) {
    }

    /**
     * Opens an unpaid trade for the platform's order, or answers the open one again. A closed
     * trade is replaced by a new one.
     */
    public Mono<PaymentResult> initiatePayment(PaymentRequest request) {
        return Mono.fromSupplier(() -> {
            if (request.getOrderId() == null || request.getOrderId().isBlank()) {
                return failure(400, "orderId is required");
            }
            if (request.getAmount() == null || request.getAmount().signum() <= 0) {
                return failure(400, "amount must be positive");
            }
            Trade trade = trades.compute(key(request), (key, existing) ->
                existing != null && existing.status != PaymentStatus.CLOSED
                    ? existing
                    : new Trade(request.getOrderId(), "PA" + UUID.randomUUID().toString().replace("-", ""),
                        request.getAmount()));
            if (trade.amount.compareTo(request.getAmount()) != 0) {
                return failure(409, "the trade of this order has another amount");
            }
            return result(trade);
        });
    }

    /** The trade of the platform's order; a 404 answer without status when there is none. */
    public Mono<PaymentResult> queryPaymentByOrderIdAndPlatform(PaymentRequest request) {
        return Mono.fromSupplier(() -> {
            Trade trade = trades.get(key(request));
            return trade != null ? result(trade) : failure(404, "TRADE_NOT_EXIST");
        });
    }

    /**
     * Closes an unpaid trade. A trade that does not exist counts as closed; a paid one cannot be
     * closed.
     */
    public Mono<PaymentResult> closePayment(PaymentRequest request) {
        return Mono.fromSupplier(() -> {
            Trade trade = trades.get(key(request));
            if (trade == null) {
                return failure(200, "TRADE_NOT_EXIST");
            }
            synchronized (trade) {
                if (trade.status == PaymentStatus.SUCCESS) {
                    return failure(409, "TRADE_HAS_SUCCESS");
                }
                trade.status = PaymentStatus.CLOSED;
            }
            return result(trade);
        });
    }

    /**
     * Test-only: the payer pays the open trade of this order (the platform is the plugin's).
     *
     * @throws IllegalStateException when the order has no open trade
     */
    public void markPaid(String platform, String orderId) {
        Trade trade = trades.get(platform + ":" + orderId);
        if (trade == null || trade.status == PaymentStatus.CLOSED) {
            throw new IllegalStateException("no open trade for order " + orderId);
        }
        synchronized (trade) {
            trade.status = PaymentStatus.SUCCESS;
            trade.tradeNo = "T" + UUID.randomUUID().toString().replace("-", "");
            trade.paidAt = Instant.now();
        }
    }

    private static String key(PaymentRequest request) {
        return request.getPlatform() + ":" + request.getOrderId();
    }

    private static PaymentResult result(Trade trade) {
        synchronized (trade) {
            return PaymentResult.builder()
                .response(new PaymentResult.Response(200, "OK"))
                .orderId(trade.orderId)
                .paymentId(trade.paymentId)
                .tradeNo(trade.tradeNo)
                .status(trade.status)
                .amount(trade.amount)
                .qrCode(new PaymentResult.QrCode("payment-auto:" + trade.paymentId, null))
                .paymentTime(trade.paidAt != null ? trade.paidAt.toString() : null)
                .build();
        }
    }

    private static PaymentResult failure(int code, String message) {
        return PaymentResult.builder().response(new PaymentResult.Response(code, message)).build();
    }

    private static final class Trade {
        private final String orderId;
        private final String paymentId;
        private final BigDecimal amount;
        private PaymentStatus status = PaymentStatus.PENDING;
        private String tradeNo;
        private Instant paidAt;

        private Trade(String orderId, String paymentId, BigDecimal amount) {
            this.orderId = orderId;
            this.paymentId = paymentId;
            this.amount = amount;
        }
    }
}
