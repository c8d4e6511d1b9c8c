/*
 * Resumes gift claim records stuck in the claiming phase by handing the record name to the gift
 * service. Records that are missing, have no status or are in any other phase end the loop. A
 * failure or a wait longer than 30 seconds requeues the claim after ten seconds.
 */
package com.dravelor.knowsphere.core.reconciler;

import com.dravelor.knowsphere.core.extension.GiftClaimRecord;
import com.dravelor.knowsphere.core.service.ActivityGiftService;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 礼包领取记录协调器，恢复处于 claiming 状态的领取记录。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class GiftClaimReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;
    private final ActivityGiftService activityGiftService;

    @Override
    public Result reconcile(Request request) {
        // The fetched record serves only for the phase check; the service is given just the name.
        GiftClaimRecord claim = client.fetch(GiftClaimRecord.class, request.name()).orElse(null);
        if (claim == null || claim.getStatus() == null || !"claiming".equals(claim.getStatus().getPhase())) {
            return Result.doNotRetry();
        }
        try {
            // Blocking with a timeout throws a runtime exception when 30 seconds pass, which takes
            // the retry path; the returned value is discarded.
            activityGiftService.reconcileClaim(request.name()).block(Duration.ofSeconds(30));
            return Result.doNotRetry();
        } catch (RuntimeException error) {
            log.warn("礼包领取 {} 恢复失败，将稍后重试", request.name(), error);
            return Result.requeue(Duration.ofSeconds(10));
        }
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new GiftClaimRecord()).build();
    }
}
