/*
 * Exposes authenticated user routes to submit, read and delete one's own content rating. Each
 * handler first passes the edition feature gate, then resolves the signed-in username from the
 * reactive security context, and only then calls services. As a result, a disabled feature yields
 * 403 and a missing login yields 401 before any data is touched. Submitting also requires
 * AccessService to report that the user has unlocked the content, and the rating must be 1 to 5.
 * Reading merges the user's stored rating with the allowUpdate flag from the content-rating
 * configuration.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.QUERY;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.pro.extension.ContentRating;
import com.dravelor.knowsphere.pro.service.ContentRatingService;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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

/**
 * 用户端点 - 用户操作。
 *
 * <p>Pro 端点，需要用户认证。组合访问检查和评分服务，实现"仅解锁内容可评分"规则。
 */
@Component
@RequiredArgsConstructor
public class ContentRatingUcEndpoint implements CustomEndpoint {

    private final ContentRatingService contentRatingService;
    private final EditionConfig editionConfig;
    /**
     * Answers whether a user has unlocked a content item; only submitRatingForUser consults it.
     */
    private final AccessService accessService;
    /**
     * Supplies the content-rating settings whose allowUpdate flag is echoed in MyRatingResponse.
     */
    private final FeatureConfigService featureConfigService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = groupVersion() + "/KnowSphereContentRatingUc";
        return SpringdocRouteBuilder.route()
            .POST("/ratings", this::submitRating, builder -> builder
                .operationId("SubmitContentRating")
                .description("提交或更新评分")
                .tag(tag)
                .requestBody(requestBodyBuilder().implementation(SubmitRatingRequest.class))
                .response(responseBuilder().description("评分结果")))
            .GET("/ratings/-/my", this::getUserRating, builder -> builder
                .operationId("GetUserContentRating")
                .description("查询自己的评分")
                .tag(tag)
                .parameter(parameterBuilder().name("contentType").in(QUERY).required(true))
                .parameter(parameterBuilder().name("contentName").in(QUERY).required(true))
                .response(responseBuilder().description("用户评分")))
            .DELETE("/ratings/-/my", this::deleteUserRating, builder -> builder
                .operationId("DeleteUserContentRating")
                .description("删除自己的评分")
                .tag(tag)
                .parameter(parameterBuilder().name("contentType").in(QUERY).required(true))
                .parameter(parameterBuilder().name("contentName").in(QUERY).required(true))
                .response(responseBuilder().description("删除成功")))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * Completes empty when the feature is on, so callers chain with then(...); when it is off, it
     * fails with 403 and the following steps are never subscribed.
     */
    private Mono<Void> checkFeatureGate() {
        if (!editionConfig.hasFeature("content-rating")) {
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "内容评分需要 Pro 版本"));
        }
        return Mono.empty();
    }

    private Mono<String> getCurrentUsername() {
        // Resolves to empty, and thus to a 401 error, when there is no security context, no
        // authentication, an unauthenticated one, or the principal name anonymousUser.
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .filter(auth -> auth != null && auth.isAuthenticated())
            .map(auth -> auth.getName())
            .filter(name -> !"anonymousUser".equals(name))
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")));
    }

    private Mono<ServerResponse> submitRating(ServerRequest request) {
        // The order is feature gate, then login, then body parsing, so an anonymous caller gets
        // 401 without the body being read. Only this handler turns ResponseStatusException into a
        // JSON error body with the status kept; the other handlers let such errors propagate.
        return checkFeatureGate()
            .then(getCurrentUsername())
            .flatMap(username -> request.bodyToMono(SubmitRatingRequest.class)
                .flatMap(body -> submitRatingForUser(username, body)))
            .flatMap(rating -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(rating))
            .onErrorResume(ResponseStatusException.class, e -> ServerResponse.status(e.getStatusCode())
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(ApiErrorResponses.errorBody(e.getReason() != null ? e.getReason() : "Unknown error")));
    }

    /**
     * Validates before checking access. The rating must lie in 1..5, so a body that omits rating,
     * leaving the int at 0, is rejected with 400. An empty access result is treated the same as
     * hasAccess false, and both give 403.
     */
    Mono<ContentRating> submitRatingForUser(String username, SubmitRatingRequest body) {
        if (body.getRating() < 1 || body.getRating() > 5) {
            return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "评分值必须在 1-5 之间"));
        }

        return accessService.checkAccess(username, body.getContentType(), body.getContentName())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "请先解锁内容后再评分")))
            .flatMap(access -> {
                if (!access.isHasAccess()) {
                    return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "请先解锁内容后再评分"));
                }
                // Reached only after access is confirmed; the service receives the comment as
                // sent, which may be null.
                return contentRatingService.submitRating(
                    username,
                    body.getContentType(),
                    body.getContentName(),
                    body.getRating(),
                    body.getComment());
            });
    }

    private Mono<ServerResponse> getUserRating(ServerRequest request) {
        // Missing query parameters fall back to empty strings and are not validated here.
        String contentType = request.queryParam("contentType").orElse("");
        String contentName = request.queryParam("contentName").orElse("");

        return checkFeatureGate()
            .then(getCurrentUsername())
            .flatMap(username -> getUserRatingForUser(username, contentType, contentName))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    Mono<MyRatingResponse> getUserRatingForUser(String username, String contentType, String contentName) {
        // The configuration is loaded first so its allowUpdate flag is attached whether or not a
        // rating exists; with no stored rating, the response has null rating, comment and
        // reviewStatus. If the configuration Mono completes empty, no rating lookup occurs and the
        // result is empty.
        return featureConfigService.getContentRatingConfig()
            .flatMap(config -> contentRatingService.getUserRating(username, contentType, contentName)
                .map(rating -> MyRatingResponse.from(rating, config.getAllowUpdate()))
                .defaultIfEmpty(MyRatingResponse.empty(config.getAllowUpdate())));
    }

    private Mono<ServerResponse> deleteUserRating(ServerRequest request) {
        String contentType = request.queryParam("contentType").orElse("");
        String contentName = request.queryParam("contentName").orElse("");

        // The success body is sent once the deletion completes, and then(...) discards the
        // deletion's value. A failed gate or login fails the whole response instead of producing
        // an error body.
        return checkFeatureGate()
            .then(getCurrentUsername())
            .flatMap(username -> contentRatingService.deleteUserRating(username, contentType, contentName))
            .then(ServerResponse.ok().bodyValue(java.util.Map.of("success", true)));
    }

    /**
     * Request body for POST /ratings, bound from JSON through the Lombok-generated setters; rating
     * is a primitive int, so an absent field reads as 0.
     */
    @Data
    public static class SubmitRatingRequest {
        private String contentType;
        private String contentName;
        private int rating;
        private String comment;
    }

    /**
     * Response of GET /ratings/-/my; rating is a wrapper type so it stays null when the user has
     * not rated, while allowUpdate is always set.
     */
    @Data
    public static class MyRatingResponse {
        private Integer rating;
        private String comment;
        private ContentRating.ReviewStatus reviewStatus;
        private boolean allowUpdate;

        /**
         * Copies the three user-visible spec fields and adds the configuration flag.
         */
        static MyRatingResponse from(ContentRating rating, boolean allowUpdate) {
            MyRatingResponse response = new MyRatingResponse();
            response.setRating(rating.getSpec().getRating());
            response.setComment(rating.getSpec().getComment());
            response.setReviewStatus(rating.getSpec().getReviewStatus());
            response.setAllowUpdate(allowUpdate);
            return response;
        }

        static MyRatingResponse empty(boolean allowUpdate) {
            MyRatingResponse response = new MyRatingResponse();
            response.setAllowUpdate(allowUpdate);
            return response;
        }
    }
}
