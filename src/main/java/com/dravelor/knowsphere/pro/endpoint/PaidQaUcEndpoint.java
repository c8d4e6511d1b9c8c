/*
 * Serves the user-facing paid question-and-answer HTTP API as a reactive router: creating a
 * question with its ask order, listing one's own or watchable questions, reading one question,
 * accepting an answer, buying a watch order, editing and closing. Every handler first runs
 * checkFeatureGate, and all but the watchable listing then resolve the signed-in username, failing
 * with 401 when none is found. Business rules sit in PaidQaService, while questions are converted
 * through toQuestionVo, which adds authors from AuthorFacadeService, and orders through
 * paidQaServiceOrderToVo. A ResponseStatusException becomes a response with its own status and an
 * error body; most handlers also map IllegalArgumentException, and some IllegalStateException, to
 * 400.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.core.vo.OrderVo;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.query.QuestionQuery;
import com.dravelor.knowsphere.pro.service.AuthorFacadeService;
import com.dravelor.knowsphere.pro.service.PaidQaService;
import com.dravelor.knowsphere.pro.vo.QuestionCreateResultVo;
import com.dravelor.knowsphere.pro.vo.QuestionVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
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
 * The router returned by endpoint() is paired with the API group from groupVersion() through the
 * CustomEndpoint contract.
 */
@Component
@RequiredArgsConstructor
public class PaidQaUcEndpoint implements CustomEndpoint {

    /**
     * Holds the question, order and access logic; handlers only sequence its calls and shape the
     * responses.
     */
    private final PaidQaService paidQaService;
    /**
     * Read on every request by checkFeatureGate, so the edition check is never cached in this
     * class.
     */
    private final EditionConfig editionConfig;
    /**
     * Used only by toQuestionVo to fill each question's author list.
     */
    private final AuthorFacadeService authorFacadeService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Prefixing the tag with the group version string keeps every operation of this class
        // under one group in the generated API docs.
        final var tag = groupVersion() + "/KnowSpherePaidQaUc";
        return SpringdocRouteBuilder.route()

