/*
 * Reactive contract for tasks and per-user progress. It covers create, update, delete, list and
 * get for Task definitions, and reading a user's UserTask records. updateProgress advances
 * progress, claimReward claims a task's reward and reconcileClaim works from a claim name alone.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.Task;
import com.dravelor.knowsphere.pro.extension.UserTask;
import com.dravelor.knowsphere.pro.vo.ClaimRewardVo;

import java.time.Instant;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface TaskService {

    Mono<Task> createTask(TaskCreateRequest request);

    Mono<Task> updateTask(String taskName, TaskUpdateRequest request);

    Mono<Void> deleteTask(String taskName);

    Flux<Task> listTasks(TaskQuery query);

    Mono<Task> getTask(String taskName);

    Flux<UserTask> getUserTasks(String username);

    /**
     * A single record is identified by user, task name and a period key together, so one user can
     * have more than one record for the same task.
     */
    Mono<UserTask> getUserTask(String username, String taskName, String taskPeriodKey);

    /**
     * Advances the user's record of one task for the current period. TaskReconciler picks the
     * tasks of an event's trigger type and calls this for each.
     */
    Mono<UserTask> updateProgress(String username, String taskName, int increment);

    /**
     * Takes only user and task name, so the implementation resolves which record and period is
     * being claimed.
     */
    Mono<ClaimRewardVo> claimReward(String username, String taskName);

    Mono<ClaimRewardVo> reconcileClaim(String claimName);

    /**
     * Type, trigger type, target type and reward type are plain strings, so their values are not
     * checked by the compiler. startAt and expireAt are Instants.
     */
    record TaskCreateRequest(
        String displayName,
        String description,
        String type,
        String triggerType,
        Integer targetCount,
        String targetType,
        String targetName,
        String rewardType,
        String rewardValue,
        Instant startAt,
        Instant expireAt,
        Boolean enabled,
        Integer sortOrder
    ) {}

    /**
     * Has the same fields, in the same order, as TaskCreateRequest.
     */
    record TaskUpdateRequest(
        String displayName,
        String description,
        String type,
        String triggerType,
        Integer targetCount,
        String targetType,
        String targetName,
        String rewardType,
        String rewardValue,
        Instant startAt,
        Instant expireAt,
        Boolean enabled,
        Integer sortOrder
    ) {}

    /**
     * All filters are nullable; availableOnly is a boxed flag separate from enabled.
     */
    record TaskQuery(
        String type,
        String triggerType,
        Boolean enabled,
        Boolean availableOnly
    ) {}
}
