/*
 * Serves the console API for paid questions and answers: listing questions, fetching one,
 * answering one and closing one. Every handler first runs checkFeatureGate, which fails with 403
 * unless the edition has the "paid-qa" feature. Each handler then calls PaidQaService and turns
 * each resulting Question into a QuestionVo through toQuestionVo, which adds authors from
 * AuthorFacadeService. All four handlers turn a ResponseStatusException into that status with an
 * error body, and the answer and status handlers also turn IllegalArgumentException into 400.
 * endpoint() registers the routes together with their OpenAPI metadata.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.query.QuestionQuery;
import com.dravelor.knowsphere.pro.service.AuthorFacadeService;
import com.dravelor.knowsphere.pro.service.PaidQaService;
import com.dravelor.knowsphere.pro.vo.QuestionVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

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

/**
 * Pro paid-QA console (backend) endpoints.
 *
 * <ul>
 *   <li>GET    /paid-qa-questions                  — 问题列表</li>
 *   <li>GET    /paid-qa-questions/{name}            — 问题详情（含回答）</li>
 *   <li>PUT    /paid-qa-questions/{name}/answer     — 回答问题</li>
 *   <li>PUT    /paid-qa-questions/{name}/status     — 更新问题状态</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class PaidQaConsoleEndpoint implements CustomEndpoint {

    private final PaidQaService paidQaService;
    private final EditionConfig editionConfig;
    /**
     * Used only by toQuestionVo, once for every question returned, so a list page costs one author
     * lookup per item.
     */
    private final AuthorFacadeService authorFacadeService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // A shared tag built from the group version groups all four operations under one heading
        // in the generated API docs.
        final var tag = groupVersion() + "/KnowSpherePaidQaConsole";

        return SpringdocRouteBuilder.route()
            .GET("/paid-qa-questions", this::listQuestions, builder -> {
                builder.operationId("ListPaidQaQuestions")
                    .description("获取付费问答列表（后台）")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(QuestionVo.class)));
                // The list route's query parameters are documented by QuestionQuery, the same type
                // that listQuestions uses to parse them from the exchange.
                QuestionQuery.buildParameters(builder);
            })
            .GET("/paid-qa-questions/{name}", this::getQuestion, builder ->
                    builder.operationId("GetPaidQaQuestion")
                        .description("获取付费问答详情（后台）")
                        .tag(tag)
                        .parameter(parameterBuilder()
                            .name("name")
                            .in(ParameterIn.PATH)
                            .required(true))
                            .response(responseBuilder()
                                .implementation(QuestionVo.class)))
            .PUT("/paid-qa-questions/{name}/answer", this::answerQuestion, builder ->
                    builder.operationId("AnswerPaidQaQuestion")
                        .description("回答问题")
                        .tag(tag)
                        .parameter(parameterBuilder()
                            .name("name")
                            .in(ParameterIn.PATH)
                            .required(true))
                        .requestBody(requestBodyBuilder()
                            .implementation(PaidQaService.AnswerQuestionRequest.class))
                            .response(responseBuilder()
                                .implementation(QuestionVo.class)))
            .PUT("/paid-qa-questions/{name}/status", this::updateStatus, builder ->
                    builder.operationId("UpdatePaidQaQuestionStatus")
                        .description("更新问题状态")
                        .tag(tag)
                        .parameter(parameterBuilder()
                            .name("name")
                            .in(ParameterIn.PATH)
                            .required(true))
                        .requestBody(requestBodyBuilder()
                            .implementation(PaidQaService.StatusUpdateRequest.class))
                            .response(responseBuilder()
                                .implementation(QuestionVo.class)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The group and version under which these routes are served; the docs tag above is built
        // from the same value.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * On success this returns an empty Mono, so handlers chain with then(...) and only continue
     * once it completes. The failure is a ResponseStatusException, so each handler's onErrorResume
     * turns it into a 403 response whose body carries the reason.
     */
    private Mono<Void> checkFeatureGate() {
        if (!editionConfig.hasFeature("paid-qa")) {
            return Mono.error(new ResponseStatusException(
                HttpStatus.FORBIDDEN, "付费问答需要 Pro 版本"));
        }
        return Mono.empty();
    }

    private Mono<ServerResponse> listQuestions(final ServerRequest request) {
        // Mono.defer delays parsing the query and calling the service until the gate has passed,
        // so a request without the feature never builds a QuestionQuery.
        return checkFeatureGate().then(Mono.defer(() -> {
            var query = new QuestionQuery(request.exchange());
            // Each page item is converted with flatMapSequential, running up to 8 conversions at
            // once with a prefetch of 1 while keeping the page order. ListResultUtils.map then
            // puts the converted list into a result built from the service's result. List entries
            // leave out the answer (includeAnswer is false).
            return paidQaService.listQuestions(query)
                .flatMap(result -> Flux.fromIterable(result.getItems())
                    .flatMapSequential(q -> toQuestionVo(q, false), 8, 1)
                    .collectList()
                    .map(vos -> ListResultUtils
                        .map(result, vos)))
                .flatMap(result -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(result));
        })).onErrorResume(ResponseStatusException.class,
            e -> ServerResponse.status(e.getStatusCode())
                .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * then(...) subscribes to the service's Mono only after the gate completes. If the question
     * lookup emits nothing, switchIfEmpty answers 404. The detail view includes the answer.
     */
    private Mono<ServerResponse> getQuestion(final ServerRequest request) {
        var name = request.pathVariable("name");
        return checkFeatureGate()
            .then(paidQaService.getQuestion(name))
            .flatMap(q -> toQuestionVo(q, true))
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .switchIfEmpty(ServerResponse.notFound().build())
            .onErrorResume(ResponseStatusException.class,
                e -> ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * The request body is read only after the gate passes. An IllegalArgumentException from the
     * service or the chain becomes 400 with the exception message, and a ResponseStatusException
     * keeps its own status.
     */
    private Mono<ServerResponse> answerQuestion(final ServerRequest request) {
        var name = request.pathVariable("name");
        return checkFeatureGate()
            .then(request.bodyToMono(PaidQaService.AnswerQuestionRequest.class))
            .flatMap(req -> paidQaService.answerQuestion(name, req))
            .flatMap(q -> toQuestionVo(q, true))
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .onErrorResume(ResponseStatusException.class,
                e -> ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
            .onErrorResume(IllegalArgumentException.class,
                e -> ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * The body's phase chooses the action. For example, phase "closed" with reason "duplicate"
     * calls closeQuestion(name, "duplicate"), while phase "open" ends in 400 with the message
     * "不支持的状态: open".
     */
    private Mono<ServerResponse> updateStatus(final ServerRequest request) {
        var name = request.pathVariable("name");
        return checkFeatureGate()
            .then(request.bodyToMono(PaidQaService.StatusUpdateRequest.class))
            .flatMap(req -> {
                // Only closing a question is supported through this endpoint
                if ("closed".equals(req.phase())) {
                    // The reason from the body goes to closeQuestion as is, and the updated
                    // question is returned with its answer included.
                    return paidQaService.closeQuestion(name, req.reason());
                }
                // The constant-first equals keeps a null phase from throwing a
                // NullPointerException; a null phase reaches this error and gets a 400 response
                // like any other unsupported value.
                return Mono.error(new IllegalArgumentException("不支持的状态: " + req.phase()));
            })
            .flatMap(q -> toQuestionVo(q, true))
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .onErrorResume(ResponseStatusException.class,
                e -> ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
            .onErrorResume(IllegalArgumentException.class,
                e -> ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * Without defaultIfEmpty, an author lookup that emits nothing would drop the question. In the
     * list it would silently disappear, and in the other handlers the response would be empty.
     * With it, the VO is still built, with an empty author list.
     */
    private Mono<QuestionVo> toQuestionVo(final Question q, final boolean includeAnswer) {
        return authorFacadeService.listAuthors(q)
            .defaultIfEmpty(List.of())
            .map(authors -> {
                // includeAnswer is passed through to QuestionVo.from. It is false for list entries
                // and true for the detail, answer and status responses.
                QuestionVo vo = QuestionVo.from(q, includeAnswer);
                vo.setAuthors(authors);
                return vo;
            });
    }
}