            .POST("/paid-qa-questions", this::createQuestion,
                builder -> builder.operationId("CreatePaidQaQuestion")
                    .description("创建付费问答问题")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .implementation(PaidQaService.CreateQuestionRequest.class))
                    .response(responseBuilder().implementation(QuestionCreateResultVo.class))
            )

            .GET("/paid-qa-questions/-/my", this::listMyQuestions,
                builder -> {
                    // The lambda has a block body because a second statement has to follow the
                    // fluent chain.
                    builder.operationId("ListMyPaidQaQuestions")
                        .description("获取我的问答列表")
                        .tag(tag)
                        .response(responseBuilder().implementation(
                            ListResult.generateGenericClass(QuestionVo.class)));
                    // QuestionQuery adds its query parameters to the documented operation; at
                    // request time the handler builds a QuestionQuery from the same exchange, so
                    // the docs and the parsing share one definition.
                    QuestionQuery.buildParameters(builder);
                })

            .GET("/paid-qa-questions/-/watchable", this::listWatchableQuestions,
                builder -> {
                    // Documents the same parameters as the "my" listing; the two differ only in
                    // their handlers, and this one needs no login.
                    builder.operationId("ListPaidQaQuestions")
                        .description("获取可围观问题列表")
                        .tag(tag)
                        .response(responseBuilder().implementation(
                            ListResult.generateGenericClass(QuestionVo.class)));
                    QuestionQuery.buildParameters(builder);
                })

            .GET("/paid-qa-questions/{name}", this::getQuestion,
                builder -> builder.operationId("GetPaidQaQuestionForUser")
                    .description("获取问题详情（用户端）")
                    .tag(tag)
                    .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                    .response(responseBuilder().implementation(QuestionVo.class))
            )

            .PUT("/paid-qa-questions/{name}/accept", this::acceptAnswer,
                builder -> builder.operationId("AcceptPaidQaAnswer")
                    .description("采纳回答")
                    .tag(tag)
                    .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                    .response(responseBuilder().implementation(QuestionVo.class))
            )

            .POST("/paid-qa-questions/{name}/watch", this::createWatchOrder,
                builder -> builder.operationId("CreatePaidQaWatchOrder")
                    .description("创建围观订单")
                    .tag(tag)
                    .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                    .response(responseBuilder().implementation(OrderVo.class))
            )

            .PUT("/paid-qa-questions/{name}", this::updateMyQuestion,
                builder -> builder.operationId("UpdateMyPaidQaQuestion")
                    .description("编辑我的问题")
                    .tag(tag)
                    .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                    .requestBody(requestBodyBuilder()
                        .implementation(PaidQaService.UpdateQuestionRequest.class))
                    .response(responseBuilder().implementation(QuestionVo.class))
            )

            .PUT("/paid-qa-questions/{name}/close", this::closeMyQuestion,
                builder -> builder.operationId("CloseMyPaidQaQuestion")
                    .description("关闭我的问题")
                    .tag(tag)
                    .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                    .response(responseBuilder().implementation(QuestionVo.class))
            )

            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The string is split into group and version; the group is also the prefix of the docs tag
        // built in endpoint().
        return GroupVersion.parseAPIVersion("uc.api.knowsphere.dravelor.com/v1alpha1");
    }

    // --- 工具方法 ---

    private Mono<Void> checkFeatureGate() {
        // The check runs when a handler calls checkFeatureGate while assembling its pipeline, not
        // when the pipeline is subscribed.
        if (!editionConfig.hasFeature("paid-qa")) {
            // Returned as an error signal rather than thrown, so the handler's onErrorResume for
            // ResponseStatusException turns it into a 403 response carrying this reason.
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "付费问答需要 Pro 版本"));
        }
        // Completing empty lets the caller's then(...) move on to the next step.
        return Mono.empty();
    }

    /**
     * Emits the principal name, or completes empty when there is no security context, no
     * authentication, an unauthenticated one, or the name "anonymousUser" used by Spring Security
     * for anonymous principals; each caller turns that empty result into 401.
     */
    private Mono<String> getCurrentUsername() {
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .filter(auth -> auth != null && auth.isAuthenticated())
            .map(Authentication::getName)
            .filter(name -> !"anonymousUser".equals(name));
    }

    // --- 端点处理 ---

    private Mono<ServerResponse> createQuestion(ServerRequest request) {
        // The gate runs before the login check, so an edition without the feature answers 403 even
        // to anonymous callers. The body is read only once a user is known; the question is
        // created first, its ask order is created from the stored question, and the result pairs a
        // question view without the answer (hasAccess true) with the order view.
        return checkFeatureGate()
            .then(getCurrentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username -> request.bodyToMono(PaidQaService.CreateQuestionRequest.class)
                .flatMap(req -> paidQaService.createQuestion(username, req)
                    .flatMap(question -> paidQaService.createAskOrder(question, username)
                        .flatMap(order -> toQuestionVo(question, false, true)
                            .map(questionVo -> new QuestionCreateResultVo(
                                questionVo,
                                paidQaServiceOrderToVo(order)
                            ))
                        )
                    )
                )
            )
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class,
                e -> ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
            .onErrorResume(IllegalArgumentException.class,
                e -> ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * Requires login; unlike createQuestion, only ResponseStatusException is mapped to a response
     * here.
     */
    private Mono<ServerResponse> listMyQuestions(ServerRequest request) {
        return checkFeatureGate()
            .then(getCurrentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username -> {
                // Built inside flatMap, so the query parameters are parsed only after the gate and
                // the login check pass.
                var query = new QuestionQuery(request.exchange());
                // flatMapSequential with concurrency 8 and prefetch 1 runs up to eight
                // conversions, each an author lookup, at once while emitting results in page
                // order; for a page of 20 questions at most 8 lookups are in flight, yet items
                // come out in positions 0 to 19. ListResultUtils.map then rebuilds the result
                // around the converted items.
                return paidQaService.listQuestionsByAsker(username, query)
                    .flatMap(result -> Flux.fromIterable(result.getItems())
                        .flatMapSequential(question -> toQuestionVo(question, false, true), 8, 1)
                        .collectList()
                        .map(items -> ListResultUtils.map(result, items)));
            })
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class,
                e -> ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Needs no login; every item is converted without its answer and with hasAccess false.
     */
    private Mono<ServerResponse> listWatchableQuestions(ServerRequest request) {
        // Mono.defer postpones building the query and calling listWatchableQuestions until the
        // gate completes; an eagerly built Mono would invoke the service while the handler
        // assembles, even for an edition without the feature.
        return checkFeatureGate()
            .then(Mono.defer(() -> {
                var query = new QuestionQuery(request.exchange());
                return paidQaService.listWatchableQuestions(query)
                    .flatMap(result -> Flux.fromIterable(result.getItems())
                        .flatMapSequential(question -> toQuestionVo(question, false, false), 8, 1)
                        .collectList()
                        .map(items -> ListResultUtils.map(result, items)));
            }))
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class,
                e -> ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    private Mono<ServerResponse> getQuestion(ServerRequest request) {
        var name = request.pathVariable("name");
        // The 401 switch sits before the flatMap, so it fires only for a missing user; a question
        // that getQuestion does not find leaves the chain empty and reaches the later
        // switchIfEmpty, which answers 404 without a body.
        return checkFeatureGate()
            .then(getCurrentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username -> paidQaService.getQuestion(name)
                .flatMap(question -> paidQaService.hasAccess(username, name)
                    .flatMap(hasAccess -> toQuestionVo(question, hasAccess, hasAccess)
                        .map(vo -> {
                            // The access flag from hasAccess decides both whether the answer is
                            // included and the flag on the view; without access the answer is
                            // cleared after conversion as well.
                            vo.setHasAccess(hasAccess);
                            if (!hasAccess) {
                                vo.setAnswer(null);
                            }
                            return vo;
                        }))))
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .switchIfEmpty(ServerResponse.notFound().build())
            .onErrorResume(ResponseStatusException.class,
                e -> ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Who may accept, and in which question state, is decided by PaidQaService; its
     * IllegalArgumentException and IllegalStateException failures both become 400, and on success
     * the view includes the answer.
     */
    private Mono<ServerResponse> acceptAnswer(ServerRequest request) {
        var name = request.pathVariable("name");
        return checkFeatureGate()
            .then(getCurrentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username -> paidQaService.acceptAnswer(name, username))
            .flatMap(question -> toQuestionVo(question, true, true))
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .onErrorResume(ResponseStatusException.class,
                e -> ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
            .onErrorResume(IllegalArgumentException.class,
                e -> ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())))
            .onErrorResume(IllegalStateException.class,
                e -> ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    private Mono<ServerResponse> createWatchOrder(ServerRequest request) {
        var name = request.pathVariable("name");
        // Unlike getQuestion, a missing question here is turned into an explicit 404 with an error
        // body.
        return checkFeatureGate()
            .then(getCurrentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username -> paidQaService.getQuestion(name)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "问题不存在")))
                .flatMap(question -> {
                    // When the caller is the asker and the question's phase is still
                    // "pending_payment", a new ask order is issued instead of a watch order; for
                    // example asker alice on her unpaid question gets an ask order, while bob, or
                    // alice once the phase has changed, goes to createWatchOrder. The null check
                    // on spec keeps the asker comparison from failing.
                    if (question.getSpec() != null
                        && username.equals(question.getSpec().getAsker())
                        && "pending_payment".equals(question.getStatusOrDefault().getPhase())) {
                        return paidQaService.createAskOrder(question, username);
                    }
                    // Receives the path name rather than the loaded question, so the service looks
                    // the question up again itself.
                    return paidQaService.createWatchOrder(name, username);
                }))
            .map(this::paidQaServiceOrderToVo)
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .onErrorResume(ResponseStatusException.class,
                e -> ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
            .onErrorResume(IllegalArgumentException.class,
                e -> ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())))
            .onErrorResume(IllegalStateException.class,
                e -> ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    private Mono<ServerResponse> updateMyQuestion(ServerRequest request) {
        var name = request.pathVariable("name");
        // The update request body is read only after login succeeds; the service receives both the
        // name and the caller, and the returned question is shown with its answer.
        return checkFeatureGate()
            .then(getCurrentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username -> request.bodyToMono(PaidQaService.UpdateQuestionRequest.class)
                .flatMap(req -> paidQaService.updateQuestion(name, username, req)))
            .flatMap(question -> toQuestionVo(question, true, true))
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .onErrorResume(ResponseStatusException.class,
                e -> ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
            .onErrorResume(IllegalArgumentException.class,
                e -> ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())))
            .onErrorResume(IllegalStateException.class,
                e -> ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    private Mono<ServerResponse> closeMyQuestion(ServerRequest request) {
        var name = request.pathVariable("name");
        // Closing rules are left to PaidQaService; its argument and state failures become 400, and
        // the closed question is returned with its answer and hasAccess true.
        return checkFeatureGate()
            .then(getCurrentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username -> paidQaService.closeMyQuestion(name, username))
            .flatMap(question -> toQuestionVo(question, true, true))
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .onErrorResume(ResponseStatusException.class,
                e -> ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
            .onErrorResume(IllegalArgumentException.class,
                e -> ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())))
            .onErrorResume(IllegalStateException.class,
                e -> ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    // --- VO 转换 ---

    private Mono<QuestionVo> toQuestionVo(Question question, boolean includeAnswer, boolean hasAccess) {
        // defaultIfEmpty turns a missing author result into an empty list so a view is still
        // emitted; without it an empty lookup would empty the whole handler, and getQuestion, for
        // example, would answer 404 for an existing question.
        return authorFacadeService.listAuthors(question)
            .defaultIfEmpty(List.of())
            .map(authors -> {
                // includeAnswer only decides whether QuestionVo.from carries the answer; hasAccess
                // is set separately and can differ, as in createQuestion, which passes false and
                // true.
                var vo = QuestionVo.from(question, includeAnswer);
                vo.setAuthors(authors);
                vo.setHasAccess(hasAccess);
                return vo;
            });
    }

    /**
     * Flattens an order into its response view; metadata and spec are read without null checks,
     * while status may be absent.
     */
    private OrderVo paidQaServiceOrderToVo(Order order) {
        var vo = new OrderVo();
        vo.setName(order.getMetadata().getName());
        vo.setOrderNo(order.getSpec().getOrderNo());
        vo.setUsername(order.getSpec().getUsername());
        vo.setProductType(order.getSpec().getProductType());
        vo.setProductId(order.getSpec().getProductId());
        vo.setProductTitle(order.getSpec().getProductTitle());
        vo.setAmount(order.getSpec().getAmount());
        vo.setPaidAmount(order.getSpec().getPaidAmount());
        vo.setDiscountAmount(order.getSpec().getDiscountAmount());
        // An order without status is shown with phase "pending" and a null paidAt, so the response
        // always has a phase value.
        vo.setPhase(order.getStatus() != null ? order.getStatus().getPhase() : "pending");
        vo.setCreatedAt(order.getMetadata().getCreationTimestamp());
        vo.setPaidAt(order.getStatus() != null ? order.getStatus().getPaidAt() : null);
        return vo;
    }
}
