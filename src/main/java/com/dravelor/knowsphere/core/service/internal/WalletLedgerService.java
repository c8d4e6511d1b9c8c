/*
 * Applies changes to a user's wallet balance, reserved balance and points so that each change
 * happens at most once per caller-supplied operation key, and records each change as its own
 * transaction object. Every public mutation describes its change as a Mutation of deltas and hands
 * it to execute. execute hashes username and key into an operation id and checks for a transaction
 * with the derived name. If none exists, applyOrResume writes the new totals and a
 * pending-operation entry in one wallet update, ensureTransaction creates the transaction, and
 * clearPendingOperation removes the entry. Because the entry is written first,
 * reconcilePendingOperations can later finish any change left pending, using the blocking client;
 * optimistic-lock and duplicate-key conflicts are retried with backoff.
 */
package com.dravelor.knowsphere.core.service.internal;

import com.dravelor.knowsphere.core.extension.UserWallet;
import com.dravelor.knowsphere.core.extension.WalletTransaction;
import com.dravelor.knowsphere.core.repository.WalletRepository;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

@Slf4j
@Component
@RequiredArgsConstructor
public class WalletLedgerService {

    /**
     * Retry.backoff allows this many resubscriptions after the first attempt, starting near the
     * backoff below and growing exponentially with jitter.
     */
    private static final int MAX_CONFLICT_RETRIES = 5;
    private static final Duration CONFLICT_RETRY_BACKOFF = Duration.ofMillis(40);
    private static final BigDecimal ZERO_AMOUNT = BigDecimal.ZERO;
    private static final int ZERO_POINTS = 0;

    /**
     * The reactive client serves the mutation path; the blocking extensionClient is used only by
     * reconcilePendingOperations.
     */
    private final ReactiveExtensionClient client;
    private final ExtensionClient extensionClient;
    private final WalletRepository walletRepository;

    /**
     * Adds a positive amount to balance under a caller-chosen type; totalRecharge grows only when
     * countAsRecharge is set. Type takes part in the idempotency checks, so reusing a key with
     * another type is rejected.
     */
    public Mono<UserWallet> creditBalance(
        String username,
        BigDecimal amount,
        String type,
        String orderName,
        String cardName,
        String remark,
        String operationKey,
        boolean countAsRecharge
    ) {
        // requirePositive throws directly, before any Mono exists, so callers get an exception
        // from the call itself rather than an error signal.
        requirePositive(amount, "金额必须大于0");
        return execute(username, operationKey, new Mutation(
            type,
            "balance",
            amount,
            ZERO_AMOUNT,
            ZERO_POINTS,
            countAsRecharge ? amount : ZERO_AMOUNT,
            ZERO_AMOUNT,
            ZERO_POINTS,
            ZERO_POINTS,
            amount,
            null,
            orderName,
            cardName,
            remark,
            "余额不足"
        ));
    }

    /**
     * Lowers balance and raises totalSpent; the transaction amount is negative. Example: balance
     * 10, spend 3 gives 7, while spend 12 would give -2 and fails in applyMutation with
     * InsufficientFundsException.
     */
    public Mono<UserWallet> spendBalance(
        String username,
        BigDecimal amount,
        String orderName,
        String remark,
        String operationKey
    ) {
        requirePositive(amount, "金额必须大于0");
        return execute(username, operationKey, new Mutation(
            "spend",
            "balance",
            amount.negate(),
            ZERO_AMOUNT,
            ZERO_POINTS,
            ZERO_AMOUNT,
            amount,
            ZERO_POINTS,
            ZERO_POINTS,
            amount.negate(),
            null,
            orderName,
            null,
            remark,
            "余额不足"
        ));
    }

