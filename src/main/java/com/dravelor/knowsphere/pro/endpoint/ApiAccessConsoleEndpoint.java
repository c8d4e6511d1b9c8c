/*
 * Serves the console's management routes for API access: the endpoint catalog, the scope list,
 * reading and replacing the access settings, and listing, creating, updating, revoking and
 * deleting access tokens. endpoint() registers each route with its OpenAPI metadata and binds it
 * to a private handler. The handlers hand the work to the token service, the endpoint catalog or
 * the feature config service. Settings pass through the config validator on both read and write,
 * so a client only receives the normalized form. Every handler except listEndpoints ends in
 * onErrorResume, which turns a ResponseStatusException into a JSON error body through
 * errorResponse; other error types are not caught here.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.pro.query.ApiAccessTokenQuery;
import com.dravelor.knowsphere.pro.service.ApiAccessConfigValidator;
import com.dravelor.knowsphere.pro.service.ApiAccessEndpointCatalog;
import com.dravelor.knowsphere.pro.service.ApiAccessTokenService;
import com.dravelor.knowsphere.pro.vo.ApiAccessEndpointDocVo;
import com.dravelor.knowsphere.pro.vo.ApiAccessScopeVo;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenCreateRequest;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenCreateResult;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenUpdateRequest;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;

/**
 * API Access management endpoints.
 */
@Component
@RequiredArgsConstructor
public class ApiAccessConsoleEndpoint implements CustomEndpoint {

    /**
     * Handles token listing, creation, update, revocation and deletion, and supplies the scope
     * list; the handlers only shape the requests and responses around it.
     */
    private final ApiAccessTokenService apiAccessTokenService;
    /**
     * Source of the endpoint documentation that listEndpoints returns.
     */
    private final ApiAccessEndpointCatalog endpointCatalog;
    /**
     * Reads and stores the access settings; updateSettings writes to it only after the validator
     * has run.
     */
    private final FeatureConfigService featureConfigService;
    /**
     * Normalizes and checks settings. A ResponseStatusException it throws inside map becomes an
     * error signal, and the handlers turn that signal into an error response.
     */
    private final ApiAccessConfigValidator configValidator;

