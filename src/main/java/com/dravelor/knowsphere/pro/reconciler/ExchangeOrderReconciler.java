/*
 * Recovers exchange orders left in PROCESSING by handing each one to
 * ExchangeOrderService.reconcile and waiting for it; other phases, missing orders and orders
 * without a status are dropped without retry.
 */
package com.dravelor.knowsphere.pro.reconciler;

import com.dravelor.knowsphere.pro.extension.ExchangeOrder;
import com.dravelor.knowsphere.pro.service.ExchangeOrderService;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 兑换订单协调器
 *
 * <p>处理滞留在 PROCESSING 状态的订单，所有逻辑委托给 {@link ExchangeOrderService#reconcile(String)}。</p>
 *
 * <p>恢复失败时通过 requeue(10s) 重试。</p>
 *
 * @see ExchangeOrderService#reconcile(String)
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ExchangeOrderReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;
    private final ExchangeOrderService exchangeOrderService;

    @Override
    public Result reconcile(Request request) {
        ExchangeOrder order = client.fetch(ExchangeOrder.class, request.name())
                .orElse(null);

        // An order with no status has no phase to check, so it is not requeued.
        if (order == null || order.getStatus() == null) {
            return Result.doNotRetry();
        }

        // 只处理 PROCESSING 状态的订单
        if (order.getStatus().getPhase() != ExchangeOrder.OrderPhase.PROCESSING) {
            return Result.doNotRetry();
        }

        // block waits at most 30 seconds. A timeout raises an IllegalStateException and a service
        // error surfaces as a RuntimeException, so both land in the catch and the order is retried
        // after 10 seconds.
        try {
            // 委托给 ExchangeOrderService.reconcile()，最多等待 30 秒
            exchangeOrderService.reconcile(request.name()).block(Duration.ofSeconds(30));
            return Result.doNotRetry();
        } catch (RuntimeException e) {
            log.warn("\u5151\u6362\u8ba2\u5355 {} \u6062\u590d\u5931\u8d25\uff0c\u5c06\u7a0d\u540e\u91cd\u8bd5", request.name(), e);
            // 失败后 10 秒重试
            return Result.requeue(Duration.ofSeconds(10));
        }
    }

    /**
     * Registers for ExchangeOrder events, so each create or update of an order triggers reconcile.
     */
    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
                .extension(new ExchangeOrder())
                .build();
    }
}
