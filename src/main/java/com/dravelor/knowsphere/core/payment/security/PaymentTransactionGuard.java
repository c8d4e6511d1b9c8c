/*
 * Keeps a payment number from being bound to more than one order. execute claims the trimmed
 * payment number in an in-memory map, then asks ensureAvailable whether any stored order with that
 * payment number belongs to a different order number. Only after both steps does it run the
 * caller's operation. The claim is released when the chain ends with success, error or cancel. The
 * map only covers calls made through this instance, while conflicts already saved are found by the
 * order query.
 */
package com.dravelor.knowsphere.core.payment.security;

import com.dravelor.knowsphere.core.extension.Order;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 保证支付流水只绑定唯一订单。
 */
@Component
@RequiredArgsConstructor
public class PaymentTransactionGuard {

    private final ReactiveExtensionClient client;
    /**
     * Maps each claimed payment number to the order number holding it, so callers can tell a retry
     * by the same order from a clash with another order.
     */
    private final ConcurrentMap<String, String> inFlightTransactions = new ConcurrentHashMap<>();

    public <T> Mono<T> execute(String paymentNo, String orderNo, Supplier<Mono<T>> operation) {
        return Mono.defer(() -> {
            String normalizedPaymentNo = normalizeRequired(paymentNo, "支付流水号不能为空");
            String normalizedOrderNo = normalizeRequired(orderNo, "订单号不能为空");
            // putIfAbsent is atomic and returns the current holder. If P1 is held by order A, a
            // second call for A gets "processing, retry later", and a call for B gets "used by
            // another order".
            String currentOrder = inFlightTransactions.putIfAbsent(normalizedPaymentNo, normalizedOrderNo);
            if (currentOrder != null) {
                return Mono.error(new PaymentSecurityException(
                        currentOrder.equals(normalizedOrderNo) ? "支付流水正在处理，请稍后重试" : "支付流水已被其他订单占用"));
            }
            // Mono.defer calls the supplier only after the check passes. The two-argument remove
            // drops the entry only if it still maps to this order.
            return ensureAvailable(normalizedPaymentNo, normalizedOrderNo)
                    .then(Mono.defer(operation))
                    .doFinally(signal -> inFlightTransactions.remove(normalizedPaymentNo, normalizedOrderNo));
        });
    }

    /**
     * The arguments are checked at call time here, not on subscription. An order with a null spec
     * is ignored, and an order whose spec order number equals orderNo counts as the same order.
     * The result completes empty when no other order holds the number.
     */
    public Mono<Void> ensureAvailable(String paymentNo, String orderNo) {
        String normalizedPaymentNo = normalizeRequired(paymentNo, "支付流水号不能为空");
        String normalizedOrderNo = normalizeRequired(orderNo, "订单号不能为空");
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.paymentNo", normalizedPaymentNo))
                .build();
        return client.listAll(Order.class, options, Sort.unsorted())
                .filter(existing -> existing.getSpec() != null
                        && !normalizedOrderNo.equals(existing.getSpec().getOrderNo()))
                .next()
                .flatMap(existing -> Mono.error(new PaymentSecurityException("支付流水已绑定其他订单")))
                .then();
    }

    /**
     * A blank value throws; otherwise the trimmed value is returned with its case kept.
     */
    private String normalizeRequired(String value, String message) {
        if (!StringUtils.hasText(value)) {
            throw new PaymentSecurityException(message);
        }
        return value.trim();
    }
}