    /**
     * Registers nine routes on one builder and binds each method and path pair to its handler by
     * method reference. The operationId, request body and response types only shape the generated
     * OpenAPI document.
     */
    @Override
    @NonNull
    public RouterFunction<ServerResponse> endpoint() {
        // Built from groupVersion(), so every operation is tagged
        // "console.api.knowsphere.dravelor.com/v1alpha1/KnowSphereApiAccessConsole"; changing the
        // group version renames this tag as well.
        var tag = groupVersion() + "/KnowSphereApiAccessConsole";
        return SpringdocRouteBuilder.route()
            .GET("/api-access/endpoints", this::listEndpoints,
                builder -> builder.operationId("ListApiAccessEndpoints")
                    .description("获取开放 API 端点文档")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementationArray(ApiAccessEndpointDocVo.class)))
            .GET("/api-access/settings", this::getSettings,
                builder -> builder.operationId("GetApiAccessSettings")
                    .description("获取 API 访问安全设置")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(FeatureSettings.ApiAccessConfig.class)))
            .PUT("/api-access/settings", this::updateSettings,
                builder -> builder.operationId("UpdateApiAccessSettings")
                    .description("更新 API 访问安全设置")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .implementation(FeatureSettings.ApiAccessConfig.class))
                    .response(responseBuilder()
                        .implementation(FeatureSettings.ApiAccessConfig.class)))
            .GET("/api-access/scopes", this::listScopes,
                builder -> builder.operationId("ListApiAccessScopes")
                    .description("获取 API 访问授权范围")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementationArray(ApiAccessScopeVo.class)))
            .GET("/api-access/tokens", this::listTokens, builder -> {
                // A block lambda is used here because, besides the usual metadata, this route
                // needs a second call on the same builder.
                builder.operationId("ListApiAccessTokens")
                    .description("获取 API 访问密钥列表")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(ApiAccessTokenVo.class)));
                // Adds the token query parameters to the docs. The handler reads the same query
                // back from the exchange, so the two must stay in step.
                ApiAccessTokenQuery.buildParameters(builder);
            })
            .POST("/api-access/tokens", this::createToken,
                builder -> builder.operationId("CreateApiAccessToken")
                    .description("创建 API 访问密钥")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .implementation(ApiAccessTokenCreateRequest.class))
                    .response(responseBuilder()
                        .implementation(ApiAccessTokenCreateResult.class)))
            .PUT("/api-access/tokens/{name}", this::updateToken,
                builder -> builder.operationId("UpdateApiAccessToken")
                    .description("更新 API 访问密钥")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true))
                    .requestBody(requestBodyBuilder()
                        .implementation(ApiAccessTokenUpdateRequest.class))
                    .response(responseBuilder()
                        .implementation(ApiAccessTokenVo.class)))
            .PUT("/api-access/tokens/{name}/revoke", this::revokeToken,
                builder -> builder.operationId("RevokeApiAccessToken")
                    .description("吊销 API 访问密钥")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true))
                    .response(responseBuilder()
                        .implementation(ApiAccessTokenVo.class)))
            .DELETE("/api-access/tokens/{name}", this::deleteToken,
                builder -> builder.operationId("DeleteApiAccessToken")
                    .description("删除 API 访问密钥")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true)))
            .build();
    }

    /**
     * Group and version reported for these routes; the tag built in endpoint() also starts with
     * it.
     */
    @Override
    @NonNull
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * Serializes the catalog's list as it is, with no lookup or validation in between.
     */
    private Mono<ServerResponse> listEndpoints(ServerRequest request) {
        return ServerResponse.ok()
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(endpointCatalog.listEndpoints());
    }

    /**
     * Runs the stored config through the same normalization as a write before returning it. If
     * validation fails, the client gets the validator's status instead of the config.
     */
    private Mono<ServerResponse> getSettings(ServerRequest request) {
        return featureConfigService.getApiAccessConfig()
            .map(configValidator::normalizeAndValidate)
            .flatMap(config -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(config))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * The steps must run in this order: an absent body becomes a 400 first, then the config is
     * validated, and only then is it saved, so a rejected config is never stored. thenReturn makes
     * the response echo the normalized config instead of reading the stored value again.
     */
    private Mono<ServerResponse> updateSettings(ServerRequest request) {
        return request.bodyToMono(FeatureSettings.ApiAccessConfig.class)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "请求体不能为空")))
            .map(configValidator::normalizeAndValidate)
            .flatMap(config -> featureConfigService.updateApiAccessConfig(config)
                .thenReturn(config))
            .flatMap(config -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(config))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * The scope list comes from the token service, not the endpoint catalog; status errors from
     * the service become JSON errors.
     */
    private Mono<ServerResponse> listScopes(ServerRequest request) {
        return apiAccessTokenService.listScopes()
            .flatMap(scopes -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(scopes))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * The query wraps the exchange, so paging and filter values come from the request's query
     * parameters, the same ones buildParameters documents.
     */
    private Mono<ServerResponse> listTokens(ServerRequest request) {
        var query = new ApiAccessTokenQuery(request.exchange());
        return apiAccessTokenService.listTokens(query)
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * A missing body fails with 400 before the service is called. zipWith joins the body with the
     * caller's name. defaultIfEmpty supplies "system" when no principal is present, because
     * otherwise zipWith would complete empty and no token would be created.
     */
    private Mono<ServerResponse> createToken(ServerRequest request) {
        return request.bodyToMono(ApiAccessTokenCreateRequest.class)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "请求体不能为空")))
            .zipWith(request.principal()
                .map(java.security.Principal::getName)
                .defaultIfEmpty("system"))
            .flatMap(tuple -> apiAccessTokenService.createToken(tuple.getT1(), tuple.getT2()))
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * Takes the token name from the path and the changes from the body; unlike create and revoke,
     * it passes no caller name to the service.
     */
    private Mono<ServerResponse> updateToken(ServerRequest request) {
        var name = request.pathVariable("name");
        return request.bodyToMono(ApiAccessTokenUpdateRequest.class)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "请求体不能为空")))
            .flatMap(body -> apiAccessTokenService.updateToken(name, body))
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * Reads no body. It passes the path name and the caller's name, or "system" when no principal
     * is present, to the service and sends back the service's result.
     */
    private Mono<ServerResponse> revokeToken(ServerRequest request) {
        var name = request.pathVariable("name");
        return request.principal()
            .map(java.security.Principal::getName)
            .defaultIfEmpty("system")
            .flatMap(username -> apiAccessTokenService.revokeToken(name, username))
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * then() waits for the deletion to finish and drops its value, so the empty 200 is sent only
     * after the service completes. A status error from the service still becomes a JSON error.
     */
    private Mono<ServerResponse> deleteToken(ServerRequest request) {
        var name = request.pathVariable("name");
        return apiAccessTokenService.deleteToken(name)
            .then(ServerResponse.ok().build())
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * Copies the exception's status and uses its reason as the message, or getMessage when no
     * reason was given. For example, the empty-body exception raised in the handlers comes back as
     * status 400 with that reason text in the error body.
     */
    private Mono<ServerResponse> errorResponse(ResponseStatusException e) {
        return ServerResponse.status(e.getStatusCode())
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(ApiErrorResponses.errorBody(e.getReason() != null ? e.getReason() : e.getMessage()));
    }
}
