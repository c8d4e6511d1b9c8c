/*
 * Keeps commission distribution records in step with their orders. The reconcile loop fetches a
 * Distribution and stops at once for settled or cancelled records. Otherwise it looks up the
 * linked order and either cancels the record, settles it once the configured delay since creation
 * has passed, or requeues it. Event methods for order completion and refund create or cancel
 * records through the commission service. A daily scheduled job settles pending records in bulk,
 * rechecking each order first. Delay days come from the distribution config with a fallback of
 * seven, and record creation and the nightly job are both skipped unless the "distribution"
 * feature is fully enabled.
 */
package com.dravelor.knowsphere.pro.reconciler;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.pro.extension.Distribution;
import com.dravelor.knowsphere.pro.service.CommissionService;
import com.dravelor.knowsphere.pro.service.DistributorService;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

@Component
@RequiredArgsConstructor
@Slf4j
public class DistributionReconciler implements Reconciler<Reconciler.Request> {

    /**
     * The blocking client serves the reconcile path; the reactive client below is used only by the
     * scheduled job.
     */
    private final ExtensionClient client;
    private final ReactiveExtensionClient reactiveClient;
    private final CommissionService commissionService;
    private final DistributorService distributorService;

    private final FeatureConfigService featureConfigService;
    private final FeatureGate featureGate;

    @Override
    public Result reconcile(Request request) {
        // A record that no longer exists, for example after deletion, yields doNotRetry.
        Optional<Distribution> distributionOpt = client.fetch(Distribution.class, request.name());
        
        return distributionOpt
            .map(this::handleDistribution)
            .orElse(Result.doNotRetry());
    }

    private Result handleDistribution(Distribution distribution) {
        String distributionName = distribution.getMetadata().getName();
        String orderName = distribution.getSpec().getOrderName();
        String phase = distribution.getStatusOrDefault().getPhase();
        
        log.debug("协调分销记录: {}, 关联订单: {}, 状态: {}", distributionName, orderName, phase);

        // Settled and cancelled are terminal states, so the order is not even fetched.
        if (distribution.isSettled() || distribution.isCancelled()) {
            return Result.doNotRetry();
        }

        // 检查关联订单的状态，处理退款等情况
        return client.fetch(Order.class, orderName)
            .map(order -> handleOrderStatus(distribution, order))
            .orElseGet(() -> {
                // Cancellation is keyed by the order name stored in the spec, and any failure is
                // swallowed inside cancelDistributionSync.
                log.warn("分销记录关联的订单不存在: distributionName={}, orderName={}", 
                    distributionName, orderName);
                // 订单不存在，取消分销
                cancelDistributionSync(distribution, "关联订单不存在");
                return Result.doNotRetry();
            });
    }

    /**
     * 根据订单状态处理分销记录
     */
    private Result handleOrderStatus(Distribution distribution, Order order) {
        // An order without a status counts as pending, so it lands in the five-minute requeue
        // branch.
        String orderPhase = order.getStatus() != null ? order.getStatus().getPhase() : "pending";
        
        // Phases are matched as exact lowercase strings. Any phase not listed ends reconciliation
        // without a retry.
        return switch (orderPhase) {
            case "refunded" -> {
                log.info("订单已退款，取消分销记录: orderName={}", order.getMetadata().getName());
                cancelDistributionSync(distribution, "订单已退款");
                yield Result.doNotRetry();
            }
            case "cancelled" -> {
                log.info("订单已取消/过期，取消分销记录: orderName={}", order.getMetadata().getName());
                cancelDistributionSync(distribution, "订单已取消");
                yield Result.doNotRetry();
            }
            // Expired orders cancel with the same reason text as cancelled ones.
            case "expired" -> {
                log.info("订单已取消/过期，取消分销记录: orderName={}", order.getMetadata().getName());
                cancelDistributionSync(distribution, "订单已取消");
                yield Result.doNotRetry();
            }
            case "completed" -> {
                // 订单已完成，检查是否满足结算条件
                yield checkSettlementCondition(distribution);
            }
            case "pending", "paid" -> 
                // 订单还未完成，5分钟后重新检查
                Result.requeue(Duration.ofMinutes(5));
            default -> Result.doNotRetry();
        };
    }

