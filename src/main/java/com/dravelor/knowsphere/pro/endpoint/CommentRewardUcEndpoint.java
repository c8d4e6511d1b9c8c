/*
 * Serves the logged-in user's reward routes under uc.api.knowsphere.dravelor.com/v1alpha1:
 * creating a reward order for a comment and paging through the caller's own rewards. Each handler
 * runs the same chain. First, checkFeatureGate fails with 403 when the edition lacks
 * "comment-reward". Next, getCurrentUsername resolves the caller from the reactive security
 * context or fails with 401. Only then is the request body or query read and handed to
 * CommentRewardService. Any ResponseStatusException raised along that chain is turned into a JSON
 * error body carrying the exception's status and reason.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.pro.query.MyCommentRewardQuery;
import com.dravelor.knowsphere.pro.service.CommentRewardService;
import com.dravelor.knowsphere.pro.vo.CommentRewardVo;

import lombok.Data;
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

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;

/**
 * 满足以下条件:
 * <ul>
 *   <li>继承了CustomEndpoint</li>
 *   <li>Spring 注册</li>
 *   <li>给出了group/version.</li>
 *   <li>声明了路由</li>
 * </ul>
 *
 * 使用 SpringdocRouteBuilder 进行 OpenAPI 文档定义。
 */
@Component
@RequiredArgsConstructor
public class CommentRewardUcEndpoint implements CustomEndpoint {

    private final CommentRewardService commentRewardService;
    private final EditionConfig editionConfig;

    @Override
    public GroupVersion groupVersion() {
        // The uc group keeps these authenticated routes apart from the public group used by
        // CommentRewardPublicEndpoint.
        return GroupVersion.parseAPIVersion("uc.api.knowsphere.dravelor.com/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Built the same way as the public endpoint's tag, with a different suffix, so these
        // operations form their own group in the OpenAPI docs.
        final var tag = groupVersion() + "/KnowSphereCommentRewardUc";
        return SpringdocRouteBuilder.route()

            .POST("/comment-rewards", this::createReward,
                builder -> builder
                    .operationId("CreateCommentReward")
                    .description("发起打赏（创建订单）")
                    .tag(tag)
                    .requestBody(org.springdoc.core.fn.builders.requestbody.Builder
                        .requestBodyBuilder()
                        .implementation(CreateRewardRequest.class))
                    .response(responseBuilder().description("创建的订单信息")))

            .GET("/comment-rewards/-/my", this::listMyRewards,
                builder -> {
                    // The response schema is a generic ListResult of CommentRewardVo. It is built
                    // with generateGenericClass because a parameterized type cannot be given as a
                    // plain class literal.
                    builder.operationId("ListMyCommentRewards")
                        .description("查询我的打赏记录")
                        .tag(tag)
                        .response(responseBuilder()
                            .implementation(ListResult.generateGenericClass(CommentRewardVo.class)));
                    // MyCommentRewardQuery declares the query parameters for the docs; the same
                    // class parses them in listMyRewards.
                    MyCommentRewardQuery.buildParameters(builder);
                })

            .build();
    }

    /**
     * The feature flag is read when this method is called. An empty Mono lets then(...) move on to
     * the next step, while the error Mono stops the chain before the user or body is looked up.
     */
    private Mono<Void> checkFeatureGate() {
        if (!editionConfig.hasFeature("comment-reward")) {
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN,
                "评论打赏需要 Pro 版本"));
        }
        return Mono.empty();
    }

    private Mono<String> getCurrentUsername() {
        // An empty context, a null or unauthenticated Authentication, and the name "anonymousUser"
        // each leave the Mono empty, and switchIfEmpty turns every one of these into a 401. For
        // example, a request whose authentication is marked authenticated but named
        // "anonymousUser" still fails here.
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .filter(auth -> auth != null && auth.isAuthenticated())
            .map(Authentication::getName)
            .filter(name -> !"anonymousUser".equals(name))
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")));
    }

    /**
     * POST /comment-rewards
     */
    private Mono<ServerResponse> createReward(ServerRequest request) {
        // The order is gate, then login, then body. A disabled feature therefore answers 403 even
        // for anonymous callers, and the body is never read until both checks pass. An empty body
        // becomes a 400 rather than an empty response.
        return checkFeatureGate()
            .then(getCurrentUsername())
            .flatMap(username -> request.bodyToMono(CreateRewardRequest.class)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "请求体不能为空")))
                .flatMap(body -> {
                    // Blank names such as "   " are rejected as well as null.
                    if (body.getCommentName() == null || body.getCommentName().isBlank()) {
                        return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "评论名称不能为空"));
                    }
                    // The amount is only checked for null here; this handler applies no range
                    // check to its value.
                    if (body.getAmount() == null) {
                        return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "打赏金额不能为空"));
                    }
                    // The authenticated username identifies the rewarder; no user field is taken
                    // from the body.
                    return commentRewardService.createRewardOrder(username, body.getCommentName(), body.getAmount());
                }))
            .flatMap(order -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(order))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason() != null ? e.getReason() : "Unknown error")));
    }

    /**
     * GET /comment-rewards/-/my
     */
    private Mono<ServerResponse> listMyRewards(ServerRequest request) {
        // Uses the same gate-then-login order as createReward. Only ResponseStatusException is
        // converted to a JSON error; other error types pass through uncaught.
        return checkFeatureGate()
            .then(getCurrentUsername())
            .flatMap(username -> {
                // The query object is built from the exchange only after login succeeds. Its
                // comment name, page and size go to the service unchanged, scoped to the caller's
                // username.
                var query = new MyCommentRewardQuery(request.exchange());
                return commentRewardService.listMyRewards(username, query.getCommentName(), query.getPage(), query.getSize());
            })
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason() != null ? e.getReason() : "Unknown error")));
    }

    /**
     * Request body for creating reward.
     */
    @Data
    public static class CreateRewardRequest {
        private String commentName;
        /**
         * Bound as BigDecimal, so a decimal amount such as 9.99 keeps its exact value and scale.
         * It must be present, or createReward answers 400.
         */
        private java.math.BigDecimal amount;
    }
}
