/*
 * Moves each order through its lifecycle by dispatching on its status phase. Payment phases go to
 * the payment service to finish or resume. Refund phases are run again until the order reads
 * refunded. Cancelling orders and overdue pending orders are closed at the gateway, and unpaid
 * orders that have ended release their coupon reservation. A missing status counts as pending.
 * Each service call is blocked on, and any exception it throws requeues the order after 30
 * seconds.
 */
package com.dravelor.knowsphere.core.reconciler;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.service.CouponService;
import com.dravelor.knowsphere.core.service.PaymentService;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 订单协调器
 *
 * 负责处理订单的后续流程：
 * 1. pending 超时关闭
 * 2. paid 状态处理
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OrderReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;
    private final PaymentService paymentService;
    private final CouponService couponService;

    @Override
    public Result reconcile(Request request) {
        return client.fetch(Order.class, request.name())
            .map(order -> {
                String phase = order.getStatus() != null ?
                    order.getStatus().getPhase() : "pending";

                return switch (phase) {
                    case "paying", "paid", "completing" -> handlePaidOrder(order);
                    // If the resumed order is still initiating it is checked again in 30 seconds;
                    // any other phase or an empty result ends the loop.
                    case "initiating" -> {
                        try {
                            Order resumed = paymentService.reconcileOrder(order).block();
                            yield resumed != null && "initiating".equals(resumed.getStatusOrDefault().getPhase())
                                    ? Result.requeue(Duration.ofSeconds(30))
                                    : Result.doNotRetry();
                        } catch (Exception e) {
                            yield Result.requeue(Duration.ofSeconds(30));
                        }
                    }
                    // The refund call is repeated on each pass until the returned order reads
                    // refunded; an empty result also requeues.
                    case "refunding", "refund_finalizing" -> {
                        try {
                            Order result = paymentService.refundOrder(order.getMetadata().getName()).block();
                            yield result != null && "refunded".equals(result.getStatusOrDefault().getPhase())
                                    ? Result.doNotRetry()
                                    : Result.requeue(Duration.ofSeconds(30));
                        } catch (Exception e) {
                            log.warn("退款确认待重试: {}", request.name(), e);
                            yield Result.requeue(Duration.ofSeconds(30));
                        }
                    }
                    // A close target of expired is kept; any other target, including none, closes
                    // the order as cancelled.
                    case "cancelling" -> closeOrder(order,
                            "expired".equals(order.getStatusOrDefault().getCloseTargetPhase())
                                    ? "expired" : "cancelled");
                    case "pending" -> handlePendingOrder(order);
                    // Returns a requeue while the release keeps failing, so the reservation is
                    // retried until it succeeds.
                    case "cancelled", "expired" -> cleanupReservedCoupon(order);
                    // Any other phase needs no work from this reconciler.
                    default -> Result.doNotRetry();
                };
            })
            .orElse(Result.doNotRetry());
    }

    /**
     * 处理已支付订单
     */
    private Result handlePaidOrder(Order order) {
        // Reads the order again so the decision uses the stored version rather than the copy the
        // switch dispatched on; if the phase has moved on meanwhile, nothing is done.
        Optional<Order> latestOpt = client.fetch(Order.class, order.getMetadata().getName());
        if (latestOpt.isEmpty()) {
            return Result.doNotRetry();
        }
        Order latest = latestOpt.get();
        String latestPhase = latest.getStatus() != null ? latest.getStatus().getPhase() : "pending";
        if (!"paying".equals(latestPhase) && !"paid".equals(latestPhase) && !"completing".equals(latestPhase)) {
            return Result.doNotRetry();
        }

        log.info("处理已支付订单: {}", latest.getMetadata().getName());

        // 交由支付服务完成订单，失败时 30 秒后重试。
        try {
            paymentService.reconcileOrder(latest).block();
            log.info("订单完成: {}", latest.getMetadata().getName());
            return Result.doNotRetry();
        } catch (Exception e) {
            log.error("处理订单失败: {}", latest.getMetadata().getName(), e);
            return Result.requeue(Duration.ofSeconds(30));
        }
    }

    /**
     * 处理待支付订单
     */
    private Result handlePendingOrder(Order order) {
        Instant expiredAt = order.getSpec().getExpiredAt();
        // isAfter is strict, so an order exactly at its expiry instant is requeued rather than
        // closed.
        if (expiredAt != null && Instant.now().isAfter(expiredAt)) {
            return closeOrder(order, "expired");
        }

        if (expiredAt != null) {
            // The extra second makes the next pass land after expiry: with expiry at 10:00:00 and
            // now at 09:59:30 the delay is 31 seconds.
            Duration delay = Duration.between(Instant.now(), expiredAt).plusSeconds(1);
            // Guards against time passing between the two clock reads.
            if (delay.isNegative()) {
                delay = Duration.ofSeconds(1);
            }
            return Result.requeue(delay);
        }

        // Without an expiry the order stays pending until some other change triggers a reconcile.
        return Result.doNotRetry();
    }

    /**
     * 关闭待支付订单，并在网关侧关单。
     */
    private Result closeOrder(Order order, String phase) {
        try {
            // The order is identified to the service by order number and username, together with
            // the phase it should end in.
            paymentService.closePendingOrder(order.getSpec().getOrderNo(),
                    order.getSpec().getUsername(), phase).block();
            return Result.doNotRetry();
        } catch (Exception error) {
            log.warn("网关关单待重试: {}", order.getMetadata().getName(), error);
            return Result.requeue(Duration.ofSeconds(30));
        }
    }

    /**
     * 未支付订单结束后清理优惠券预占，失败时重新入队。
     */
    private Result cleanupReservedCoupon(Order order) {
        return releaseReservedCoupon(order)
            ? Result.doNotRetry()
            : Result.requeue(Duration.ofSeconds(30));
    }

    /**
     * 释放未支付订单占用的优惠券。
     */
    private boolean releaseReservedCoupon(Order order) {
        // An order without a coupon has nothing to release, which counts as success.
        if (order == null || order.getSpec() == null || !StringUtils.hasText(order.getSpec().getCouponName())) {
            return true;
        }
        try {
            couponService.releaseCouponReservation(
                    order.getSpec().getCouponName(),
                    order.getSpec().getUsername(),
                    order.getSpec().getOrderNo()
            ).block();
            return true;
        } catch (Exception e) {
            log.warn("释放订单占用的优惠券失败: {}", order.getMetadata().getName(), e);
            return false;
        }
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new Order()).build();
    }
}
