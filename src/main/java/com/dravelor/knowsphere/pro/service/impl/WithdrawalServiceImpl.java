/*
 * Manages a withdrawal as a stored object that moves through phases. The happy path is reserving,
 * then pending, approved, completing and completed; the rejection path is pending, rejecting,
 * rejected; and reserving can also end in failed. Each step that touches the wallet first saves an
 * intermediate phase. It then calls the wallet with a key built from the withdrawal name and the
 * step, and only then moves to the final phase through transition, so reconcile can resume a step
 * that stopped partway. Every phase write re-fetches the latest object and retries on
 * optimistic-lock conflicts. After a completion, the distributor's withdrawn total is rebuilt from
 * all of that user's completed withdrawals.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.core.service.internal.WalletLedgerService;
import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.extension.Withdrawal;
import com.dravelor.knowsphere.pro.service.DistributorService;
import com.dravelor.knowsphere.pro.service.WithdrawalService;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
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
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 提现服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class WithdrawalServiceImpl implements WithdrawalService {

    private final ReactiveExtensionClient client;
    private final FeatureConfigService featureConfigService;
    private final DistributorService distributorService;
    private final WalletService walletService;
    /**
     * Five retries after the first attempt allow up to six tries. Reactor's backoff starts near 40
     * ms, grows exponentially and adds jitter.
     */
    private static final int MAX_CONFLICT_RETRIES = 5;
    private static final Duration CONFLICT_RETRY_BACKOFF = Duration.ofMillis(40);

    @Override
    public Mono<Withdrawal> apply(WithdrawRequest request) {
        // Each check returns an error Mono instead of throwing, so the caller only sees the
        // failure on subscription. Checks run in order and the first failure wins.
        if (!StringUtils.hasText(request.username())) {
            return Mono.error(new IllegalArgumentException("用户名不能为空"));
        }
        if (request.amount() == null || request.amount().compareTo(BigDecimal.ZERO) <= 0) {
            return Mono.error(new IllegalArgumentException("提现金额必须大于0"));
        }
        if (!StringUtils.hasText(request.withdrawMethod())) {
            return Mono.error(new IllegalArgumentException("提现方式不能为空"));
        }
        if (!StringUtils.hasText(request.accountInfo())) {
            return Mono.error(new IllegalArgumentException("账户信息不能为空"));
        }

        // A missing distributor and one that is not approved both end as NotDistributorException.
        // The second switchIfEmpty is needed because filter turns a rejected distributor into an
        // empty Mono.
        return distributorService.getByUsername(request.username())
                .switchIfEmpty(Mono.error(new NotDistributorException(request.username())))
                .filter(Distributor::isApproved)
                .switchIfEmpty(Mono.error(new NotDistributorException(request.username())))
                .flatMap(distributor -> getMinWithdrawAmount()
                        .flatMap(minAmount -> {
                            // Only a strictly smaller amount fails. With a minimum of 100, an
                            // amount of 99.99 errors and 100 passes.
                            if (request.amount().compareTo(minAmount) < 0) {
                                return Mono.error(new BelowMinWithdrawException(minAmount));
                            }
                            return Mono.just(distributor);
                        }))
                .flatMap(distributor -> createWithdrawal(request))
                .flatMap(withdrawal -> reserveAndActivate(withdrawal)
                        .onErrorResume(WalletLedgerService.InsufficientFundsException.class,
                                error -> markReservationFailed(withdrawal, error.getMessage())
                                        .then(Mono.error(new InsufficientBalanceException()))));
    }

    /**
     * Falls back to 100 only when the distribution config Mono is empty.
     */
    private Mono<BigDecimal> getMinWithdrawAmount() {
        return featureConfigService.getDistributionConfig()
                .map(config -> config.getMinWithdrawAmount())
                .defaultIfEmpty(BigDecimal.valueOf(100));
    }

    /**
     * generateName lets the server pick a unique name with this prefix. The reserve, release and
     * complete keys are derived from that name later.
     */
    private Mono<Withdrawal> createWithdrawal(WithdrawRequest request) {
        Withdrawal withdrawal = new Withdrawal();
        withdrawal.setMetadata(new Metadata());
        withdrawal.getMetadata().setGenerateName("withdrawal-");

        Withdrawal.WithdrawalSpec spec = new Withdrawal.WithdrawalSpec();
        spec.setUsername(request.username());
        spec.setAmount(request.amount());
        spec.setWithdrawMethod(request.withdrawMethod());
        spec.setAccountInfo(request.accountInfo());
        spec.setRemark(request.remark());
        withdrawal.setSpec(spec);

        Withdrawal.WithdrawalStatus status = new Withdrawal.WithdrawalStatus();
        // The initial phase is written in the same create call, so the record never exists without
        // a phase.
        status.setPhase("reserving");
        withdrawal.setStatus(status);

        return client.create(withdrawal)
                .doOnSuccess(w -> log.info("提现申请创建成功: username={}, amount={}", request.username(), request.amount()));
    }

    @Override
    public Mono<Withdrawal> approve(String name) {
        // defer makes each retry fetch the newest version instead of replaying a stale object. A
        // repeat approve of an approved record returns it unchanged. Only pending records can be
        // approved, and phaseOf treats a missing phase as pending.
        return Mono.defer(() -> client.fetch(Withdrawal.class, name)
                .switchIfEmpty(Mono.error(new WithdrawalNotFoundException(name)))
                .flatMap(withdrawal -> {
                    String phase = phaseOf(withdrawal);
                    if ("approved".equals(phase)) {
                        return Mono.just(withdrawal);
                    }
                    if (!"pending".equals(phase)) {
                        return Mono.error(new IllegalStateException("提现申请状态不是待审核"));
                    }

                    Withdrawal.WithdrawalStatus status = withdrawal.getStatusOrDefault();
                    status.setPhase("approved");
                    status.setApprovedAt(Instant.now());
                    // If another writer updated the record since the fetch, this fails with
                    // OptimisticLockingFailureException and the whole deferred fetch-and-check
                    // runs again.
                    return client.update(withdrawal);
                }))
                .retryWhen(conflictRetry())
                .doOnSuccess(w -> log.info("提现申请审核通过: {}", name));
    }

    @Override
    public Mono<Withdrawal> reject(String name, String reason) {
        // Rejection happens in two stages. The claim records rejecting plus the reason, then the
        // reserved funds are released and the phase becomes rejected.
        return claimForRejection(name, reason)
                .flatMap(this::releaseAndReject)
                .doOnSuccess(w -> log.info("提现申请审核拒绝: {}, 原因: {}", name, reason));
    }

    @Override
    public Mono<Withdrawal> complete(String name, String transactionNo) {
        // The number is trimmed before it is compared and stored, so " TX1 " and "TX1" count as
        // the same transfer.
        if (!StringUtils.hasText(transactionNo)) {
            return Mono.error(new IllegalArgumentException("转账流水号不能为空"));
        }

        return claimForCompletion(name, transactionNo.trim())
                .flatMap(this::spendReserveAndComplete)
                .doOnSuccess(w -> log.info("提现完成: {}, 流水号: {}", name, transactionNo));
    }

    @Override
    public Mono<Withdrawal> reconcile(String name) {
        // A missing withdrawal gives an empty Mono here, not WithdrawalNotFoundException. In
        // reserving, insufficient funds moves the record to failed and returns it without an
        // error.
        return client.fetch(Withdrawal.class, name)
                .flatMap(withdrawal -> switch (phaseOf(withdrawal)) {
                    case "reserving" -> reserveAndActivate(withdrawal)
                            .onErrorResume(WalletLedgerService.InsufficientFundsException.class,
                                    error -> markReservationFailed(withdrawal, error.getMessage()));
                    case "rejecting" -> releaseAndReject(withdrawal);
                    case "completing" -> spendReserveAndComplete(withdrawal);
                    case "completed" -> updateDistributorWithdrawnAmount(
                            withdrawal.getSpec().getUsername()).thenReturn(withdrawal);
                    // Phases pending, approved, rejected and failed need no follow-up work and are
                    // returned as fetched.
                    default -> Mono.just(withdrawal);
                });
    }

    /**
     * The wallet reservation comes before the phase change. If the process stops between them, a
     * rerun repeats the call with the same key and then finishes the transition.
     */
    private Mono<Withdrawal> reserveAndActivate(Withdrawal withdrawal) {
        String name = withdrawal.getMetadata().getName();
        String username = withdrawal.getSpec().getUsername();
        BigDecimal amount = withdrawal.getAmountOrZero();

        return walletService.reserveBalance(
                        username,
                        amount,
                        "withdrawal:" + name + ":reserve",
                        "提现冻结: " + name)
                .then(transition(name, "reserving", "pending", status -> {
                    // Keeps the first reservation time when a resumed run reaches this updater
                    // again.
                    if (status.getReservedAt() == null) {
                        status.setReservedAt(Instant.now());
                    }
                }));
    }

    /**
     * Only a record still in reserving can fail. If it has already reached failed, transition
     * returns it without overwriting the stored reason.
     */
    private Mono<Withdrawal> markReservationFailed(Withdrawal withdrawal, String reason) {
        return transition(withdrawal.getMetadata().getName(),
                "reserving",
                "failed",
                status -> status.setFailureReason(reason));
    }

    /**
     * A record already rejecting or rejected is returned as is, so a repeated reject goes on to
     * the release step. The reason passed on a repeat call is not stored; the first reason stays.
     */
    private Mono<Withdrawal> claimForRejection(String name, String reason) {
        return Mono.defer(() -> client.fetch(Withdrawal.class, name)
                .switchIfEmpty(Mono.error(new WithdrawalNotFoundException(name)))
                .flatMap(withdrawal -> {
                    String phase = phaseOf(withdrawal);
                    if ("rejected".equals(phase) || "rejecting".equals(phase)) {
                        return Mono.just(withdrawal);
                    }
                    if (!"pending".equals(phase)) {
                        return Mono.error(new IllegalStateException("提现申请状态不是待审核"));
                    }

                    Withdrawal.WithdrawalStatus status = withdrawal.getStatusOrDefault();
                    status.setPhase("rejecting");
                    status.setRejectReason(reason);
                    return client.update(withdrawal);
                }))
                .retryWhen(conflictRetry());
    }

    /**
     * A rejected record has already been released, so it skips the wallet call entirely.
     */
    private Mono<Withdrawal> releaseAndReject(Withdrawal withdrawal) {
        if ("rejected".equals(phaseOf(withdrawal))) {
            return Mono.just(withdrawal);
        }

        String name = withdrawal.getMetadata().getName();
        return walletService.releaseReservedBalance(
                        withdrawal.getSpec().getUsername(),
                        withdrawal.getAmountOrZero(),
                        "withdrawal:" + name + ":release",
                        "提现拒绝返还: " + name)
                .then(transition(name, "rejecting", "rejected", status -> {
                    if (status.getRejectedAt() == null) {
                        status.setRejectedAt(Instant.now());
                    }
                }));
    }

    /**
     * A repeat call on a completing or completed record is accepted only when it carries the same
     * transaction number, or when none is stored yet. For example, stored "TX1" with incoming
     * "TX2" errors. Only approved records can be claimed fresh.
     */
    private Mono<Withdrawal> claimForCompletion(String name, String transactionNo) {
        return Mono.defer(() -> client.fetch(Withdrawal.class, name)
                .switchIfEmpty(Mono.error(new WithdrawalNotFoundException(name)))
                .flatMap(withdrawal -> {
                    String phase = phaseOf(withdrawal);
                    if ("completed".equals(phase) || "completing".equals(phase)) {
                        String existingNo = withdrawal.getStatusOrDefault().getTransactionNo();
                        if (StringUtils.hasText(existingNo) && !existingNo.equals(transactionNo)) {
                            return Mono.error(new IllegalStateException("提现申请已使用其他转账流水号处理"));
                        }
                        return Mono.just(withdrawal);
                    }
                    if (!"approved".equals(phase)) {
                        return Mono.error(new IllegalStateException("提现申请状态不是已通过审核"));
                    }

                    Withdrawal.WithdrawalStatus status = withdrawal.getStatusOrDefault();
                    status.setPhase("completing");
                    status.setTransactionNo(transactionNo);
                    return client.update(withdrawal);
                }))
                .retryWhen(conflictRetry());
    }

    /**
     * A record already completed skips the wallet and only recomputes the distributor total.
     * Otherwise the reserve is spent, the phase becomes completed, and then the total is
     * recomputed.
     */
    private Mono<Withdrawal> spendReserveAndComplete(Withdrawal withdrawal) {
        if ("completed".equals(phaseOf(withdrawal))) {
            return updateDistributorWithdrawnAmount(withdrawal.getSpec().getUsername()).thenReturn(withdrawal);
        }

        String name = withdrawal.getMetadata().getName();
        String username = withdrawal.getSpec().getUsername();

        return walletService.spendReservedBalance(
                        username,
                        withdrawal.getAmountOrZero(),
                        "withdrawal:" + name + ":complete",
                        "提现完成: " + name)
                .then(transition(name, "completing", "completed", status -> {
                    // Preserves the original completion time if a resumed run applies this updater
                    // again.
                    if (status.getCompletedAt() == null) {
                        status.setCompletedAt(Instant.now());
                    }
                }))
                .flatMap(completed -> updateDistributorWithdrawnAmount(username).thenReturn(completed));
    }

    /**
     * Each time it fetches the latest copy. If the copy is already in the target phase it returns
     * it untouched, so replays are harmless. If the copy is in neither the expected nor the target
     * phase it errors. Otherwise it sets the target phase and runs statusUpdater before saving, so
     * the updater runs only when the phase actually changes.
     */
    private Mono<Withdrawal> transition(String name, String expectedPhase, String targetPhase,
                                        Consumer<Withdrawal.WithdrawalStatus> statusUpdater) {
        return Mono.defer(() -> client.fetch(Withdrawal.class, name)
                .switchIfEmpty(Mono.error(new WithdrawalNotFoundException(name)))
                .flatMap(latest -> {
                    String phase = phaseOf(latest);
                    if (targetPhase.equals(phase)) {
                        return Mono.just(latest);
                    }
                    if (!expectedPhase.equals(phase)) {
                        return Mono.error(new IllegalStateException(
                                "提现申请状态已变化，期望 " + expectedPhase + "，实际 " + phase));
                    }

                    Withdrawal.WithdrawalStatus status = latest.getStatusOrDefault();
                    status.setPhase(targetPhase);
                    statusUpdater.accept(status);
                    return client.update(latest);
                }))
                .retryWhen(conflictRetry());
    }

    /**
     * The total is rebuilt from scratch, not incremented, so repeated calls give the same value.
     * For example, completed withdrawals of 100 and 50 plus a pending one of 30 give 150. If the
     * user has no distributor record nothing is written. On a conflict, defer re-fetches the
     * distributor.
     */
    private Mono<Void> updateDistributorWithdrawnAmount(String username) {
        return Mono.defer(() -> distributorService.getByUsername(username)
                        .flatMap(distributor -> client.listAll(Withdrawal.class,
                                        ListOptions.builder()
                                                .fieldQuery(Queries.equal("spec.username", username))
                                                .build(),
                                        Sort.unsorted())
                                .filter(withdrawal -> "completed".equals(phaseOf(withdrawal)))
                                .map(Withdrawal::getAmountOrZero)
                                .reduce(BigDecimal.ZERO, BigDecimal::add)
                                .flatMap(total -> {
                                    Distributor.DistributorStatus status = distributor.getStatusOrDefault();
                                    status.setWithdrawnAmount(total);
                                    return client.update(distributor);
                                })))
                .retryWhen(conflictRetry())
                .then();
    }

    /**
     * A missing status or a blank phase counts as pending, which is why records without a status
     * can still be approved or rejected.
     */
    private String phaseOf(Withdrawal withdrawal) {
        return withdrawal.getStatus() != null && StringUtils.hasText(withdrawal.getStatus().getPhase())
                ? withdrawal.getStatus().getPhase()
                : "pending";
    }

    /**
     * Only optimistic-lock failures are retried; validation and state errors fail at once. When
     * retries run out, the last conflict exception is rethrown instead of Reactor's
     * retry-exhausted wrapper.
     */
    private Retry conflictRetry() {
        return Retry.backoff(MAX_CONFLICT_RETRIES, CONFLICT_RETRY_BACKOFF)
                .filter(OptimisticLockingFailureException.class::isInstance)
                .onRetryExhaustedThrow((spec, signal) -> signal.failure());
    }

    @Override
    public Flux<Withdrawal> listByUser(String username) {
        // The list is ordered newest first by creation timestamp.
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.username", username))
                .build();

        return client.listAll(Withdrawal.class, options,
                Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
    }

    @Override
    public Flux<Withdrawal> list(WithdrawalQuery query) {
        ListOptions options = buildListOptions(query);

        // Paging applies only when both page and size are set; otherwise every match is returned.
        // The paged branch emits only the items, so any total in the page result is dropped here.
        if (query != null && query.page() != null && query.size() != null) {
            PageRequestImpl pageRequest = PageRequestImpl.of(
                    query.page(),
                    query.size(),
                    Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
            return client.listBy(Withdrawal.class, options, pageRequest)
                    .flatMapMany(result -> Flux.fromIterable(result.getItems()));
        }

        return client.listAll(Withdrawal.class, options,
                Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
    }

    @Override
    public Mono<Long> count(WithdrawalQuery query) {
        ListOptions options = buildListOptions(query);
        // Every match is loaded and counted in memory. Page and size are ignored, so the count
        // matches the unpaged list for the same filters.
        return client.listAll(Withdrawal.class, options, Sort.unsorted()).count();
    }

    /**
     * A null query gives no filters and blank fields are skipped. When both phase and username are
     * set, a record must match both.
     */
    private ListOptions buildListOptions(WithdrawalQuery query) {
        ListOptions.ListOptionsBuilder builder = ListOptions.builder();
        if (query == null) {
            return builder.build();
        }

        if (StringUtils.hasText(query.phase())) {
            builder.andQuery(Queries.equal("status.phase", query.phase()));
        }
        if (StringUtils.hasText(query.username())) {
            builder.andQuery(Queries.equal("spec.username", query.username()));
        }
        return builder.build();
    }

    /**
     * 提现申请不存在异常
     */
    public static class WithdrawalNotFoundException extends RuntimeException {
        public WithdrawalNotFoundException(String name) {
            super("提现申请不存在: " + name);
        }
    }

    /**
     * 非分销员异常
     */
    public static class NotDistributorException extends RuntimeException {
        /**
         * Used both when no distributor exists and when one exists but is not approved.
         */
        public NotDistributorException(String username) {
            super("用户不是分销员或分销员状态不是已通过: " + username);
        }
    }

    /**
     * 余额不足异常
     */
    public static class InsufficientBalanceException extends RuntimeException {
        /**
         * apply raises this in place of the wallet ledger's InsufficientFundsException, after the
         * record has been marked failed.
         */
        public InsufficientBalanceException() {
            super("钱包余额不足");
        }
    }

    /**
     * 低于最低提现金额异常
     */
    public static class BelowMinWithdrawException extends RuntimeException {
        public BelowMinWithdrawException(BigDecimal minAmount) {
            // The message includes the configured minimum, or 100 when no config is present.
            super("提现金额低于最低提现金额: " + minAmount);
        }
    }
}