    private Result checkSettlementCondition(Distribution distribution) {
        // 从配置读取结算延迟天数，默认7天
        int settlementDelayDays = getSettlementDelayDays();
        
        // 使用 Extension 的 creationTimestamp
        Instant createdAt = distribution.getMetadata().getCreationTimestamp();
        // With the default 7 days the cutoff is now minus 604800 seconds, so a record created 8
        // days ago is before the cutoff and settles, while one created 6 days ago does not.
        Instant cutoffTime = Instant.now().minusSeconds(settlementDelayDays * 24L * 60 * 60);
        
        // A record with no creation timestamp never settles here; it falls through to the hourly
        // retry.
        if (createdAt != null && createdAt.isBefore(cutoffTime)) {
            // 满足结算条件，执行结算
            log.info("分销记录达到结算条件，执行结算: {}", distribution.getMetadata().getName());
            try {
                // Blocks until settlement finishes. Any exception, whether thrown by the call or
                // emitted by the Mono, becomes a 30-minute requeue.
                commissionService.settleCommission(distribution.getMetadata().getName()).block();
            } catch (Exception e) {
                log.error("结算分销记录失败: {}", distribution.getMetadata().getName(), e);
                return Result.requeue(Duration.ofMinutes(30));
            }
            return Result.doNotRetry();
        }
        
        // 未到结算期，计算下次检查时间
        if (createdAt != null) {
            // For a record created 6 days ago with a 7-day delay, this is about 1 day plus the
            // extra minute.
            Duration nextCheckDelay = Duration.between(
                Instant.now(),
                createdAt.plusSeconds(settlementDelayDays * 24L * 60 * 60)
            ).plusMinutes(1); // 多延迟1分钟确保到期
            
            // 至少1分钟
            if (nextCheckDelay.isNegative()) {
                // Only a negative result is replaced. A deadline that passed 30 seconds ago gives
                // +30 seconds after the added minute and is kept.
                nextCheckDelay = Duration.ofMinutes(1);
            }
            
            return Result.requeue(nextCheckDelay);
        }
        
        return Result.requeue(Duration.ofHours(1)); // 时间戳缺失，1小时后重试
    }

    
    /**
     * 同步取消分销记录（用于协调器中）
     */
    private void cancelDistributionSync(Distribution distribution, String reason) {
        try {
            // Errors are logged and dropped, so callers always go on to return doNotRetry.
            commissionService.cancelDistribution(distribution.getSpec().getOrderName(), reason).block();
        } catch (Exception e) {
            log.error("取消分销记录失败: {}", distribution.getMetadata().getName(), e);
            // 记录错误，但不再重试
        }
    }

    private int getSettlementDelayDays() {
        try {
            // An empty config Mono and a thrown exception both yield the 7-day default.
            return featureConfigService.getDistributionConfig()
                .map(config -> config.getSettlementDelayDays())
                .blockOptional()
                .orElse(7);
        } catch (Exception e) {
            log.warn("获取结算延迟天数失败，使用默认值 7 天", e);
            return 7;
        }
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Reconcile requests are raised for Distribution extensions.
        return builder
            .extension(new Distribution())
            .build();
    }
    
    /**
     * 响应订单完成事件，检查是否需要创建分销记录
     */
    public Mono<Void> onOrderCompleted(Order order) {
        // Metadata is read without a null check, so only a missing order or spec is guarded.
        if (order == null || order.getSpec() == null) {
            return Mono.empty();
        }
        
        String orderName = order.getMetadata().getName();
        String buyerUsername = order.getSpec().getUsername();
        
        log.info("处理订单完成事件，检查分销: orderName={}, buyer={}", orderName, buyerUsername);
        
        // 检查分销系统是否启用
        return isDistributionEnabled()
            .flatMap(enabled -> {
                if (!enabled) {
                    log.debug("分销系统未启用，跳过佣金计算: orderName={}", orderName);
                    return Mono.empty();
                }
                
                // 计算并创建分销记录
                return commissionService.calculateCommission(order)
                    .doOnSuccess(distribution -> {
                        if (distribution != null) {
                            log.info("分销记录创建成功: orderName={}, distributionName={}", 
                                orderName, distribution.getMetadata().getName());
                        } else {
                            log.debug("订单不满足分销条件: orderName={}", orderName);
                        }
                    })
                    .then();
            });
    }
    
