/*
 * Creates, edits, lists and deletes mall products and keeps the stock counters in status in step
 * with spec.stock. createProduct starts status with nothing exchanged, so remaining stock equals
 * spec.stock. updateProduct derives remaining stock from a new spec.stock, and adjustStock derives
 * spec.stock from the new remaining stock, each using the exchanged total. reserveStock and
 * releaseStock are paired per-exchange operations: a reservation key kept in status makes each
 * idempotent, and they move one unit between remaining and exchanged while tracking a per-user
 * count for exchange limits. The stock-changing methods retry optimistic-lock conflicts.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.pro.extension.MallProduct;
import com.dravelor.knowsphere.pro.service.MallProductService;

import java.time.Duration;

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
 * 商城商品服务实现。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MallProductServiceImpl implements MallProductService {

    private final ReactiveExtensionClient client;

    @Override
    public Mono<MallProduct> createProduct(ProductCreateRequest request) {
        // The price is checked before anything is built; a null, zero or negative points cost is
        // rejected.
        if (request.pointsCost() == null || request.pointsCost() <= 0) {
            return Mono.error(new IllegalArgumentException("积分价格必须大于0"));
        }

        MallProduct product = new MallProduct();
        product.setMetadata(new Metadata());
        product.getMetadata().setGenerateName("mallproduct-");

        MallProduct.MallProductSpec spec = new MallProduct.MallProductSpec();
        spec.setDisplayName(request.displayName());
        spec.setDescription(request.description());
        spec.setCover(request.cover());
        spec.setProductType(request.productType());
        spec.setPointsCost(request.pointsCost());
        // A missing stock becomes 0, enabled defaults to true and sort order defaults to 0.
        spec.setStock(request.stock() != null ? request.stock() : 0);
        spec.setExchangeLimit(request.exchangeLimit());
        spec.setEnabled(request.enabled() != null ? request.enabled() : true);
        spec.setSortOrder(request.sortOrder() != null ? request.sortOrder() : 0);
        // 奖励类型和奖励值
        spec.setRewardType(request.rewardType());
        spec.setRewardValue(request.rewardValue());
        spec.setSpecifications(request.specifications());
        spec.setImages(request.images());
        spec.setShippingNotes(request.shippingNotes());

        product.setSpec(spec);

        // 初始化status
        MallProduct.MallProductStatus status = new MallProduct.MallProductStatus();
        // Nothing has been exchanged yet, so remaining stock equals spec stock; a stock of 0 marks
        // the product out of stock at once.
        status.setTotalExchanged(0);
        status.setRemainingStock(spec.getStock());
        status.setOutOfStock(spec.getStock() <= 0);
        product.setStatus(status);

        log.info("创建商品: displayName={}, productType={}, pointsCost={}, stock={}", request.displayName(),
            request.productType(), request.pointsCost(), request.stock());

        return client.create(product);
    }

    @Override
    public Mono<MallProduct> updateProduct(String name, ProductUpdateRequest request) {
        // This is a partial update: each field is applied only when the request carries it. The
        // display name changes only for non-blank text, while the other strings are applied
        // whenever they are non-null, so an empty description replaces the old one.
        return client.fetch(MallProduct.class, name)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("商品不存在: " + name)))
            .flatMap(product -> {
                MallProduct.MallProductSpec spec = product.getSpec();

                if (StringUtils.hasText(request.displayName())) {
                    spec.setDisplayName(request.displayName());
                }

                if (request.description() != null) {
                    spec.setDescription(request.description());
                }

                if (request.cover() != null) {
                    spec.setCover(request.cover());
                }

                if (request.productType() != null) {
                    spec.setProductType(request.productType());
                }

                if (request.pointsCost() != null) {
                    // A non-positive price aborts the whole update before anything is written,
                    // even though earlier fields were already set on the fetched copy.
                    if (request.pointsCost() <= 0) {
                        return Mono.error(new IllegalArgumentException("积分价格必须大于0"));
                    }
                    spec.setPointsCost(request.pointsCost());
                }

                if (request.stock() != null) {
                    spec.setStock(request.stock());
                    // 同步更新剩余库存
                    MallProduct.MallProductStatus status = product.getStatusOrDefault();
                    int totalExchanged = status.getTotalExchanged() != null ? status.getTotalExchanged() : 0;
                    // Remaining stock is the new total minus what was already exchanged, e.g.
                    // stock 10 with 4 exchanged leaves 6. Stock 3 with 4 exchanged gives -1, which
                    // is stored as 0 and flagged out of stock.
                    int newRemaining = request.stock() - totalExchanged;
                    status.setRemainingStock(Math.max(0, newRemaining));
                    status.setOutOfStock(newRemaining <= 0);
                }

                if (request.exchangeLimit() != null) {
                    spec.setExchangeLimit(request.exchangeLimit());
                }

                if (request.enabled() != null) {
                    spec.setEnabled(request.enabled());
                }

                if (request.sortOrder() != null) {
                    spec.setSortOrder(request.sortOrder());
                }

                // 更新奖励类型和奖励值
                if (request.rewardType() != null) {
                    spec.setRewardType(request.rewardType());
                }

                if (request.rewardValue() != null) {
                    spec.setRewardValue(request.rewardValue());
                }

                if (request.specifications() != null) {
                    spec.setSpecifications(request.specifications());
                }

                if (request.images() != null) {
                    spec.setImages(request.images());
                }

                if (request.shippingNotes() != null) {
                    spec.setShippingNotes(request.shippingNotes());
                }

                log.info("更新商品: name={}", name);

                return client.update(product);
            });
    }

    @Override
    public Mono<Void> deleteProduct(String name) {
        // A missing product is an error rather than a silent no-op; on success the result
        // completes empty.
        return client.fetch(MallProduct.class, name)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("商品不存在: " + name)))
            .flatMap(product -> {
                log.info("删除商品: name={}, displayName={}", name, product.getSpec().getDisplayName());
                return client.delete(product);
            })
            .then();
    }

    @Override
    public Flux<MallProduct> listProducts(ProductQuery query) {
        // Type and enabled filters go to the store as field queries, while the keyword filter runs
        // in memory on the listed products.
        ListOptions.ListOptionsBuilder optionsBuilder = ListOptions.builder();

        // 设置字段查询条件
        if (query != null) {
            // Product type and enabled are ANDed when both are given.
            if (query.productType() != null) {
                optionsBuilder.andQuery(Queries.equal("spec.productType", query.productType().name()));
            }
            if (query.enabled() != null) {
                // enabled is matched as the string form of the boolean, "true" or "false".
                optionsBuilder.andQuery(Queries.equal("spec.enabled", String.valueOf(query.enabled())));
            }
        }

        ListOptions options = optionsBuilder.build();

        return client.listAll(MallProduct.class, options, Sort.unsorted())
            .filter(product -> {
                // 过滤关键词
                if (query != null && StringUtils.hasText(query.keyword())) {
                    String keyword = query.keyword().toLowerCase();
                    String displayName = product.getSpec().getDisplayName();
                    String description = product.getSpec().getDescription();
                    boolean matchName = displayName != null && displayName.toLowerCase().contains(keyword);
                    boolean matchDesc = description != null && description.toLowerCase().contains(keyword);
                    return matchName || matchDesc;
                }
                return true;
            });
    }

    @Override
    public Mono<MallProduct> getProduct(String name) {
        return client.fetch(MallProduct.class, name);
    }

    @Override
    public Mono<MallProduct> adjustStock(String name, int adjustment, String reason) {
        return client.fetch(MallProduct.class, name)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("商品不存在: " + name)))
            .flatMap(product -> {
                MallProduct.MallProductStatus status = product.getStatusOrDefault();

                int currentStock = status.getRemainingStock() != null ? status.getRemainingStock() : 0;
                // Applies a signed delta to remaining stock, e.g. remaining 5 with adjustment -2
                // gives 3, while -6 would give -1 and is rejected.
                int newStock = currentStock + adjustment;

                if (newStock < 0) {
                    return Mono.error(new IllegalArgumentException(
                        "库存不足，当前库存: " + currentStock + ", 调整数量: " + adjustment));
                }

                status.setRemainingStock(newStock);
                status.setOutOfStock(newStock <= 0);

                // 同步更新spec.stock
                MallProduct.MallProductSpec spec = product.getSpec();
                int totalExchanged = status.getTotalExchanged() != null ? status.getTotalExchanged() : 0;
                // spec.stock is rebuilt as remaining plus exchanged, e.g. remaining 3 with 4
                // exchanged makes stock 7.
                spec.setStock(newStock + totalExchanged);

                log.info("调整库存: name={}, adjustment={}, reason={}, newStock={}",
                    name, adjustment, reason, newStock);

                return client.update(product);
            })
            .retryWhen(Retry.backoff(3, Duration.ofMillis(100))
                .filter(e -> e instanceof OptimisticLockingFailureException)
                .doBeforeRetry(signal -> log.warn("库存调整乐观锁冲突，重试第 {} 次: name={}", signal.totalRetries() + 1, name)));
    }

    @Override
    public Mono<MallProduct> reserveStock(String name, String reservationKey, String username, Integer exchangeLimit) {
        if (!StringUtils.hasText(reservationKey)) {
            return Mono.error(new IllegalArgumentException("库存预留键不能为空"));
        }

        // Mono.defer makes each retry run a fresh fetch, so the checks below see the status
        // written by the conflicting update.
        return Mono.defer(() -> client.fetch(MallProduct.class, name)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("商品不存在: " + name)))
            .flatMap(product -> {
                MallProduct.MallProductStatus status = product.getStatusOrDefault();

                // A key that is already present means this reservation was applied before, so the
                // product is returned unchanged and no second unit is taken.
                if (status.getStockReservationKeys().contains(reservationKey)) {
                    return Mono.just(product);
                }

                int userCount = status.getUserExchangeCounts().getOrDefault(username, 0);
                // A null or non-positive limit means no limit; otherwise a user whose count has
                // reached the limit is refused, e.g. limit 2 with count 2.
                if (exchangeLimit != null && exchangeLimit > 0 && userCount >= exchangeLimit) {
                    return Mono.error(new ExchangeLimitExceededException(name));
                }

                int remaining = status.getRemainingStock();
                if (remaining <= 0) {
                    return Mono.error(new StockUnavailableException(name));
                }

                // All status changes go out in one update: the key, the user's count plus one, one
                // unit moved from remaining to exchanged, and the out-of-stock flag, e.g.
                // remaining 1 becomes 0 and out of stock.
                status.getStockReservationKeys().add(reservationKey);
                status.getUserExchangeCounts().put(username, userCount + 1);
                status.setRemainingStock(remaining - 1);
                status.setTotalExchanged(status.getTotalExchanged() + 1);
                status.setOutOfStock((remaining - 1) <= 0);

                return client.update(product);
            }))
            .retryWhen(Retry.backoff(3, Duration.ofMillis(100))
                .filter(throwable -> throwable instanceof OptimisticLockingFailureException)
                .onRetryExhaustedThrow((retrySpec, retrySignal) -> retrySignal.failure()));
    }

    @Override
    public Mono<MallProduct> releaseStock(String name, String reservationKey, String username) {
        if (!StringUtils.hasText(reservationKey)) {
            return Mono.error(new IllegalArgumentException("库存预留键不能为空"));
        }

        return Mono.defer(() -> client.fetch(MallProduct.class, name)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("商品不存在: " + name)))
            .flatMap(product -> {
                MallProduct.MallProductStatus status = product.getStatusOrDefault();
                // Removing the key doubles as the idempotence check: an unknown or already
                // released key returns the product unchanged.
                if (!status.getStockReservationKeys().remove(reservationKey)) {
                    return Mono.just(product);
                }

                int userCount = status.getUserExchangeCounts().getOrDefault(username, 0);
                // A count of one or less removes the user's entry instead of storing zero.
                if (userCount <= 1) {
                    status.getUserExchangeCounts().remove(username);
                } else {
                    status.getUserExchangeCounts().put(username, userCount - 1);
                }
                status.setRemainingStock(status.getRemainingStock() + 1);
                // Exchanged is clamped at zero, and the out-of-stock flag is cleared because a
                // unit has just returned to remaining stock.
                status.setTotalExchanged(Math.max(0, status.getTotalExchanged() - 1));
                status.setOutOfStock(false);

                return client.update(product);
            }))
            .retryWhen(Retry.backoff(3, Duration.ofMillis(100))
                .filter(throwable -> throwable instanceof OptimisticLockingFailureException)
                .onRetryExhaustedThrow((retrySpec, retrySignal) -> retrySignal.failure()));
    }

    /**
     * Thrown by reserveStock when the user has reached the exchange limit; as an
     * IllegalStateException it is also caught by handlers for that type.
     */
    public static class ExchangeLimitExceededException extends IllegalStateException {

        public ExchangeLimitExceededException(String productName) {
            super("已达兑换上限: " + productName);
        }
    }

    /**
     * Thrown by reserveStock when the product has no remaining stock.
     */
    public static class StockUnavailableException extends IllegalStateException {

        public StockUnavailableException(String productName) {
            super("商品已兑完: " + productName);
        }
    }

    @Override
    public Mono<Boolean> checkStock(String name) {
        // True only when remaining stock is set and positive; a missing product yields false
        // rather than an error.
        return client.fetch(MallProduct.class, name)
            .map(product -> {
                MallProduct.MallProductStatus status = product.getStatusOrDefault();
                return status.getRemainingStock() != null && status.getRemainingStock() > 0;
            })
            .defaultIfEmpty(false);
    }
}
