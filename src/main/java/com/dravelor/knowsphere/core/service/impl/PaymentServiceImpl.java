/*
 * Runs the payment lifecycle of an order, including listing payment methods, starting a payment,
 * taking gateway callbacks, querying status, refunding, closing unpaid orders and resuming orders
 * stuck mid-way. Free, balance and points payments are settled in-process: the order is claimed as
 * paying, the wallet is debited, and the payment is confirmed. Other methods go to a builtin
 * provider or, failing that, the payment plugin, and are confirmed later by callback or status
 * query. All state lives in the order phase, written with client.update: pending, then initiating
 * or paying, then paid, completing and completed; refunds use refunding, refund_finalizing and
 * refund_failed; closes use cancelling, then cancelled or expired. Every confirmation funnels
 * through processPaymentSuccess, which runs under paymentTransactionGuard and then completeOrder,
 * which grants the purchase and runs the optional side-effect services.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.payment.PaymentCallbackRequest;
import com.dravelor.knowsphere.core.payment.PaymentCallbackResult;
import com.dravelor.knowsphere.core.payment.PaymentProviderRegistry;
import com.dravelor.knowsphere.core.payment.PaymentRequestContext;
import com.dravelor.knowsphere.core.payment.RefundRejectedException;
import com.dravelor.knowsphere.core.payment.security.PaymentCallbackValidator;
import com.dravelor.knowsphere.core.payment.security.PaymentSecurityException;
import com.dravelor.knowsphere.core.payment.security.PaymentTransactionGuard;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.CouponService;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.service.MembershipService;
import com.dravelor.knowsphere.core.service.OrderService;
import com.dravelor.knowsphere.core.service.PaymentPluginAdapter;
import com.dravelor.knowsphere.core.service.PaymentService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.core.service.internal.WalletLedgerService;
import com.dravelor.knowsphere.core.vo.PaymentInitVo;
import com.dravelor.knowsphere.core.vo.PaymentMethodVo;
import com.dravelor.knowsphere.core.vo.PaymentStatusVo;
import com.dravelor.knowsphere.pro.listener.TaskEventListener;
import com.dravelor.knowsphere.pro.reconciler.DistributionReconciler;
import com.dravelor.knowsphere.pro.reconciler.DripScheduler;
import com.dravelor.knowsphere.pro.service.AuthorRevenueAllocatorService;
import com.dravelor.knowsphere.pro.service.CommentRewardService;
import com.dravelor.knowsphere.pro.service.PaidQaService;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 支付服务实现。
 *
 * <p>编排订单、优惠券、权益与内部资产的状态流，不直接感知第三方支付协议。
 * 内部资产支付以订单状态推进到 {@code paying} 作为占位，重试与并发回调时
 * 仅允许同一渠道重入。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PaymentServiceImpl implements PaymentService {

    /**
     * Provider id written onto orders settled with balance, points or free, and the providerType
     * of the two in-process methods listed to clients; other paths treat it only as "not
     * payment-auto and not manual-offline".
     */
    private static final String INTERNAL_PROVIDER_ID = "internal";
    /**
     * With the backoff below this bounds conflictRetry: an order write that loses an
     * optimistic-lock race is re-read and retried at most five times, with delays growing from 40
     * ms.
     */
    private static final int MAX_CONFLICT_RETRIES = 5;
    private static final Duration CONFLICT_RETRY_BACKOFF = Duration.ofMillis(40);

    private final OrderService orderService;
    private final CouponService couponService;
    private final AccessService accessService;
    private final MembershipService membershipService;
    private final PaymentPluginAdapter paymentPluginAdapter;
    private final PaymentProviderRegistry paymentProviderRegistry;
    private final WalletService walletService;
    private final ApplicationEventPublisher eventPublisher;
    private final FeatureGate featureGate;
    /**
     * Used for every order phase write in this class; only the writes wrapped in conflictRetry are
     * retried when another writer bumped the version first.
     */
    private final ReactiveExtensionClient client;
    private final PaymentCallbackValidator paymentCallbackValidator;
    private final FeatureConfigService featureConfigService;

    /**
     * Each of the five optional services below is checked for null before use, so the payment flow
     * runs without them and simply skips their step.
     */
    @Autowired(required = false)
    private DistributionReconciler distributionReconciler;

    @Autowired(required = false)
    private PaidQaService paidQaService;

    @Autowired(required = false)
    private DripScheduler dripScheduler;

    @Autowired(required = false)
    private CommentRewardService commentRewardService;

    @Autowired(required = false)
    private AuthorRevenueAllocatorService authorRevenueAllocatorService;

    /**
     * Wraps processPaymentSuccess, keyed by payment number and order number, so two confirmations
     * of the same payment number are coordinated by the guard rather than by this class.
     */
    private final PaymentTransactionGuard paymentTransactionGuard;

    /**
     * Read per call, never cached; it decides both whether the points method is listed and whether
     * payWithPoints proceeds at all.
     */
    private Mono<Boolean> isPointsEnabled() {
        return featureGate.isFullyEnabled("points-basic");
    }

    @Override
    public Flux<PaymentMethodVo> listAvailablePaymentMethods() {
        // Balance is listed unconditionally and always first; no wallet check is made here, so a
        // user with zero balance still sees it enabled.
        PaymentMethodVo balanceMethod = PaymentMethodVo.builder()
                .id("balance")
                .name("余额支付")
                .description("使用账户余额直接支付")
                .providerType(INTERNAL_PROVIDER_ID)
                .enabled(true)
                .build();
        PaymentMethodVo pointsMethod = PaymentMethodVo.builder()
                .id("points")
                .name("积分支付")
                .description("使用积分抵扣订单金额")
                .providerType(INTERNAL_PROVIDER_ID)
                .enabled(true)
                .build();

        // Flux.concat subscribes the sources in order, so the final list is balance, points (only
        // when the flag is on), builtin providers, then external plugins; collectList waits for
        // all four before deduplication.
        return isPointsEnabled()
                .flatMapMany(pointsEnabled -> Flux.concat(
                Flux.just(balanceMethod),
                pointsEnabled ? Flux.just(pointsMethod) : Flux.empty(),
                paymentProviderRegistry.listBuiltinProviders(),
                paymentProviderRegistry.listExternalPlugins()
        )).collectList().flatMapMany(methods -> {
            // 合并所有来源后，按支付方式 ID 去重，保持出现顺序稳定。
            LinkedHashMap<String, PaymentMethodVo> deduplicated = new LinkedHashMap<>();
            // putIfAbsent keeps the first entry per id, so a builtin or plugin method that reuses
            // the id "balance" or "points" is dropped in favour of the in-process one.
            methods.forEach(method -> deduplicated.putIfAbsent(method.getId(), method));
            return Flux.fromIterable(deduplicated.values());
        });
    }

    /**
     * Dispatches on the method: free, balance and points settle immediately and return the final
     * phase; any other method needs a pending, unexpired order, is persisted as initiating with
     * its provider id (a builtin provider's id, or payment-auto for the plugin), and then the
     * provider's pre-order call runs. On both success and failure finishInitiation puts the order
     * back to pending, so the order stays payable while the gateway payment is open and a later
     * callback or status query confirms it.
     */
    @Override
    public Mono<PaymentInitVo> initiatePayment(String orderNo, String paymentMethod,
            PaymentRequestContext requestContext) {
        // Checked before any order lookup, so a blank method never reads or changes the order.
        if (!StringUtils.hasText(paymentMethod)) {
            return Mono.error(new IllegalArgumentException("支付方式不能为空"));
        }

        // free: 极简路径，校验登录 + 校验 0 元，完成即返回
        if ("free".equals(paymentMethod)) {
            // The in-process paths need the username both to check ownership and to debit the
            // right wallet, so an anonymous context is refused here instead of passing through as
            // it does on the external path.
            if (requestContext == null || !StringUtils.hasText(requestContext.getUsername())) {
                return Mono.error(new IllegalStateException("0 元订单需要登录用户"));
            }
            // The phase in the returned result comes from the order after completion, normally
            // completed; buildImmediateResult falls back to paid only when the order has no
            // status.
            return completeFreeOrder(orderNo, requestContext.getUsername())
                    .map(order -> buildImmediateResult(order, paymentMethod));
        }

        // balance/points: 极简扣款路径，校验登录 + 直接走对应 payXxx
        if ("balance".equals(paymentMethod)) {
            if (requestContext == null || !StringUtils.hasText(requestContext.getUsername())) {
                return Mono.error(new IllegalStateException("余额支付需要登录用户"));
            }
            // payWithBalance claims, debits and completes in one chain, so the caller gets the
            // finished order rather than a redirect.
            return payWithBalance(orderNo, requestContext.getUsername())
                    .map(order -> buildImmediateResult(order, paymentMethod));
        }
        if ("points".equals(paymentMethod)) {
            if (requestContext == null || !StringUtils.hasText(requestContext.getUsername())) {
                return Mono.error(new IllegalStateException("积分支付需要登录用户"));
            }
            // payWithPoints itself rejects the call when the points flag is off, before the order
            // is read.
            return payWithPoints(orderNo, requestContext.getUsername())
                    .map(order -> buildImmediateResult(order, paymentMethod));
        }

        // 其他渠道：优先交给可用的内置提供方，否则交给支付插件
        return orderService.getOrderByNo(orderNo)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("订单不存在")))
                .filter(order -> "pending".equals(order.getStatus().getPhase()))
                .switchIfEmpty(Mono.error(new IllegalStateException("订单状态异常，无法支付")))
                .flatMap(order -> {
                    // An expiry instant equal to now already counts as expired here, because
                    // isAfter is false for equal instants.
                    if (order.getSpec().getExpiredAt() != null &&
                            !order.getSpec().getExpiredAt().isAfter(Instant.now())) {
                        return Mono.error(new IllegalStateException("订单已过期，请重新购买"));
                    }
                    // Ownership is enforced only when the context carries a username; a null
                    // context or blank username lets the order through unchanged.
                    return validateOrderOwner(order, requestContext);
                })
                .flatMap(order -> paymentProviderRegistry
                        .getAvailableBuiltinProvider(paymentMethod)
                        .flatMap(provider -> persistPendingPaymentSelection(order, paymentMethod, provider.getId())
                                .flatMap(savedOrder -> provider
                                        .initiatePayment(savedOrder, requestContext)
                                        .flatMap(result -> finishInitiation(savedOrder)
                                                .thenReturn(enrichInitResult(result, paymentMethod)))
                                        .onErrorResume(error -> finishInitiation(savedOrder)
                                                .then(Mono.error(error)))))
                        .switchIfEmpty(Mono.defer(() -> persistPendingPaymentSelection(
                                        order, paymentMethod, "payment-auto")
                                .flatMap(savedOrder -> paymentPluginAdapter
                                        .initiatePayment(paymentMethod, savedOrder, requestContext)
                                        .flatMap(result -> finishInitiation(savedOrder)
                                                .thenReturn(enrichInitResult(result, paymentMethod)))
                                        .onErrorResume(error -> finishInitiation(savedOrder)
                                                .then(Mono.error(error)))))));
    }

    @Override
    public Mono<Order> payWithBalance(String orderNo, String username) {
        // Balance has no feature gate, so this goes straight to the shared in-process flow with
        // the channel name that also keys the ledger entry and payment number.
        return payInternalOrder(
                orderNo,
                username,
                "balance"
        );
    }

    @Override
    public Mono<Order> payWithPoints(String orderNo, String username) {
        // The gate is evaluated before payInternalOrder, so with points disabled the order is
        // never claimed and stays in its current phase.
        return isPointsEnabled().flatMap(enabled -> {
            if (!enabled) {
                return Mono.error(new IllegalStateException("积分系统已关闭"));
            }
            return payInternalOrder(
                    orderNo,
                    username,
                    "points"
            );
        });
    }

    @Override
    public Mono<PaymentCallbackResult> handleCallback(
            String providerId, PaymentCallbackRequest request) {
        // A builtin provider with this id takes the callback; the plugin adapter is asked only
        // when that chain yields nothing, and Mono.defer keeps the plugin call from being made
        // otherwise.
        return paymentProviderRegistry.getBuiltinProvider(providerId)
                .flatMap(provider -> provider.handleCallback(request))
                .switchIfEmpty(Mono.defer(() -> paymentPluginAdapter.handleCallback(providerId, request)))
                .flatMap(result -> {
                    // A failed signature check returns the provider's result untouched and never
                    // reads or writes the order.
                    if (!result.isValid()) {
                        // 验签不通过时不写支付成功，直接返回验证结果。
                        log.warn("支付回调验证失败: provider={}, error={}", providerId, result.getErrorMessage());
                        return Mono.just(result);
                    }

                    // A verified callback that reports a non-final gateway status, for example
                    // still waiting for the buyer, is acknowledged without changing the order.
                    if (!result.isSuccess()) {
                        log.info("支付回调未确认成功: provider={}, orderNo={}, status={}",
                                providerId, result.getOrderNo(), result.getGatewayStatus());
                        return Mono.just(result);
                    }

                    // 验签通过后再做订单层面的业务校验。
                    return paymentCallbackValidator.validate(providerId, result)
                            .flatMap(order -> processPaymentSuccess(
                                    order.getSpec().getOrderNo(),
                                    result.getPaymentNo(),
                                    result.getPaymentChannel()))
                            .thenReturn(result)
                            .onErrorResume(PaymentSecurityException.class, error -> {
                        // Both the order checks of paymentCallbackValidator and a
                        // PaymentSecurityException raised inside processPaymentSuccess end here as
                        // a rejected result; any other error still fails the returned Mono.
                        log.warn("支付回调业务校验失败: provider={}, orderNo={}, reason={}",
                                providerId, result.getOrderNo(), error.getMessage());
                        // 业务校验失败时返回带拒绝原因的结果。
                        return Mono.just(result.reject(error.getMessage()));
                    });
                });
    }

    @Override
    public Mono<PaymentStatusVo> queryPaymentStatus(String orderNo) {
        // Settled orders are answered from local data; only orders that may still be open at a
        // gateway cost a gateway query, which can also complete the order as a side effect.
        return orderService.getOrderByNo(orderNo)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("订单不存在")))
                .flatMap(order -> {
                    // A missing status is read as pending, the phase a newly created order starts
                    // in.
                    String phase = order.getStatus() != null ? order.getStatus().getPhase() : "pending";
                    // For settled phases the local phase doubles as gatewayStatus, so a completed
                    // order reports gatewayStatus "completed" without contacting any provider.
                    if (!"pending".equals(phase)
                            && !"cancelling".equals(phase)
                            && !"initiating".equals(phase)) {
                        return Mono.just(buildStatusFromOrder(order, phase));
                    }

                    String paymentChannel = order.getSpec().getPaymentChannel();
                    // No channel means no payment was ever started, so there is nothing to query
                    // and the fixed status "PENDING" is returned.
                    if (!StringUtils.hasText(paymentChannel)) {
                        return Mono.just(buildStatusFromOrder(order, "PENDING"));
                    }

                    // queryGatewayPaymentStatus picks the plugin or a builtin provider from the
                    // stored provider id; syncPaidOrderIfNecessary then confirms the order when
                    // the gateway reports it paid.
                    return queryGatewayPaymentStatus(order, paymentChannel)
                            .flatMap(status -> syncPaidOrderIfNecessary(order, status));
                });
    }

    @Override
    public Mono<Order> completeFreeOrder(String orderNo, String username) {
        // The claim moves the order to paying on channel free; the payment number "FREE-" plus the
        // order number, e.g. "FREE-A1" for order A1, is the same on every retry and on reconciler
        // replays, so all of them share one guard key.
        return claimInternalPayment(orderNo, username, "free", true)
                .then(processPaymentSuccess(
                        orderNo,
                        "FREE-" + orderNo,
                        "free"
                ))
                .onErrorResume(this::isFinishedElsewhere, error -> awaitCompleted(orderNo, "free", error));
    }

    @Override
    public Mono<Order> refundOrder(String orderRef) {
        // The reference may be either the resource name or the order number; only completed
        // orders, or refunds already under way, pass the filter.
        return getOrderByRef(orderRef)
                .filter(order -> "completed".equals(order.getStatus().getPhase())
                        || "refunding".equals(order.getStatus().getPhase())
                        || "refund_finalizing".equals(order.getStatus().getPhase()))
                .switchIfEmpty(Mono.error(new IllegalStateException("订单状态异常，无法退款")))
                // 外部支付（payment-auto）的退款需在原商户平台处理
                .flatMap(order -> {
                    // Plugin payments are refused before the phase is touched, so the order stays
                    // completed.
                    if ("payment-auto".equals(order.getSpec().getPaymentProviderId())) {
                        return Mono.error(new IllegalStateException("外部支付请在原商户平台处理退款"));
                    }
                    // 先本地标记 -> 执行外部退款 -> 确认退款
                    if (!"refunding".equals(order.getStatus().getPhase())
                            && !"refund_finalizing".equals(order.getStatus().getPhase())) {
                        // refunding is written before any money moves, so a call that dies after
                        // this point is resumed by the next call, which skips this write and
                        // repeats the refund step.
                        order.getStatus().setPhase("refunding");
                        return client.update(order);
                    }
                    return Mono.just(order);
                })
                .flatMap(order -> {
                    // At refund_finalizing the asset or gateway refund is known to be done, so
                    // only the order-level refund in orderService is repeated.
                    if ("refund_finalizing".equals(order.getStatus().getPhase())) {
                        return orderService.refundOrder(order.getMetadata().getName());
                    }
                    // 根据支付渠道退款。free 订单或没有实付金额时不退还任何资产。
                    String paymentChannel = order.getSpec().getPaymentChannel();
                    // The refund is the full paid amount; partial refunds are not handled in this
                    // method.
                    BigDecimal refundAmount = order.getSpec().getPaidAmount();
                    String username = order.getSpec().getUsername();

                    Mono<Void> refundMono;
                    // Nothing is returned for free orders or a missing or non-positive amount, but
                    // the order is still finalized as refunded.
                    if ("free".equals(paymentChannel)
                            || refundAmount == null
                            || refundAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        refundMono = Mono.empty();
                    } else if ("balance".equals(paymentChannel)) {
                        // The ledger key depends only on the order name, so a repeated refund of
                        // the same order passes the same key to the wallet.
                        refundMono = walletService.refundBalance(
                                        username,
                                        refundAmount,
                                        order.getMetadata().getName(),
                                        "退款: " + order.getSpec().getProductTitle(),
                                        "order:" + order.getMetadata().getName() + ":refund-balance"
                                )
                                .then();
                    } else if ("points".equals(paymentChannel)) {
                        // The same conversion as the points debit is used, at the current
                        // pointsToYuan rate, e.g. 12.50 gives 1250 points at 100.
                        refundMono = featureConfigService.getPointsConfig()
                                .flatMap(pointsConfig -> walletService.addPoints(
                                        username,
                                        toPoints(refundAmount, pointsConfig.getPointsToYuan()),
                                        "refund",
                                        "退款: " + order.getSpec().getProductTitle(),
                                        "order:" + order.getMetadata().getName() + ":refund-points"
                                ))
                                .then();
                    } else {
                        // 第三方支付退款：网关确认退款后才进入本地退款收尾。
                        return refundGatewayOrder(order, refundAmount)
                                .flatMap(confirmed -> confirmed
                                        ? finalizeRefund(order)
                                        : Mono.just(order))
                                .onErrorResume(RefundRejectedException.class, ex -> {
                                    // 提供方明确拒绝退款时，订单标记为 refund_failed。
                                    order.getStatusOrDefault().setPhase("refund_failed");
                                    // Only an explicit provider rejection writes refund_failed;
                                    // other errors leave the order in refunding so a later call
                                    // asks the gateway again, and an unconfirmed result (false)
                                    // returns the order unchanged, still in refunding.
                                    return client.update(order);
                                });
                    }

                    // Mono.defer delays finalizeRefund until the asset refund has succeeded; if it
                    // fails, the order stays in refunding and no finalization is attempted.
                    return refundMono.then(Mono.defer(() -> finalizeRefund(order)));
                });
    }

    @Override
    public Mono<Order> completeOrder(Order order) {
        // A resource name is required because every later step reloads the order by that name
        // rather than trusting the passed object.
        if (order == null || order.getMetadata() == null
                || !StringUtils.hasText(order.getMetadata().getName())) {
            return Mono.error(new IllegalArgumentException("订单不能为空"));
        }

        // The claim moves paid to completing, and passes completed and completing orders through
        // unchanged, so an interrupted completion can be run again.
        return claimOrderCompletion(order.getMetadata().getName())
                .flatMap(claimed -> {
                    // An order already completed by another run returns at once, with no grants,
                    // side effects or event.
                    if ("completed".equals(claimed.getStatusOrDefault().getPhase())) {
                        return Mono.just(claimed);
                    }
                    Order.OrderSpec spec = claimed.getSpec();
                    String productType = spec.getProductType();

                    Mono<Void> grantAccessMono;
                    // Membership purchases subscribe the user, with the order name as reference,
                    // instead of writing an access record.
                    if ("membership".equals(productType)) {
                        grantAccessMono = membershipService.subscribe(
                                        spec.getUsername(),
                                        spec.getProductId(),
                                        claimed.getMetadata().getName()
                                )
                                .then();
                    } else if ("comment-reward".equals(productType)) {
                        // A comment reward grants no access; its handling is the
                        // commentRewardService step in runCompletionSideEffects.
                        grantAccessMono = Mono.empty();
                    } else {
                        // Building this Mono calls grantAccess but writes nothing until the chain
                        // below subscribes it, so the question branch can still skip it.
                        Mono<Void> grant = accessService.grantAccess(
                                        spec.getUsername(),
                                        productType,
                                        spec.getProductId(),
                                        claimed.getMetadata().getName(),
                                        "purchase",
                                        null
                                )
                                .then();
                        // A question asked with watching off has no rule to grant by; its asker
                        // reads it as the owner.
                        grantAccessMono = "question".equals(productType)
                                ? accessService.resolveAccessRule(productType, spec.getProductId())
                                        .flatMap(rule -> grant)
                                : grant;
                    }

                    // Questions are marked paid only when the paid Q&A service exists; otherwise
                    // this step is a no-op.
                    Mono<Void> questionMono = "question".equals(productType)
                            && paidQaService != null
                            ? paidQaService.markPaidByOrder(claimed).then()
                            : Mono.empty();

                    // Steps run strictly in sequence and any error stops the chain before
                    // markOrderCompleted, so the order stays completing and reconcileOrder's
                    // completing case reruns the whole sequence later.
                    return consumeCouponIfNecessary(claimed)
                            .then(grantAccessMono)
                            .then(questionMono)
                            // 多作者分账：仅在 multi-author 开关全启用时执行。
                            .then(allocateAuthorRevenueIfNecessary(claimed))
                            .then(runCompletionSideEffects(claimed))
                            .then(markOrderCompleted(claimed.getMetadata().getName()))
                            .doOnNext(completed -> eventPublisher.publishEvent(
                                    new TaskEventListener.UserPurchaseEvent(
                                            spec.getUsername(),
                                            productType
                                    )));
                });
    }

    @Override
    public Mono<Order> reconcileOrder(Order order) {
        // Orders without a status have no phase to act on and are handed back as they are.
        if (order == null || order.getStatus() == null) {
            return Mono.justOrEmpty(order);
        }

        return switch (order.getStatus().getPhase()) {
            case "initiating" -> {
                // Uses the initiation time that persistPendingPaymentSelection stored.
                Instant started = order.getStatusOrDefault().getPaymentInitiatedAt();
                // Within 120 seconds of initiation the pre-order may still be in flight, so it is
                // left alone; a missing timestamp is treated as timed out. Example: started
                // 10:00:00, checked 10:01:30, still skipped; at 10:02:01 the gateway is queried.
                if (started != null && started.plusSeconds(120).isAfter(Instant.now())) {
                    yield Mono.just(order);
                }
                // 超时的预下单用持久化的 providerId 反查网关；网关未见 paid 则视为未支付，
                // 释放 initiating 占位让订单回 pending。
                yield queryGatewayPaymentStatus(order, order.getSpec().getPaymentChannel())
                        .flatMap(status -> isGatewayPaid(status.getGatewayStatus())
                                ? confirmQueriedPayment(order, status)
                                : finishInitiation(order)
                                        .then(orderService.getOrderByNo(order.getSpec().getOrderNo())));
            }
            // paying is only ever written by claimInternalPayment, so only the in-process channels
            // can be resumed here.
            case "paying" -> {
                String channel = order.getSpec().getPaymentChannel();
                if (!"balance".equals(channel)
                        && !"points".equals(channel)
                        && !"free".equals(channel)) {
                    // Any other channel in paying cannot be replayed in-process and is reported as
                    // an error rather than guessed at.
                    yield Mono.error(new IllegalStateException("无法恢复未知的内部支付渠道: " + channel));
                }
                // 重新执行内部支付流程，恢复中断的订单。
                yield "free".equals(channel)
                        ? processPaymentSuccess(
                        order.getSpec().getOrderNo(),
                        "FREE-" + order.getSpec().getOrderNo(),
                        channel)
                        : payInternalOrder(
                        order.getSpec().getOrderNo(),
                        order.getSpec().getUsername(),
                        channel);
            }
            // Paid orders, and completions interrupted between claim and mark, are finished by
            // rerunning completeOrder.
            case "paid", "completing" -> completeOrder(order);
            // Every other phase, for example pending, cancelled or refunded, needs no recovery and
            // is returned unchanged.
            default -> Mono.just(order);
        };
    }

    /**
     * Claims the order as paying on this channel, debits the wallet, then confirms the payment. On
     * insufficient funds the claim is released so the order is payable again by another method;
     * when another run finishes the payment first, the call waits for its result instead of
     * failing.
     */
    private Mono<Order> payInternalOrder(String orderNo, String username, String channel) {
        return claimInternalPayment(orderNo, username, channel, false)
                .flatMap(order -> {
                    // The claim already rejects zero and negative amounts as free orders, so only
                    // a missing amount can reach this check.
                    BigDecimal amount = order.getSpec().getPaidAmount();
                    if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
                        return Mono.error(new IllegalStateException("订单金额异常，请使用 0 元订单完成流程"));
                    }

                    String orderName = order.getMetadata().getName();
                    String remark = "购买: " + order.getSpec().getProductTitle();
                    // The ledger key contains the order name and channel, so every retry or replay
                    // of the same order passes the same key to the wallet.
                    Mono<?> debit = "balance".equals(channel)
                            ? walletService.spendBalance(
                            username,
                            amount,
                            orderName,
                            remark,
                            "order:" + orderName + ":pay-balance"
                    )
                            : featureConfigService.getPointsConfig()
                            .flatMap(pointsConfig -> walletService.spendPoints(
                            username,
                            toPoints(amount, pointsConfig.getPointsToYuan()),
                            orderName,
                            remark,
                            "order:" + orderName + ":pay-points"
                    ));

                    // The payment number is derived from the order number, e.g. "BAL-A1" or
                    // "PTS-A1", so a replay of order A1 hits the same guard key.
                    String paymentNo = ("balance".equals(channel)
                            ? "BAL-" : "PTS-") + orderNo;
                    // Confirmation runs only after the debit has completed; a failed debit leaves
                    // the order in paying, which is recovered by reconcileOrder or the
                    // insufficient-funds branch below.
                    return debit.then(processPaymentSuccess(orderNo, paymentNo, channel));
                })
                .onErrorResume(WalletLedgerService.InsufficientFundsException.class, error ->
                        releaseInternalPaymentClaim(orderNo, channel)
                                .onErrorResume(releaseError -> {
                                    // A failed release is only logged so that the caller still
                                    // receives the original insufficient-funds error, not the
                                    // release error.
                                    log.warn("内部支付余额不足后释放订单抢占失败: orderNo={}, channel={}",
                                            orderNo, channel, releaseError);
                                    return Mono.empty();
                                })
                                .then(Mono.error(error)))
                .onErrorResume(this::isFinishedElsewhere, error -> awaitCompleted(orderNo, channel, error));
    }

    /**
     * The order reconciler replays an internal payment as soon as the order is paying, under the
     * same guard key, and completes the paid order beside the request. A run refused by the guard
     * or beaten to a version by the other run is not a failed payment.
     */
    private boolean isFinishedElsewhere(Throwable error) {
        // Both exception types are also raised by conflictRetry once retries run out and by the
        // transaction guard, which is why callers treat them as a race with another run and wait.
        return error instanceof PaymentSecurityException || error instanceof OptimisticLockingFailureException;
    }

    /** Answers with the order once the other run has completed it on this channel, else the error. */
    private Mono<Order> awaitCompleted(String orderNo, String channel, Throwable error) {
        // The order is read every 50 ms for up to 5 seconds.
        return Flux.interval(Duration.ZERO, Duration.ofMillis(50))
                .take(100)
                .concatMap(tick -> orderService.getOrderByNo(orderNo))
                .filter(order -> "completed".equals(order.getStatusOrDefault().getPhase())
                        && channel.equals(order.getSpec().getPaymentChannel()))
                .next()
                .switchIfEmpty(Mono.error(error));
    }

    /**
     * Validates and claims an order for in-process payment and returns it in paying, or as it is
     * when the same channel already owns it. Mono.defer makes every conflict retry re-read the
     * order, so the checks always run against the newest version before the write.
     */
    private Mono<Order> claimInternalPayment(
            String orderNo,
            String username,
            String channel,
            boolean freeOnly) {
        return Mono.defer(() -> orderService.getOrderByNo(orderNo)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("订单不存在")))
                .flatMap(order -> {
                    // Only the buyer can pay; the order owner is compared with the logged-in
                    // username.
                    if (!username.equals(order.getSpec().getUsername())) {
                        return Mono.error(new IllegalStateException("无权操作此订单"));
                    }
                    // The free path requires a non-positive amount and the debit paths a positive
                    // or missing one. Example: completeFreeOrder on an order of 9.90 is refused,
                    // and payWithBalance on an order of 0.00 is refused.
                    if (freeOnly != isFreeOrder(order)) {
                        return Mono.error(new IllegalStateException(freeOnly
                                ? "订单金额未完全抵扣，无法按 0 元订单完成"
                                : "0 元订单无需扣款"));
                    }

                    String phase = order.getStatusOrDefault().getPhase();
                    // A settled order is returned as-is to a re-entry on its own channel, and
                    // processPaymentSuccess then treats it as already paid or completed.
                    if ("paid".equals(phase)
                            || "completing".equals(phase)
                            || "completed".equals(phase)) {
                        // 订单已支付时只允许同一渠道重入，其他渠道一律拒绝，避免内部资产错扣。
                        return channel.equals(order.getSpec().getPaymentChannel())
                                ? Mono.just(order)
                                : Mono.error(new IllegalStateException("订单已由其他支付渠道处理"));
                    }
                    // This is the re-entry used by request retries and reconciler replays of an
                    // interrupted in-process payment.
                    if ("paying".equals(phase)) {
                        return channel.equals(order.getSpec().getPaymentChannel())
                                ? Mono.just(order)
                                : Mono.error(new IllegalStateException("订单正在使用其他渠道支付"));
                    }
                    // initiating, cancelling and all closed or refund phases cannot be claimed.
                    if (!"pending".equals(phase)) {
                        return Mono.error(new IllegalStateException("订单状态异常"));
                    }
                    // Unlike the external path, an expiry exactly equal to now is still accepted
                    // here.
                    if (order.getSpec().getExpiredAt() != null
                            && Instant.now().isAfter(order.getSpec().getExpiredAt())) {
                        return Mono.error(new IllegalStateException("订单已过期"));
                    }
                    // A channel left by an external initiation blocks switching to another
                    // channel; a manual-offline selection, or one already naming this channel,
                    // does not.
                    if (StringUtils.hasText(order.getSpec().getPaymentChannel())
                            && !"manual-offline".equals(order.getSpec().getPaymentProviderId())
                            && !channel.equals(order.getSpec().getPaymentChannel())) {
                        // 订单一旦选定支付渠道（线下支付除外），就禁止临时切换。
                        return Mono.error(new IllegalStateException("订单已绑定其他渠道，请先取消后重新购买"));
                    }

                    // Channel, provider and phase are written together in one update, so the phase
                    // paying never exists without the channel it belongs to.
                    order.getSpec().setPaymentChannel(channel);
                    order.getSpec().setPaymentProviderId(INTERNAL_PROVIDER_ID);
                    order.getStatusOrDefault().setPhase("paying");
                    return client.update(order);
                }))
                .retryWhen(conflictRetry());
    }

    /**
     * Undoes claimInternalPayment only while the order is still paying on the same channel, so it
     * never overwrites an order that another run has already moved on; a missing order completes
     * empty.
     */
    private Mono<Void> releaseInternalPaymentClaim(String orderNo, String channel) {
        return Mono.defer(() -> orderService.getOrderByNo(orderNo)
                .flatMap(order -> {
                    if (!"paying".equals(order.getStatusOrDefault().getPhase())
                            || !channel.equals(order.getSpec().getPaymentChannel())) {
                        return Mono.just(order);
                    }
                    // Clearing channel and provider lets the buyer pick any method again, since
                    // the channel binding check no longer applies.
                    order.getStatusOrDefault().setPhase("pending");
                    order.getSpec().setPaymentChannel(null);
                    order.getSpec().setPaymentProviderId(null);
                    return client.update(order);
                }))
                .retryWhen(conflictRetry())
                .then();
    }

    /**
     * Moves paid to completing, so a single run owns the grants; orders already completing or
     * completed pass through unchanged and any other phase is an error.
     */
    private Mono<Order> claimOrderCompletion(String orderName) {
        // Reads by resource name, whereas the payment paths read by order number.
        return Mono.defer(() -> orderService.getOrder(orderName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("订单不存在")))
                .flatMap(latest -> {
                    String phase = latest.getStatusOrDefault().getPhase();
                    if ("completed".equals(phase)
                            || "completing".equals(phase)) {
                        return Mono.just(latest);
                    }
                    if (!"paid".equals(phase)) {
                        return Mono.error(new IllegalStateException("订单状态异常，无法完成: " + phase));
                    }
                    latest.getStatusOrDefault().setPhase("completing");
                    return client.update(latest);
                }))
                .retryWhen(conflictRetry());
    }

    /**
     * Only completing may become completed; a completed order is returned unchanged, so a second
     * run ends without a second write.
     */
    private Mono<Order> markOrderCompleted(String orderName) {
        return Mono.defer(() -> orderService.getOrder(orderName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("订单不存在")))
                .flatMap(latest -> {
                    String phase = latest.getStatusOrDefault().getPhase();
                    if ("completed".equals(phase)) {
                        return Mono.just(latest);
                    }
                    if (!"completing".equals(phase)) {
                        return Mono.error(new IllegalStateException("订单完成任务状态异常: " + phase));
                    }
                    latest.getStatusOrDefault().setPhase("completed");
                    // completedAt is stamped only on this transition, never on the unchanged
                    // return above.
                    latest.getStatusOrDefault().setCompletedAt(Instant.now());
                    return client.update(latest);
                }))
                .retryWhen(conflictRetry());
    }

    /**
     * intValueExact rejects a remaining fraction and anything outside int range. For example, at
     * 100 points a yuan 12.345 becomes 1234.5 and fails, so no partial point is ever rounded away.
     */
    private int toPoints(BigDecimal amount, int pointsToYuan) {
        try {
            // 金额乘以积分兑换比例（多少积分=1元）即为积分：比例 100 时 12.50 元对应 1250 积分。
            return amount.multiply(BigDecimal.valueOf(pointsToYuan)).intValueExact();
        } catch (ArithmeticException e) {
            // Callers run this inside reactive lambdas, so the exception reaches subscribers as an
            // error signal. Example at 100 points a yuan: 30,000,000.00 gives 3,000,000,000, above
            // int range, and fails here too.
            throw new IllegalArgumentException("订单金额无法转换为有效积分", e);
        }
    }

    /**
     * A new spec per call; only optimistic-lock conflicts are retried, every other error passes
     * straight through.
     */
    private Retry conflictRetry() {
        // 并发更新订单时可能出现乐观锁冲突，按退避策略重试。
        return Retry.backoff(MAX_CONFLICT_RETRIES, CONFLICT_RETRY_BACKOFF)
                .filter(OptimisticLockingFailureException.class::isInstance)
                // 耗尽后抛出原始冲突异常。
                .onRetryExhaustedThrow((spec, signal) -> signal.failure());
    }

    /**
     * 订单完成时执行多作者分账。
     *
     * <p>仅在分账服务存在且 multi-author 开关全启用时执行，否则直接跳过。
     */
    private Mono<Void> allocateAuthorRevenueIfNecessary(Order order) {
        // Checked first so that, without the allocator, the feature flag is not even read.
        if (authorRevenueAllocatorService == null) {
            return Mono.empty();
        }
        // Evaluated per order, so switching the flag affects orders completed from then on.
        return featureGate.isFullyEnabled("multi-author")
                .flatMap(enabled -> {
                    if (!enabled) {
                        return Mono.empty();
                    }
                    return authorRevenueAllocatorService.allocateForOrder(order)
                            .then();
                });
    }

    /**
     * Returns the order unchanged when the request names its owner or names no user at all;
     * another user's name fails.
     */
    private Mono<Order> validateOrderOwner(Order order, PaymentRequestContext requestContext) {
        if (requestContext == null || !StringUtils.hasText(requestContext.getUsername())) {
            return Mono.just(order);
        }
        if (!requestContext.getUsername().equals(order.getSpec().getUsername())) {
            return Mono.error(new IllegalStateException("无权操作此订单"));
        }
        return Mono.just(order);
    }

    private Mono<Order> persistPendingPaymentSelection(
            Order order, String paymentMethod, String providerId) {
        // The previous channel and provider are read from the caller's copy of the order before
        // they are overwritten below.
        String previousChannel = order.getSpec().getPaymentChannel();
        String previousProvider = order.getSpec().getPaymentProviderId();
        // Re-initiating with the same method and provider is allowed, which lets a buyer retry the
        // pre-order. Example: bound to method X through payment-auto, then X through a builtin
        // provider: the provider differs, so it is rejected.
        if (StringUtils.hasText(previousChannel)
                && !"manual-offline".equals(previousProvider)
                && (!paymentMethod.equals(previousChannel)
                || !providerId.equals(previousProvider))) {
            // 已选择过其他支付方式时必须先取消订单，避免不同渠道共享同一个业务订单。
            return Mono.error(new IllegalStateException("订单已绑定其他支付渠道，请先取消订单再重新购买"));
        }

        // 发起预下单前先落库支付选择，并进入 initiating 状态。
        order.getSpec().setPaymentChannel(paymentMethod);
        // The provider id stored here decides later which component handles status query, close
        // and refund for this order.
        order.getSpec().setPaymentProviderId(providerId);
        order.getStatusOrDefault().setPhase("initiating");
        // Read by reconcileOrder to hold off gateway queries for 120 seconds after initiation.
        order.getStatusOrDefault().setPaymentInitiatedAt(Instant.now());
        return client.update(order);
    }

    /**
     * Reloads by order number, so the check sees writes from callbacks that arrived during the
     * pre-order call; a missing order completes empty.
     */
    private Mono<Void> finishInitiation(Order order) {
        return orderService.getOrderByNo(order.getSpec().getOrderNo())
                .flatMap(latest -> {
                    // 只回退仍处于 initiating 的订单，不覆盖其他路径已推进的状态。
                    if (!"initiating".equals(latest.getStatusOrDefault().getPhase())) {
                        return Mono.just(latest);
                    }
                    // Only the phase changes; channel and provider stay bound, so the order can be
                    // paid only by the same choice until it is closed.
                    latest.getStatusOrDefault().setPhase("pending");
                    return client.update(latest);
                })
                .then();
    }

    /**
     * payment-auto orders are queried through the plugin; otherwise the stored provider id chooses
     * the builtin provider, falling back to the channel for orders with no provider id.
     */
    private Mono<PaymentStatusVo> queryGatewayPaymentStatus(Order order, String paymentChannel) {
        String providerId = order.getSpec().getPaymentProviderId();
        if ("payment-auto".equals(providerId)) {
            return paymentPluginAdapter.queryPaymentStatus(paymentChannel, order);
        }
        return paymentProviderRegistry.getBuiltinProvider(
                        StringUtils.hasText(providerId) ? providerId : paymentChannel)
                .switchIfEmpty(Mono.error(new IllegalStateException("原支付提供方不可用，无法查单")))
                .flatMap(provider -> provider.queryPaymentStatus(order));
    }

    /**
     * Reloads by name and passes refunded orders through, so calling this again after a finished
     * refund changes nothing; a missing order completes empty.
     */
    private Mono<Order> finalizeRefund(Order order) {
        return orderService.getOrder(order.getMetadata().getName())
                .flatMap(latest -> {
                    if ("refunded".equals(latest.getStatusOrDefault().getPhase())) {
                        return Mono.just(latest);
                    }
                    // 先落库 refund_finalizing，再单独执行订单退款收尾，中断后可重试。
                    latest.getStatusOrDefault().setPhase("refund_finalizing");
                    // The order-level refund runs only after refund_finalizing is saved, so a
                    // crash between the two resumes at the refund_finalizing branch of
                    // refundOrder.
                    return client.update(latest)
                            .flatMap(saved -> orderService.refundOrder(saved.getMetadata().getName()));
                });
    }

    /**
     * 调用原支付提供方退款，返回退款是否已确认。线下支付直接视为已确认。
     */
    private Mono<Boolean> refundGatewayOrder(Order order, BigDecimal amount) {
        // Offline payments settle outside the system, so there is nothing to call and the refund
        // counts as confirmed.
        String providerId = order.getSpec().getPaymentProviderId();
        String channel = order.getSpec().getPaymentChannel();
        if ("manual-offline".equals(providerId)) {
            return Mono.just(true);
        }
        // Any successful completion of the plugin refund counts as confirmed, including one that
        // emits no value.
        if ("payment-auto".equals(providerId)) {
            return paymentPluginAdapter.refund(channel, order, amount)
                    .thenReturn(true);
        }
        // Builtin providers report confirmation themselves; a false result leaves the order in
        // refunding.
        return paymentProviderRegistry.getBuiltinProvider(
                        StringUtils.hasText(providerId) ? providerId : channel)
                .switchIfEmpty(Mono.error(new IllegalStateException("原支付提供方不可用，无法退款")))
                .flatMap(provider -> provider.refundAndConfirm(order, amount));
    }

    /** 关闭 pending 订单。
     *
     * <p>第三方渠道会先向网关补查支付状态，已支付则补单，否则关闭网关支付并释放优惠券。
     */
    @Override
    public Mono<Order> closePendingOrder(String orderNo, String username, String finalPhase) {
        // Only the two closing phases are accepted; the value is also stored as closeTargetPhase
        // for an interrupted close.
        if (!"cancelled".equals(finalPhase)
                && !"expired".equals(finalPhase)) {
            return Mono.error(new IllegalArgumentException("无效关单状态"));
        }
        // Another user's order is reported as not existing, the same as a missing one.
        return orderService.getOrderByNo(orderNo)
                .filter(order -> username.equals(order.getSpec().getUsername()))
                .switchIfEmpty(Mono.error(new IllegalStateException("订单不存在")))
                .flatMap(order -> {
                    String phase = order.getStatusOrDefault().getPhase();
                    // Paid and later orders are not closed; they are returned unchanged so the
                    // caller sees the order was paid.
                    if ("paid".equals(phase)
                            || "completed".equals(phase)
                            || "completing".equals(phase)) {
                        return Mono.just(order);
                    }
                    // Closing again to the same phase is a no-op; closing a cancelled order as
                    // expired falls through to the error below.
                    if (finalPhase.equals(phase)) {
                        return Mono.just(order);
                    }
                    // Only pending orders and closes already under way can continue.
                    if (!"pending".equals(phase)
                            && !"cancelling".equals(phase)) {
                        return Mono.error(new IllegalStateException("当前订单不能关闭"));
                    }
                    // 先进入 cancelling 中间态，再关闭网关侧支付。
                    Mono<Order> claim = "cancelling".equals(phase)
                            ? Mono.just(order)
                            : Mono.defer(() -> {
                                // The intended final phase is saved alongside cancelling.
                                order.getStatusOrDefault().setCloseTargetPhase(finalPhase);
                                order.getStatusOrDefault().setPhase("cancelling");
                                return client.update(order);
                            });
                    return claim.flatMap(claimed -> {
                        String channel = claimed.getSpec().getPaymentChannel();
                        // Orders with no channel, offline payments and in-process channels have no
                        // gateway payment to close.
                        if (!StringUtils.hasText(channel)
                                || "manual-offline".equals(
                                claimed.getSpec().getPaymentProviderId())
                                || "balance".equals(channel)
                                || "points".equals(channel)
                                || "free".equals(channel)) {
                            return finalizeClosedOrder(claimed, finalPhase);
                        }
                        return queryGatewayPaymentStatus(claimed, channel)
                                .flatMap(status -> {
                                    // A payment that arrived at the gateway before the close is
                                    // confirmed instead; processPaymentSuccess accepts cancelling
                                    // for this.
                                    if (isGatewayPaid(status.getGatewayStatus())) {
                                        return confirmQueriedPayment(claimed, status);
                                    }
                                    // The close call is chosen the same way as the status query,
                                    // from the stored provider id.
                                    String provider = claimed.getSpec().getPaymentProviderId();
                                    Mono<Void> close = "payment-auto"
                                            .equals(provider)
                                            ? paymentPluginAdapter.closePayment(channel, claimed)
                                            : paymentProviderRegistry.getBuiltinProvider(
                                            StringUtils.hasText(provider) ? provider : channel)
                                            .switchIfEmpty(Mono.error(
                                                    new IllegalStateException("原支付渠道不可用")))
                                            .flatMap(it -> it.closePayment(claimed));
                                    // The deferred finalization waits for the gateway close; if
                                    // that close fails, the order stays cancelling and a later
                                    // call resumes from here.
                                    return close.then(Mono.defer(() ->
                                            finalizeClosedOrder(claimed, finalPhase)));
                                });
                    });
                });
    }

    /**
     * Reloads by order number and advances only an order still cancelling, so a concurrent
     * confirmation that set paid is kept.
     */
    private Mono<Order> finalizeClosedOrder(Order order, String finalPhase) {
        return orderService.getOrderByNo(order.getSpec().getOrderNo())
                .flatMap(latest -> {
                    // 只推进仍处于 cancelling 的订单，不覆盖并发路径已写入的状态。
                    if (!"cancelling".equals(latest.getStatusOrDefault().getPhase())) {
                        return Mono.just(latest);
                    }
                    latest.getStatusOrDefault().setPhase(finalPhase);
                    return client.update(latest);
                })
                .flatMap(closed -> {
                    // The coupon is released only when this order actually ended in the requested
                    // phase and carries a coupon.
                    if (!finalPhase.equals(closed.getStatusOrDefault().getPhase())
                            || !StringUtils.hasText(closed.getSpec().getCouponName())) {
                        return Mono.just(closed);
                    }
                    return couponService.releaseCouponReservation(
                            closed.getSpec().getCouponName(),
                            closed.getSpec().getUsername(),
                            closed.getSpec().getOrderNo()
                    ).thenReturn(closed);
                });
    }

    /** 用网关查询结果补单，但拒绝没有真实交易号的“已支付”结果。 */
    private Mono<Order> confirmQueriedPayment(Order order, PaymentStatusVo status) {
        // The gateway's payment number is required because it becomes the guard key and the
        // order's recorded payment number.
        if (!StringUtils.hasText(status.getPaymentNo())) {
            return Mono.error(new IllegalStateException("网关成功交易缺少真实支付流水，不能自动补单"));
        }
        return processPaymentSuccess(
                order.getSpec().getOrderNo(),
                status.getPaymentNo(),
                order.getSpec().getPaymentChannel());
    }

    /**
     * Builds the reply for in-process payments, where method and channel are the same value;
     * expireAt is in epoch milliseconds or null.
     */
    private PaymentInitVo buildImmediateResult(Order order, String paymentMethod) {
        PaymentInitVo result = new PaymentInitVo();
        result.setOrderNo(order.getSpec().getOrderNo());
        result.setAmount(order.getSpec().getPaidAmount());
        result.setPaymentMethod(paymentMethod);
        result.setPaymentChannel(paymentMethod);
        // A missing status falls back to "paid".
        result.setPhase(order.getStatus() != null ? order.getStatus().getPhase() : "paid");
        result.setExpireAt(order.getSpec().getExpiredAt() != null
                ? order.getSpec().getExpiredAt().toEpochMilli() : null);
        return result;
    }

    /**
     * A missing amount counts as not free; zero and negative amounts count as free. Example: 0.00
     * is free, 0.01 is not.
     */
    private boolean isFreeOrder(Order order) {
        BigDecimal paidAmount = order.getSpec() != null
                ? order.getSpec().getPaidAmount() : null;
        return paidAmount != null && paidAmount.compareTo(BigDecimal.ZERO) <= 0;
    }

    /**
     * A provider-supplied channel is kept; the requested method fills it only when blank.
     */
    private PaymentInitVo enrichInitResult(PaymentInitVo result, String paymentMethod) {
        result.setPaymentMethod(paymentMethod);
        if (!StringUtils.hasText(result.getPaymentChannel())) {
            result.setPaymentChannel(paymentMethod);
        }
        return result;
    }

    /**
     * 查单时若网关已支付而本地订单仍未确认，则顺带补单。
     */
    private Mono<PaymentStatusVo> syncPaidOrderIfNecessary(
            Order order, PaymentStatusVo status) {
        // A status query that returns nothing useful is reported from the order with gateway
        // status "UNKNOWN".
        if (status == null) {
            return Mono.just(buildStatusFromOrder(order, "UNKNOWN"));
        }
        String gatewayStatus = status.getGatewayStatus();
        // 仅 pending/cancelling/initiating 且网关已支付才补单。
        if (!isGatewayPaid(gatewayStatus)) {
            return Mono.just(status);
        }
        // The phase comes from the order read before the gateway query, so an order settled by
        // then returns the gateway status without confirming.
        String currentPhase = order.getStatus() != null
                ? order.getStatus().getPhase() : "pending";
        if (!"pending".equals(currentPhase)
                && !"cancelling".equals(currentPhase)
                && !"initiating".equals(currentPhase)) {
            return Mono.just(status);
        }
        // The reply is rebuilt from the confirmed order but keeps the gateway's original status
        // text.
        return confirmQueriedPayment(order, status)
                .map(updatedOrder -> buildStatusFromOrder(updatedOrder, gatewayStatus));
    }

    /**
     * Blank and unknown statuses count as unpaid.
     */
    private boolean isGatewayPaid(String gatewayStatus) {
        if (!StringUtils.hasText(gatewayStatus)) {
            return false;
        }
        // Trimmed and upper-cased first, so " paid " and "trade_success" match.
        String normalizedStatus = gatewayStatus.trim().toUpperCase();
        return "TRADE_SUCCESS".equals(normalizedStatus)
                || "TRADE_FINISHED".equals(normalizedStatus)
                || "SUCCESS".equals(normalizedStatus)
                || "PAID".equals(normalizedStatus)
                || "COMPLETED".equals(normalizedStatus);
    }

    private Mono<Order> processPaymentSuccess(
            String orderNo,
            String paymentNo,
            String paymentChannel) {
        // Reloads the order inside the guard and decides by phase: completed returns at once, paid
        // and completing finish completion, open phases are marked paid first, and any other phase
        // is an error.
        return paymentTransactionGuard.execute(paymentNo, orderNo, () -> orderService.getOrderByNo(orderNo)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("订单不存在")))
                .flatMap(order -> {
                    String phase = order.getStatusOrDefault().getPhase();
                    // Repeated success notifications for a completed order change nothing.
                    if ("completed".equals(phase)) {
                        log.info("支付成功回调重复到达，订单已完成: orderNo={}, channel={}", orderNo, paymentChannel);
                        return Mono.just(order);
                    }
                    // A mark already written by an earlier run is not written again; completeOrder
                    // resumes from the order's current phase.
                    if ("paid".equals(phase)
                            || "completing".equals(phase)) {
                        // 已支付/完成中的订单跳过标记，直接进入完成流程。
                        return completeOrder(order);
                    }
                    // Closed, refunded and refund phases cannot be turned into paid, even by a
                    // genuine gateway success.
                    if (!"pending".equals(phase)
                            && !"paying".equals(phase)
                            && !"cancelling".equals(phase)
                            && !"initiating".equals(phase)) {
                        // 其他状态的订单不能由支付成功自动扭转。
                        return Mono.error(new IllegalStateException("订单状态异常，无法确认支付成功: " + phase));
                    }
                    // 首次确认支付成功：标记为已支付，随后走完成流程发放权益。
                    return orderService.markAsPaid(orderNo, paymentNo, paymentChannel)
                            .flatMap(this::completeOrder);
                }))
                .doOnSuccess(order -> log.info(
                        "支付成功: orderNo={}, paymentNo={}, channel={}",
                        orderNo, paymentNo, paymentChannel));
    }

    /**
     * Orders without a coupon skip this step; otherwise the coupon is consumed with the order
     * number as reference.
     */
    private Mono<Void> consumeCouponIfNecessary(Order order) {
        if (order == null || order.getSpec() == null
                || !StringUtils.hasText(order.getSpec().getCouponName())) {
            return Mono.empty();
        }
        return couponService.useCoupon(
                        order.getSpec().getCouponName(),
                        order.getSpec().getUsername(),
                        order.getSpec().getOrderNo()
                )
                .then();
    }

    /**
     * 订单完成时的副作用（对应服务缺失时不执行）。
     * 覆盖：专栏滴灌初始化、评论打赏处理、分销记录处理。
     */
    private Mono<Order> runCompletionSideEffects(Order order) {
        // Side effects are chained in a fixed order: drip state, comment reward, distribution.
        // doOnError only logs, so a failure still fails completeOrder before markOrderCompleted
        // and leaves the order completing.
        Order.OrderSpec spec = order.getSpec();
        String productType = spec.getProductType();

        Mono<Void> completion = Mono.empty();

        // 专栏滴灌状态初始化
        if ("column".equals(productType) && dripScheduler != null) {
            // The drip schedule starts at the recorded payment time, or at the current time if
            // none was recorded.
            Instant paidAt = (order.getStatus() != null && order.getStatus().getPaidAt() != null)
                    ? order.getStatus().getPaidAt() : Instant.now();
            completion = completion.then(
                    dripScheduler.initUserDripState(spec.getUsername(), spec.getProductId(), paidAt)
                            .doOnError(e -> log.warn("滴灌状态初始化失败: user={}, column={}",
                                    spec.getUsername(), spec.getProductId(), e))
                            .then()
            );
        }
        // 评论打赏订单处理
        if ("comment-reward".equals(productType) && commentRewardService != null) {
            completion = completion.then(
                    commentRewardService.onOrderPaid(order)
                            .doOnError(e -> log.warn("评论打赏订单处理失败: {}",
                                    order.getMetadata().getName(), e))
            );
        }
        // 分销记录处理
        if (distributionReconciler != null) {
            completion = completion.then(
                    distributionReconciler.onOrderCompleted(order)
                            .doOnError(e -> log.warn("分销记录处理失败: {}",
                                    order.getMetadata().getName(), e))
            );
        }
        // Returns the same order object it was given once all effects complete.
        return completion.thenReturn(order);
    }

    private Mono<Order> getOrderByRef(String orderRef) {
        // Tries the reference as a resource name first, then as an order number.
        return orderService.getOrder(orderRef)
                .switchIfEmpty(orderService.getOrderByNo(orderRef));
    }

    /**
     * Snapshot of local payment data; gatewayStatus is whatever the caller supplies, a gateway
     * code or a local phase string.
     */
    private PaymentStatusVo buildStatusFromOrder(Order order, String gatewayStatus) {
        PaymentStatusVo statusVo = new PaymentStatusVo();
        statusVo.setOrderNo(order.getSpec().getOrderNo());
        statusVo.setPhase(order.getStatus() != null
                ? order.getStatus().getPhase() : "pending");
        statusVo.setPaymentChannel(order.getSpec().getPaymentChannel());
        statusVo.setPaymentNo(order.getSpec().getPaymentNo());
        statusVo.setPaidAt(order.getStatus() != null && order.getStatus().getPaidAt() != null
                ? order.getStatus().getPaidAt().toString() : null);
        statusVo.setGatewayStatus(gatewayStatus);
        return statusVo;
    }
}
