/*
 * Serves the Pro content-rating console API as reactive routes: listing and ranking ratings, a
 * management overview, reading and updating the rating config, reviewing and featuring single
 * ratings, and deleting ratings one at a time or in batches. endpoint() registers each route
 * together with its OpenAPI metadata and points it at a private handler. Every handler's chain
 * starts with checkAccess, which fails with 403 unless the feature gate reports Pro. Only after
 * that check do the handlers parse the query or body and call ContentRatingService or
 * FeatureConfigService. Handlers that record who acted read the user name from the reactive
 * security context, and the nested classes are the JSON bodies they bind.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.pro.extension.ContentRating;
import com.dravelor.knowsphere.pro.extension.RatingStatistics;
import com.dravelor.knowsphere.pro.query.ContentRatingQuery;
import com.dravelor.knowsphere.pro.query.RatingRankingQuery;
import com.dravelor.knowsphere.pro.service.ContentRatingService;
import com.dravelor.knowsphere.pro.vo.RatingManagementOverview;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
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
 * Spring registers this class as a bean, and Lombok generates a constructor that injects the three
 * final fields below.
 */
@Component
@RequiredArgsConstructor
public class ContentRatingEndpoint implements CustomEndpoint {

    /**
     * Serves every rating operation here: queries, overview, review, featuring and deletes.
     */
    private final ContentRatingService contentRatingService;
    /**
     * Only isPro() is consulted, once per request, inside checkAccess.
     */
    private final FeatureGate featureGate;
    /**
     * Used only by the two config routes.
     */
    private final FeatureConfigService featureConfigService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Building the tag from groupVersion() groups all these operations under one console API
        // heading in the generated docs.
        var tag = groupVersion() + "/KnowSphereContentRatingConsole";
        // Collection-level paths use a literal "-" segment, such as /ratings/-/config, so they are
        // kept apart from the per-rating /ratings/{name} paths.
        return SpringdocRouteBuilder.route()
            .GET("/ratings",
                this::listRatings,
                builder -> {
                    builder.operationId("ListContentRatings")
                        .description("分页查询评分记录")
                        .tag(tag)
                        .response(responseBuilder().implementation(
                                ListResult.generateGenericClass(ContentRating.class)));
                    // Lets the query class add its own entries to this operation's documentation,
                    // so the parameters are not listed inline here.
                    ContentRatingQuery.buildParameters(builder);
                })
            .GET("/ratings/-/ranking",
                this::listRanking,
                builder -> {
                    builder.operationId("ListContentRatingRanking")
                        .description("评分排行榜")
                        .tag(tag)
                        .response(responseBuilder().implementation(
                                ListResult.generateGenericClass(RatingStatistics.class)));
                    // Same pattern as the list route: RatingRankingQuery adds its own entries to
                    // this operation's documentation.
                    RatingRankingQuery.buildParameters(builder);
                })
            .GET("/ratings/-/overview",
                this::getManagementOverview,
                builder -> builder.operationId("GetContentRatingManagementOverview")
                    .description("获取内容评分管理概览")
                    .tag(tag)
                    .response(responseBuilder().implementation(RatingManagementOverview.class)))
            .GET("/ratings/-/config",
                this::getConfig,
                builder -> builder.operationId("GetContentRatingConfig")
                    .description("获取内容评分配置")
                    .tag(tag)
                    .response(responseBuilder().implementation(FeatureSettings.ContentRatingConfig.class)))
            .PUT("/ratings/-/config",
                this::updateConfig,
                builder -> builder.operationId("UpdateContentRatingConfig")
                    .description("更新内容评分配置")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .implementation(FeatureSettings.ContentRatingConfig.class))
                    .response(responseBuilder().description("更新成功")))
            .PUT("/ratings/{name}/review",
                this::reviewRating,
                builder -> builder.operationId("ReviewContentRating")
                    .description("审核评分中的文字评价")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true))
                    .requestBody(requestBodyBuilder()
                        .implementation(ReviewRatingRequest.class))
                    .response(responseBuilder()
                        .implementation(ContentRating.class)))
            .PUT("/ratings/{name}/featured",
                this::setFeatured,
                builder -> builder.operationId("SetContentRatingFeatured")
                    .description("设置或取消优质评价")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true))
                    .requestBody(requestBodyBuilder()
                        .implementation(FeaturedRatingRequest.class))
                    .response(responseBuilder()
                        .implementation(ContentRating.class)))
            .DELETE("/ratings/{name}",
                this::deleteRating,
                builder -> builder.operationId("DeleteContentRating")
                    .description("删除单条评分")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true))
                    .response(responseBuilder().description("删除成功")))
            .POST("/ratings/-/batch-delete",
                this::batchDeleteRatings,
                builder -> builder.operationId("BatchDeleteContentRatings")
                    .description("批量删除评分")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .implementation(BatchDeleteRequest.class))
                    .response(responseBuilder().description("批量删除成功")))
            .POST("/ratings/-/batch-action",
                this::batchActionRatings,
                builder -> builder.operationId("BatchActionContentRatings")
                    .description("批量审核、标记优质或删除评分")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .implementation(BatchActionRequest.class))
                    .response(responseBuilder().description("批量操作成功")))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The same value feeds both the route tag and the console API group under which these
        // routes are exposed.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * The feature gate is read when the handler builds its chain. The result is either an error
     * Mono or an empty Mono, so a following then(...) runs only when access is allowed.
     */
    private Mono<Void> checkAccess() {
        // For a non-Pro install, the 403 error stops the chain, so no query parsing or service
        // call is subscribed.
        if (!featureGate.isPro()) {
            return Mono.error(new ResponseStatusException(
                    HttpStatus.FORBIDDEN,
                    "内容评分需要 Pro 版本"));
        }
        // Completing empty rather than emitting a value lets callers chain then(...) without
        // having to ignore a signal.
        return Mono.empty();
    }

    /**
     * Mono.defer delays both parsing the query and calling the service until the access check has
     * completed, so neither runs for a denied request.
     */
    private Mono<ServerResponse> listRatings(ServerRequest request) {
        return checkAccess()
            .then(Mono.defer(() -> {
                var query = new ContentRatingQuery(request.exchange());
                // The web query is copied field by field into the service's own query type. The
                // argument order has to match that type's constructor, since several of the fields
                // may share a type.
                return contentRatingService.listRatings(new ContentRatingService.ContentRatingQuery(
                        query.getContentType(),
                        query.getContentName(),
                        query.getUsername(),
                        query.getRating(),
                        query.getReviewStatus(),
                        query.getKeyword(),
                        query.getFeatured(),
                        query.getPage(),
                        query.getSize()))
                    .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result));
            }));
    }

    /**
     * Built the same way as listRatings: deferred parsing, then the content type, minimum rating
     * count and paging are passed on.
     */
    private Mono<ServerResponse> listRanking(ServerRequest request) {
        return checkAccess()
            .then(Mono.defer(() -> {
                var query = new RatingRankingQuery(request.exchange());
                return contentRatingService.listRanking(new ContentRatingService.RankingQuery(
                        query.getContentType(),
                        query.getMinRatingCount(),
                        query.getPage(),
                        query.getSize()))
                    .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result));
            }));
    }

    /**
     * getManagementOverview() is called when the chain is assembled, but its Mono is subscribed
     * only after checkAccess completes empty.
     */
    private Mono<ServerResponse> getManagementOverview(ServerRequest request) {
        return checkAccess()
            .then(contentRatingService.getManagementOverview())
            .flatMap(overview -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(overview));
    }

    /**
     * The path variable is read before the check. The service call and the success body are
     * created at assembly time, and they are subscribed in order only if access passes.
     */
    private Mono<ServerResponse> deleteRating(ServerRequest request) {
        var name = request.pathVariable("name");
        return checkAccess()
            .then(contentRatingService.deleteRating(name))
            .then(ServerResponse.ok().bodyValue(Map.of("success", true)));
    }

    /**
     * If the request has no body, bodyToMono is empty and flatMap skips the delete. The handler
     * still answers with {"success": true}.
     */
    private Mono<ServerResponse> batchDeleteRatings(ServerRequest request) {
        return checkAccess()
            .then(request.bodyToMono(BatchDeleteRequest.class))
            .flatMap(body -> contentRatingService.batchDeleteRatings(body.getNames()))
            .then(ServerResponse.ok().bodyValue(Map.of("success", true)));
    }

    /**
     * The current user name (T1) is paired with the parsed body (T2), so the service learns who
     * applied the action. If either side is empty, the zip is empty, the batch update is skipped,
     * and the success body is still returned.
     */
    private Mono<ServerResponse> batchActionRatings(ServerRequest request) {
        return checkAccess()
            .then(currentUsername())
            .zipWith(request.bodyToMono(BatchActionRequest.class))
            .flatMap(tuple -> contentRatingService.batchUpdateRatings(
                tuple.getT2().getNames(),
                tuple.getT2().getAction(),
                tuple.getT1()))
            .then(ServerResponse.ok().bodyValue(Map.of("success", true)));
    }

    /**
     * Returns the content-rating config from FeatureConfigService as JSON once access is allowed.
     */
    private Mono<ServerResponse> getConfig(ServerRequest request) {
        return checkAccess()
            .then(featureConfigService.getContentRatingConfig())
            .flatMap(config -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(config));
    }

    /**
     * The bound config is handed straight to updateContentRatingConfig. Success is sent only after
     * that update completes, and an empty body skips the update.
     */
    private Mono<ServerResponse> updateConfig(ServerRequest request) {
        return checkAccess()
            .then(request.bodyToMono(FeatureSettings.ContentRatingConfig.class))
            .flatMap(featureConfigService::updateContentRatingConfig)
            .then(ServerResponse.ok().bodyValue(Map.of("success", true)));
    }

    /**
     * T1 is the acting user name and T2 is the body. Only the status field of the body is passed
     * on, together with the rating name from the path.
     */
    private Mono<ServerResponse> reviewRating(ServerRequest request) {
        var name = request.pathVariable("name");
        return checkAccess()
            .then(currentUsername())
            .zipWith(request.bodyToMono(ReviewRatingRequest.class))
            .flatMap(tuple -> contentRatingService.reviewRating(
                name,
                tuple.getT2().getStatus(),
                tuple.getT1()))
            .flatMap(rating -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(rating));
    }

    /**
     * The body's boolean is passed along with the path name, and the updated rating returned by
     * the service is sent back as JSON.
     */
    private Mono<ServerResponse> setFeatured(ServerRequest request) {
        var name = request.pathVariable("name");
        return checkAccess()
            .then(request.bodyToMono(FeaturedRatingRequest.class))
            .flatMap(body -> contentRatingService.setFeatured(name, body.isFeatured()))
            .flatMap(rating -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(rating));
    }

    /**
     * Takes the authenticated principal's name from the reactive security context. When there is
     * no context, it falls back to "system", so the review and batch actions still get a user
     * name.
     */
    private Mono<String> currentUsername() {
        return ReactiveSecurityContextHolder.getContext()
            .map(context -> context.getAuthentication().getName())
            .defaultIfEmpty("system");
    }

    /**
     * 批量删除请求
     */
    @Data
    public static class BatchDeleteRequest {

        /**
         * Metadata names of the ratings to delete, passed unchanged to batchDeleteRatings.
         */
        private List<String> names;
    }

    @Data
    public static class ReviewRatingRequest {

        /**
         * The review status the rating's text review should move to.
         */
        private ContentRating.ReviewStatus status;
    }

    @Data
    public static class FeaturedRatingRequest {

        /**
         * A primitive boolean, so a body without this field binds as false and clears the featured
         * flag.
         */
        private boolean featured;
    }

    @Data
    public static class BatchActionRequest {

        /**
         * Metadata names of the ratings that the action applies to.
         */
        private List<String> names;

        /**
         * Which batch operation to run on the named ratings; its values are defined by
         * ContentRatingService.RatingBatchAction.
         */
        private ContentRatingService.RatingBatchAction action;
    }
}