    /**
     * Adds back to balance without touching totalRecharge or totalSpent, so a refund is not
     * counted as a recharge.
     */
    public Mono<UserWallet> refundBalance(
        String username,
        BigDecimal amount,
        String orderName,
        String remark,
        String operationKey
    ) {
        requirePositive(amount, "金额必须大于0");
        return execute(username, operationKey, new Mutation(
            "refund",
            "balance",
            amount,
            ZERO_AMOUNT,
            ZERO_POINTS,
            ZERO_AMOUNT,
            ZERO_AMOUNT,
            ZERO_POINTS,
            ZERO_POINTS,
            amount,
            null,
            orderName,
            null,
            remark,
            "余额不足"
        ));
    }

    /**
     * Point operations carry a null transaction amount and their count in transactionPoints;
     * balance operations do the opposite.
     */
    public Mono<UserWallet> addPoints(
        String username,
        int points,
        String type,
        String remark,
        String operationKey
    ) {
        requirePositive(points, "积分必须大于0");
        return execute(username, operationKey, new Mutation(
            type,
            "points",
            ZERO_AMOUNT,
            ZERO_AMOUNT,
            points,
            ZERO_AMOUNT,
            ZERO_AMOUNT,
            points,
            ZERO_POINTS,
            null,
            points,
            null,
            null,
            remark,
            "积分不足"
        ));
    }

    /**
     * Takes points away and raises totalPointsSpent; points may not drop below zero.
     */
    public Mono<UserWallet> spendPoints(
        String username,
        int points,
        String orderName,
        String remark,
        String operationKey
    ) {
        requirePositive(points, "积分必须大于0");
        return execute(username, operationKey, new Mutation(
            "spend",
            "points",
            ZERO_AMOUNT,
            ZERO_AMOUNT,
            -points,
            ZERO_AMOUNT,
            ZERO_AMOUNT,
            ZERO_POINTS,
            points,
            null,
            -points,
            orderName,
            null,
            remark,
            "积分不足"
        ));
    }

    /**
     * Moves money from balance to reserved, so the transaction amount is zero. Example: balance
     * 100, reserved 0, reserve 30 gives balance 70, reserved 30.
     */
    public Mono<UserWallet> reserveBalance(
        String username,
        BigDecimal amount,
        String remark,
        String operationKey
    ) {
        requirePositive(amount, "冻结金额必须大于0");
        return execute(username, operationKey, new Mutation(
            "withdrawal_reserve",
            "balance",
            amount.negate(),
            amount,
            ZERO_POINTS,
            ZERO_AMOUNT,
            ZERO_AMOUNT,
            ZERO_POINTS,
            ZERO_POINTS,
            ZERO_AMOUNT,
            null,
            null,
            null,
            remark,
            "余额不足"
        ));
    }

    /**
     * Reverses a reservation; it fails when reserved would go negative, e.g. releasing 40 from 30
     * reserved.
     */
    public Mono<UserWallet> releaseReservedBalance(
        String username,
        BigDecimal amount,
        String remark,
        String operationKey
    ) {
        requirePositive(amount, "释放金额必须大于0");
        return execute(username, operationKey, new Mutation(
            "withdrawal_release",
            "balance",
            amount,
            amount.negate(),
            ZERO_POINTS,
            ZERO_AMOUNT,
            ZERO_AMOUNT,
            ZERO_POINTS,
            ZERO_POINTS,
            ZERO_AMOUNT,
            null,
            null,
            null,
            remark,
            "冻结余额不足"
        ));
    }

    /**
     * Pays out from reserved only: balance is unchanged, reserved drops and totalSpent grows.
     * Example: reserved 30, withdraw 30 gives reserved 0 and a transaction amount of -30.
     */
    public Mono<UserWallet> spendReservedBalance(
        String username,
        BigDecimal amount,
        String remark,
        String operationKey
    ) {
        requirePositive(amount, "提现金额必须大于0");
        return execute(username, operationKey, new Mutation(
            "withdrawal",
            "balance",
            ZERO_AMOUNT,
            amount.negate(),
            ZERO_POINTS,
            ZERO_AMOUNT,
            amount,
            ZERO_POINTS,
            ZERO_POINTS,
            amount.negate(),
            null,
            null,
            null,
            remark,
            "冻结余额不足"
        ));
    }

