/*
 * Serves console routes to list, read, create and settle external-author settlement records. Every
 * handler first waits on ensureFeatureEnabled, which asks FeatureGate about "multi-author" and
 * fails with 403 when it is unavailable. Reads go directly to ReactiveExtensionClient, while
 * create and settle go through ExternalAuthorSettlementService with the logged-in principal's name
 * as operator, resolved by currentOperator. Failures are translated by three helpers:
 * IllegalArgumentException to 400, IllegalStateException to 409, and ResponseStatusException to
 * its own status, each with a JSON error body.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.pro.extension.ExternalAuthorSettlement;
import com.dravelor.knowsphere.pro.query.ExternalAuthorSettlementQuery;
import com.dravelor.knowsphere.pro.service.ExternalAuthorSettlementService;
import com.dravelor.knowsphere.pro.vo.ExternalAuthorSettlementCreateRequest;
import com.dravelor.knowsphere.pro.vo.ExternalAuthorSettlementSettleRequest;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.security.Principal;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 外部作者结算单 Console 端点。
 */
@Component
@RequiredArgsConstructor
public class ExternalAuthorSettlementConsoleEndpoint implements CustomEndpoint {

    /**
     * Used only by the list and detail handlers; writes go through settlementService.
     */
    private final ReactiveExtensionClient client;
    /**
     * Consulted per request; its status result carries both availability and an optional reason
     * passed on to the client.
     */
    private final FeatureGate featureGate;
    private final ExternalAuthorSettlementService settlementService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Groups the four operations together in the generated API documentation.
        String tag = groupVersion() + "/KnowSphereExternalAuthorSettlementConsole";

