/*
 * Console routes for comment rewards: a paged reward list, a statistics overview, a
 * top-rewarded-comment ranking, and reading and replacing the reward configuration. Each handler
 * first runs the comment-reward feature gate, then delegates to CommentRewardService and writes
 * its result as JSON. Query parameters are parsed from the exchange by CommentRewardQuery and
 * TopRewardedCommentQuery, and the same classes declare those parameters in the OpenAPI metadata.
 * None of these handlers catches errors, so a gate failure leaves the handler as a
 * ResponseStatusException.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.pro.extension.CommentReward;
import com.dravelor.knowsphere.pro.extension.RewardStatistics;
import com.dravelor.knowsphere.pro.query.CommentRewardQuery;
import com.dravelor.knowsphere.pro.query.TopRewardedCommentQuery;
import com.dravelor.knowsphere.pro.service.CommentRewardService;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
 * 评论打赏控制台（console.api）端点
 * <p>
 * APIGroup: console.api.knowsphere.dravelor.com/v1alpha1
 * <p>
 * 提供打赏记录查询、统计概览等功能，仅限 Pro 版本可用。
 *
 */
@Component
@RequiredArgsConstructor
public class CommentRewardEndpoint implements CustomEndpoint {

    private final CommentRewardService commentRewardService;
    private final EditionConfig editionConfig;

    @Override
    public GroupVersion groupVersion() {
        // Sets the console prefix for all routes here and the base of the documentation tag.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // tag: {groupVersion}/KnowSphere{ApiType}（如 console.api.knowsphere.dravelor.com/v1alpha1/KnowSphereCommentRewardConsole）
        var tag = groupVersion() + "/KnowSphereCommentRewardConsole";
        return SpringdocRouteBuilder.route()
                .GET("/comment-rewards", this::listRewards, builder -> {
                    builder.operationId("ListCommentRewards")
                            .description("分页查询打赏记录")
                            .tag(tag)
                            .response(responseBuilder()
                                    .implementation(ListResult.generateGenericClass(CommentReward.class)));
                    // The query class adds the documented parameters itself, keeping the docs in
                    // line with the getters the handler reads.
                    CommentRewardQuery.buildParameters(builder, true, true);
                })
                .GET("/comment-rewards/-/stats", this::getStatsOverview, builder -> builder
                        .operationId("GetCommentRewardStatsOverview")
                        .description("打赏统计概览")
                        .tag(tag)
                        .response(responseBuilder()
                                .description("统计概览")))
                .GET("/comment-rewards/-/top-comments", this::getTopRewardedComments, builder -> {
                    builder.operationId("GetTopRewardedComments")
                            .description("热门打赏评论排行")
                            .tag(tag)
                            .response(responseBuilder()
                                    .implementation(ListResult.generateGenericClass(RewardStatistics.class)));
                    // Parameters come from the same class the handler parses, so the documented
                    // paging options match what is read.
                    TopRewardedCommentQuery.buildParameters(builder);
                })
                .GET("/comment-rewards/-/config", this::getConfig, builder -> builder
                        .operationId("GetCommentRewardConfig")
                        .description("获取打赏配置")
                        .tag(tag)
                        .response(responseBuilder()
                                .description("打赏配置")))
                .PUT("/comment-rewards/-/config", this::updateConfig, builder -> builder
                        .operationId("UpdateCommentRewardConfig")
                        .description("更新打赏配置")
                        .tag(tag)
                        .requestBody(requestBodyBuilder()
                                .implementation(CommentRewardService.RewardConfig.class))
                        .response(responseBuilder()
                                .description("更新后的打赏配置")))
                .build();
    }

    private Mono<Void> checkAccess() {
        // Returns an error Mono instead of throwing, so each handler can chain it with then() and
        // stop before any service call.
        if (!editionConfig.hasFeature("comment-reward")) {
            return Mono.error(new ResponseStatusException(
                    HttpStatus.FORBIDDEN,
                    "评论打赏需要 Pro 版本"
            ));
        }
        return Mono.empty();
    }

    private Mono<ServerResponse> listRewards(ServerRequest request) {
        // Mono.defer postpones parsing the query and calling the service until the gate completes.
        // Without it, the service method would be invoked while the chain is assembled, even when
        // the gate fails.
        return checkAccess()
                .then(Mono.defer(() -> {
                    var query = new CommentRewardQuery(request.exchange());
                    // Filters and paging are copied positionally into RewardQuery, so the argument
                    // order must match its component order.
                    return commentRewardService.listRewards(new CommentRewardService.RewardQuery(
                                    query.getSenderUsername(),
                                    query.getCommentOwner(),
                                    query.getCommentName(),
                                    query.getStartTime(),
                                    query.getEndTime(),
                                    query.getPage(),
                                    query.getSize()
                            ))
                            .flatMap(result -> ServerResponse.ok()
                                    .contentType(MediaType.APPLICATION_JSON)
                                    .bodyValue(result));
                }));
    }

    private Mono<ServerResponse> getStatsOverview(ServerRequest request) {
        return checkAccess()
                .then(Mono.defer(() ->
                        commentRewardService.getStatsOverview()
                                .flatMap(result -> ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(result))
                ));
    }

    private Mono<ServerResponse> getTopRewardedComments(ServerRequest request) {
        return checkAccess()
                .then(Mono.defer(() -> {
                    var query = new TopRewardedCommentQuery(request.exchange());
                    // Only page and size are forwarded to the ranking call.
                    return commentRewardService.getTopRewardedComments(query.getPage(), query.getSize())
                            .flatMap(result -> ServerResponse.ok()
                                    .contentType(MediaType.APPLICATION_JSON)
                                    .bodyValue(result));
                }));
    }

    private Mono<ServerResponse> getConfig(ServerRequest request) {
        return checkAccess()
                .then(Mono.defer(() ->
                        commentRewardService.getConfig()
                                .flatMap(result -> ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(result))
                ));
    }

    private Mono<ServerResponse> updateConfig(ServerRequest request) {
        // The body is subscribed only after the gate completes. If the body is empty, bodyToMono
        // completes empty, updateConfig is never called and no response value is produced.
        return checkAccess()
                .then(request.bodyToMono(CommentRewardService.RewardConfig.class))
                .flatMap(config -> commentRewardService.updateConfig(config))
                .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result));
    }
}
