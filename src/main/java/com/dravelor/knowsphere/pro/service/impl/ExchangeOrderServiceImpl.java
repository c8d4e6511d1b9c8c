/*
 * Runs points-mall exchanges: createExchange checks the product and request, saves an order in the
 * PROCESSING phase, then hands its name to processExchange, which reserves stock, debits points,
 * delivers any virtual reward and sets the final phase. Each of those steps records a boolean flag
 * on the order status, so a later run through reconcile skips the steps already marked done. All
 * status writes in that flow go through updateProcessingOrder, which re-reads the order, changes
 * it only while it is still PROCESSING, and retries on optimistic lock conflicts. Stock, limit and
 * funds errors go to failBeforeReward, which releases reserved stock and marks the order FAILED.
 * The remaining methods list orders and move them through shipping, receipt and completion.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.core.service.CouponService;
import com.dravelor.knowsphere.core.service.MembershipService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.core.service.internal.WalletLedgerService;
import com.dravelor.knowsphere.pro.extension.ExchangeOrder;
import com.dravelor.knowsphere.pro.extension.MallProduct;
import com.dravelor.knowsphere.pro.service.ExchangeOrderService;
import com.dravelor.knowsphere.pro.service.MallProductService;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.Random;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 兑换订单服务实现
 *
 * 核心兑换流程（乐观锁保证并发安全）：
 * 1. 验证商品已上架
 * 2. 验证用户积分充足
 * 3. 验证库存未兑完
 * 4. 验证兑换上限未达到
 * 5. 验证收货地址（实物商品）
 * 6. 验证虚拟物品奖励配置（虚拟物品）
 * 7. 创建兑换订单
 * 8. 保留库存
 * 9. 扣减用户积分
 * 10. 根据商品类型处理：
 *     - 实物商品：订单进入待发货状态
 *     - 虚拟物品：立即发放奖励，订单完成
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ExchangeOrderServiceImpl implements ExchangeOrderService {

    /**
     * Used for every fetch, create, update and listAll of ExchangeOrder in this class.
     */
    private final ReactiveExtensionClient client;
    private final WalletService walletService;
    private final CouponService couponService;
    private final MembershipService membershipService;
    private final MallProductService mallProductService;

    /**
     * Retry.backoff counts retries after the first attempt, so a conflicting update is tried up to
     * four times in all, with waits starting at 100 ms and growing exponentially.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final Duration RETRY_BACKOFF = Duration.ofMillis(100);

    /**
     * Each step passes the product on or fails with an IllegalArgumentException, and all of them
     * finish before createOrder runs, so a rejected request leaves no order behind. These checks
     * only read state; the stock reservation and point debit happen later in processExchange.
     */
    @Override
    public Mono<ExchangeOrder> createExchange(String username, ExchangeRequest request) {
        // 步骤1: 验证商品存在且已上架
        Mono<MallProduct> productMono = mallProductService.getProduct(request.productName())
                .switchIfEmpty(Mono.error(new IllegalArgumentException("商品不存在")))
                .flatMap(product -> {
                    // A null enabled flag counts as delisted, the same as false.
                    if (product.getSpec().getEnabled() == null || !product.getSpec().getEnabled()) {
                        return Mono.error(new IllegalArgumentException("商品已下架"));
                    }
                    return Mono.just(product);
                });

        return productMono
                // 步骤2: 验证用户积分充足
                .flatMap(product -> {
                    // Only a balance check here; the actual debit in ensurePointsDebited reads the
                    // cost from the product again.
                    Integer pointsCost = product.getSpec().getPointsCost();
                    return walletService.hasEnoughPoints(username, pointsCost)
                            .flatMap(hasEnough -> {
                                if (!hasEnough) {
                                    return Mono.error(new IllegalArgumentException("积分不足"));
                                }
                                return Mono.just(product);
                            });
                })
                // 步骤3: 验证库存未兑完
                .flatMap(product -> mallProductService.checkStock(request.productName())
                        .flatMap(hasStock -> {
                            if (!hasStock) {
                                return Mono.error(new IllegalArgumentException("商品已兑完"));
                            }
                            return Mono.just(product);
                        }))
                // 步骤4: 验证兑换上限未达到
                .flatMap(product -> {
                    // A null or non-positive limit makes checkExchangeLimit answer true, meaning
                    // no limit.
                    Integer exchangeLimit = product.getSpec().getExchangeLimit();
                    return checkExchangeLimit(username, request.productName(), exchangeLimit)
                            .flatMap(withinLimit -> {
                                if (!withinLimit) {
                                    return Mono.error(new IllegalArgumentException("已达兑换上限"));
                                }
                                return Mono.just(product);
                            });
                })
                // 步骤5: 验证收货地址（实物商品）
                .flatMap(product -> {
                    // Only physical products need an address; for virtual ones whatever address
                    // was sent is still stored on the order unchecked.
                    if (MallProduct.ProductType.PHYSICAL == product.getSpec().getProductType()) {
                        if (!isValidShippingAddress(request.shippingAddress())) {
                            return Mono.error(new IllegalArgumentException("收货地址不完整"));
                        }
                    }
                    return Mono.just(product);
                })
                .flatMap(product -> validateReward(product).thenReturn(product))
                // 步骤6: 创建兑换订单后执行可重试的兑换流程
                .flatMap(product -> createOrder(username, product, request.shippingAddress())
                        .flatMap(order -> processExchange(order.getMetadata().getName())));
    }

    /**
     * Works from a fresh fetch, so it can run on any stored order, not only one just created.
     * Steps run strictly in order: stock, then points, then reward, then the final phase, and each
     * one returns the updated order that the next step reads its flag from. Only the three listed
     * exception types fail the order; any other error leaves it PROCESSING with its flags as they
     * are, and is logged so a later reconcile can resume.
     */
    private Mono<ExchangeOrder> processExchange(String orderName) {
        return client.fetch(ExchangeOrder.class, orderName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("兑换订单不存在")))
                .flatMap(order -> {
                    // Orders already COMPLETED, PENDING_SHIPMENT, FAILED or in any other phase are
                    // returned unchanged, which keeps a repeated reconcile from charging or
                    // rewarding twice.
                    if (order.getStatusOrDefault().getPhase() != ExchangeOrder.OrderPhase.PROCESSING) {
                        return Mono.just(order);
                    }
                    // The product is looked up again here, so cost, type and reward settings are
                    // the ones current at processing time, not at order creation.
                    return mallProductService.getProduct(order.getSpec().getProductName())
                            .switchIfEmpty(Mono.error(new IllegalArgumentException("商品不存在")))
                            .flatMap(product -> ensureStockReserved(order, product)
                                    .flatMap(updated -> ensurePointsDebited(updated, product))
                                    .flatMap(updated -> ensureRewardDelivered(updated, product))
                                    .flatMap(updated -> finishExchange(updated, product)));
                })
                .onErrorResume(error -> error instanceof MallProductServiceImpl.StockUnavailableException
                                || error instanceof MallProductServiceImpl.ExchangeLimitExceededException
                                || error instanceof WalletLedgerService.InsufficientFundsException,
                        error -> failBeforeReward(orderName, error).then(Mono.error(error)))
                .doOnSuccess(order -> log.info("兑换处理完成: orderName={}, phase={}",
                        orderName, order.getStatusOrDefault().getPhase()))
                .doOnError(error -> log.error("兑换处理暂未完成，将由协调器重试: orderName={}, error={}",
                        orderName, error.getMessage()));
    }

    /**
     * Same path as processExchange: on a half-finished order it resumes at the first step whose
     * flag is still false.
     */
    @Override
    public Mono<ExchangeOrder> reconcile(String name) {
        return processExchange(name);
    }

    /**
     * The key depends only on the order name, e.g. order exchangeorder-abc uses
     * "exchange:exchangeorder-abc", so every attempt for one order passes the same key, and
     * failBeforeReward releases with that same key.
     */
    private Mono<ExchangeOrder> ensureStockReserved(ExchangeOrder order, MallProduct product) {
        if (Boolean.TRUE.equals(order.getStatusOrDefault().getStockReserved())) {
            return Mono.just(order);
        }
        String reservationKey = "exchange:" + order.getMetadata().getName();
        return mallProductService.reserveStock(
                        product.getMetadata().getName(),
                        reservationKey,
                        order.getSpec().getUsername(),
                        product.getSpec().getExchangeLimit())
                .then(updateProcessingOrder(order.getMetadata().getName(),
                        status -> status.setStockReserved(true)));
    }

    /**
     * Runs only after stock is reserved, so an InsufficientFundsException here reaches
     * failBeforeReward while stockReserved is true, and that stock is released. The operation key
     * takes the form "exchange:<orderName>:debit".
     */
    private Mono<ExchangeOrder> ensurePointsDebited(ExchangeOrder order, MallProduct product) {
        if (Boolean.TRUE.equals(order.getStatusOrDefault().getPointsDebited())) {
            return Mono.just(order);
        }
        String orderName = order.getMetadata().getName();
        return walletService.spendPoints(
                        order.getSpec().getUsername(),
                        product.getSpec().getPointsCost(),
                        orderName,
                        "兑换商品: " + product.getSpec().getDisplayName(),
                        "exchange:" + orderName + ":debit")
                .then(updateProcessingOrder(orderName, status -> status.setPointsDebited(true)));
    }

    /**
     * Physical products have nothing to deliver here, but the flag is still set to true so every
     * order reaches finishExchange the same way.
     */
    private Mono<ExchangeOrder> ensureRewardDelivered(ExchangeOrder order, MallProduct product) {
        if (Boolean.TRUE.equals(order.getStatusOrDefault().getRewardDelivered())) {
            return Mono.just(order);
        }
        String orderName = order.getMetadata().getName();
        Mono<Void> reward = MallProduct.ProductType.VIRTUAL == product.getSpec().getProductType()
                ? deliverVirtualReward(
                        order.getSpec().getUsername(), product, "exchange:" + orderName + ":reward")
                : Mono.empty();
        return reward.then(updateProcessingOrder(orderName, status -> status.setRewardDelivered(true)));
    }

    /**
     * Virtual orders end COMPLETED with a completion time; physical ones move to PENDING_SHIPMENT
     * and wait for shipOrder. failureReason is cleared in both cases.
     */
    private Mono<ExchangeOrder> finishExchange(ExchangeOrder order, MallProduct product) {
        return updateProcessingOrder(order.getMetadata().getName(), status -> {
            if (MallProduct.ProductType.VIRTUAL == product.getSpec().getProductType()) {
                status.setPhase(ExchangeOrder.OrderPhase.COMPLETED);
                status.setCompletedAt(Instant.now());
            } else {
                status.setPhase(ExchangeOrder.OrderPhase.PENDING_SHIPMENT);
            }
            status.setFailureReason(null);
        });
    }

    /**
     * If the order can no longer be found, the original error is passed on instead of a not-found
     * error. Stock is released only when the flag says it was reserved, so an error thrown by
     * reserveStock itself releases nothing. Points are not refunded here.
     */
    private Mono<ExchangeOrder> failBeforeReward(String orderName, Throwable error) {
        return client.fetch(ExchangeOrder.class, orderName)
                .switchIfEmpty(Mono.error(error))
                .flatMap(order -> {
                    Mono<?> release = Boolean.TRUE.equals(order.getStatusOrDefault().getStockReserved())
                            ? mallProductService.releaseStock(order.getSpec().getProductName(),
                                    "exchange:" + orderName, order.getSpec().getUsername())
                            : Mono.empty();
                    // The write goes through updateProcessingOrder, so an order that has already
                    // left PROCESSING is not turned into FAILED.
                    return release.then(updateProcessingOrder(orderName, status -> {
                        status.setStockReserved(false);
                        status.setPhase(ExchangeOrder.OrderPhase.FAILED);
                        status.setFailureReason(error.getMessage());
                    }));
                });
    }

    /**
     * Mono.defer makes each retry fetch the order again, so the updater is applied to the newest
     * version and not to the copy that lost the conflict.
     */
    private Mono<ExchangeOrder> updateProcessingOrder(
            String orderName, Consumer<ExchangeOrder.ExchangeOrderStatus> updater) {
        return Mono.defer(() -> client.fetch(ExchangeOrder.class, orderName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("兑换订单不存在")))
                .flatMap(latest -> {
                    // A phase other than PROCESSING means another run has already finished or
                    // failed the order; it is returned without a write.
                    if (latest.getStatusOrDefault().getPhase() != ExchangeOrder.OrderPhase.PROCESSING) {
                        return Mono.just(latest);
                    }
                    updater.accept(latest.getStatusOrDefault());
                    // Only OptimisticLockingFailureException triggers a retry; once retries run
                    // out, the last conflict itself is rethrown rather than Reactor's
                    // retry-exhausted wrapper.
                    return client.update(latest);
                }))
                .retryWhen(Retry.backoff(MAX_RETRY_ATTEMPTS, RETRY_BACKOFF)
                        .filter(OptimisticLockingFailureException.class::isInstance)
                        .onRetryExhaustedThrow((spec, signal) -> signal.failure()));
    }

    /**
     * The key ends in ":reward" and is derived from the order name, so a rerun after a failed flag
     * write passes the same key to the coupon, membership or wallet service.
     */
    private Mono<Void> deliverVirtualReward(String username, MallProduct product, String operationKey) {
        MallProduct.RewardType rewardType = product.getSpec().getRewardType();
        String rewardValue = product.getSpec().getRewardValue();
        // validateReward rejects this configuration at creation, but the product is read again at
        // processing time; here it only logs, returns empty, and the reward flag is still set.
        if (rewardType == null || !StringUtils.hasText(rewardValue)) {
            log.warn("虚拟物品奖励配置不完整: productName={}", product.getMetadata().getName());
            return Mono.empty();
        }
        return switch (rewardType) {
            // rewardValue is used directly as the coupon name.
            case COUPON -> couponService.claimCoupon(rewardValue, username, operationKey)
                    .doOnSuccess(coupon -> log.info("发放优惠券: username={}, couponName={}", username, rewardValue))
                    .then();
            case MEMBERSHIP_DAYS -> {
                // "30" gives 30 days; "abc", "0" or "-5" give a value of 0 or less, so no
                // membership is granted and the step still counts as done.
                int days = parseIntSafe(rewardValue, 0);
                yield days > 0 ? membershipService.extendMembership(username, days, operationKey)
                        .doOnSuccess(m -> log.info("延长会员: username={}, days={}", username, days))
                        .then() : Mono.empty();
            }
            case POINTS -> {
                int points = parseIntSafe(rewardValue, 0);
                // Credits points under the type label "gift"; a value that does not parse gives 0
                // and grants nothing.
                yield points > 0 ? walletService.addPoints(username, points, "gift", "兑换奖励积分", operationKey)
                        .doOnSuccess(w -> log.info("发放积分: username={}, points={}", username, points))
                        .then() : Mono.empty();
            }
        };
    }

    /**
     * Checks only virtual products. COUPON accepts any non-blank value, while MEMBERSHIP_DAYS and
     * POINTS need a positive integer, so POINTS with value "0" or "ten" is rejected before any
     * order exists.
     */
    private Mono<Void> validateReward(MallProduct product) {
        if (MallProduct.ProductType.VIRTUAL != product.getSpec().getProductType()) {
            return Mono.empty();
        }
        MallProduct.RewardType rewardType = product.getSpec().getRewardType();
        String rewardValue = product.getSpec().getRewardValue();
        if (rewardType == null || !StringUtils.hasText(rewardValue)) {
            return Mono.error(new IllegalStateException("虚拟物品奖励配置不完整"));
        }
        if ((rewardType == MallProduct.RewardType.MEMBERSHIP_DAYS
                || rewardType == MallProduct.RewardType.POINTS)
                && parseIntSafe(rewardValue, 0) <= 0) {
            return Mono.error(new IllegalStateException("虚拟物品奖励数值必须大于0"));
        }
        return Mono.empty();
    }

    /**
     * 创建兑换订单
     */
    private Mono<ExchangeOrder> createOrder(String username, MallProduct product,
                                            ExchangeOrder.ShippingAddress shippingAddress) {
        // With generateName the store builds the final name from the "exchangeorder-" prefix;
        // createExchange reads that name back from the returned order.
        ExchangeOrder order = new ExchangeOrder();
        order.setMetadata(new Metadata());
        order.getMetadata().setGenerateName("exchangeorder-");

        ExchangeOrder.ExchangeOrderSpec spec = new ExchangeOrder.ExchangeOrderSpec();
        spec.setOrderNo(generateOrderNo());
        spec.setUsername(username);
        spec.setProductName(product.getMetadata().getName());
        spec.setProductDisplayName(product.getSpec().getDisplayName());
        spec.setProductType(product.getSpec().getProductType());
        // Records the cost at creation time, while ensurePointsDebited debits the product's cost
        // as read at processing time.
        spec.setPointsSpent(product.getSpec().getPointsCost());
        spec.setShippingAddress(shippingAddress);
        order.setSpec(spec);

        ExchangeOrder.ExchangeOrderStatus status = new ExchangeOrder.ExchangeOrderStatus();
        // All three flags start false, so the first processExchange run performs every step.
        status.setPhase(ExchangeOrder.OrderPhase.PROCESSING);
        status.setStockReserved(false);
        status.setPointsDebited(false);
        status.setRewardDelivered(false);
        order.setStatus(status);

        return client.create(order);
    }

    /**
     * 生成订单号
     */
    private String generateOrderNo() {
        // The result is "EX", the current epoch milliseconds, then a four-digit number from 1000
        // to 9999, e.g. millis 1234567890123 and 4321 give "EX12345678901234321".
        long timestamp = System.currentTimeMillis();
        int random = new Random().nextInt(9000) + 1000;
        return "EX" + timestamp + random;
    }

    /**
     * 检查兑换上限
     */
    private Mono<Boolean> checkExchangeLimit(String username, String productName, Integer exchangeLimit) {
        // Counts every order of this user for this product except FAILED ones, so PROCESSING and
        // shipped orders count too. With limit 2, one COMPLETED and one PROCESSING order give
        // count 2, and 2 < 2 is false, so the request is rejected.
        if (exchangeLimit == null || exchangeLimit <= 0) {
            return Mono.just(true); // 无限制
        }

        return listUserOrders(username)
                .filter(order -> productName.equals(order.getSpec().getProductName()))
                .filter(order -> order.getStatus() == null ||
                        order.getStatus().getPhase() != ExchangeOrder.OrderPhase.FAILED)
                .count()
                .map(count -> count < exchangeLimit);
    }

    /**
     * 验证收货地址完整性
     */
    private boolean isValidShippingAddress(ExchangeOrder.ShippingAddress address) {
        // All six fields must contain non-whitespace text; a single blank field makes the address
        // invalid.
        if (address == null) {
            return false;
        }
        return StringUtils.hasText(address.getRecipientName()) &&
                StringUtils.hasText(address.getPhone()) &&
                StringUtils.hasText(address.getProvince()) &&
                StringUtils.hasText(address.getCity()) &&
                StringUtils.hasText(address.getDistrict()) &&
                StringUtils.hasText(address.getAddress());
    }

    @Override
    public Flux<ExchangeOrder> listOrders(OrderQuery query) {
        // Only one field query is sent to the store, chosen by priority: phase first, then product
        // type, then username. The other criteria are applied by the in-memory filter below.
        ListOptions.ListOptionsBuilder optionsBuilder = ListOptions.builder();

        if (query != null) {
            if (query.phase() != null) {
                optionsBuilder.fieldQuery(Queries.equal("status.phase", query.phase().name()));
            } else if (query.productType() != null) {
                optionsBuilder.fieldQuery(Queries.equal("spec.productType", query.productType().name()));
            } else if (StringUtils.hasText(query.username())) {
                optionsBuilder.fieldQuery(Queries.equal("spec.username", query.username()));
            }
        }

        ListOptions options = optionsBuilder.build();

        // The filter checks all three criteria again, including the one already queried, and
        // orders without a status never match a phase query. Results are sorted newest first, with
        // a missing creation time placed last.
        return client.listAll(ExchangeOrder.class, options, Sort.unsorted())
                .filter(order -> {
                    if (query == null) {
                        return true;
                    }
                    // 在内存中进行额外过滤
                    boolean matchPhase = query.phase() == null ||
                            (order.getStatus() != null && query.phase() == order.getStatus().getPhase());
                    boolean matchType = query.productType() == null ||
                            query.productType() == order.getSpec().getProductType();
                    boolean matchUser = !StringUtils.hasText(query.username()) ||
                            query.username().equals(order.getSpec().getUsername());
                    return matchPhase && matchType && matchUser;
                })
                .sort(Comparator.comparing(
                        o -> o.getMetadata().getCreationTimestamp(),
                        Comparator.nullsLast(Comparator.reverseOrder())));
    }

    /**
     * Also used by checkExchangeLimit, which only needs the count, so the sort has no effect on
     * that result.
     */
    @Override
    public Flux<ExchangeOrder> listUserOrders(String username) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.username", username))
                .build();

        return client.listAll(ExchangeOrder.class, options, Sort.unsorted())
                .sort(Comparator.comparing(
                        o -> o.getMetadata().getCreationTimestamp(),
                        Comparator.nullsLast(Comparator.reverseOrder())));
    }

    /**
     * Allowed only when the order's isPendingShipment check passes. On a conflict, retryWhen
     * subscribes the chain again starting at fetch; once retries run out, Reactor signals its
     * retry-exhausted error, unlike updateProcessingOrder.
     */
    @Override
    public Mono<ExchangeOrder> shipOrder(String name, ShipmentInfo shipment) {
        return client.fetch(ExchangeOrder.class, name)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("订单不存在")))
                .flatMap(order -> {
                    // 验证订单状态
                    if (!order.isPendingShipment()) {
                        return Mono.error(new IllegalArgumentException("订单状态不允许此操作"));
                    }

                    // 更新物流信息
                    order.getSpec().setShippingCompany(shipment.shippingCompany());
                    // The carrier and tracking number are stored on the spec; the phase and ship
                    // time go on the status, and both are saved in one update.
                    order.getSpec().setTrackingNumber(shipment.trackingNumber());

                    // 更新订单状态
                    ExchangeOrder.ExchangeOrderStatus status = order.getStatusOrDefault();
                    status.setPhase(ExchangeOrder.OrderPhase.SHIPPED);
                    status.setShippedAt(Instant.now());

                    log.info("订单发货: name={}, shippingCompany={}, trackingNumber={}",
                            name, shipment.shippingCompany(), shipment.trackingNumber());

                    return client.update(order);
                })
                .retryWhen(Retry.backoff(MAX_RETRY_ATTEMPTS, RETRY_BACKOFF)
                        .filter(e -> e instanceof OptimisticLockingFailureException)
                        .doBeforeRetry(signal ->
                                log.warn("发货操作乐观锁冲突，重试第 {} 次: name={}", signal.totalRetries() + 1, name)));
    }

    /**
     * An order owned by another user gets the same not-found error as a missing order, so the two
     * cases give the same response. Only an order passing isShipped can be completed here.
     */
    @Override
    public Mono<ExchangeOrder> confirmReceipt(String username, String orderName) {
        return client.fetch(ExchangeOrder.class, orderName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("订单不存在")))
                .flatMap(order -> {
                    // 验证用户权限
                    if (!username.equals(order.getSpec().getUsername())) {
                        return Mono.error(new IllegalArgumentException("订单不存在"));
                    }

                    // 验证订单状态
                    if (!order.isShipped()) {
                        return Mono.error(new IllegalArgumentException("订单状态不允许此操作"));
                    }

                    // 更新订单状态
                    ExchangeOrder.ExchangeOrderStatus status = order.getStatusOrDefault();
                    status.setPhase(ExchangeOrder.OrderPhase.COMPLETED);
                    status.setCompletedAt(Instant.now());

                    log.info("确认收货: orderName={}, username={}", orderName, username);

                    return client.update(order);
                })
                .retryWhen(Retry.backoff(MAX_RETRY_ATTEMPTS, RETRY_BACKOFF)
                        .filter(e -> e instanceof OptimisticLockingFailureException)
                        .doBeforeRetry(signal ->
                                log.warn("确认收货乐观锁冲突，重试第 {} 次: orderName={}", signal.totalRetries() + 1, orderName)));
    }

    /**
     * No phase or ownership check is made, so this sets COMPLETED and a new completion time on an
     * order in any phase.
     */
    @Override
    public Mono<ExchangeOrder> completeOrder(String name) {
        return client.fetch(ExchangeOrder.class, name)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("订单不存在")))
                .flatMap(order -> {
                    ExchangeOrder.ExchangeOrderStatus status = order.getStatusOrDefault();
                    status.setPhase(ExchangeOrder.OrderPhase.COMPLETED);
                    status.setCompletedAt(Instant.now());

                    log.info("完成订单: name={}", name);

                    return client.update(order);
                })
                .retryWhen(Retry.backoff(MAX_RETRY_ATTEMPTS, RETRY_BACKOFF)
                        .filter(e -> e instanceof OptimisticLockingFailureException)
                        .doBeforeRetry(signal ->
                                log.warn("完成订单乐观锁冲突，重试第 {} 次: name={}", signal.totalRetries() + 1, name)));
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, blank, non-numeric and out-of-range
     * input such as "99999999999", so all of these return the default.
     */
    private int parseIntSafe(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
