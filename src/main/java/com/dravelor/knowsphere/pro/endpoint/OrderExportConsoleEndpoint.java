/*
 * Serves three console routes for order export: starting an export, reading an async export task,
 * and downloading that task's file. Every handler first passes through ensureFeatureEnabled, which
 * turns an unavailable feature into a 403, and then delegates to OrderExportService. Any
 * ResponseStatusException from the gate or the service is mapped by errorResponse to a JSON error
 * body with the same status. The routes are registered through springdoc, so they appear in the
 * API docs under a tag built from the group version.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.pro.extension.ExportTask;
import com.dravelor.knowsphere.pro.service.OrderExportService;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.nio.charset.StandardCharsets;
import java.security.Principal;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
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

/**
 * Console 订单导出端点：发起导出、查询异步任务状态、下载异步任务文件。
 */
@Component
@RequiredArgsConstructor
public class OrderExportConsoleEndpoint implements CustomEndpoint {

    /**
     * The gate is asked on every request, so switching the order-export feature off takes effect
     * on the next call to any of the three routes.
     */
    private final FeatureGate featureGate;
    private final OrderExportService orderExportService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // All three operations share this tag, so they are grouped together in the API docs. It is
        // derived from groupVersion, so changing the version also renames the tag.
        final var tag = groupVersion() + "/KnowSphereOrderExportConsole";
        return SpringdocRouteBuilder.route()
            .POST("/order-exports", this::startExport, builder -> builder
                .operationId("StartOrderExport")
                .description("发起订单导出（匹配记录不超过 500 条时直接返回文件，否则返回异步任务 ID）")
                .tag(tag)
                .requestBody(requestBodyBuilder().implementation(OrderExportService.ExportRequest.class))
                .response(responseBuilder().implementation(OrderExportService.ExportResult.class)))
            .GET("/order-exports/{name}", this::getExportTask, builder -> builder
                .operationId("GetOrderExportTask")
                .description("获取订单导出任务状态")
                .tag(tag)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                .response(responseBuilder().implementation(ExportTask.class)))
            .GET("/order-exports/{name}/download", this::downloadExportFile, builder -> builder
                .operationId("DownloadOrderExportFile")
                .description("下载订单导出任务生成的文件")
                .tag(tag)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The doc tag in endpoint() is built from this value, so the two always change together.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * The requester is always the signed-in user, never the body's requestedBy, so the service's
     * one-running-export-per-admin check applies to the caller. A sync result carries the file
     * bytes (base64 in JSON); an async one only the task name.
     */
    private Mono<ServerResponse> startExport(ServerRequest request) {
        // The order of steps matters. The gate runs before the body is read, so a disabled feature
        // answers 403 even when the body is empty. An empty body then becomes a 400. When there is
        // no principal, the requester falls back to "system".
        return ensureFeatureEnabled()
            .then(request.bodyToMono(OrderExportService.ExportRequest.class))
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "请求体不能为空")))
            .zipWith(request.principal().map(Principal::getName).defaultIfEmpty("system"))
            .flatMap(tuple -> {
                // Every filter field is copied from the body exactly as sent; only the final
                // requester argument is replaced by the principal's name.
                var body = tuple.getT1();
                return orderExportService.initiateExport(new OrderExportService.ExportRequest(
                    body.orderType(), body.format(), body.dateStart(), body.dateEnd(), body.status(),
                    body.productType(), body.paymentChannel(), body.username(), tuple.getT2()));
            })
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * Only a ResponseStatusException is turned into a JSON error here; any other failure from the
     * service propagates unchanged.
     */
    private Mono<ServerResponse> getExportTask(ServerRequest request) {
        var name = request.pathVariable("name");
        return ensureFeatureEnabled()
            .then(orderExportService.getTaskStatus(name))
            .flatMap(task -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(task))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * The file is sent as an attachment under the readable name stored on the task.
     */
    private Mono<ServerResponse> downloadExportFile(ServerRequest request) {
        // The task is loaded first because the attachment name comes from its status. zipWhen
        // requests the file only after the task has resolved, so a failed task lookup stops the
        // download before any file is read.
        var name = request.pathVariable("name");
        return ensureFeatureEnabled()
            .then(orderExportService.getTaskStatus(name))
            .zipWhen(task -> orderExportService.downloadTaskFile(name))
            .flatMap(tuple -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                    .filename(tuple.getT1().getStatus().getFilename(), StandardCharsets.UTF_8)
                    .build()
                    .toString())
                .bodyValue(tuple.getT2()))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * Same gate shape as the other Pro console endpoints, on the order-export feature.
     */
    private Mono<Void> ensureFeatureEnabled() {
        // When the feature is available, this completes empty so the caller's then(...) continues.
        // Otherwise it fails with 403, using the gate's reason or a fixed message when the gate
        // gives none.
        return featureGate.getFeatureStatus("order-export")
            .flatMap(result -> result.isAvailable()
                ? Mono.<Void>empty()
                : Mono.<Void>error(new ResponseStatusException(HttpStatus.FORBIDDEN,
                result.getReason() != null ? result.getReason() : "订单导出功能不可用")));
    }

    /**
     * The response keeps the exception's status code. Its body uses the bare reason, and falls
     * back to getMessage only when no reason was set.
     */
    private Mono<ServerResponse> errorResponse(ResponseStatusException e) {
        return ServerResponse.status(e.getStatusCode())
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(ApiErrorResponses.errorBody(e.getReason() != null ? e.getReason() : e.getMessage()));
    }
}
