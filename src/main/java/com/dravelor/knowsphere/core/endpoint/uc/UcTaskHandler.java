/*
 * Serves two user-centre task endpoints. Each first checks that the edition enables the
 * "task-system" feature, then resolves the logged-in username, and fails with 403 or 401 when
 * either step fails. Listing fetches tasks through TaskService with a fixed query, merges each
 * task with the user's record for its current period, and wraps the results with their count.
 * Claiming passes the username and the path's task name to TaskService and returns its result as
 * JSON. A ResponseStatusException keeps its own status, and only claiming maps
 * IllegalStateException and IllegalArgumentException to 400.
 */
package com.dravelor.knowsphere.core.endpoint.uc;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.util.ReactiveAuthUtils;
import com.dravelor.knowsphere.pro.extension.Task;
import com.dravelor.knowsphere.pro.service.TaskService;
import com.dravelor.knowsphere.pro.vo.TaskListVo;
import com.dravelor.knowsphere.pro.vo.TaskVo;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

/**
 * 用户中心任务处理器
 * 提供受 task-system 功能门控的任务系统接口
 */
@Component
@RequiredArgsConstructor
public class UcTaskHandler {

    private final TaskService taskService;
    private final EditionConfig editionConfig;

    /**
     * 获取当前用户的任务列表
     */
    public Mono<ServerResponse> listTasks(ServerRequest request) {
        // then() subscribes to the gate first and drops its empty result, so a gate error skips
        // the username lookup. An empty username stream, meaning nobody is logged in, becomes a
        // 401 error.
        return checkFeatureGate()
                .then(ReactiveAuthUtils.currentUsername())
                .switchIfEmpty(Mono.error(
                        new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")
                ))
                .flatMap(username -> {
                    TaskService.TaskQuery query = new TaskService.TaskQuery(null, null, true, true);

                    // flatMap may run the per-task progress lookups concurrently, so the list
                    // order is not guaranteed to follow the service's order. The count in the
                    // response is the size of the collected list.
                    return taskService.listTasks(query)
                            .flatMap(task -> enrichTaskWithUserProgress(task, username))
                            .collectList()
                            .map(tasks -> new TaskListVo(tasks, tasks.size()));
                })
                .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result))
                .onErrorResume(ResponseStatusException.class, this::statusError);
    }

    /**
     * 领取任务奖励
     */
    public Mono<ServerResponse> claimReward(ServerRequest request) {
        // The task name is read once, outside the reactive chain, and then shared by the whole
        // pipeline.
        String taskName = request.pathVariable("taskName");

        return checkFeatureGate()
                .then(ReactiveAuthUtils.currentUsername())
                .switchIfEmpty(Mono.error(
                        new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")
                ))
                .flatMap(username -> taskService.claimReward(username, taskName))
                .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result))
                .onErrorResume(ResponseStatusException.class, this::statusError)
                .onErrorResume(IllegalStateException.class, this::badRequest)
                .onErrorResume(IllegalArgumentException.class, this::badRequest);
    }

    /**
     * 检查功能门控
     */
    private Mono<Void> checkFeatureGate() {
        // The gate returns an error Mono instead of throwing, so a disabled feature reaches the
        // callers' onErrorResume and becomes a 403 response.
        if (!editionConfig.hasFeature("task-system")) {
            return Mono.error(
                    new ResponseStatusException(HttpStatus.FORBIDDEN, "任务系统需要 Pro 版本")
            );
        }
        // Completing with no value lets the chained then() go on to the username lookup.
        return Mono.empty();
    }

    /**
     * 为任务添加用户进度信息
     */
    private Mono<TaskVo> enrichTaskWithUserProgress(Task task, String username) {
        Task.TaskSpec spec = task.getSpec();
        Task.TaskStatus status = task.getStatusOrDefault();
        var condition = spec.getTriggerCondition();

        // 计算当前周期 key
        String periodKey = calculatePeriodKey(spec.getType());

        return taskService.getUserTask(username, task.getMetadata().getName(), periodKey)
                .map(userTask -> new TaskVo(
                        task.getMetadata().getName(),
                        spec.getDisplayName(),
                        spec.getDescription(),
                        spec.getType(),
                        spec.getTriggerType(),
                        task.getTargetCount(),
                        condition != null ? condition.getTargetType() : null,
                        condition != null ? condition.getTargetName() : null,
                        spec.getRewardType(),
                        spec.getRewardValue(),
                        formatRewardDisplay(spec.getRewardType(), spec.getRewardValue()),
                        spec.getEnabled(),
                        spec.getSortOrder(),
                        spec.getStartAt(),
                        spec.getExpireAt(),
                        status.getCompletedCount(),
                        status.getClaimedCount(),
                        userTask.getProgressOrDefault(),
                        userTask.getTargetProgressOrDefault(),
                        userTask.getSpec().getStatus()
                ))
                .defaultIfEmpty(new TaskVo(
                        task.getMetadata().getName(),
                        spec.getDisplayName(),
                        spec.getDescription(),
                        spec.getType(),
                        spec.getTriggerType(),
                        task.getTargetCount(),
                        condition != null ? condition.getTargetType() : null,
                        condition != null ? condition.getTargetName() : null,
                        spec.getRewardType(),
                        spec.getRewardValue(),
                        formatRewardDisplay(spec.getRewardType(), spec.getRewardValue()),
                        spec.getEnabled(),
                        spec.getSortOrder(),
                        spec.getStartAt(),
                        spec.getExpireAt(),
                        status.getCompletedCount(),
                        status.getClaimedCount(),
                        0,
                        task.getTargetCount(),
                        "in_progress"
                ));
    }

    /**
     * 计算周期 key
     */
    private String calculatePeriodKey(String taskType) {
        if (taskType == null) {
            return "once";
        }

        // Keys use the server's default time zone, so a daily key changes at the server's local
        // midnight, not the user's.
        var now = java.time.LocalDate.now(java.time.ZoneId.systemDefault());

        return switch (taskType) {
            // The daily key is the ISO local date: four-digit year, month and day, separated by
            // dashes.
            case "daily" -> now.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
            case "weekly" -> {
                // The default locale sets the first day of the week and the minimal days of week
                // one, so week numbers depend on the server's locale.
                var weekFields = java.time.temporal.WeekFields.of(java.util.Locale.getDefault());
                int week = now.get(weekFields.weekOfWeekBasedYear());
                // Week numbers are zero-padded, so week 5 gives "-W05" and keys of one year sort
                // as text. The year is the week-based year, as in TaskServiceImpl.
                yield now.get(weekFields.weekBasedYear()) + "-W" + String.format("%02d", week);
            }
            // A monthly task shares one key across the whole calendar month. Unknown types and
            // null both fall back to "once", so such a task has a single period forever.
            case "monthly" -> now.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM"));
            default -> "once";
        };
    }

    /**
     * 格式化奖励显示文本
     */
    private String formatRewardDisplay(String rewardType, String rewardValue) {
        // If either part is missing, the task has no display text at all, rather than a partial
        // one.
        if (rewardType == null || rewardValue == null) {
            return null;
        }

        return switch (rewardType) {
            case "points" -> rewardValue + " 积分";
            // Coupons show a fixed label and ignore the value. Any other reward type shows the raw
            // value unchanged.
            case "coupon" -> "优惠券";
            case "membership_days" -> rewardValue + " 天会员";
            default -> rewardValue;
        };
    }

    private Mono<ServerResponse> statusError(ResponseStatusException error) {
        // Keeps the exception's own status code, such as 401 or 403, in the response.
        return ServerResponse.status(error.getStatusCode())
                .bodyValue(ApiErrorResponses.errorBody(error));
    }

    private Mono<ServerResponse> badRequest(RuntimeException error) {
        // Always answers 400 for these exceptions, whatever the error's message says.
        return ServerResponse.badRequest()
                .bodyValue(ApiErrorResponses.errorBody(HttpStatus.BAD_REQUEST, error));
    }
}
