package com.dravelor.knowsphere.pro.reconciler;

import com.dravelor.knowsphere.pro.extension.Task;
import com.dravelor.knowsphere.pro.extension.UserTask;
import com.dravelor.knowsphere.pro.service.TaskService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 任务协调器
 *
 * <p>一方面把用户行为事件（签到、阅读、购买、分享、邀请、评论）转为任务进度：找出该触发类型下当前可用的任务，
 * 通过 {@link TaskService#updateProgress(String, String, int)} 为用户当前周期的 UserTask 加 1。</p>
 *
 * <p>另一方面协调 UserTask：处理滞留在 claiming 状态的领取，逻辑委托给
 * {@link TaskService#reconcileClaim(String)}，恢复失败时通过 requeue(10s) 重试。</p>
 *
 * @see TaskService#updateProgress(String, String, int)
 * @see TaskService#reconcileClaim(String)
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TaskReconciler implements Reconciler<Reconciler.Request> {

    static final String TRIGGER_CHECKIN = "checkin";
    static final String TRIGGER_READ = "read";
    static final String TRIGGER_PURCHASE = "purchase";
    static final String TRIGGER_SHARE = "share";
    static final String TRIGGER_INVITE = "invite";
    static final String TRIGGER_COMMENT = "comment";

    /**
     * 阅读任务的目标类型：指定文章 / 指定分类下的文章
     */
    static final String READ_TARGET_POST = "post";
    static final String READ_TARGET_CATEGORY = "category";

    /**
     * Conflicts on the same UserTask (two events for one user at once) are retried a few times;
     * each retry reads the records again.
     */
    private static final int MAX_CONFLICT_RETRIES = 3;
    private static final Duration CONFLICT_RETRY_BACKOFF = Duration.ofMillis(50);

    private final ExtensionClient client;
    private final ReactiveExtensionClient reactiveClient;
    private final TaskService taskService;

    /**
     * Reads already counted, keyed by user, task, period and post, so rereading one post does not
     * advance the same task twice within a period. Kept in memory only: a restart forgets it, and
     * an entry lives at most 32 days, the longest period (monthly) plus a margin.
     */
    private final Cache<String, Boolean> countedReads = CacheBuilder.newBuilder()
            .expireAfterWrite(32, TimeUnit.DAYS)
            .maximumSize(100_000)
            .build();

    // ==================== 事件 → 任务进度 ====================

    /**
     * 用户签到：推进签到类任务。
     *
     * @return 本次推进的用户任务
     */
    public Mono<List<UserTask>> onUserCheckin(String username) {
        return advance(username, TRIGGER_CHECKIN, task -> Mono.just(true));
    }

    /**
     * 用户阅读文章：推进阅读类任务。任务条件指定了文章或分类时，只计入符合条件的文章；
     * 同一周期内重复阅读同一篇文章只计一次。
     *
     * @return 本次推进的用户任务
     */
    public Mono<List<UserTask>> onUserRead(String username, String postName) {
        // A read without a post cannot be matched or de-duplicated, so it advances nothing.
        if (!StringUtils.hasText(postName)) {
            return Mono.just(List.of());
        }
        return advance(username, TRIGGER_READ, task -> matchesReadTarget(task, postName)
                .map(matched -> matched && markFirstRead(username, task, postName)));
    }

    /**
     * 用户购买：推进购买类任务。任务条件指定了目标类型时，只计入该商品类型的购买。
     *
     * @return 本次推进的用户任务
     */
    public Mono<List<UserTask>> onUserPurchase(String username, String productType) {
        return advance(username, TRIGGER_PURCHASE,
                task -> Mono.just(matchesPurchaseTarget(task, productType)));
    }

    /**
     * 用户分享：推进分享类任务。
     *
     * @return 本次推进的用户任务
     */
    public Mono<List<UserTask>> onUserShare(String username) {
        return advance(username, TRIGGER_SHARE, task -> Mono.just(true));
    }

    /**
     * 用户邀请他人：为邀请人推进邀请类任务，邀请自己不计入。
     *
     * @return 本次推进的用户任务
     */
    public Mono<List<UserTask>> onUserInvite(String username, String invitedUsername) {
        if (StringUtils.hasText(invitedUsername) && invitedUsername.equals(username)) {
            return Mono.just(List.of());
        }
        return advance(username, TRIGGER_INVITE, task -> Mono.just(true));
    }

    /**
     * 用户发表评论：推进评论类任务。
     *
     * @return 本次推进的用户任务
     */
    public Mono<List<UserTask>> onUserComment(String username) {
        return advance(username, TRIGGER_COMMENT, task -> Mono.just(true));
    }

    /**
     * Advances, by one, every currently available task of the trigger type that the matcher
     * accepts. Tasks are handled one after another; a failure on one task is logged and does not
     * stop the others.
     */
    private Mono<List<UserTask>> advance(String username, String triggerType,
                                         Function<Task, Mono<Boolean>> matcher) {
        // Anonymous visitors have no task records.
        if (!StringUtils.hasText(username)) {
            return Mono.just(List.of());
        }
        // availableOnly drops disabled tasks and tasks outside their start/expiry window.
        var query = new TaskService.TaskQuery(null, triggerType, null, true);
        return taskService.listTasks(query)
                .filter(task -> task.getSpec() != null
                        && triggerType.equals(task.getSpec().getTriggerType()))
                .filterWhen(matcher)
                .concatMap(task -> advanceTask(username, task))
                .collectList();
    }

    private Mono<UserTask> advanceTask(String username, Task task) {
        String taskName = task.getMetadata().getName();
        return Mono.defer(() -> taskService.updateProgress(username, taskName, 1))
                .retryWhen(Retry.backoff(MAX_CONFLICT_RETRIES, CONFLICT_RETRY_BACKOFF)
                        .filter(OptimisticLockingFailureException.class::isInstance)
                        .onRetryExhaustedThrow((spec, signal) -> signal.failure()))
                .onErrorResume(e -> {
                    log.warn("任务进度更新失败: user={}, task={}", username, taskName, e);
                    return Mono.empty();
                });
    }

    /**
     * A read task may name a post ("post") or a category ("category") in its condition. Without a
     * complete condition, or with any other target type, every post counts.
     */
    private Mono<Boolean> matchesReadTarget(Task task, String postName) {
        Task.TriggerCondition condition = task.getSpec().getTriggerCondition();
        if (condition == null || !StringUtils.hasText(condition.getTargetType())
                || !StringUtils.hasText(condition.getTargetName())) {
            return Mono.just(true);
        }
        String targetName = condition.getTargetName().trim();
        return switch (condition.getTargetType().trim()) {
            case READ_TARGET_POST -> Mono.just(targetName.equals(postName));
            case READ_TARGET_CATEGORY -> reactiveClient.fetch(Post.class, postName)
                    .map(post -> post.getSpec() != null
                            && post.getSpec().getCategories() != null
                            && post.getSpec().getCategories().contains(targetName))
                    .defaultIfEmpty(false);
            default -> Mono.just(true);
        };
    }

    /**
     * A purchase task whose condition has a target type counts only purchases of that product type
     * (exact match); without one, every purchase counts.
     */
    private boolean matchesPurchaseTarget(Task task, String productType) {
        Task.TriggerCondition condition = task.getSpec().getTriggerCondition();
        if (condition == null || !StringUtils.hasText(condition.getTargetType())) {
            return true;
        }
        return condition.getTargetType().trim().equals(productType);
    }

    /**
     * True only the first time this user reads this post for this task in the current period.
     */
    private boolean markFirstRead(String username, Task task, String postName) {
        String key = username + "/" + task.getMetadata().getName() + "/"
                + periodKey(task.getSpec().getType()) + "/" + postName;
        return countedReads.asMap().putIfAbsent(key, Boolean.TRUE) == null;
    }

    /**
     * Same period rules as TaskServiceImpl, which keys UserTask records by them: daily
     * "2024-03-15", weekly "2024-W07" (default locale week fields), monthly "2024-03", anything
     * else "once".
     */
    private String periodKey(String taskType) {
        if (taskType == null) {
            return "once";
        }
        LocalDate now = LocalDate.now(ZoneId.systemDefault());
        return switch (taskType) {
            case "daily" -> now.format(DateTimeFormatter.ISO_LOCAL_DATE);
            case "weekly" -> {
                WeekFields weekFields = WeekFields.of(Locale.getDefault());
                int weekNumber = now.get(weekFields.weekOfWeekBasedYear());
                int year = now.get(weekFields.weekBasedYear());
                yield year + "-W" + String.format("%02d", weekNumber);
            }
            case "monthly" -> now.format(DateTimeFormatter.ofPattern("yyyy-MM"));
            default -> "once";
        };
    }

    // ==================== UserTask 领取恢复 ====================

    @Override
    public Result reconcile(Request request) {
        UserTask userTask = client.fetch(UserTask.class, request.name())
                .orElse(null);

        // A missing record, or one without spec, is not retried; only a later event brings it
        // back.
        if (userTask == null || userTask.getSpec() == null) {
            return Result.doNotRetry();
        }

        // 只处理 claiming 状态（奖励发放中断）的记录
        if (!"claiming".equals(userTask.getSpec().getStatus())) {
            return Result.doNotRetry();
        }

        // Waiting past 30 seconds makes block throw IllegalStateException, a RuntimeException. A
        // timeout is therefore requeued like any other failure.
        try {
            // 委托给 TaskService.reconcileClaim()，最多等待 30 秒
            taskService.reconcileClaim(request.name()).block(Duration.ofSeconds(30));
            // The reward dispatch is keyed by the user task name, so a claim resumed here while
            // the original request is still running does not pay twice.
            return Result.doNotRetry();
        } catch (RuntimeException e) {
            log.warn("任务领取恢复失败，将稍后重试: {}", request.name(), e);
            // 失败后 10 秒重试
            return Result.requeue(Duration.ofSeconds(10));
        }
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
                .extension(new UserTask())
                .build();
    }
}
