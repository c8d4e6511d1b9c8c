/*
 * Upgrades access rules whose stored passwords are still plaintext to PBKDF2 hashes. Each request
 * fetches the rule and lets the password service change it in place and report whether it did. The
 * rule is written back only then, and a failed write is retried after five seconds.
 */
package com.dravelor.knowsphere.core.reconciler;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.security.AccessPasswordService;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 将历史明文访问口令升级为 PBKDF2 哈希。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AccessRuleSecurityReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;
    private final AccessPasswordService passwordService;

    @Override
    public Result reconcile(Request request) {
        return client.fetch(AccessRule.class, request.name())
            .map(this::reconcileRule)
            .orElse(Result.doNotRetry());
    }

    private Result reconcileRule(AccessRule rule) {
        // False means nothing needed upgrading, so rules already hashed cause no write and end the
        // loop.
        if (!passwordService.upgradePlaintextPasswords(rule)) {
            return Result.doNotRetry();
        }
        try {
            client.update(rule);
            log.info("访问规则 {} 的明文口令已升级为 PBKDF2 哈希", rule.getMetadata().getName());
            return Result.doNotRetry();
        } catch (RuntimeException e) {
            log.warn("升级访问规则 {} 的口令失败，将稍后重试", rule.getMetadata().getName(), e);
            return Result.requeue(Duration.ofSeconds(5));
        }
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new AccessRule()).build();
    }
}
