/*
 * Serves three read-only HTTP routes for content ratings: statistics for one content item, a
 * top-rated list, and a page of approved text reviews. Each handler reads its query parameters and
 * checks the content-rating edition feature. It then either answers with an empty placeholder body
 * or delegates to ContentRatingService and writes that result as JSON. The route table also
 * carries the springdoc metadata, so the parameter names declared there must match those read in
 * the handlers.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.QUERY;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.pro.extension.RatingStatistics;
import com.dravelor.knowsphere.pro.service.ContentRatingService;
import com.dravelor.knowsphere.pro.vo.RatingStatisticsVo;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * 公开端点 - 查询评分统计。
 *
 * <p>Pro 端点，无认证要求。
 */
@Component
@RequiredArgsConstructor
public class ContentRatingPublicEndpoint implements CustomEndpoint {

    /**
     * Source of all rating data; these handlers only reshape its results into responses.
     */
    private final ContentRatingService contentRatingService;
    /**
     * Consulted on every request rather than once when the routes are built.
     */
    private final EditionConfig editionConfig;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // All three operations share one documentation tag, prefixed by the group version string.
        final var tag = groupVersion() + "/KnowSphereContentRatingPublic";
        return SpringdocRouteBuilder.route()
            .GET("/ratings/-/stats", this::getStatistics, builder -> builder
                .operationId("GetContentRatingStatistics")
                .description("获取内容评分统计")
                .tag(tag)
                .parameter(parameterBuilder().name("contentType").in(QUERY).required(true))
                .parameter(parameterBuilder().name("contentName").in(QUERY).required(true))
                .response(responseBuilder().description("评分统计")))
            .GET("/ratings/-/top", this::listTopRated, builder -> builder
                .operationId("ListTopRatedContent")
                .description("获取评分 Top 列表")
                .tag(tag)
                .parameter(parameterBuilder().name("contentType").in(QUERY))
                .parameter(parameterBuilder().name("limit").in(QUERY))
                .response(responseBuilder().description("Top 列表")))
            .GET("/ratings/-/reviews", this::listApprovedReviews, builder -> builder
                .operationId("ListApprovedContentRatingReviews")
                .description("分页获取审核通过的文字评价")
                .tag(tag)
                .parameter(parameterBuilder().name("contentType").in(QUERY).required(true))
                .parameter(parameterBuilder().name("contentName").in(QUERY).required(true))
                .parameter(parameterBuilder().name("page").in(QUERY))
                .parameter(parameterBuilder().name("size").in(QUERY))
                .response(responseBuilder().description("公开评价列表")))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * One feature key, content-rating, gates every handler in this class; when it is off, each
     * still answers 200 with an empty-shaped body rather than an error.
     */
    private boolean isFeatureEnabled() {
        return editionConfig.hasFeature("content-rating");
    }

    private Mono<ServerResponse> getStatistics(ServerRequest request) {
        // Missing parameters become empty strings and are passed to the service unchanged.
        String contentType = request.queryParam("contentType").orElse("");
        String contentName = request.queryParam("contentName").orElse("");
        if (!isFeatureEnabled()) {
            // With the feature off, the body mimics the statistics shape with zero counts for
            // stars 1 to 5 but carries no content identifiers.
            return ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(java.util.Map.of(
                    "averageRating", 0,
                    "totalCount", 0,
                    "distribution", java.util.Map.of(1, 0, 2, 0, 3, 0, 4, 0, 5, 0)));
        }
        // The stored statistics keep one counter per star, and these are regrouped into a map
        // keyed 1 to 5. For example, a spec with star5Count 3 and star4Count 1 yields key 5 mapped
        // to 3 and key 4 mapped to 1, next to the precomputed average and total.
        return contentRatingService.getStatistics(contentType, contentName)
            .map(stats -> {
                RatingStatistics.RatingStatisticsSpec spec = stats.getSpec();
                return new RatingStatisticsVo(
                    spec.getContentType(),
                    spec.getContentName(),
                    spec.getAverageRating(),
                    spec.getTotalCount(),
                    java.util.Map.of(1, spec.getStar1Count(), 2, spec.getStar2Count(),
                        3, spec.getStar3Count(), 4, spec.getStar4Count(), 5, spec.getStar5Count()));
            })
            .flatMap(stats -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(stats));
    }

    private Mono<ServerResponse> listTopRated(ServerRequest request) {
        if (!isFeatureEnabled()) {
            return ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(java.util.List.of());
        }
        // Without contentType, null is passed to the service as the filter value.
        String contentType = request.queryParam("contentType").orElse(null);
        // limit defaults to 10 and is parsed with Integer.parseInt, so a non-numeric value throws
        // before the service is called; no bound is applied here.
        int limit = request.queryParam("limit").map(Integer::parseInt).orElse(10);
        // The service emits items one by one; collectList gathers them into a single JSON array,
        // which is empty when nothing matches.
        return contentRatingService.listTopRated(contentType, limit)
            .collectList()
            .flatMap(list -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(list));
    }

    private Mono<ServerResponse> listApprovedReviews(ServerRequest request) {
        String contentType = request.queryParam("contentType").orElse("");
        String contentName = request.queryParam("contentName").orElse("");
        // page is clamped to at least 1 and size to 1..50, defaulting to 1 and 10; for example,
        // page=0&size=200 becomes page 1, size 50.
        int page = Math.max(1, request.queryParam("page")
            .map(Integer::parseInt).orElse(1));
        int size = Math.min(50, Math.max(1, request.queryParam("size")
            .map(Integer::parseInt).orElse(10)));

        // Paging values are computed before the feature check so that the empty ListResult echoes
        // the requested page and size with a total of 0.
        if (!isFeatureEnabled()) {
            return ServerResponse.ok()
                .bodyValue(new run.halo.app.extension.ListResult<>(page, size, 0L,
                    java.util.List.of()));
        }

        return contentRatingService.listApprovedReviews(contentType, contentName, page, size)
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result));
    }
}
