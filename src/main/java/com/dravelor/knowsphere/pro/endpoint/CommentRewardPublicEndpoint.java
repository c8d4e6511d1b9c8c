/*
 * Serves two read-only routes under the api.knowsphere.dravelor.com/v1alpha1 group that report how
 * many rewards a comment received and their total amount: one route takes a single comment name
 * from the path, the other takes a list of names in a POST body. Both handlers first ask
 * EditionConfig whether "comment-reward" is enabled. When it is off, they answer 200 with zero
 * stats or an empty list instead of an error. Otherwise they fetch stats objects from
 * CommentRewardService and flatten each spec into the small PublicRewardStats record, replacing a
 * null count with 0 and a null amount with BigDecimal.ZERO.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.pro.service.CommentRewardService;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.Data;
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
 * Comment Reward Public (read-only) API endpoint.
 * Allows querying reward stats for comments.
 */
@Component
@RequiredArgsConstructor
public class CommentRewardPublicEndpoint implements CustomEndpoint {

    private final CommentRewardService commentRewardService;
    /**
     * Holds the edition feature flags; only the "comment-reward" flag is consulted, and both
     * handlers check it on each request.
     */
    private final EditionConfig editionConfig;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.knowsphere.dravelor.com/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag joins the group/version string with a suffix, so both operations appear together
        // in the generated OpenAPI docs.
        final var tag = groupVersion() + "/KnowSphereCommentRewardPublic";
        return SpringdocRouteBuilder.route()

            .GET("/comment-rewards/{commentName}/stats", this::getStatistics,
                builder -> builder
                    .operationId("GetCommentRewardStatistics")
                    .description("获取单条评论的打赏统计")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("commentName")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .description("评论名称"))
                    .response(responseBuilder().description("打赏统计")))

            .POST("/comment-rewards/-/stats", this::batchGetStatistics,
                builder -> builder
                    .operationId("BatchGetCommentRewardStatistics")
                    .description("批量获取评论打赏统计")
                    .tag(tag)
                    .requestBody(org.springdoc.core.fn.builders.requestbody.Builder
                        .requestBodyBuilder()
                        .implementation(BatchStatsRequest.class))
                    .response(responseBuilder().description("批量打赏统计")))

            .build();
    }

    /**
     * Evaluated on every call; this class caches no result.
     */
    private boolean isFeatureEnabled() {
        return editionConfig.hasFeature("comment-reward");
    }

    /**
     * GET /comment-rewards/{commentName}/stats
     */
    private Mono<ServerResponse> getStatistics(ServerRequest request) {
        var commentName = request.pathVariable("commentName");

        // A disabled feature is not treated as an error here: the response echoes the requested
        // name with count 0 and amount 0, in the same shape as an enabled response.
        if (!isFeatureEnabled()) {
            // Feature disabled: return zero stats
            return ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(new PublicRewardStats(commentName, 0, java.math.BigDecimal.ZERO));
        }

        // In the enabled path the response name comes from the stored spec rather than the path
        // variable. intValue() narrows the count to the record's int field. For example, a spec
        // with a null count and an amount of 12.50 becomes {commentName, 0, 12.50}.
        return commentRewardService.getRewardStatistics(commentName)
            .map(stats -> new PublicRewardStats(
                stats.getSpec().getCommentName(),
                stats.getSpec().getTotalCount() != null ? stats.getSpec().getTotalCount().intValue() : 0,
                stats.getSpec().getTotalAmount() != null ? stats.getSpec().getTotalAmount() : java.math.BigDecimal.ZERO))
            .flatMap(stats -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(stats));
    }

    /**
     * POST /comment-rewards/-/stats
     * Body: { "commentNames": ["name1", "name2", ...] }
     */
    private Mono<ServerResponse> batchGetStatistics(ServerRequest request) {
        // The gate is checked before the body is read, so a disabled feature returns [] without
        // parsing the request at all.
        if (!isFeatureEnabled()) {
            return ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(java.util.List.of());
        }

        return request.bodyToMono(BatchStatsRequest.class)
            .flatMap(body -> {
                // A missing or empty commentNames list short-circuits to an empty JSON array
                // without calling the service.
                if (body.getCommentNames() == null || body.getCommentNames().isEmpty()) {
                    return ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(java.util.List.of());
                }

                // Each emitted stats object is mapped the same way as in getStatistics and
                // gathered with collectList. The array therefore holds one entry per item the
                // service emits, in emission order. This method adds no zero-filled entries for
                // names the service does not emit.
                return commentRewardService.batchGetRewardStatistics(body.getCommentNames())
                    .map(stats -> new PublicRewardStats(
                        stats.getSpec().getCommentName(),
                        stats.getSpec().getTotalCount() != null ? stats.getSpec().getTotalCount().intValue() : 0,
                        stats.getSpec().getTotalAmount() != null ? stats.getSpec().getTotalAmount() : java.math.BigDecimal.ZERO))
                    .collectList()
                    .flatMap(list -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(list));
            });
    }

    /**
     * Public reward stats response (minimal info).
     */
    public record PublicRewardStats(
        String commentName,
        int totalCount,
        java.math.BigDecimal totalAmount
    ) {}

    /**
     * Request body for batch stats.
     */
    @Data
    public static class BatchStatsRequest {
        /**
         * Left null when the JSON omits the field; batchGetStatistics treats that the same as an
         * empty list.
         */
        private java.util.List<String> commentNames;
    }
}
