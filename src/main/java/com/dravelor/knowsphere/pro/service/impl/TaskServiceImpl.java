/*
 * Manages task definitions and per-user, per-period progress records through Halo's
 * ReactiveExtensionClient. Updating progress finds or creates a UserTask keyed by user, task and a
 * period key. The period key comes from the task type and today's local date. The update moves
 * progress toward the target and, on completion, adds one to the task's completedCount. Claiming
 * writes "claiming" to the UserTask before the reward is dispatched with an operation key tied to
 * the UserTask name, then writes "claimed". reconcileClaim can later finish a record left in
 * "claiming". Writes that can race on one object are retried on optimistic-lock conflicts with a
 * short backoff.
 */
package com.dravelor.knowsphere.pro.service.impl;

import static run.halo.app.extension.index.query.Queries.equal;

import com.dravelor.knowsphere.pro.extension.Task;
import com.dravelor.knowsphere.pro.extension.UserTask;
import com.dravelor.knowsphere.pro.service.TaskRewardService;
import com.dravelor.knowsphere.pro.service.TaskService;
import com.dravelor.knowsphere.pro.vo.ClaimRewardVo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 任务服务实现类
 * <p>提供任务管理和进度追踪功能，包括任务的增删改查、进度更新和奖励领取。
 * 支持每日、每周、每月周期任务以及一次性任务。 
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaskServiceImpl implements TaskService {

    /**
     * After the first attempt, up to five retries follow. Reactor's exponential backoff starts at
     * 40 ms and adds jitter.
     */
    private static final int MAX_CONFLICT_RETRIES = 5;
    private static final Duration CONFLICT_RETRY_BACKOFF = Duration.ofMillis(40);

    private final ReactiveExtensionClient client;
    private final TaskRewardService taskRewardService;

    @Override
    public Mono<Task> createTask(TaskCreateRequest request) {
        // generateName makes the server append a suffix to "task-" for the stored name. Missing
        // enabled defaults to true and missing sortOrder to 0.
        Task task = new Task();
        task.setMetadata(new Metadata());
        task.getMetadata().setGenerateName("task-");
        
        Task.TaskSpec spec = new Task.TaskSpec();
        spec.setDisplayName(request.displayName());
        spec.setDescription(request.description());
        spec.setType(request.type());
        spec.setTriggerType(request.triggerType());
        spec.setRewardType(request.rewardType());
        spec.setRewardValue(request.rewardValue());
        spec.setStartAt(request.startAt());
        spec.setExpireAt(request.expireAt());
        spec.setEnabled(request.enabled() != null ? request.enabled() : true);
        spec.setSortOrder(request.sortOrder() != null ? request.sortOrder() : 0);
        
        // 设置触发条件
        if (request.targetCount() != null 
                || StringUtils.hasText(request.targetType())
                || StringUtils.hasText(request.targetName())) {
            Task.TriggerCondition condition = new Task.TriggerCondition();
            condition.setTargetCount(request.targetCount() != null ? request.targetCount() : 1);
            condition.setTargetType(request.targetType());
            condition.setTargetName(request.targetName());
            spec.setTriggerCondition(condition);
        }
        
        task.setSpec(spec);
        
        Task.TaskStatus status = new Task.TaskStatus();
        // Both counters start at zero. Later steps only add to completedCount, while claimedCount
        // is overwritten by a recount.
        status.setCompletedCount(0);
        status.setClaimedCount(0);
        task.setStatus(status);
        
        return client.create(task);
    }

    @Override
    public Mono<Task> updateTask(String name, TaskUpdateRequest request) {
        // Partial update: blank text fields are skipped. description and rewardValue, however,
        // accept an empty string, so they can be cleared to "" but never set to null.
        return client.fetch(Task.class, name)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("任务不存在: " + name)))
                .flatMap(task -> {
                    Task.TaskSpec spec = task.getSpec();
                    
                    // 更新基础字段
                    if (StringUtils.hasText(request.displayName())) {
                        spec.setDisplayName(request.displayName());
                    }
                    if (request.description() != null) {
                        spec.setDescription(request.description());
                    }
                    if (StringUtils.hasText(request.type())) {
                        spec.setType(request.type());
                    }
                    if (StringUtils.hasText(request.triggerType())) {
                        spec.setTriggerType(request.triggerType());
                    }
                    if (StringUtils.hasText(request.rewardType())) {
                        spec.setRewardType(request.rewardType());
                    }
                    if (request.rewardValue() != null) {
                        spec.setRewardValue(request.rewardValue());
                    }
                    if (request.startAt() != null) {
                        spec.setStartAt(request.startAt());
                    }
                    if (request.expireAt() != null) {
                        spec.setExpireAt(request.expireAt());
                    }
                    if (request.enabled() != null) {
                        spec.setEnabled(request.enabled());
                    }
                    if (request.sortOrder() != null) {
                        spec.setSortOrder(request.sortOrder());
                    }

                    // 更新触发条件
                    if (request.targetCount() != null
                            || StringUtils.hasText(request.targetType())
                            || StringUtils.hasText(request.targetName())) {
                        Task.TriggerCondition condition = spec.getTriggerCondition();
                        if (condition == null) {
                            condition = new Task.TriggerCondition();
                            spec.setTriggerCondition(condition);
                        }
                        if (request.targetCount() != null) {
                            condition.setTargetCount(request.targetCount());
                        }
                        // Inside the block, null checks replace hasText, so a request with
                        // targetCount 3 and targetType "" sets the count to 3 and clears the type
                        // to "". A blank type alone never enters the block.
                        if (request.targetType() != null) {
                            condition.setTargetType(request.targetType());
                        }
                        if (request.targetName() != null) {
                            condition.setTargetName(request.targetName());
                        }
                    }
                    
                    // The update uses the fetched copy's version, and a conflict here is returned
                    // to the caller without a retry.
                    return client.update(task);
                });
    }

    @Override
    public Mono<Void> deleteTask(String name) {
        return client.fetch(Task.class, name)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("任务不存在: " + name)))
                .flatMap(client::delete)
                .then();
    }

    @Override
    public Flux<Task> listTasks(TaskQuery query) {
        ListOptions.ListOptionsBuilder optionsBuilder = ListOptions.builder();
        if (query != null) {
            // Every given field filter applies: enabled, type and triggerType together.
            if (query.enabled() != null) {
                // The boolean is compared as the string "true" or "false" against the indexed
                // field.
                optionsBuilder.andQuery(equal("spec.enabled", String.valueOf(query.enabled())));
            }
            if (StringUtils.hasText(query.type())) {
                optionsBuilder.andQuery(equal("spec.type", query.type()));
            }
            if (StringUtils.hasText(query.triggerType())) {
                optionsBuilder.andQuery(equal("spec.triggerType", query.triggerType()));
            }
        }
        ListOptions options = optionsBuilder.build();

        // availableOnly is applied in memory after the indexed query, so it does not narrow what
        // is read from storage.
        return client.listAll(Task.class, options, Sort.unsorted())
                .filter(task -> {
                    if (query != null && Boolean.TRUE.equals(query.availableOnly())) {
                        return task.isAvailable();
                    }
                    return true;
                });
    }

    @Override
    public Mono<Task> getTask(String name) {
        return client.fetch(Task.class, name);
    }

    @Override
    public Flux<UserTask> getUserTasks(String username) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(equal("spec.username", username))
                .build();
        return client.listAll(UserTask.class, options, null);
    }

    @Override
    public Mono<UserTask> getUserTask(String username, String taskName, String periodKey) {
        // The index value has the form username/taskName/periodKey, and a blank period becomes
        // "once", matching calculatePeriodKey's fallback. next() takes the first match or
        // completes empty.
        String indexKey = username + "/" + taskName + "/" + (StringUtils.hasText(periodKey) ? periodKey : "once");
        ListOptions options = ListOptions.builder()
                .fieldQuery(equal("spec.userTaskPeriod", indexKey))
                .build();
        return client.listAll(UserTask.class, options, null)
                .next();
    }

    @Override
    public Mono<UserTask> updateProgress(String username, String taskName, int increment) {
        // A missing task fails with IllegalArgumentException and an unavailable one with
        // IllegalStateException, before any user record is touched.
        return getTask(taskName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("任务不存在: " + taskName)))
                .filter(Task::isAvailable)
                .switchIfEmpty(Mono.error(new IllegalStateException("任务不可用")))
                .flatMap(task -> {
                    String periodKey = calculatePeriodKey(task.getSpec().getType());
                    
                    return getOrCreateUserTask(username, task, periodKey)
                            .flatMap(userTask -> incrementProgress(userTask, increment, task));
                });
    }

    private Mono<UserTask> getOrCreateUserTask(String username, Task task, String periodKey) {
        // Two concurrent first updates build the same deterministic name, so the loser's create
        // fails with DuplicateKeyException and re-reads the winner's record. If that read is still
        // empty, the original error is raised. defer keeps the create from being built when a
        // record already exists.
        return getUserTask(username, task.getMetadata().getName(), periodKey)
                .switchIfEmpty(Mono.defer(() -> createUserTask(username, task, periodKey)
                        .onErrorResume(DuplicateKeyException.class, error ->
                                getUserTask(username, task.getMetadata().getName(), periodKey)
                                        .switchIfEmpty(Mono.error(error)))));
    }

    private Mono<UserTask> createUserTask(String username, Task task, String periodKey) {
        UserTask userTask = new UserTask();
        userTask.setMetadata(new Metadata());
        userTask.getMetadata().setName(userTaskName(username, task.getMetadata().getName(), periodKey));
        
        UserTask.UserTaskSpec spec = new UserTask.UserTaskSpec();
        spec.setUsername(username);
        spec.setTaskName(task.getMetadata().getName());
        spec.setProgress(0);
        // The target is copied when the record is created, so later edits to the task's target do
        // not change records that already exist.
        spec.setTargetProgress(task.getTargetCount());
        spec.setStatus("in_progress");
        spec.setPeriodKey(periodKey);
        
        userTask.setSpec(spec);
        return client.create(userTask);
    }

    private Mono<UserTask> incrementProgress(UserTask userTask, int increment, Task task) {
        // A record that reports itself completed is returned without a write, so extra increments
        // do not count the task's completion again.
        if (userTask.isCompleted()) {
            return Mono.just(userTask);
        }
        
        int currentProgress = userTask.getProgressOrDefault();
        int targetProgress = userTask.getTargetProgressOrDefault();
        // Progress is capped at the target: progress 2, increment 5 and target 3 give 3, which
        // completes the record.
        int newProgress = Math.min(currentProgress + increment, targetProgress);
        
        userTask.getSpec().setProgress(newProgress);
        
        if (newProgress >= targetProgress) {
            userTask.getSpec().setStatus("completed");
            userTask.getSpec().setCompletedAt(Instant.now());
            // completedCount is raised only after the user record's write succeeds, and once per
            // record that reaches the target.
            return client.update(userTask)
                    .flatMap(updated -> updateTaskCompletedCount(task).thenReturn(updated));
        }
        
        return client.update(userTask);
    }

    private Mono<Void> updateTaskCompletedCount(Task task) {
        // Increments a freshly fetched copy of the Task, read again on each conflict retry.
        String taskName = task.getMetadata().getName();
        // defer rebuilds the fetch on each retry, so every attempt adds one to the latest stored
        // count instead of a stale copy.
        return Mono.defer(() -> client.fetch(Task.class, taskName)
                        .flatMap(latest -> {
                            Task.TaskStatus status = latest.getStatusOrDefault();
                            status.setCompletedCount(status.getCompletedCount() + 1);
                            return client.update(latest);
                        }))
                .retryWhen(conflictRetry())
                .then();
    }

    private String calculatePeriodKey(String taskType) {
        if (taskType == null) {
            return "once";
        }
        
        // The server's default zone and locale decide where days, weeks and months begin.
        LocalDate now = LocalDate.now(ZoneId.systemDefault());
        
        return switch (taskType) {
            case "daily" -> now.format(DateTimeFormatter.ISO_LOCAL_DATE);
            case "weekly" -> {
                WeekFields weekFields = WeekFields.of(Locale.getDefault());
                int weekNumber = now.get(weekFields.weekOfWeekBasedYear());
                // 周数按周所属年份计算，跨年时年份需与之对应
                int year = now.get(weekFields.weekBasedYear());
                // The week is padded to two digits, so week 5 gives "-W05" after the week-based
                // year.
                yield year + "-W" + String.format("%02d", weekNumber);
            }
            // A monthly key is the year and month only, so every day in a month shares one record.
            case "monthly" -> now.format(DateTimeFormatter.ofPattern("yyyy-MM"));
            // Unknown types fall back to "once", so such tasks keep a single record for good.
            default -> "once";
        };
    }

    @Override
    public Mono<ClaimRewardVo> claimReward(String username, String taskName) {
        return getTask(taskName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("任务不存在: " + taskName)))
                .flatMap(task -> {
                    // The period is worked out again at claim time, so only the record for the
                    // current period is claimed.
                    String periodKey = calculatePeriodKey(task.getSpec().getType());
                    return claimUserTask(username, taskName, periodKey)
                            .switchIfEmpty(Mono.error(new IllegalStateException("任务记录不存在")))
                            .flatMap(userTask -> {
                                // A record returned in "claiming" gets past this check and reaches
                                // completeClaim again, reusing the same operation key.
                                if (userTask.isClaimed()) {
                                    return Mono.error(new IllegalStateException("奖励已领取"));
                                }
                                return completeClaim(userTask, task);
                            });
                });
    }

    @Override
    public Mono<ClaimRewardVo> reconcileClaim(String userTaskName) {
        return client.fetch(UserTask.class, userTaskName)
                .switchIfEmpty(Mono.error(new IllegalStateException("任务记录不存在")))
                .flatMap(userTask -> {
                    // Only records still in "claiming" are finished. Claimed records and any other
                    // status give an empty result.
                    if (userTask.isClaimed()) {
                        return Mono.empty();
                    }
                    if (!"claiming".equals(userTask.getSpec().getStatus())) {
                        return Mono.empty();
                    }
                    return getTask(userTask.getSpec().getTaskName())
                            .switchIfEmpty(Mono.error(new IllegalStateException("任务不存在")))
                            .flatMap(task -> completeClaim(userTask, task));
                });
    }

    private Mono<ClaimRewardVo> completeClaim(UserTask userTask, Task task) {
        // The operation key comes only from the UserTask name, so every retry or reconcile of one
        // record sends the same key, unlike the random keys of the shorter overloads.
        return taskRewardService.dispatchReward(
                        userTask.getSpec().getUsername(),
                        task,
                        "task-claim:" + userTask.getMetadata().getName()
                )
                .flatMap(reward -> markAsClaimed(userTask.getMetadata().getName(), task).thenReturn(reward));
    }

    private Mono<UserTask> claimUserTask(String username, String taskName, String periodKey) {
        // defer makes each conflict retry re-read the record and check its status again. A retry
        // that finds "claiming" returns it without writing.
        return Mono.defer(() -> getUserTask(username, taskName, periodKey)
                .flatMap(userTask -> {
                    String status = userTask.getSpec().getStatus();
                    if ("claiming".equals(status) || "claimed".equals(status)) {
                        return Mono.just(userTask);
                    }
                    if (!userTask.canClaim()) {
                        return Mono.error(new IllegalStateException("任务未完成"));
                    }

                    // "claiming" is stored before any reward goes out. Of two concurrent claims,
                    // the one that loses the version race retries and then sees this status.
                    userTask.getSpec().setStatus("claiming");
                    return client.update(userTask);
                }))
                .retryWhen(conflictRetry());
    }

    private Mono<Void> markAsClaimed(String userTaskName, Task task) {
        return Mono.defer(() -> client.fetch(UserTask.class, userTaskName)
                .switchIfEmpty(Mono.error(new IllegalStateException("任务记录不存在")))
                .flatMap(userTask -> {
                    // A record that is already claimed is reported as not changed now, so the
                    // claimed count is not recounted.
                    if (userTask.isClaimed()) {
                        return Mono.just(new ClaimTransition(userTask, false));
                    }
                    // Any status other than "claiming" is an error, so this step requires
                    // claimUserTask to have run first.
                    if (!"claiming".equals(userTask.getSpec().getStatus())) {
                        return Mono.error(new IllegalStateException("任务领取状态异常"));
                    }

                    userTask.getSpec().setStatus("claimed");
                    userTask.getSpec().setClaimedAt(Instant.now());
                    return client.update(userTask).map(updated -> new ClaimTransition(updated, true));
                }))
                .retryWhen(conflictRetry())
                .flatMap(transition -> transition.claimedNow() ? updateTaskClaimedCount(task) : Mono.empty());
    }

    /**
     * The count is rebuilt from every claimed UserTask of this task across users and periods
     * rather than increased. Concurrent claims therefore settle on the stored total. toIntExact
     * throws ArithmeticException above Integer.MAX_VALUE.
     */
    private Mono<Void> updateTaskClaimedCount(Task task) {
        String taskName = task.getMetadata().getName();
        ListOptions options = ListOptions.builder()
                .fieldQuery(equal("spec.taskName", taskName))
                .build();

        return client.listAll(UserTask.class, options, Sort.unsorted())
                .filter(UserTask::isClaimed)
                .count()
                .flatMap(count -> Mono.defer(() -> client.fetch(Task.class, taskName)
                        .flatMap(latest -> {
                            latest.getStatusOrDefault().setClaimedCount(Math.toIntExact(count));
                            return client.update(latest);
                        }))
                        .retryWhen(conflictRetry()))
                .then();
    }

    private String userTaskName(String username, String taskName, String periodKey) {
        // nameUUIDFromBytes yields a name-based (MD5) UUID, so the same user, task and period
        // always map to the same "user-task-…" name. That shared name lets the duplicate-key path
        // in getOrCreateUserTask work.
        return "user-task-" + UUID.nameUUIDFromBytes(
                (username + "/" + taskName + "/" + periodKey).getBytes(StandardCharsets.UTF_8)
        );
    }

    private Retry conflictRetry() {
        // Only OptimisticLockingFailureException is retried. Once retries run out, the last
        // failure is rethrown in place of Reactor's retry-exhausted wrapper.
        return Retry.backoff(MAX_CONFLICT_RETRIES, CONFLICT_RETRY_BACKOFF)
                .filter(OptimisticLockingFailureException.class::isInstance)
                .onRetryExhaustedThrow((spec, signal) -> signal.failure());
    }

    /**
     * Carries the record together with whether this call made the claiming-to-claimed change.
     */
    private record ClaimTransition(UserTask userTask, boolean claimedNow) {
    }

}