    /**
     * 响应订单退款事件，取消对应的分销记录
     */
    public Mono<Void> onOrderRefunded(Order order) {
        if (order == null || order.getSpec() == null) {
            return Mono.empty();
        }
        
        String orderName = order.getMetadata().getName();
        
        log.info("处理订单退款事件，取消分销记录: orderName={}", orderName);
        
        // Errors, including a missing record, are logged and turned into an empty completion, so
        // the caller never sees a failure.
        return commissionService.cancelDistribution(orderName, "订单已退款")
            .doOnSuccess(v -> log.info("分销记录取消成功: orderName={}", orderName))
            .doOnError(e -> log.warn("取消分销记录失败或记录不存在: orderName={}", orderName))
            .onErrorResume(e -> Mono.empty());
    }
    
    /**
     * 定时结算任务
     */
    @Scheduled(cron = "0 0 2 * * ?") // 每天凌晨2点执行
    public void settleCommissions() {
        log.info("开始执行定时结算任务");
        
        // 检查分销系统是否启用
        Boolean enabled = isDistributionEnabled().block();
        if (enabled == null || !enabled) {
            log.debug("分销系统未启用，跳过定时结算");
            return;
        }
        
        int settlementDelayDays = getSettlementDelayDays();
        
        // Selecting records old enough to settle is left to the service, which receives the delay
        // in days.
        commissionService.listPendingSettlements(settlementDelayDays)
            .flatMap(distribution -> {
                String distributionName = distribution.getMetadata().getName();
                log.info("结算分销记录: {}", distributionName);
                
                // 检查订单状态
                return reactiveClient.fetch(Order.class, distribution.getSpec().getOrderName())
                    .flatMap(order -> {
                        String orderPhase = order.getStatus() != null ? order.getStatus().getPhase() : "pending";
                        
                        // 如果订单已退款或取消，取消分销记录
                        if ("refunded".equals(orderPhase) || "cancelled".equals(orderPhase)) {
                            log.info("订单已退款/取消，取消分销记录: {}", distributionName);
                            return commissionService.cancelDistribution(distribution.getSpec().getOrderName(), 
                                    "订单已" + ("refunded".equals(orderPhase) ? "退款" : "取消"))
                                .thenReturn(Boolean.TRUE);
                        }
                        
                        // 订单状态正常，执行结算
                        return commissionService.settleCommission(distributionName)
                            .doOnSuccess(v -> log.info("分销记录结算成功: {}", distributionName))
                            .doOnError(e -> log.error("分销记录结算失败: {}", distributionName, e))
                            .onErrorResume(e -> Mono.empty())
                            .thenReturn(Boolean.TRUE);
                    })
                    .switchIfEmpty(Mono.defer(() -> {
                        // 订单不存在，取消分销记录
                        log.warn("分销记录关联的订单不存在，取消记录: {}", distributionName);
                        // Errors from this cancellation are not caught here and would end the
                        // whole flux through doOnError.
                        return commissionService.cancelDistribution(distribution.getSpec().getOrderName(), 
                                "关联订单不存在")
                            .then(Mono.empty());
                    }));
            })
            .doOnComplete(() -> log.info("定时结算任务执行完成"))
            .doOnError(e -> log.error("定时结算任务执行失败", e))
            .subscribe();
    }

    /**
     * 检查分销系统是否启用
     */
    private Mono<Boolean> isDistributionEnabled() {
        // The feature key "distribution" gates both commission creation and the nightly job.
        return featureGate.isFullyEnabled("distribution");
    }
}
