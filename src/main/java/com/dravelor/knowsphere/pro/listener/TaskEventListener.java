/*
 * Bridges user-action events to task progress. Each handler first checks the "task-system" edition
 * feature, then passes the event's user fields to the matching TaskReconciler method and
 * subscribes to the returned publisher on Reactor's boundedElastic scheduler. The handler returns
 * as soon as the subscription is set up, so publishers don't wait for the update and never see its
 * outcome; success and failure only reach the log. The nested records are the payloads publishers
 * must send, one per action type, and Spring picks each handler by the record type of the
 * published event.
 */
package com.dravelor.knowsphere.pro.listener;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.pro.reconciler.TaskReconciler;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import reactor.core.scheduler.Schedulers;

/**
 * 任务事件监听器
 * <p>
 * 监听用户行为事件，触发任务进度更新。
 *
 * <h3>事件发布规范</h3>
 * <ul>
 *   <li>用户签到 → UserCheckinEvent</li>
 *   <li>用户阅读文章 → UserReadEvent</li>
 * </ul>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TaskEventListener {

    /**
     * Holds the per-action update logic; every handler delegates to one of its onUser* methods,
     * passing the username and, for read, purchase and invite, one extra field from the event.
     */
    private final TaskReconciler taskReconciler;
    /**
     * Queried on every event through isTaskSystemEnabled, not once at startup.
     */
    private final EditionConfig editionConfig;

    /**
     * 监听用户签到事件
     * <p>
     * 当用户完成签到后，触发签到类任务进度更新
     *
     * @param event 签到事件
     */
    @EventListener
    public void onUserCheckin(UserCheckinEvent event) {
        // When the feature is off the event is dropped silently: nothing is logged and the
        // reconciler is never called for this event.
        if (!isTaskSystemEnabled()) return;

        log.debug("收到用户签到事件: {}", event.username());
        // The reconciler method itself runs on the publishing thread, so an exception thrown while
        // building the publisher reaches the caller; only the subscription and the work it
        // triggers move to boundedElastic. The first lambda runs once per emitted value, so a
        // publisher that completes without a value logs no success line.
        taskReconciler.onUserCheckin(event.username())
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(
                        v -> log.debug("签到任务进度更新完成: {}", event.username()),
                        e -> log.error("签到任务进度更新失败: {}", event.username(), e)
                );
    }

    /**
     * 监听用户阅读事件
     * <p>
     * 当用户阅读文章时，触发阅读类任务进度更新
     *
     * @param event 阅读事件
     */
    @EventListener
    public void onUserRead(UserReadEvent event) {
        if (!isTaskSystemEnabled()) return;

        log.debug("收到用户阅读事件: user={}, post={}", event.username(), event.postName());
        // postName goes alongside the username so the reconciler knows which article was read; the
        // event's fields are used as-is, with no null check here.
        taskReconciler.onUserRead(event.username(), event.postName())
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(
                        v -> log.debug("阅读任务进度更新完成: {}", event.username()),
                        e -> log.error("阅读任务进度更新失败: {}", event.username(), e)
                );
    }

    /**
     * 监听用户购买事件
     * <p>
     * 当用户购买商品时，触发购买类任务进度更新
     *
     * @param event 购买事件
     */
    @EventListener
    public void onUserPurchase(UserPurchaseEvent event) {
        if (!isTaskSystemEnabled()) return;

        log.debug("收到用户购买事件: user={}, productType={}", event.username(), event.productType());
        // productType is forwarded unchanged as the second argument; this listener does no
        // validation on it.
        taskReconciler.onUserPurchase(event.username(), event.productType())
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(
                        v -> log.debug("购买任务进度更新完成: {}", event.username()),
                        e -> log.error("购买任务进度更新失败: {}", event.username(), e)
                );
    }

    /**
     * 监听用户分享事件
     * <p>
     * 当用户分享时，触发分享类任务进度更新
     *
     * @param event 分享事件
     */
    @EventListener
    public void onUserShare(UserShareEvent event) {
        if (!isTaskSystemEnabled()) return;

        log.debug("收到用户分享事件: {}", event.username());
        taskReconciler.onUserShare(event.username())
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(
                        v -> log.debug("分享任务进度更新完成: {}", event.username()),
                        e -> log.error("分享任务进度更新失败: {}", event.username(), e)
                );
    }

    /**
     * 监听用户邀请事件
     * <p>
     * 当用户邀请他人时，触发邀请类任务进度更新
     *
     * @param event 邀请事件
     */
    @EventListener
    public void onUserInvite(UserInviteEvent event) {
        if (!isTaskSystemEnabled()) return;

        log.debug("收到用户邀请事件: user={}, invited={}", event.username(), event.invitedUsername());
        // Both inviter and invitee names go to the reconciler, but the log lines name only the
        // inviter.
        taskReconciler.onUserInvite(event.username(), event.invitedUsername())
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(
                        v -> log.debug("邀请任务进度更新完成: {}", event.username()),
                        e -> log.error("邀请任务进度更新失败: {}", event.username(), e)
                );
    }

    /**
     * 监听用户评论事件
     * <p>
     * 当用户发表评论时，触发评论类任务进度更新
     *
     * @param event 评论事件
     */
    @EventListener
    public void onUserComment(UserCommentEvent event) {
        if (!isTaskSystemEnabled()) return;

        log.debug("收到用户评论事件: {}", event.username());
        taskReconciler.onUserComment(event.username())
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(
                        v -> log.debug("评论任务进度更新完成: {}", event.username()),
                        e -> log.error("评论任务进度更新失败: {}", event.username(), e)
                );
    }

    private boolean isTaskSystemEnabled() {
        // Every handler gates on this one feature key, so all six kinds of task update switch on
        // and off together.
        return editionConfig.hasFeature("task-system");
    }

    // ================== 事件 Record 定义 ==================

    /**
     * 用户签到事件
     *
     * @param username 签到用户名
     */
    public record UserCheckinEvent(String username) {}

    /**
     * 用户阅读事件
     *
     * @param username 阅读用户名
     * @param postName 阅读的文章名称
     */
    public record UserReadEvent(String username, String postName) {}

    /**
     * 用户购买事件
     *
     * @param username    购买用户名
     * @param productType 产品类型
     */
    public record UserPurchaseEvent(String username, String productType) {}

    /**
     * 用户分享事件
     *
     * @param username 分享用户名
     */
    public record UserShareEvent(String username) {}

    /**
     * 用户邀请事件
     *
     * @param username        邀请人用户名
     * @param invitedUsername 被邀请人用户名
     */
    public record UserInviteEvent(String username, String invitedUsername) {}

    /**
     * 用户评论事件
     *
     * @param username 评论用户名
     */
    public record UserCommentEvent(String username) {}
}
