/*
 * Plays two roles. Its onUser methods map each user action to a trigger type and an optional
 * target check, then advance the matching tasks by one through TaskService. As a reconciler over
 * UserTask, it picks up records left in claiming and blocks on TaskService.reconcileClaim,
 * requeuing after a failure. The two roles share only the ExtensionClient and the TaskService.
 */
package com.dravelor.knowsphere.pro.reconciler;

import com.dravelor.knowsphere.pro.extension.Task;
import com.dravelor.knowsphere.pro.extension.UserTask;
import com.dravelor.knowsphere.pro.service.TaskService;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 任务协调器
 *
 * <p>一方面把用户行为事件（签到、阅读、购买、分享、邀请、评论）转为任务进度：找出该触发类型下启用且在有效期内的任务，
 * 通过 {@link TaskService#updateProgress(String, String, int)} 为用户当前周期的 UserTask 加 1。</p>
 *
 * <p>另一方面协调 UserTask：处理滞留在 claiming 状态的领取，逻辑委托给
 * {@link TaskService#reconcileClaim(String)}，恢复失败时通过 requeue(10s) 重试。</p>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TaskReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;
    private final TaskService taskService;

    // ==================== 事件 → 任务进度 ====================

    /**
     * 用户签到：推进签到类任务。
     */
    public Mono<List<UserTask>> onUserCheckin(String username) {
        return advance(username, "checkin");
    }

    /**
     * 用户阅读文章：推进阅读类任务。限定目标的任务只在读到该文章时推进（targetType 为 category 时，
     * 为该分类下的文章）。
     */
    public Mono<List<UserTask>> onUserRead(String username, String postName) {
        // 文章分类在订阅时读取一次（阻塞客户端不能在响应式流的元素回调里调用）
        return Mono.defer(() -> {
            // A missing post leaves categories null. Category-targeted tasks then never match,
            // while post-targeted tasks are still compared by name.
            List<String> categories = client.fetch(Post.class, postName)
                    .map(post -> post.getSpec().getCategories()).orElse(null);
            // Example: a task with targetType "category" and targetName "java" advances when the
            // post's categories contain "java". A task with any other targetType advances only
            // when its targetName equals postName exactly.
            return advance(username, "read", condition -> "category".equals(condition.getTargetType())
                    ? categories != null && categories.contains(condition.getTargetName())
                    : condition.getTargetName().equals(postName));
        });
    }

    /**
     * 用户购买：推进购买类任务。限定目标的任务只在购买该产品类型时推进。
     */
    public Mono<List<UserTask>> onUserPurchase(String username, String productType) {
        // A task with a target advances only on an exact, case-sensitive match of the product
        // type. Tasks without a target are let through earlier, in advance.
        return advance(username, "purchase", condition -> condition.getTargetName().equals(productType));
    }

    /**
     * 用户分享：推进分享类任务。
     */
    public Mono<List<UserTask>> onUserShare(String username) {
        return advance(username, "share");
    }

    /**
     * 用户邀请他人：为邀请人推进邀请类任务。
     */
    public Mono<List<UserTask>> onUserInvite(String username, String invitedUsername) {
        // invitedUsername plays no part in matching, so every invite counts the same toward the
        // inviter's tasks.
        return advance(username, "invite");
    }

    /**
     * 用户发表评论：推进评论类任务。
     */
    public Mono<List<UserTask>> onUserComment(String username) {
        return advance(username, "comment");
    }

    private Mono<List<UserTask>> advance(String username, String triggerType) {
        // The predicate always returns true, so on these events even tasks that name a target
        // advance on every event of this trigger type.
        return advance(username, triggerType, condition -> true);
    }

    /**
     * Advances, by one, the user's record of every enabled and currently available task of the
     * trigger type whose trigger condition names no target or names the event's target, one task
     * after another; a failure on one task is logged and does not stop the others.
     *
     * @return 本次推进的用户任务
     */
    private Mono<List<UserTask>> advance(String username, String triggerType,
                                         Predicate<Task.TriggerCondition> matchesTarget) {
        var query = new TaskService.TaskQuery(null, triggerType, true, true);
        return taskService.listTasks(query)
                .filter(task -> {
                    var condition = task.getSpec().getTriggerCondition();
                    // A null condition or a blank targetName passes without calling matchesTarget,
                    // so the predicates above never see a condition with an empty target and can
                    // call getTargetName safely.
                    return condition == null || !StringUtils.hasText(condition.getTargetName())
                            || matchesTarget.test(condition);
                })
                .concatMap(task -> taskService.updateProgress(username, task.getMetadata().getName(), 1)
                        .onErrorResume(e -> {
                            log.warn("任务进度更新失败: user={}, task={}", username,
                                    task.getMetadata().getName(), e);
                            // Swallowing the error keeps the remaining tasks going. The failed
                            // task is simply missing from the returned list, and it is not
                            // retried.
                            return Mono.empty();
                        }))
                .collectList();
    }

    // ==================== UserTask 领取恢复 ====================

    @Override
    public Result reconcile(Request request) {
        // A UserTask deleted before this runs fetches as null and ends with doNotRetry.
        UserTask userTask = client.fetch(UserTask.class, request.name()).orElse(null);
        // 只处理 claiming 状态（奖励发放中断）的记录
        if (userTask == null || userTask.getSpec() == null
                || !"claiming".equals(userTask.getSpec().getStatus())) {
            return Result.doNotRetry();
        }
        try {
            // 委托给 TaskService.reconcileClaim()，最多等待 30 秒；奖励按用户任务名幂等发放
            taskService.reconcileClaim(request.name()).block(Duration.ofSeconds(30));
            return Result.doNotRetry();
        } catch (RuntimeException e) {
            // This also catches a timeout: block throws IllegalStateException, which is a
            // RuntimeException, after 30 seconds, so a slow claim is requeued rather than lost.
            log.warn("任务领取恢复失败，将稍后重试: {}", request.name(), e);
            // 失败后 10 秒重试
            return Result.requeue(Duration.ofSeconds(10));
        }
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // No matchers or start-up sync option are set here, unlike in CommentEventReconciler, so
        // reconcile itself has to ignore every record that is not in claiming.
        return builder
                .extension(new UserTask())
                .build();
    }
}