    /**
     * Blocking recovery for one wallet: for each pending entry it creates the missing transaction
     * and then removes the entry, the same order execute uses.
     */
    public void reconcilePendingOperations(String walletName) {
        var wallet = extensionClient.fetch(UserWallet.class, walletName).orElse(null);
        if (wallet == null || wallet.getSpec() == null) {
            return;
        }
        wallet.initDefaults();
        // Iterates over a copy, because each step replaces the wallet's pending map.
        var operations = new LinkedHashMap<>(wallet.getSpec().getPendingOperations());
        for (var entry : operations.entrySet()) {
            var operationId = entry.getKey();
            var operation = entry.getValue();
            var transactionName = transactionName(operationId);
            if (extensionClient.fetch(WalletTransaction.class, transactionName).isEmpty()) {
                try {
                    // The username comes from the wallet spec; unlike ensureTransaction, a record
                    // that already exists is not compared with the pending entry.
                    extensionClient.create(toTransaction(wallet.getSpec().getUsername(), operationId, operation));
                } catch (DuplicateKeyException ignored) {
                    // The transaction record already exists.
                }
            }
            // Refetched before each removal so the update carries the wallet's current version; a
            // conflict from update is not retried here and ends the loop with an exception.
            var latest = extensionClient.fetch(UserWallet.class, walletName).orElse(null);
            if (latest == null || latest.getSpec() == null) {
                return;
            }
            latest.initDefaults();
            if (latest.getSpec().getPendingOperations().containsKey(operationId)) {
                var next = new LinkedHashMap<>(latest.getSpec().getPendingOperations());
                next.remove(operationId);
                latest.getSpec().setPendingOperations(next);
                extensionClient.update(latest);
            }
        }
    }

    /**
     * Idempotent core for all public mutations: a finished key returns the current wallet after
     * checking it matches, and a new key applies the change exactly once.
     */
    private Mono<UserWallet> execute(String username, String operationKey, Mutation mutation) {
        var normalizedUsername = walletRepository.normalizeRequired(username);
        // A blank key becomes an error signal, unlike the amount checks, which throw at call time.
        if (!StringUtils.hasText(operationKey)) {
            return Mono.error(new IllegalArgumentException("钱包操作幂等键不能为空"));
        }
        // Trimming makes " k" and "k" the same operation.
        var normalizedOperationKey = operationKey.trim();
        var operationId = operationId(normalizedUsername, normalizedOperationKey);
        var transactionName = transactionName(operationId);
        // An existing transaction for this key means the mutation was already applied.
        return client.fetch(WalletTransaction.class, transactionName)
            .flatMap(existing -> verifyExistingTransaction(existing, normalizedUsername, normalizedOperationKey, mutation)
                .then(walletRepository.get(normalizedUsername)
                    .switchIfEmpty(Mono.error(new IllegalStateException("钱包不存在")))
                    .flatMap(wallet -> clearPendingOperation(wallet, operationId))))
            .switchIfEmpty(Mono.defer(() -> applyOrResume(normalizedUsername, normalizedOperationKey, operationId, mutation)
                .flatMap(result -> ensureTransaction(normalizedUsername, operationId, result.operation())
                    .then(clearPendingOperation(result.wallet(), operationId)))
                // Finished meanwhile by a concurrent call with the same key: answered as above.
                .switchIfEmpty(Mono.defer(() -> execute(username, operationKey, mutation)))));
    }

