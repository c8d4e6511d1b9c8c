/*
 * Routes wallet balance and points operations to the ledger service, giving each one an operation
 * key that is either passed in, built from an order name, or randomly generated. Every points
 * operation, and card redemption of points, first checks the "points-basic" feature gate and fails
 * when it is off. Card redemption finds the card by code, claims it by updating its status with
 * optimistic-lock retries, then credits balance or points under a key fixed for that card.
 * Read-only helpers list transactions page by page and compare stored balances without creating a
 * wallet.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.RechargeCard;
import com.dravelor.knowsphere.core.extension.UserWallet;
import com.dravelor.knowsphere.core.extension.WalletTransaction;
import com.dravelor.knowsphere.core.repository.WalletRepository;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.core.service.internal.WalletLedgerService;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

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
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

@Slf4j
@Service
@RequiredArgsConstructor
public class WalletServiceImpl implements WalletService {

    private final ReactiveExtensionClient client;
    private final FeatureGate featureGate;
    private final WalletRepository walletRepository;
    private final WalletLedgerService walletLedgerService;

    /**
     * Gates every points mutation in this class; if the gate's Mono completes empty, the calling
     * chain completes empty too, because flatMap never runs.
     */
    private Mono<Boolean> isPointsEnabled() {
        return featureGate.isFullyEnabled("points-basic");
    }

    @Override
    public Mono<UserWallet> getWallet(String username) {
        return walletRepository.get(username);
    }

    @Override
    public Mono<UserWallet> getOrCreateWallet(String username) {
        return walletRepository.getOrCreate(username);
    }

    @Override
    public Mono<UserWallet> rechargeBalance(String username, BigDecimal amount, String remark) {
        // Without a caller key, each call gets a fresh random key, so two identical recharges
        // carry different keys.
        return rechargeBalance(username, amount, remark, randomOperationKey("recharge"));
    }

    @Override
    public Mono<UserWallet> rechargeBalance(String username, BigDecimal amount, String remark, String operationKey) {
        // Recharges pass no order name and no card name, unlike card redemption, which fills the
        // card slot.
        return walletLedgerService.creditBalance(username, amount, "recharge", null, null, remark, operationKey, true);
    }

    @Override
    public Mono<UserWallet> creditBalance(String username, BigDecimal amount, String transactionType,
                                          String orderName, String remark) {
        // The key comes from the order when one is named, e.g. type "reward" and order " o1 " give
        // "order:o1:credit-reward", so repeated calls for one order share a key.
        return creditBalance(
            username,
            amount,
            transactionType,
            orderName,
            remark,
            orderOperationKey("credit-" + transactionType, orderName)
        );
    }

    @Override
    public Mono<UserWallet> creditBalance(String username, BigDecimal amount, String transactionType,
                                          String orderName, String remark, String operationKey) {
        return walletLedgerService.creditBalance(username, amount, transactionType, orderName, null, remark, operationKey, true);
    }

    @Override
    public Mono<UserWallet> rechargeByCard(String username, String cardCode) {
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.code", cardCode))
            .build();

        // Only the first card with a matching code is used; claimOrResumeCard then re-fetches it
        // by name, so the status it checks is the stored one rather than the listed copy.
        return client.listAll(RechargeCard.class, options, null)
            .next()
            .switchIfEmpty(Mono.error(new IllegalArgumentException("卡密不存在")))
            .flatMap(card -> claimOrResumeCard(card.getMetadata().getName(), username))
            .flatMap(card -> "balance".equals(card.getSpec().getType())
                ? rechargeBalanceByCard(username, card)
                : rechargePointsByCard(username, card)
            );
    }

    // Marks the card as used by this user; a card already used by the same user is passed on again
    // so an interrupted redemption can be resumed.
    private Mono<RechargeCard> claimOrResumeCard(String cardName, String username) {
        // defer makes every retry fetch the card again, so each attempt sees the latest version
        // instead of resubmitting a stale one.
        return Mono.defer(() -> client.fetch(RechargeCard.class, cardName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("卡密不存在")))
                .flatMap(card -> {
                    RechargeCard.RechargeCardStatus status = card.getStatusOrDefault();
                    // A card this user already used is returned without another update, so the
                    // credit can run again under the same card key; any other user gets the same
                    // error as an unavailable card.
                    if ("used".equals(status.getPhase())) {
                        return Objects.equals(username, status.getUsedBy())
                            ? Mono.just(card)
                            : Mono.error(new IllegalStateException("卡密已使用或已过期"));
                    }
                    // Checked only after the used phase, so a card this user already claimed can
                    // still be resumed even if it no longer counts as available.
                    if (!card.isAvailable()) {
                        return Mono.error(new IllegalStateException("卡密已使用或已过期"));
                    }

                    // The status is changed on the fetched object and written back; a concurrent
                    // claim makes the update fail with OptimisticLockingFailureException, which
                    // triggers the retry below.
                    status.setPhase("used");
                    status.setUsedBy(username);
                    status.setUsedAt(Instant.now());
                    return client.update(card);
                }))
            .retryWhen(Retry.backoff(5, Duration.ofMillis(40))
                .filter(OptimisticLockingFailureException.class::isInstance)
                .onRetryExhaustedThrow((spec, signal) -> signal.failure())
            );
    }

    private Mono<UserWallet> rechargeBalanceByCard(String username, RechargeCard card) {
        String cardName = card.getMetadata().getName();
        // The key "recharge-card:<name>" is the same on a first claim and a resumed one, and the
        // card name goes in the slot that plain recharges leave null.
        return walletLedgerService.creditBalance(
            username,
            card.getSpec().getAmount(),
            "redeem",
            null,
            cardName,
            "卡密充值",
            "recharge-card:" + cardName,
            true
        );
    }

    private Mono<UserWallet> rechargePointsByCard(String username, RechargeCard card) {
        // The gate is checked after the card has already been claimed, so a disabled gate surfaces
        // as an error from this step.
        return isPointsEnabled()
            .flatMap(enabled -> {
                if (!enabled) {
                    return Mono.error(new IllegalStateException("积分系统已关闭"));
                }
                String cardName = card.getMetadata().getName();
                return walletLedgerService.addPoints(
                    username,
                    card.getSpec().getPoints(),
                    "redeem",
                    "卡密充值",
                    "recharge-card:" + cardName
                );
            });
    }

    @Override
    public Mono<UserWallet> spendBalance(String username, BigDecimal amount, String orderName, String remark) {
        // Same order-based key scheme as creditBalance, e.g. order "o7" gives
        // "order:o7:spend-balance".
        return spendBalance(username, amount, orderName, remark, orderOperationKey("spend-balance", orderName));
    }

    @Override
    public Mono<UserWallet> spendBalance(String username, BigDecimal amount, String orderName, String remark, String operationKey) {
        return walletLedgerService.spendBalance(username, amount, orderName, remark, operationKey);
    }

    @Override
    public Mono<UserWallet> refundBalance(String username, BigDecimal amount, String orderName, String remark) {
        return refundBalance(username, amount, orderName, remark, orderOperationKey("refund-balance", orderName));
    }

    @Override
    public Mono<UserWallet> refundBalance(String username, BigDecimal amount, String orderName, String remark, String operationKey) {
        return walletLedgerService.refundBalance(username, amount, orderName, remark, operationKey);
    }

    @Override
    public Mono<UserWallet> addPoints(String username, Integer points, String remark) {
        // Points added without a type are recorded as "gift".
        return addPoints(username, points, "gift", remark);
    }

    @Override
    public Mono<UserWallet> addPoints(String username, Integer points, String transactionType, String remark) {
        // No order exists for point grants, so the key is always random, e.g.
        // "adhoc:add-points-gift:<uuid>".
        return addPoints(username, points, transactionType, remark, randomOperationKey("add-points-" + transactionType));
    }

    @Override
    public Mono<UserWallet> addPoints(String username, Integer points, String transactionType,
                                      String remark, String operationKey) {
        return isPointsEnabled()
            .flatMap(enabled -> {
                if (!enabled) {
                    return Mono.error(new IllegalStateException("积分系统已关闭"));
                }
                return walletLedgerService.addPoints(username, points, transactionType, remark, operationKey);
            });
    }

    @Override
    public Mono<UserWallet> spendPoints(String username, Integer points, String orderName, String remark) {
        return spendPoints(username, points, orderName, remark, orderOperationKey("spend-points", orderName));
    }

    @Override
    public Mono<UserWallet> spendPoints(String username, Integer points, String orderName, String remark, String operationKey) {
        return isPointsEnabled()
            .flatMap(enabled -> {
                if (!enabled) {
                    return Mono.error(new IllegalStateException("积分系统已关闭"));
                }
                // The gate is checked again here, so the five-argument overload is gated even when
                // called directly.
                return walletLedgerService.spendPoints(username, points, orderName, remark, operationKey);
            });
    }

    @Override
    public Mono<UserWallet> reserveBalance(String username, BigDecimal amount, String operationKey, String remark) {
        // This interface takes operationKey before remark, while the ledger takes remark first;
        // the arguments are swapped here on purpose.
        return walletLedgerService.reserveBalance(username, amount, remark, operationKey);
    }

    @Override
    public Mono<UserWallet> releaseReservedBalance(String username, BigDecimal amount, String operationKey, String remark) {
        return walletLedgerService.releaseReservedBalance(username, amount, remark, operationKey);
    }

    @Override
    public Mono<UserWallet> spendReservedBalance(String username, BigDecimal amount, String operationKey, String remark) {
        return walletLedgerService.spendReservedBalance(username, amount, remark, operationKey);
    }

    @Override
    public Flux<WalletTransaction> listTransactions(String username, int page, int size) {
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.username", username))
            .build();

        // Sorted newest first by transaction time, so page boundaries follow that order.
        PageRequestImpl pageRequest = PageRequestImpl.of(page, size,
            Sort.by(
                Sort.Order.desc("spec.transactionAt")
            )
        );

        // Only the items of the requested page are emitted; the total count in the result is
        // dropped.
        return client.listBy(WalletTransaction.class, options, pageRequest)
            .flatMapMany(result -> Flux.fromIterable(result.getItems()));
    }

    @Override
    public Mono<Boolean> hasEnoughBalance(String username, BigDecimal amount) {
        // A null, zero or negative amount answers false without reading the wallet.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            return Mono.just(false);
        }
        // Uses get rather than getOrCreate, so checking a user with no wallet answers false and
        // creates nothing.
        return walletRepository.get(username)
            .map(wallet -> wallet.getSpec().getBalance().compareTo(amount) >= 0)
            .defaultIfEmpty(false);
    }

    @Override
    public Mono<Boolean> hasEnoughPoints(String username, Integer points) {
        // Same rule for points: null, zero or negative gives false before any lookup.
        if (points == null || points <= 0) {
            return Mono.just(false);
        }
        return walletRepository.get(username)
            .map(wallet -> wallet.getSpec().getPoints() >= points)
            .defaultIfEmpty(false);
    }

    private String orderOperationKey(String operation, String orderName) {
        // The order name is trimmed, so " o1" and "o1" map to the same key; a null or blank name
        // falls back to a random key.
        return StringUtils.hasText(orderName)
            ? "order:" + orderName.trim() + ":" + operation
            : randomOperationKey(operation);
    }

    private String randomOperationKey(String operation) {
        // The "adhoc:" prefix keeps random keys apart from "order:" keys, and the UUID makes each
        // one unique per call.
        return "adhoc:" + operation + ":" + UUID.randomUUID();
    }
}
