/*
 * Reconciles one Withdrawal per request. It loads the named withdrawal and stops quietly unless
 * the withdrawal's phase is one that WithdrawalService.reconcile acts on. Otherwise it blocks on
 * that call for at most 30 seconds. Any RuntimeException from the call schedules the same request
 * again after 10 seconds, and that includes the exception block throws when the 30 seconds run
 * out. setupWith binds the reconciler to Withdrawal extensions, so each change to a withdrawal
 * arrives here as a Request carrying its name.
 */
package com.dravelor.knowsphere.pro.reconciler;

import com.dravelor.knowsphere.pro.extension.Withdrawal;
import com.dravelor.knowsphere.pro.service.WithdrawalService;

import java.time.Duration;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 提现协调器
 *
 * <p>恢复滞留在中间状态（reserving、rejecting、completing）的提现申请，并为已完成的提现
 * 刷新分销员已提现金额，所有逻辑委托给 {@link WithdrawalService#reconcile(String)}。</p>
 *
 * <p>恢复失败时通过 requeue(10s) 重试。</p>
 *
 * @see WithdrawalService#reconcile(String)
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WithdrawalReconciler implements Reconciler<Reconciler.Request> {

    /**
     * The phases WithdrawalService.reconcile acts on; every other phase is left as it is.
     */
    private static final Set<String> RESUMABLE_PHASES =
            Set.of("reserving", "rejecting", "completing", "completed");

    private final ExtensionClient client;
    private final WithdrawalService withdrawalService;

    @Override
    public Result reconcile(Request request) {
        // A withdrawal deleted before this fetch becomes null here, and the check below ends the
        // request.
        Withdrawal withdrawal = client.fetch(Withdrawal.class, request.name())
                .orElse(null);

        // A missing withdrawal, or one without status, is not retried.
        if (withdrawal == null || withdrawal.getStatus() == null
                || !RESUMABLE_PHASES.contains(withdrawal.getStatus().getPhase())) {
            return Result.doNotRetry();
        }

        // Only the service call is inside the try, so a failure of the fetch above propagates
        // instead of being requeued here.
        try {
            // 委托给 WithdrawalService.reconcile()，最多等待 30 秒
            withdrawalService.reconcile(request.name()).block(Duration.ofSeconds(30));
            return Result.doNotRetry();
        } catch (RuntimeException e) {
            log.warn("提现申请协调未完成: {}", request.name(), e);
            // 失败后 10 秒重试
            return Result.requeue(Duration.ofSeconds(10));
        }
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
                .extension(new Withdrawal())
                .build();
    }
}
