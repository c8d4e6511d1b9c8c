/*
 * Serves the console CRUD routes for author profiles under the console group version. Every
 * handler first waits on the "multi-author" feature gate and only then reads the request body or
 * reaches storage. Listing goes straight to the extension client and maps each item to a view
 * object. Single-profile get, create, update and delete go through AuthorProfileService. Failures
 * become JSON error bodies: a ResponseStatusException keeps its own status, and
 * IllegalArgumentException or IllegalStateException becomes 400.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.pro.extension.AuthorProfile;
import com.dravelor.knowsphere.pro.query.AuthorProfileQuery;
import com.dravelor.knowsphere.pro.service.AuthorProfileService;
import com.dravelor.knowsphere.pro.vo.AuthorProfileVo;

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

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Console 作者档案管理端点。
 */
@Component
@RequiredArgsConstructor
public class AuthorProfileConsoleEndpoint implements CustomEndpoint {

    /**
     * Used only by the list handler, which pages over AuthorProfile extensions directly instead of
     * going through the service.
     */
    private final ReactiveExtensionClient client;
    private final FeatureGate featureGate;
    /**
     * Backs get, create, update and delete by profile name.
     */
    private final AuthorProfileService authorProfileService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The group-version prefix puts all five operations under one documentation tag, which
        // they share with the group version that groupVersion() returns.
        final var tag = groupVersion() + "/KnowSphereAuthorProfileConsole";
        return SpringdocRouteBuilder.route()
            .GET("/author-profiles", this::listAuthorProfiles, builder -> {
                builder.operationId("ListAuthorProfiles")
                    .description("获取作者档案列表")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(AuthorProfileVo.class)));
                // The query parameters are declared by AuthorProfileQuery itself, so the
                // documented parameters follow the query object that listAuthorProfiles builds
                // from the same request.
                AuthorProfileQuery.buildParameters(builder);
            })
            .GET("/author-profiles/{name}", this::getAuthorProfile, builder -> builder
                .operationId("GetAuthorProfile")
                .description("获取作者档案详情")
                .tag(tag)
                .parameter(parameterBuilder()
                    .name("name")
                    .in(ParameterIn.PATH)
                    .required(true))
                .response(responseBuilder().implementation(AuthorProfileVo.class)))
            .POST("/author-profiles", this::createAuthorProfile, builder -> builder
                .operationId("CreateAuthorProfile")
                .description("创建作者档案")
                .tag(tag)
                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder
                    .requestBodyBuilder()
                    .implementation(AuthorProfileVo.class))
                .response(org.springdoc.core.fn.builders.apiresponse.Builder
                    .responseBuilder()
                    .implementation(AuthorProfileVo.class)))
            .PUT("/author-profiles/{name}", this::updateAuthorProfile, builder -> builder
                .operationId("UpdateAuthorProfile")
                .description("更新作者档案")
                .tag(tag)
                .parameter(parameterBuilder()
                    .name("name")
                    .in(ParameterIn.PATH)
                    .required(true))
                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder
                    .requestBodyBuilder()
                    .implementation(AuthorProfileVo.class))
                .response(org.springdoc.core.fn.builders.apiresponse.Builder
                    .responseBuilder()
                    .implementation(AuthorProfileVo.class)))
            .DELETE("/author-profiles/{name}", this::deleteAuthorProfile, builder -> builder
                .operationId("DeleteAuthorProfile")
                .description("删除作者档案")
                .tag(tag)
                .parameter(parameterBuilder()
                    .name("name")
                    .in(ParameterIn.PATH)
                    .required(true)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Both routing and the documentation tag in endpoint() derive from this value, so changing
        // it moves every route and regroups the docs.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * The gate must complete empty before the list Mono is subscribed. Each raw item is converted
     * with AuthorProfileVo.from, and ListResultUtils.map combines the original result with the
     * converted items for the response. The handlers in this class all share the same three-step
     * error mapping.
     */
    private Mono<ServerResponse> listAuthorProfiles(ServerRequest request) {
        var query = new AuthorProfileQuery(request.exchange());
        return ensureFeatureEnabled()
            .then(client.listBy(AuthorProfile.class, query.toListOptions(), query.toPageRequest()))
            .flatMap(result -> Flux.fromIterable(result.getItems())
                .map(AuthorProfileVo::from)
                .collectList()
                .flatMap(items -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(ListResultUtils.map(result, items))))
            .onErrorResume(ResponseStatusException.class, this::errorResponse)
            .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
            .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * A 403 from the gate skips the service lookup. When the service completes empty,
     * switchIfEmpty turns that into a 404 with an error body; an error from the gate does not
     * trigger switchIfEmpty.
     */
    private Mono<ServerResponse> getAuthorProfile(ServerRequest request) {
        var name = request.pathVariable("name");
        return ensureFeatureEnabled()
            .then(authorProfileService.get(name))
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "作者档案不存在")))
            .map(AuthorProfileVo::from)
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .onErrorResume(ResponseStatusException.class, this::errorResponse)
            .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
            .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * The body is read only after the gate passes. A missing body becomes a 400 here rather than
     * reaching the service. The view object becomes an extension before create, and the stored
     * result is mapped back, so the client sees what the service returned. Success is answered
     * with 200 and the view object, not 201.
     */
    private Mono<ServerResponse> createAuthorProfile(ServerRequest request) {
        return ensureFeatureEnabled()
            .then(request.bodyToMono(AuthorProfileVo.class))
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "请求体不能为空")))
            .map(AuthorProfileVo::toExtension)
            .flatMap(authorProfileService::create)
            .map(AuthorProfileVo::from)
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .onErrorResume(ResponseStatusException.class, this::errorResponse)
            .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
            .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * The target comes from the path and is passed to update separately from the converted body.
     * This method does not compare it with any name inside the body.
     */
    private Mono<ServerResponse> updateAuthorProfile(ServerRequest request) {
        var name = request.pathVariable("name");
        return ensureFeatureEnabled()
            .then(request.bodyToMono(AuthorProfileVo.class))
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "请求体不能为空")))
            .map(AuthorProfileVo::toExtension)
            .flatMap(profile -> authorProfileService.update(name, profile))
            .map(AuthorProfileVo::from)
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .onErrorResume(ResponseStatusException.class, this::errorResponse)
            .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
            .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * then() drops whatever delete emits, so the 200 with an empty body is sent once the delete
     * completes, whether or not it emitted a value. Errors from delete go through the same mapping
     * as the other handlers.
     */
    private Mono<ServerResponse> deleteAuthorProfile(ServerRequest request) {
        var name = request.pathVariable("name");
        return ensureFeatureEnabled()
            .then(authorProfileService.delete(name))
            .then(ServerResponse.ok().build())
            .onErrorResume(ResponseStatusException.class, this::errorResponse)
            .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
            .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * An empty Mono stands for "allowed", so callers chain the next step with then(). Only an
     * unavailable status produces an error, and it is a 403 that the handlers' first onErrorResume
     * turns into a response.
     */
    private Mono<Void> ensureFeatureEnabled() {
        return featureGate.getFeatureStatus("multi-author")
            .flatMap(result -> {
                if (result.isAvailable()) {
                    return Mono.empty();
                }
                // A null reason from the gate falls back to a fixed message, so the 403 body
                // always carries text.
                var reason = result.getReason() != null ? result.getReason() : "多作者功能不可用";
                return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, reason));
            });
    }

    /**
     * The status comes from the exception, which gives 403 for the gate, 404 for a missing profile
     * and 400 for an empty body. The reason is preferred over getMessage because the message also
     * carries the status text.
     */
    private Mono<ServerResponse> errorResponse(ResponseStatusException e) {
        return ServerResponse.status(e.getStatusCode())
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(ApiErrorResponses.errorBody(e.getReason() != null ? e.getReason() : e.getMessage()));
    }

    /**
     * Shared by both argument and state exceptions from the conversion or the service. A null
     * message is replaced by a default so the error body is never empty.
     */
    private Mono<ServerResponse> badRequestResponse(RuntimeException e) {
        return ServerResponse.badRequest()
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(ApiErrorResponses.errorBody(e.getMessage() != null ? e.getMessage() : "请求失败"));
    }
}