    /**
     * Applies the mutation, or resumes one an earlier attempt stored as a pending entry without
     * applying it again. An empty result means another call with the same key already finished.
     */
    private Mono<PendingResult> applyOrResume(
        String username,
        String operationKey,
        String operationId,
        Mutation mutation
    ) {
        // Deferred so that each retry reads the wallet afresh and recomputes the change from its
        // latest version.
        return Mono.defer(() -> walletRepository.getOrCreate(username)
            .flatMap(wallet -> {
                wallet.initDefaults();
                var existing = wallet.getSpec().getPendingOperations().get(operationId);
                if (existing != null) {
                    // A pending entry for the same id but a different request throws, which is not
                    // a conflict error and is not retried.
                    assertSameOperation(existing, operationKey, mutation);
                    return Mono.just(new PendingResult(wallet, existing));
                }
                // The transaction is written before the pending entry is removed, so a wallet
                // without the entry and an existing transaction mean a concurrent call with the
                // same key has already finished: nothing is applied again (empty result).
                return client.fetch(WalletTransaction.class, transactionName(operationId))
                    .hasElement()
                    .flatMap(applied -> {
                        if (applied) {
                            return Mono.<PendingResult>empty();
                        }
                        // An InsufficientFundsException here ends the chain as an error; it is not
                        // retried. The deltas stay in memory until the update below succeeds.
                        var pending = applyMutation(wallet, operationKey, mutation);
                        var operations = new LinkedHashMap<>(wallet.getSpec().getPendingOperations());
                        operations.put(operationId, pending);
                        wallet.getSpec().setPendingOperations(operations);
                        // Totals and pending entry are stored in one update, so a stale version
                        // fails both together and triggers a retry.
                        return client.update(wallet)
                            .map(updated -> new PendingResult(updated, pending));
                    });
            }))
            .retryWhen(conflictRetry());
    }

    /**
     * Mutates the wallet spec in place and returns a snapshot of before and after values. All
     * three results are checked before any field is set, so a rejected mutation leaves the wallet
     * object unchanged.
     */
    private UserWallet.PendingOperation applyMutation(
        UserWallet wallet,
        String operationKey,
        Mutation mutation
    ) {
        var spec = wallet.getSpec();
        var balanceBefore = spec.getBalance();
        var reservedBefore = spec.getReservedBalance();
        var pointsBefore = spec.getPoints();
        var balanceAfter = balanceBefore.add(mutation.balanceDelta());
        var reservedAfter = reservedBefore.add(mutation.reservedDelta());
        var pointsAfter = pointsBefore + mutation.pointsDelta();
        // Example: points 5 with delta -8 gives -3, so the mutation's own insufficient message is
        // thrown.
        if (balanceAfter.compareTo(BigDecimal.ZERO) < 0
            || reservedAfter.compareTo(BigDecimal.ZERO) < 0
            || pointsAfter < 0) {
            throw new InsufficientFundsException(mutation.insufficientMessage());
        }
        spec.setBalance(balanceAfter);
        spec.setReservedBalance(reservedAfter);
        spec.setPoints(pointsAfter);
        spec.setTotalRecharge(spec.getTotalRecharge().add(mutation.totalRechargeDelta()));
        spec.setTotalSpent(spec.getTotalSpent().add(mutation.totalSpentDelta()));
        spec.setTotalPointsEarned(spec.getTotalPointsEarned().intValue() + mutation.totalPointsEarnedDelta());
        spec.setTotalPointsSpent(spec.getTotalPointsSpent().intValue() + mutation.totalPointsSpentDelta());
        var operation = new UserWallet.PendingOperation();
        operation.setOperationKey(operationKey);
        operation.setType(mutation.type());
        operation.setAssetType(mutation.assetType());
        operation.setAmount(mutation.transactionAmount());
        operation.setPoints(mutation.transactionPoints());
        operation.setBalanceBefore(balanceBefore);
        operation.setBalanceAfter(balanceAfter);
        operation.setReservedBalanceBefore(reservedBefore);
        operation.setReservedBalanceAfter(reservedAfter);
        operation.setPointsBefore(pointsBefore);
        operation.setPointsAfter(pointsAfter);
        operation.setOrderName(mutation.orderName());
        operation.setCardName(mutation.cardName());
        operation.setRemark(mutation.remark());
        // The timestamp is stored in the pending entry, so a resumed operation keeps the time of
        // its first application.
        operation.setTransactionAt(Instant.now());
        return operation;
    }

