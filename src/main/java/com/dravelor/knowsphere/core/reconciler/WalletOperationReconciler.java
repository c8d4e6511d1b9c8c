/*
 * Replays a user wallet's pending ledger operations whenever the wallet is reconciled, passing
 * only the wallet name to the ledger service. The call is synchronous. Success ends the loop, and
 * a runtime exception requeues the wallet after five seconds.
 */
package com.dravelor.knowsphere.core.reconciler;

import com.dravelor.knowsphere.core.extension.UserWallet;
import com.dravelor.knowsphere.core.service.internal.WalletLedgerService;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 钱包账务协调器。
 * <p>
 * 恢复钱包的待落账操作，失败时稍后重试。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WalletOperationReconciler implements Reconciler<Reconciler.Request> {

    private final WalletLedgerService walletLedgerService;

    @Override
    public Result reconcile(Request request) {
        try {
            // The wallet is never fetched here, so a request for a wallet that no longer exists
            // still reaches the service.
            walletLedgerService.reconcilePendingOperations(request.name());
            return Result.doNotRetry();
        } catch (RuntimeException error) {
            log.warn("钱包 {} 的待落账操作恢复失败，将稍后重试", request.name(), error);
            return Result.requeue(Duration.ofSeconds(5));
        }
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new UserWallet()).build();
    }
}
