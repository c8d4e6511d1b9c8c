/*
 * Manages paid-content orders stored through Halo's reactive extension client: it prices and
 * creates pending orders, records manual offline payments, marks orders paid with optimistic-lock
 * retries, and cancels, refunds and renders orders for display. Creation goes through
 * createPendingOrder, which first rejects purchases the user's existing access already covers. It
 * then prices the order from a membership plan, from a column's per-chapter price, or from the
 * first paid unlock method of the resolved access rule. Refunds revoke access, and for membership
 * orders the membership, before the order is marked refunded; the optional distribution reconciler
 * is then notified. The display helpers fall back to stored titles when a referenced resource
 * cannot be read.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.extension.MembershipPlan;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.payment.security.PaymentTransactionGuard;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.CouponService;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.MembershipService;
import com.dravelor.knowsphere.core.service.OrderService;
import com.dravelor.knowsphere.core.service.PaymentPluginAdapter;
import com.dravelor.knowsphere.core.service.PaymentService;
import com.dravelor.knowsphere.core.service.ThemeRouteRuleService;
import com.dravelor.knowsphere.core.vo.AccessRuleResolution;
import com.dravelor.knowsphere.core.vo.CreateOrderRequest;
import com.dravelor.knowsphere.core.vo.ManualCreateOrderRequest;
import com.dravelor.knowsphere.core.vo.OrderVo;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.reconciler.DistributionReconciler;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ThreadLocalRandom;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Tag;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 订单服务实现类
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OrderServiceImpl implements OrderService {

    private final ReactiveExtensionClient client;
    private final AccessService accessService;
    private final CouponService couponService;
    private final MembershipService membershipService;
    private final FeatureConfigService featureConfigService;
    private final PaymentPluginAdapter paymentPluginAdapter;
    private final ThemeRouteRuleService themeRouteRuleService;
    private final PaymentTransactionGuard paymentTransactionGuard;

    /**
     * Optional bean: when it is absent the field stays null, and refundOrder then skips the
     * distribution step.
     */
    @Autowired(required = false)
    private DistributionReconciler distributionReconciler;

    /**
     * The payment service is looked up through the provider each time cancelOrder runs, so it is
     * not needed when this service is built.
     */
    @Autowired
    private ObjectProvider<PaymentService> paymentServiceProvider;

    /**
     * Order numbers embed the Shanghai local time at second precision, so the timestamp is always
     * 14 digits.
     */
    private static final DateTimeFormatter ORDER_NO_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /**
     * Together with CONFLICT_RETRY_BACKOFF, this bounds markAsPaid to at most 5 re-reads after
     * version conflicts. The waits grow from a 40 ms minimum.
     */
    private static final int MAX_CONFLICT_RETRIES = 5;
    private static final Duration CONFLICT_RETRY_BACKOFF = Duration.ofMillis(40);

    /**
     * Builds the priced pending order first and persists it only after any coupon has been
     * applied. A failed coupon therefore never leaves a stored order without its discount.
     */
    @Override
    public Mono<Order> createOrder(CreateOrderRequest request, String username) {
        // The order expires the payment setting's orderExpireMinutes (30 by default) after
        // creation. The price comes from createPendingOrder, so a null or empty coupon name
        // persists that price unchanged.
        return featureConfigService.getPaymentConfig()
                .flatMap(paymentConfig -> createPendingOrder(request, username,
                        Instant.now().plus(Duration.ofMinutes(paymentConfig.getOrderExpireMinutes()))))
                .flatMap(order -> {
                    // With no coupon, the order is stored exactly as createPendingOrder built it,
                    // with paidAmount equal to amount and a zero discount.
                    if (request.getCouponName() == null || request.getCouponName().isEmpty()) {
                        return client.create(order);
                    }
                    // Any error after the coupon step, including a failed create, first releases
                    // the coupon reservation held for this order number. The original error is
                    // then re-emitted so the caller still sees the real cause.
                    return couponService.applyCoupon(order, request.getCouponName(), username)
                            .flatMap(client::create)
                            .onErrorResume(error -> releaseOrderCoupon(order).then(Mono.error(error)));
                });
    }

    /**
     * Because createPendingOrder is reused, a manual order still goes through the covering-access
     * check and the access-rule pricing. The admin's payment details are written in a second
     * update after the initial create.
     */
    @Override
    public Mono<Order> createManualOrder(ManualCreateOrderRequest request) {
        // 管理员线下收款仍然创建标准订单，并显式记录线下来源和实际收款信息。
        CreateOrderRequest createOrderRequest = new CreateOrderRequest();
        createOrderRequest.setProductType(request.getProductType());
        createOrderRequest.setProductId(request.getProductId());
        createOrderRequest.setProductTitle(request.getProductTitle());
        // These are captured before pricing because createPendingOrder may store the access rule's
        // purchase target instead of the request's product. For example, a post sold through its
        // column can be stored as the column.
        final String originalProductType = request.getProductType();
        final String originalProductId = request.getProductId();

        return createPendingOrder(createOrderRequest, request.getUsername(), null)
                .flatMap(order -> {
                    // A blank payment number is replaced by "OFFLINE-" followed by a fresh KS
                    // order number. A supplied number is trimmed before use.
                    String paymentNo = StringUtils.hasText(request.getPaymentNo())
                            ? request.getPaymentNo().trim()
                            : "OFFLINE-" + generateOrderNo();
                    // Both the create and the follow-up update run inside the guard, keyed by the
                    // payment number and this order's number.
                    return paymentTransactionGuard.execute(paymentNo, order.getSpec().getOrderNo(), () ->
                            client.create(order)
                                    .flatMap(createdOrder -> {
                                        Order.OrderSpec spec = createdOrder.getSpec();
                                        // 补回请求中的原始产品类型和 ID
                                        spec.setProductType(originalProductType);
                                        spec.setProductId(originalProductId);
                                        spec.setPaymentChannel(request.getPaymentChannel());
                                        spec.setPaymentProviderId("manual-offline");
                                        spec.setPaymentNo(paymentNo);
                                        // 线下收款由管理员录单，显式清空过期时间。
                                        spec.setExpiredAt(null);
                                        if (StringUtils.hasText(request.getRemark())) {
                                            spec.setRemark(request.getRemark().trim());
                                        }
                                        // A missing phase means the money was already received, so
                                        // the phase defaults to "paid". paidAt is stamped only
                                        // when the phase is exactly "paid"; any other phase keeps
                                        // the default status's paidAt.
                                        String orderPhase = StringUtils.hasText(request.getOrderPhase())
                                                ? request.getOrderPhase()
                                                : "paid";
                                        createdOrder.getStatusOrDefault().setPhase(orderPhase);
                                        if ("paid".equals(orderPhase)) {
                                            createdOrder.getStatusOrDefault().setPaidAt(Instant.now());
                                        }
                                        return client.update(createdOrder);
                                    }));
                });
    }

    /**
     * Produces "KS" + yyyyMMddHHmmss + a random suffix, 20 characters in total. nextInt's upper
     * bound is exclusive, so the suffix is always a four-digit number from 1000 to 9998.
     */
    private String generateOrderNo() {
        String timestamp = LocalDateTime.now(ZoneId.of("Asia/Shanghai"))
                .format(ORDER_NO_FORMATTER);
        // Uniqueness is not checked here. Two orders made in the same second can share a number
        // only if they draw the same suffix.
        int random = ThreadLocalRandom.current().nextInt(1000, 9999);
        return "KS" + timestamp + random;
    }

    /**
     * Returns the first order whose spec.orderNo matches. The mono is empty when none does.
     */
    @Override
    public Mono<Order> getOrderByNo(String orderNo) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.orderNo", orderNo))
                .build();
        return client.listAll(Order.class, options, null)
                .next();
    }

    @Override
    public Mono<Order> getOrder(String name) {
        return client.fetch(Order.class, name);
    }

    /**
     * Lists one user's orders, newest first by creation time.
     */
    @Override
    public Mono<ListResult<Order>> listOrders(String username, int page, int size) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.username", username))
                .build();
        PageRequestImpl pageRequest = PageRequestImpl.of(page, size,
                Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
        return client.listBy(Order.class, options, pageRequest);
    }

    /**
     * A null or empty status lists orders in every phase. Otherwise only orders whose status.phase
     * equals it are listed.
     */
    @Override
    public Mono<ListResult<Order>> listAllOrders(String status, int page, int size) {
        ListOptions.ListOptionsBuilder builder = ListOptions.builder();
        if (status != null && !status.isEmpty()) {
            builder.fieldQuery(Queries.equal("status.phase", status));
        }
        PageRequestImpl pageRequest = PageRequestImpl.of(page, size,
                Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
        return client.listBy(Order.class, builder.build(), pageRequest);
    }

    /**
     * Closing the order is left to the payment service. The coupon reservation is released only
     * when the returned order actually ended in "cancelled", so an order the close did not move to
     * that phase keeps its coupon.
     */
    @Override
    public Mono<Order> cancelOrder(String orderNo, String username) {
        return paymentServiceProvider.getObject()
                .closePendingOrder(orderNo, username, "cancelled")
                .flatMap(order -> "cancelled".equals(order.getStatusOrDefault().getPhase())
                        ? releaseOrderCoupon(order).thenReturn(order)
                        : Mono.just(order));
    }

    /**
     * Mono.defer makes each retry fetch the order again, so a version conflict is retried against
     * the latest stored copy rather than the stale one. Only OptimisticLockingFailureException
     * triggers a retry. After the retries run out, the last such failure itself is thrown.
     */
    @Override
    public Mono<Order> markAsPaid(String orderNo, String paymentNo, String paymentChannel) {
        // 版本冲突时重新读取订单并重试。
        return Mono.defer(() -> getOrderByNo(orderNo)
                        .switchIfEmpty(Mono.error(new IllegalStateException("订单不存在或状态异常")))
                        .flatMap(order -> {
                            String phase = order.getStatusOrDefault().getPhase();
                            // Repeating a payment notification is idempotent: an order that is
                            // already paid or later is returned unchanged. The exception is when
                            // it is bound to a different non-blank payment number; for example,
                            // stored "P1" against incoming "P2" is rejected.
                            if ("paid".equals(phase) || "completing".equals(phase) || "completed".equals(phase)) {
                                if (StringUtils.hasText(order.getSpec().getPaymentNo())
                                        && StringUtils.hasText(paymentNo)
                                        && !paymentNo.equals(order.getSpec().getPaymentNo())) {
                                    return Mono.error(new IllegalStateException("订单已绑定其他支付流水"));
                                }
                                return Mono.just(order);
                            }
                            // Only these four phases may move to paid. Any other phase, such as
                            // cancelled or refunded, is rejected.
                            if (!"pending".equals(phase) && !"paying".equals(phase)
                                    && !"cancelling".equals(phase) && !"initiating".equals(phase)) {
                                return Mono.error(new IllegalStateException("订单不存在或状态异常"));
                            }
                            // A "paying" order whose recorded channel differs from the reporting
                            // channel is refused, so one payment cannot complete an order started
                            // on another channel.
                            if ("paying".equals(phase)
                                    && StringUtils.hasText(order.getSpec().getPaymentChannel())
                                    && !order.getSpec().getPaymentChannel().equals(paymentChannel)) {
                                return Mono.error(new IllegalStateException("订单正在使用其他渠道支付"));
                            }
                            order.getSpec().setPaymentNo(paymentNo);
                            order.getSpec().setPaymentChannel(paymentChannel);
                            order.getStatusOrDefault().setPhase("paid");
                            order.getStatusOrDefault().setPaidAt(Instant.now());
                            return client.update(order);
                        }))
                .retryWhen(Retry.backoff(MAX_CONFLICT_RETRIES, CONFLICT_RETRY_BACKOFF)
                        .filter(OptimisticLockingFailureException.class::isInstance)
                        .onRetryExhaustedThrow((spec, signal) -> signal.failure()));
    }

    /**
     * Only orders in refund_finalizing or refunded pass the filter. Access is revoked for both, so
     * the call also re-runs revocation for an order that is already refunded.
     */
    @Override
    public Mono<Order> refundOrder(String name) {
        return client.fetch(Order.class, name)
                .filter(order -> "refund_finalizing".equals(order.getStatusOrDefault().getPhase())
                        || "refunded".equals(order.getStatusOrDefault().getPhase()))
                .flatMap(order -> accessService.revokeAccess(order.getMetadata().getName())
                        .then(revokeMembershipIfNecessary(order))
                        .thenReturn(order))
                .flatMap(order -> {
                    // An already-refunded order is not written again, so its refundedAt and
                    // refundAmount keep their first values.
                    if ("refunded".equals(order.getStatusOrDefault().getPhase())) {
                        return Mono.just(order);
                    }
                    order.getStatus().setPhase("refunded");
                    order.getStatus().setRefundedAt(Instant.now());
                    // The refund amount is the recorded paidAmount, the price after any discount,
                    // not the list amount.
                    order.getStatus().setRefundAmount(order.getSpec().getPaidAmount());
                    return client.update(order);
                })
                .flatMap(order -> {
                    // 订单退款后处理分销记录
                    if (distributionReconciler != null) {
                        // Errors from the reconciler are logged and swallowed, so a refund whose
                        // order update succeeded is still reported as successful.
                        return distributionReconciler.onOrderRefunded(order)
                                .doOnSuccess(v -> log.debug("分销记录退款处理完成: {}", order.getMetadata().getName()))
                                .doOnError(e -> log.warn("分销记录退款处理失败: {}", order.getMetadata().getName(), e))
                                .onErrorResume(e -> Mono.empty())
                                .thenReturn(order);
                    }
                    return Mono.just(order);
                })
                .switchIfEmpty(Mono.error(new IllegalStateException("订单不存在或无法退款")));
    }

    /**
     * Only orders whose product type is "membership" carry a membership to revoke. For other
     * orders this completes empty.
     */
    private Mono<Void> revokeMembershipIfNecessary(Order order) {
        if (order.getSpec() != null
                && "membership".equals(order.getSpec().getProductType())) {
            return membershipService.revokeByOrder(order.getMetadata().getName());
        }
        return Mono.empty();
    }

    /**
     * Passes the spec's coupon name, username and order number to the coupon service. A null order
     * or spec completes empty without a call.
     */
    private Mono<Void> releaseOrderCoupon(Order order) {
        if (order == null || order.getSpec() == null) {
            return Mono.empty();
        }
        return couponService.releaseCouponReservation(
                order.getSpec().getCouponName(),
                order.getSpec().getUsername(),
                order.getSpec().getOrderNo()
        );
    }

    /**
     * Copies fields straight from the order. The display name starts as the stored title, and the
     * phase shows "pending" when the order has no status.
     */
    @Override
    public OrderVo toVo(Order order) {
        OrderVo vo = new OrderVo();
        vo.setName(order.getMetadata().getName());
        vo.setOrderNo(order.getSpec().getOrderNo());
        vo.setUsername(order.getSpec().getUsername());
        vo.setProductType(order.getSpec().getProductType());
        vo.setProductId(order.getSpec().getProductId());
        vo.setProductTitle(order.getSpec().getProductTitle());
        // 默认回落到产品标题
        vo.setProductDisplayName(order.getSpec().getProductTitle());
        vo.setAmount(order.getSpec().getAmount());
        vo.setPaidAmount(order.getSpec().getPaidAmount());
        vo.setDiscountAmount(order.getSpec().getDiscountAmount());
        vo.setPhase(order.getStatus() != null ? order.getStatus().getPhase() : "pending");
        vo.setCreatedAt(order.getMetadata().getCreationTimestamp());
        vo.setPaidAt(order.getStatus() != null ? order.getStatus().getPaidAt() : null);
        vo.setCompletedAt(order.getStatus() != null ? order.getStatus().getCompletedAt() : null);
        vo.setRefundedAt(order.getStatus() != null ? order.getStatus().getRefundedAt() : null);
        vo.setPaymentChannel(order.getSpec().getPaymentChannel());
        vo.setPaymentNo(order.getSpec().getPaymentNo());
        vo.setRemark(order.getSpec().getRemark());
        return vo;
    }

    /**
     * Replaces the stored title with the resource's current name and adds a permalink.
     * resolveProductInfo falls back instead of failing, so this mono always emits the value
     * object.
     */
    @Override
    public Mono<OrderVo> toDisplayVo(Order order) {
        OrderVo vo = toVo(order);
        return resolveProductInfo(order)
                .map(productInfo -> {
                    vo.setProductDisplayName(productInfo.displayName());
                    vo.setProductPermalink(productInfo.permalink());
                    return vo;
                });
    }

    /**
     * Order of steps: the covering-access check must finish without error, then the chapter-price
     * route is tried, and only if it yields nothing is the general access rule used. If there is
     * no rule, missingPaidAccessRule raises the error.
     */
    private Mono<Order> createPendingOrder(CreateOrderRequest request, String username, Instant expiredAt) {
        // 服务端按访问规则重新确定金额；会员套餐直接按套餐定义建单。
        if ("membership".equals(request.getProductType())) {
            return buildMembershipOrder(request, username, expiredAt);
        }
        return ensurePurchaseAllowed(request, username)
                .then(resolvePostChapterPurchase(request, username, expiredAt)
                .switchIfEmpty(accessService.resolveAccessRule(request.getProductType(), request.getProductId())
                        .switchIfEmpty(missingPaidAccessRule(request))
                        .map(resolution -> buildOrderFromResolution(request, username, expiredAt, resolution))));
    }

    /**
     * Chapter pricing applies only when the post's rule resolves to a column that allows chapter
     * purchase with a chapter price above zero, and the post itself can be fetched. In that case
     * the order is for the single post at that price. Otherwise the mono is empty, so the general
     * rule applies.
     */
    private Mono<Order> resolvePostChapterPurchase(CreateOrderRequest request, String username, Instant expiredAt) {
        if ("post".equals(request.getProductType()) && StringUtils.hasText(request.getProductId())) {
            return accessService.resolveAccessRule("post", request.getProductId())
                    .filter(resolution -> "column".equals(resolution.getPurchaseTargetType()))
                    .flatMap(resolution -> client.fetch(Column.class, resolution.getPurchaseTargetName())
                            .filter(column -> Boolean.TRUE.equals(column.getSpec().getAllowChapterPurchase()))
                            .filter(column -> column.getSpec().getChapterPrice() != null
                                    && column.getSpec().getChapterPrice().compareTo(BigDecimal.ZERO) > 0)
                            .flatMap(column -> client.fetch(Post.class, request.getProductId())
                                    .map(post -> buildDirectPostOrder(username, request, expiredAt,
                                            post.getMetadata().getName(),
                                            firstNonBlank(request.getProductTitle(),
                                                    firstNonBlank(post.getSpec().getTitle(), post.getMetadata().getName())),
                                            column.getSpec().getChapterPrice()))));
        }
        return Mono.empty();
    }

    private Order buildOrderFromResolution(CreateOrderRequest request, String username, Instant expiredAt,
                                           AccessRuleResolution resolution) {
        // The rule may point at a different purchase target than the requested product. The order
        // is then made for the target, such as the column that covers a post.
        AccessRule rule = resolution.getRule();
        String productTitle = request.getProductTitle();
        if (!StringUtils.hasText(productTitle)) {
            productTitle = rule.getSpec().getTargetDisplayName();
        }
        // The price is the first unlock method of type "paid". It is null when the rule has no
        // unlock methods or none of them is paid.
        return buildOrder(
                username,
                resolution.getPurchaseTargetType(),
                resolution.getPurchaseTargetName(),
                productTitle,
                rule.getSpec().getUnlockMethods() != null
                        ? rule.getSpec().getUnlockMethods().stream()
                        .filter(m -> "paid".equals(m.getType()))
                        .map(AccessRule.UnlockMethod::getPrice)
                        .findFirst()
                        .orElse(null)
                        : null,
                expiredAt
        );
    }

    /**
     * The request title wins over the post title, and the post name is the last resort; the first
     * non-blank value is trimmed.
     */
    private Order buildDirectPostOrder(String username, CreateOrderRequest request, Instant expiredAt,
                                       String postName, String title, BigDecimal price) {
        return buildOrder(
                username,
                "post",
                postName,
                firstNonBlank(request.getProductTitle(), firstNonBlank(title, postName)),
                price,
                expiredAt
        );
    }

    /**
     * Only generateName is set, so the final resource name is assigned when the order is created.
     * The amount is copied to paidAmount with a zero discount until a coupon changes it.
     */
    private Order buildOrder(String username, String productType, String productId, String productTitle,
                             BigDecimal amount, Instant expiredAt) {
        Order order = new Order();
        order.setMetadata(new Metadata());
        order.getMetadata().setGenerateName("order-");

        Order.OrderSpec spec = new Order.OrderSpec();
        spec.setOrderNo(generateOrderNo());
        spec.setUsername(username);
        spec.setProductType(productType);
        spec.setProductId(productId);
        spec.setProductTitle(productTitle);
        spec.setAmount(amount);
        spec.setPaidAmount(amount);
        spec.setDiscountAmount(BigDecimal.ZERO);
        spec.setExpiredAt(expiredAt);
        order.setSpec(spec);

        Order.OrderStatus status = new Order.OrderStatus();
        status.setPhase("pending");
        order.setStatus(status);
        return order;
    }

    /**
     * If the user, product type or product id is blank, the check is skipped and creation
     * continues.
     */
    private Mono<Void> ensurePurchaseAllowed(CreateOrderRequest request, String username) {
        String productType = request.getProductType();
        String productId = request.getProductId();
        if (!StringUtils.hasText(username) || !StringUtils.hasText(productType) || !StringUtils.hasText(productId)) {
            return Mono.empty();
        }

        // If any existing access covers the product, creation fails with a message naming both
        // resources. No access means empty, and then() lets creation proceed.
        return accessService.findCoveringAccess(username, productType, productId)
                .flatMap(existingAccess -> Mono.zip(
                                resolveTargetDisplayName(productType, productId, request.getProductTitle()),
                                accessService.toDisplayVo(existingAccess)
                        )
                        .flatMap(tuple -> Mono.error(new IllegalArgumentException(buildExistingAccessMessage(
                                productType,
                                tuple.getT1(),
                                existingAccess.getSpec().getTargetType(),
                                tuple.getT2().getProductTitle(),
                                productId.equals(existingAccess.getSpec().getTargetName())
                                        && productType.equals(existingAccess.getSpec().getTargetType())
                        )))))
                .then();
    }

    /**
     * Reached only when no access rule resolves. It tells apart a resource that exists without
     * paid restriction from one that is missing; both cases fail.
     */
    private Mono<AccessRuleResolution> missingPaidAccessRule(CreateOrderRequest request) {
        String productType = request.getProductType();
        String productId = request.getProductId();
        return targetExists(productType, productId)
                .flatMap(exists -> {
                    if (Boolean.TRUE.equals(exists)) {
                        return Mono.error(new IllegalArgumentException(
                                buildMissingRuleMessage(productType, request.getProductTitle(), productId)));
                    }
                    return Mono.error(new IllegalArgumentException("商品不存在或已被删除"));
                });
    }

    /**
     * Membership orders bypass access rules. The price is the plan's price, and an unknown plan id
     * fails with an IllegalArgumentException.
     */
    private Mono<Order> buildMembershipOrder(CreateOrderRequest request, String username, Instant expiredAt) {
        return client.fetch(MembershipPlan.class, request.getProductId())
                .switchIfEmpty(Mono.error(new IllegalArgumentException("会员套餐不存在")))
                .map(plan -> {
                    Order order = new Order();
                    order.setMetadata(new Metadata());
                    order.getMetadata().setGenerateName("order-");

                    Order.OrderSpec spec = new Order.OrderSpec();
                    spec.setOrderNo(generateOrderNo());
                    spec.setUsername(username);
                    spec.setProductType("membership");
                    spec.setProductId(plan.getMetadata().getName());
                    spec.setProductTitle(StringUtils.hasText(request.getProductTitle())
                            ? request.getProductTitle()
                            : plan.getSpec().getDisplayName());
                    spec.setAmount(plan.getSpec().getPrice());
                    spec.setPaidAmount(plan.getSpec().getPrice());
                    spec.setDiscountAmount(BigDecimal.ZERO);
                    spec.setExpiredAt(expiredAt);
                    order.setSpec(spec);

                    Order.OrderStatus status = new Order.OrderStatus();
                    status.setPhase("pending");
                    order.setStatus(status);
                    return order;
                });
    }

    /**
     * Unknown or blank product types report false, so missingPaidAccessRule treats them as missing
     * resources.
     */
    private Mono<Boolean> targetExists(String productType, String productId) {
        if (!StringUtils.hasText(productType) || !StringUtils.hasText(productId)) {
            return Mono.just(false);
        }
        return switch (productType) {
            case "post" -> client.fetch(Post.class, productId).hasElement();
            case "singlePage" -> client.fetch(SinglePage.class, productId).hasElement();
            case "category" -> client.fetch(Category.class, productId).hasElement();
            case "tag" -> client.fetch(Tag.class, productId).hasElement();
            case "column" -> client.fetch(Column.class, productId).hasElement();
            case "membership" -> client.fetch(MembershipPlan.class, productId).hasElement();
            case "question" -> client.fetch(Question.class, productId).hasElement();
            default -> Mono.just(false);
        };
    }

    /**
     * The fallback is the trimmed request title, or else the product id. It is used for blank
     * inputs, unknown types, resources that are not found and fetch errors.
     */
    private Mono<String> resolveTargetDisplayName(String productType, String productId, String fallbackTitle) {
        String fallback = firstNonBlank(fallbackTitle, productId);
        if (!StringUtils.hasText(productType) || !StringUtils.hasText(productId)) {
            return Mono.just(fallback);
        }
        Mono<String> nameMono = switch (productType) {
            case "post" -> client.fetch(Post.class, productId)
                    .map(post -> post.getSpec().getTitle());
            case "singlePage" -> client.fetch(SinglePage.class, productId)
                    .map(page -> page.getSpec().getTitle());
            case "category" -> client.fetch(Category.class, productId)
                    .map(category -> category.getSpec().getDisplayName());
            case "tag" -> client.fetch(Tag.class, productId)
                    .map(tag -> tag.getSpec().getDisplayName());
            case "column" -> client.fetch(Column.class, productId)
                    .map(column -> column.getSpec().getDisplayName());
            case "membership" -> client.fetch(MembershipPlan.class, productId)
                    .map(plan -> plan.getSpec().getDisplayName());
            case "question" -> client.fetch(Question.class, productId)
                    .map(question -> question.getSpec().getTitle());
            default -> Mono.empty();
        };
        return nameMono.defaultIfEmpty(fallback).onErrorReturn(fallback);
    }

    /**
     * Uses the trimmed title when it has text; otherwise it uses the raw product id.
     */
    private String buildMissingRuleMessage(String productType, String productTitle, String productId) {
        String resourceName = StringUtils.hasText(productTitle) ? productTitle.trim() : productId;
        return "当前" + getProductTypeLabel(productType) + "「" + resourceName
                + "」未启用内容限制付费，请先在内容付费中为该资源创建访问规则后再下单";
    }

    /**
     * requestedDisplayName falls back to a generic resource word, and coveredByDisplayName to a
     * generic related-resource word.
     */
    private String buildExistingAccessMessage(String requestedType, String requestedDisplayName,
                                              String coveredByType, String coveredByDisplayName,
                                              boolean directAccess) {
        String resourceLabel = getProductTypeLabel(requestedType);
        String resourceName = firstNonBlank(requestedDisplayName, "该资源");
        if (directAccess) {
            return resourceLabel + "「" + resourceName + "」已在用户已购内容中存在，无需重复下单";
        }
        return resourceLabel + "「" + resourceName + "」已通过已购"
                + getProductTypeLabel(coveredByType) + "「" + firstNonBlank(coveredByDisplayName, "相关资源")
                + "」获得访问权限，无需重复下单";
    }

    private String getProductTypeLabel(String productType) {
        return switch (productType) {
            case "post" -> "文章";
            case "column" -> "专栏";
            case "category" -> "分类";
            case "tag" -> "标签";
            case "singlePage" -> "页面";
            case "membership" -> "会员套餐";
            case "question" -> "问答";
            default -> "资源";
        };
    }

    /**
     * The fallback name is the trimmed stored title or the product id. Columns and membership
     * plans get a route-built permalink even when their fetch returns nothing or fails; questions
     * and unknown types get none.
     */
    private Mono<ProductInfo> resolveProductInfo(Order order) {
        if (order == null || order.getSpec() == null) {
            return Mono.just(ProductInfo.empty());
        }
        String productType = order.getSpec().getProductType();
        String productId = order.getSpec().getProductId();
        String fallbackName = firstNonBlank(order.getSpec().getProductTitle(), productId);
        if (!StringUtils.hasText(productType) || !StringUtils.hasText(productId)) {
            return Mono.just(new ProductInfo(fallbackName, null));
        }

        Mono<ProductInfo> infoMono = switch (productType) {
            case "post" -> client.fetch(Post.class, productId)
                    .map(post -> new ProductInfo(
                            firstNonBlank(post.getSpec().getTitle(), fallbackName),
                            post.getStatusOrDefault().getPermalink()
                    ));
            case "singlePage" -> client.fetch(SinglePage.class, productId)
                    .map(page -> new ProductInfo(
                            firstNonBlank(page.getSpec().getTitle(), fallbackName),
                            page.getStatusOrDefault().getPermalink()
                    ));
            case "category" -> client.fetch(Category.class, productId)
                    .map(category -> new ProductInfo(
                            firstNonBlank(category.getSpec().getDisplayName(), fallbackName),
                            category.getStatusOrDefault().getPermalink()
                    ));
            case "tag" -> client.fetch(Tag.class, productId)
                    .map(tag -> new ProductInfo(
                            firstNonBlank(tag.getSpec().getDisplayName(), fallbackName),
                            tag.getStatusOrDefault().getPermalink()
                    ));
            case "column" -> client.fetch(Column.class, productId)
                    .map(column -> new ProductInfo(
                            firstNonBlank(column.getSpec().getDisplayName(), fallbackName),
                            themeRouteRuleService.buildColumnPath(productId)
                    ));
            case "membership" -> client.fetch(MembershipPlan.class, productId)
                    .map(plan -> new ProductInfo(
                            firstNonBlank(plan.getSpec().getDisplayName(), fallbackName),
                            themeRouteRuleService.buildMembershipPath()
                    ));
            case "question" -> client.fetch(Question.class, productId)
                    .map(question -> new ProductInfo(
                            firstNonBlank(question.getSpec().getTitle(), fallbackName),
                            null
                    ));
            default -> Mono.empty();
        };

        String fallbackPermalink = switch (productType) {
            case "column" -> themeRouteRuleService.buildColumnPath(productId);
            case "membership" -> themeRouteRuleService.buildMembershipPath();
            default -> null;
        };

        return infoMono
                .defaultIfEmpty(new ProductInfo(fallbackName, fallbackPermalink))
                .onErrorResume(error -> {
                    log.debug("解析订单资源展示信息失败: type={}, id={}", productType, productId, error);
                    return Mono.just(new ProductInfo(fallbackName, fallbackPermalink));
                });
    }

    /**
     * Only the primary value is trimmed; the fallback is returned as given and may be null. For
     * example, " A " and "x" give "A", while a blank primary and "x" give "x".
     */
    private String firstNonBlank(String primary, String fallback) {
        return StringUtils.hasText(primary) ? primary.trim() : fallback;
    }

    private record ProductInfo(String displayName, String permalink) {
        private static ProductInfo empty() {
            return new ProductInfo(null, null);
        }
    }
}