        return SpringdocRouteBuilder.route()
            .GET("/external-author-settlements", this::listSettlements,
                builder -> {
                    builder.operationId("ListExternalAuthorSettlements")
                        .description("获取外部作者结算单列表")
                        .tag(tag)
                        .response(responseBuilder()
                            .implementation(ListResult.generateGenericClass(ExternalAuthorSettlement.class)));
                    // List parameters are documented by ExternalAuthorSettlementQuery, which
                    // listSettlements also uses to read them, keeping both in one place.
                    ExternalAuthorSettlementQuery.buildParameters(builder);
                })
            .GET("/external-author-settlements/{name}", this::getSettlement,
                builder -> builder.operationId("GetExternalAuthorSettlement")
                    .description("获取外部作者结算单详情")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true))
                    .response(responseBuilder().implementation(ExternalAuthorSettlement.class)))
            .POST("/external-author-settlements", this::createSettlement,
                builder -> builder.operationId("CreateExternalAuthorSettlement")
                    .description("创建外部作者结算单")
                    .tag(tag)
                    .requestBody(requestBodyBuilder().implementation(ExternalAuthorSettlementCreateRequest.class))
                    .response(responseBuilder().implementation(ExternalAuthorSettlement.class)))
            .PUT("/external-author-settlements/{name}/settle", this::settleSettlement,
                builder -> builder.operationId("SettleExternalAuthorSettlement")
                    .description("确认外部作者结算")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true))
                    .requestBody(requestBodyBuilder().implementation(ExternalAuthorSettlementSettleRequest.class))
                    .response(responseBuilder().implementation(ExternalAuthorSettlement.class)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Same group version as the exchange order endpoint, so both belong to one console API
        // group.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    private Mono<ServerResponse> listSettlements(ServerRequest request) {
        // The query is parsed from the exchange before the feature gate is consulted.
        ExternalAuthorSettlementQuery query = new ExternalAuthorSettlementQuery(request.exchange());
        // Filtering and paging are handed to the client as list options and a page request, so the
        // response holds only the requested page. Only ResponseStatusException is mapped to a
        // response here.
        return ensureFeatureEnabled()
            .then(client.listBy(ExternalAuthorSettlement.class, query.toListOptions(), query.toPageRequest()))
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    private Mono<ServerResponse> getSettlement(ServerRequest request) {
        String name = request.pathVariable("name");
        // switchIfEmpty sits after then, so it fires only when fetch finds no record of that name,
        // giving 404; the gate completing empty does not trigger it.
        return ensureFeatureEnabled()
            .then(client.fetch(ExternalAuthorSettlement.class, name))
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "结算单不存在")))
            .flatMap(settlement -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(settlement))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    private Mono<ServerResponse> createSettlement(ServerRequest request) {
        // A missing body becomes 400 before the operator is looked up; zipWith then needs both the
        // body and a named principal, and a missing principal ends the chain with 401.
        return ensureFeatureEnabled()
            .then(request.bodyToMono(ExternalAuthorSettlementCreateRequest.class))
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "请求体不能为空")))
            .zipWith(currentOperator(request))
            .flatMap(tuple -> {
                // Fields are passed positionally to createDraft with the operator from the zip,
                // and success answers 201 Created with the returned settlement. The handlers below
                // map argument errors to 400, state errors to 409, and status exceptions to their
                // own code.
                ExternalAuthorSettlementCreateRequest body = tuple.getT1();
                return settlementService.createDraft(
                    body.authorProfileName(),
                    body.recordNames(),
                    tuple.getT2(),
                    body.remark()
                );
            })
            .flatMap(settlement -> ServerResponse.status(HttpStatus.CREATED)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(settlement))
            .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
            .onErrorResume(IllegalStateException.class, this::conflictResponse)
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    private Mono<ServerResponse> settleSettlement(ServerRequest request) {
        String name = request.pathVariable("name");
        return ensureFeatureEnabled()
            .then(request.bodyToMono(ExternalAuthorSettlementSettleRequest.class))
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "请求体不能为空")))
            .flatMap(body -> {
                // A blank or missing settlement number is rejected with 400 before the operator is
                // resolved or the service is called.
                if (!StringUtils.hasText(body.settlementNo())) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "结算单号不能为空"));
                }
                // The operator is resolved only after validation, so an anonymous request with a
                // blank settlement number gets 400, not 401.
                return currentOperator(request)
                    .flatMap(operator -> settlementService.markSettled(
                        name,
                        operator,
                        body.settlementNo(),
                        body.remark()
                    ));
            })
            .flatMap(settlement -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(settlement))
            .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
            .onErrorResume(IllegalStateException.class, this::conflictResponse)
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    private Mono<String> currentOperator(ServerRequest request) {
        // Resolves the caller's name from the request principal; an absent principal or a blank
        // name both fail with 401, which errorResponse reports.
        return request.principal()
            .map(Principal::getName)
            .filter(StringUtils::hasText)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")));
    }

    private Mono<Void> ensureFeatureEnabled() {
        // Passing yields an empty Mono so callers' then(...) proceeds; otherwise the gate's
        // reason, or a default message when it is null, becomes the 403 text.
        return featureGate.getFeatureStatus("multi-author")
            .flatMap(result -> result.isAvailable()
                ? Mono.<Void>empty()
                : Mono.<Void>error(new ResponseStatusException(
                    HttpStatus.FORBIDDEN,
                    result.getReason() != null ? result.getReason() : "多作者功能不可用"
                )));
    }

    private Mono<ServerResponse> errorResponse(ResponseStatusException exception) {
        // Uses the exception's reason as the error text, falling back to getMessage when no reason
        // was given.
        return ServerResponse.status(exception.getStatusCode())
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(ApiErrorResponses.errorBody(
                exception.getReason() != null ? exception.getReason() : exception.getMessage()
            ));
    }

    private Mono<ServerResponse> badRequestResponse(IllegalArgumentException exception) {
        // IllegalArgumentException raised while handling a request is reported as 400 with its
        // message.
        return ServerResponse.badRequest()
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(ApiErrorResponses.errorBody(exception.getMessage()));
    }

    private Mono<ServerResponse> conflictResponse(IllegalStateException exception) {
        // IllegalStateException raised while handling a request is reported as 409 Conflict with
        // its message.
        return ServerResponse.status(HttpStatus.CONFLICT)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(ApiErrorResponses.errorBody(exception.getMessage()));
    }
}
