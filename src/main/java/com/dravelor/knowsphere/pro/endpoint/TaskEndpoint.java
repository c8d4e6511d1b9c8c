/*
 * Serves console REST routes that list, create, read, update and delete tasks, all behind an
 * edition feature check. endpoint() registers the five routes with OpenAPI metadata, and the doc
 * tag is built from groupVersion(). Each handler first runs checkFeatureGate(), then calls
 * TaskService and writes the result as JSON. List and get turn each Task into a TaskVo through
 * toTaskVo and formatRewardDisplay, while create and update return the Task from the service
 * unchanged. A ResponseStatusException keeps its own status, and on create, update and delete any
 * other error becomes a 400 response.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses.errorBody;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.pro.extension.Task;
import com.dravelor.knowsphere.pro.service.TaskService;
import com.dravelor.knowsphere.pro.service.TaskService.TaskCreateRequest;
import com.dravelor.knowsphere.pro.service.TaskService.TaskUpdateRequest;
import com.dravelor.knowsphere.pro.vo.TaskListVo;
import com.dravelor.knowsphere.pro.vo.TaskVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
public class TaskEndpoint implements CustomEndpoint {

    private final TaskService taskService;
    /**
     * Consulted through hasFeature("task-system") by checkFeatureGate, which every handler invokes
     * on each request.
     */
    private final EditionConfig editionConfig;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // All five operations share this tag, so generated docs group them under the same group
        // version as the routes.
        String tag = groupVersion() + "/KnowSphereTask";
        return SpringdocRouteBuilder.route()
            .GET("/tasks", this::listTasks,
                builder -> builder.operationId("ListTasks")
                    .description("获取任务列表")
                    .tag(tag)
                    .parameter(parameterBuilder().name("type").in(ParameterIn.QUERY).description("任务类型: daily, once, weekly, monthly"))
                    .parameter(parameterBuilder().name("triggerType").in(ParameterIn.QUERY).description("触发类型: checkin, read, purchase, share, invite, comment"))
                    .parameter(parameterBuilder().name("enabled").in(ParameterIn.QUERY).description("是否启用"))
                    .response(responseBuilder().implementation(TaskListVo.class))
            )
            .POST("/tasks", this::createTask,
                builder -> builder.operationId("CreateTask")
                    .description("创建任务")
                    .tag(tag)
                    .requestBody(requestBodyBuilder().implementation(TaskCreateRequest.class))
                    .response(responseBuilder().implementation(Task.class))
            )
            .GET("/tasks/{name}", this::getTask,
                builder -> builder.operationId("GetTask")
                    .description("获取单个任务")
                    .tag(tag)
                    .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                    .response(responseBuilder().implementation(TaskVo.class))
            )
            .PUT("/tasks/{name}", this::updateTask,
                builder -> builder.operationId("UpdateTask")
                    .description("更新任务")
                    .tag(tag)
                    .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                    .requestBody(requestBodyBuilder().implementation(TaskUpdateRequest.class))
                    .response(responseBuilder().implementation(Task.class))
            )
            .DELETE("/tasks/{name}", this::deleteTask,
                builder -> builder.operationId("DeleteTask")
                    .description("删除任务")
                    .tag(tag)
                    .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
            )
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Also feeds the documentation tag built in endpoint(), so changing it moves the tag as
        // well.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * Returns an error Mono instead of throwing, so each handler can chain it with then(...) and
     * let its onErrorResume turn the error into a 403 response carrying the reason text; an empty
     * Mono lets the chain go on.
     */
    private Mono<Void> checkFeatureGate() {
        if (!editionConfig.hasFeature("task-system")) {
            return Mono.error(new ResponseStatusException(
                HttpStatus.FORBIDDEN, "任务系统需要 Pro 版本，请升级"));
        }
        return Mono.empty();
    }

    private Mono<ServerResponse> listTasks(ServerRequest request) {
        return checkFeatureGate()
            .then(Mono.defer(() -> {
                String type = request.queryParam("type").orElse(null);
                String triggerType = request.queryParam("triggerType").orElse(null);
                // parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
                // become false; an absent parameter stays null.
                Boolean enabled = request.queryParam("enabled")
                    .map(Boolean::parseBoolean)
                    .orElse(null);

                TaskService.TaskQuery query = new TaskService.TaskQuery(type, triggerType, enabled, false);

                return taskService.listTasks(query)
                    .map(this::toTaskVo)
                    .collectList()
                    .map(tasks -> new TaskListVo(tasks, tasks.size()))
                    .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result));
            }))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode()).bodyValue(errorBody(e.getReason())));
    }

    private Mono<ServerResponse> createTask(ServerRequest request) {
        return checkFeatureGate()
            .then(request.bodyToMono(TaskCreateRequest.class))
            .flatMap(taskService::createTask)
            .flatMap(task -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(task))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode()).bodyValue(errorBody(e.getReason())))
            .onErrorResume(e -> ServerResponse.badRequest().bodyValue(errorBody(e.getMessage())));
    }

    private Mono<ServerResponse> getTask(ServerRequest request) {
        // The route pattern contains {name}, so the variable is always present when this handler
        // runs.
        String name = request.pathVariable("name");

        return checkFeatureGate()
            .then(taskService.getTask(name))
            .map(this::toTaskVo)
            .flatMap(task -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(task))
            .switchIfEmpty(ServerResponse.notFound().build())
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode()).bodyValue(errorBody(e.getReason())));
    }

    private Mono<ServerResponse> updateTask(ServerRequest request) {
        String name = request.pathVariable("name");

        // Same order as createTask: gate, then body decode, then the service call with the path
        // name and the decoded request.
        return checkFeatureGate()
            .then(request.bodyToMono(TaskUpdateRequest.class))
            .flatMap(req -> taskService.updateTask(name, req))
            .flatMap(task -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(task))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode()).bodyValue(errorBody(e.getReason())))
            .onErrorResume(e -> ServerResponse.badRequest().bodyValue(errorBody(e.getMessage())));
    }

    private Mono<ServerResponse> deleteTask(ServerRequest request) {
        String name = request.pathVariable("name");

        return checkFeatureGate()
            .then(taskService.deleteTask(name))
            .then(ServerResponse.ok().build())
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode()).bodyValue(errorBody(e.getReason())))
            .onErrorResume(e -> ServerResponse.badRequest().bodyValue(errorBody(e.getMessage())));
    }

    /**
     * Tasks without a trigger condition (or without a count in it) report a target count of 1;
     * without a condition, target type and name are null.
     */
    private TaskVo toTaskVo(Task task) {
        var spec = task.getSpec();
        var status = task.getStatusOrDefault();
        var condition = spec.getTriggerCondition();

        // Status is read from getStatusOrDefault with no null check here; the last three arguments
        // are always passed as null.
        return new TaskVo(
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
            null,
            null,
            null
        );
    }

    private String formatRewardDisplay(String rewardType, String rewardValue) {
        // This guard is needed because a switch on a null String throws NullPointerException; a
        // missing type or value gives a null display text.
        if (rewardType == null || rewardValue == null) {
            return null;
        }
        // For example ("points", "100") gives "100 积分" and ("membership_days", "30") gives "30
        // 天会员"; "coupon" ignores the value, and an unknown type such as ("cash", "5") shows just
        // "5".
        return switch (rewardType) {
            case "points" -> rewardValue + " 积分";
            case "membership_days" -> rewardValue + " 天会员";
            case "coupon" -> "优惠券";
            default -> rewardValue;
        };
    }
}
