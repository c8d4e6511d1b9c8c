/*
 * Keeps a membership's phase and remaining-day count current and marks it expired once its expiry
 * instant has passed. A missing status or phase counts as active and is filled in, while other
 * phases are left untouched. Memberships with no expiry are pinned at -1 days. Dated ones are
 * requeued on a timer, so expiry is detected without any other change to the record.
 */
package com.dravelor.knowsphere.core.reconciler;

import com.dravelor.knowsphere.core.extension.Membership;

import java.time.Duration;
import java.time.Instant;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 会员状态协调器
 *
 * 监听 Membership 变化，检查过期状态
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MembershipReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;

    @Override
    public Result reconcile(Request request) {
        return client.fetch(Membership.class, request.name())
            .map(this::handleMembership)
            .orElse(Result.doNotRetry());
    }

    private Result handleMembership(Membership membership) {
        // 只处理有效状态的会员
        String phase = membership.getStatus() != null ?
            membership.getStatus().getPhase() : "active";
        // A status that exists but has no phase is treated the same as no status.
        if (phase == null) {
            phase = "active";
        }

        if (!"active".equals(phase)) {
            return Result.doNotRetry();
        }

        // 补全状态
        if (membership.getStatus() == null) {
            membership.setStatus(new Membership.MembershipStatus());
        }
        if (membership.getStatus().getPhase() == null) {
            membership.getStatus().setPhase("active");
        }

        Instant expireAt = membership.getSpec().getExpireAt();
        // Writes the -1 marker only when it differs, so permanent memberships cause no update on
        // later passes.
        if (expireAt == null) {
            // 永久会员，保持有效，确保 remainingDays 也被设置
            if (membership.getStatus().getRemainingDays() == null ||
                membership.getStatus().getRemainingDays() != -1) {
                membership.getStatus().setRemainingDays(-1);
                client.update(membership);
            }
            return Result.doNotRetry();
        }

        Instant now = Instant.now();
        // After this the phase is no longer active, so later passes stop at the phase check above.
        if (now.isAfter(expireAt)) {
            log.info("会员已过期: {}", membership.getMetadata().getName());
            membership.getStatus().setPhase("expired");
            client.update(membership);
            return Result.doNotRetry();
        }

        // 更新剩余天数
        int remainingDays = membership.calculateRemainingDays();
        membership.getStatus().setRemainingDays(remainingDays);
        // Unlike the permanent case, this update is issued on every pass even if the count did not
        // change.
        client.update(membership);

        // 默认每天检查一次，7天内即将过期时每 6 小时检查一次
        Duration delay = Duration.ofDays(1);
        // For example 7 remaining days requeues in 6 hours, while 8 requeues in one day.
        if (remainingDays <= 7) {
            delay = Duration.ofHours(6); // 更频繁检查
        }

        return Result.requeue(delay);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new Membership()).build();
    }
}