    /**
     * Finds or creates the transaction for this operation, then checks that it describes the same
     * operation. A duplicate-key error from a concurrent create is answered by fetching the
     * winner's record.
     */
    private Mono<WalletTransaction> ensureTransaction(
        String username,
        String operationId,
        UserWallet.PendingOperation operation
    ) {
        var name = transactionName(operationId);
        return client.fetch(WalletTransaction.class, name)
            .switchIfEmpty(Mono.defer(() -> client.create(toTransaction(username, operationId, operation))
                .onErrorResume(DuplicateKeyException.class, error -> client.fetch(WalletTransaction.class, name)
                    .switchIfEmpty(Mono.error(error)))))
            .flatMap(transaction -> verifyExistingTransaction(
                transaction,
                username,
                operation.getOperationKey(),
                operation
            ).thenReturn(transaction));
    }

    /**
     * Removes the pending entry from the latest stored wallet and returns that wallet as the final
     * result. When the entry is already gone it returns the wallet unchanged, so running this
     * after reconcile is harmless.
     */
    private Mono<UserWallet> clearPendingOperation(UserWallet wallet, String operationId) {
        var walletName = wallet.getMetadata().getName();
        return Mono.defer(() -> walletRepository.getByName(walletName)
            .switchIfEmpty(Mono.error(new IllegalStateException("钱包不存在")))
            .flatMap(latest -> {
                latest.initDefaults();
                if (!latest.getSpec().getPendingOperations().containsKey(operationId)) {
                    return Mono.just(latest);
                }
                var operations = new LinkedHashMap<>(latest.getSpec().getPendingOperations());
                operations.remove(operationId);
                latest.getSpec().setPendingOperations(operations);
                return client.update(latest);
            }))
            .retryWhen(conflictRetry());
    }

    /**
     * The name is derived only from the operation id, so one operation can map to just one
     * transaction, and a second create fails with a duplicate key.
     */
    private WalletTransaction toTransaction(
        String username,
        String operationId,
        UserWallet.PendingOperation operation
    ) {
        var transaction = new WalletTransaction();
        transaction.setMetadata(new Metadata());
        transaction.getMetadata().setName(transactionName(operationId));
        var spec = new WalletTransaction.WalletTransactionSpec();
        spec.setUsername(username);
        spec.setType(operation.getType());
        spec.setAssetType(operation.getAssetType());
        spec.setAmount(operation.getAmount());
        spec.setPoints(operation.getPoints());
        spec.setBalanceBefore(operation.getBalanceBefore());
        spec.setBalanceAfter(operation.getBalanceAfter());
        spec.setReservedBalanceBefore(operation.getReservedBalanceBefore());
        spec.setReservedBalanceAfter(operation.getReservedBalanceAfter());
        spec.setPointsBefore(operation.getPointsBefore());
        spec.setPointsAfter(operation.getPointsAfter());
        spec.setOrderName(operation.getOrderName());
        spec.setCardName(operation.getCardName());
        spec.setOperationKey(operation.getOperationKey());
        spec.setRemark(operation.getRemark());
        spec.setTransactionAt(operation.getTransactionAt());
        transaction.setSpec(spec);
        return transaction;
    }

    /**
     * Compares username, key, type, amount and points; amounts are compared by value, so 5 and
     * 5.00 match.
     */
    private Mono<Void> verifyExistingTransaction(
        WalletTransaction transaction,
        String username,
        String operationKey,
        Mutation mutation
    ) {
        if (transaction.getSpec() == null
            || !Objects.equals(username, transaction.getSpec().getUsername())
            || !Objects.equals(operationKey, transaction.getSpec().getOperationKey())
            || !Objects.equals(mutation.type(), transaction.getSpec().getType())
            || !sameNumber(mutation.transactionAmount(), transaction.getSpec().getAmount())
            || !Objects.equals(mutation.transactionPoints(), transaction.getSpec().getPoints())) {
            return Mono.error(new IllegalStateException("钱包操作幂等键已被其他交易使用"));
        }
        return Mono.empty();
    }

    /**
     * Same checks against a stored pending entry, used after ensureTransaction found or created
     * the record.
     */
    private Mono<Void> verifyExistingTransaction(
        WalletTransaction transaction,
        String username,
        String operationKey,
        UserWallet.PendingOperation operation
    ) {
        if (transaction.getSpec() == null
            || !Objects.equals(username, transaction.getSpec().getUsername())
            || !Objects.equals(operationKey, transaction.getSpec().getOperationKey())
            || !Objects.equals(operation.getType(), transaction.getSpec().getType())
            || !sameNumber(operation.getAmount(), transaction.getSpec().getAmount())
            || !Objects.equals(operation.getPoints(), transaction.getSpec().getPoints())) {
            return Mono.error(new IllegalStateException("钱包操作幂等键已被其他交易使用"));
        }
        return Mono.empty();
    }

    /**
     * Unlike the transaction checks, this also compares assetType; it throws directly and runs
     * inside a flatMap.
     */
    private void assertSameOperation(
        UserWallet.PendingOperation existing,
        String operationKey,
        Mutation mutation
    ) {
        if (!Objects.equals(existing.getOperationKey(), operationKey)
            || !Objects.equals(existing.getType(), mutation.type())
            || !Objects.equals(existing.getAssetType(), mutation.assetType())
            || !sameNumber(existing.getAmount(), mutation.transactionAmount())
            || !Objects.equals(existing.getPoints(), mutation.transactionPoints())) {
            throw new IllegalStateException("钱包操作幂等键已被其他交易使用");
        }
    }

    /**
     * Only conflict errors are retried. Once retries run out, the last original error is rethrown
     * instead of Reactor's retry-exhausted wrapper.
     */
    private Retry conflictRetry() {
        return Retry.backoff(MAX_CONFLICT_RETRIES, CONFLICT_RETRY_BACKOFF)
            .filter(error -> error instanceof OptimisticLockingFailureException
                || error instanceof DuplicateKeyException)
            .onRetryExhaustedThrow((spec, signal) -> signal.failure());
    }

    private String operationId(String username, String operationKey) {
        // The newline separator keeps pairs such as "ab"/"c" and "a"/"bc" from hashing the same,
        // and one key under two users gives two ids.
        return sha256(username + "\n" + operationKey);
    }

    private String transactionName(String operationId) {
        // With 64 hex characters from sha256, names are "wallet-tx-" plus 64 characters.
        return "wallet-tx-" + operationId;
    }

    private String sha256(String value) {
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() writes lowercase hex, two characters per byte.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private boolean sameNumber(BigDecimal left, BigDecimal right) {
        if (left == null || right == null) {
            // Two nulls count as equal; one null never matches a number.
            return left == right;
        }
        // compareTo ignores scale: 1.0 and 1.00 are equal here, though BigDecimal.equals would say
        // they differ.
        return left.compareTo(right) == 0;
    }

    private void requirePositive(BigDecimal value, String message) {
        // Null, zero and negative amounts are all rejected.
        if (value == null || value.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException(message);
        }
    }

    private void requirePositive(int value, String message) {
        if (value <= 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Carries the stored wallet and its pending entry together, so the transaction and the
     * clearing use the same snapshot.
     */
    private record PendingResult(UserWallet wallet, UserWallet.PendingOperation operation) {
    }

    /**
     * Describes one change as deltas to the wallet's amounts and totals, plus the signed values
     * recorded on the transaction. transactionAmount is null for point operations and
     * transactionPoints is null for balance operations.
     */
    private record Mutation(
        String type,
        String assetType,
        BigDecimal balanceDelta,
        BigDecimal reservedDelta,
        int pointsDelta,
        BigDecimal totalRechargeDelta,
        BigDecimal totalSpentDelta,
        int totalPointsEarnedDelta,
        int totalPointsSpentDelta,
        BigDecimal transactionAmount,
        Integer transactionPoints,
        String orderName,
        String cardName,
        String remark,
        String insufficientMessage
    ) {
    }

    /**
     * Extends IllegalStateException, so callers catching that also catch it; conflictRetry does
     * not retry it.
     */
    public static class InsufficientFundsException extends IllegalStateException {
        public InsufficientFundsException(String message) {
            super(message);
        }
    }
}
