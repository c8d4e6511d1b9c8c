/*
 * Exposes the console-side HTTP API for activity gift packages: listing, creating, reading,
 * updating and archiving them, plus listing claim records and reading claim statistics. endpoint()
 * builds one router that maps each path and method to a private handler and attaches OpenAPI
 * metadata, all under a tag derived from groupVersion(). Each handler takes path variables, query
 * parameters or a JSON body from the request, delegates to the injected ActivityGiftService, and
 * writes the result as a 200 body. Only the three write handlers turn an IllegalArgumentException
 * into a 400 through badRequest; the read handlers leave failures to propagate.
 */
package com.dravelor.knowsphere.core.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.extension.GiftClaimRecord;
import com.dravelor.knowsphere.core.extension.GiftPackage;
import com.dravelor.knowsphere.core.query.ActivityGiftQuery;
import com.dravelor.knowsphere.core.query.ClaimRecordQuery;
import com.dravelor.knowsphere.core.service.ActivityGiftService;
import com.dravelor.knowsphere.core.vo.ClaimStatisticsVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;

@Component
@RequiredArgsConstructor
public class ActivityGiftConsoleEndpoint implements CustomEndpoint {

    /**
     * Every handler delegates its work here and only adapts the request and the response.
     */
    private final ActivityGiftService activityGiftService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The group/version string plus a fixed suffix, so every operation below is grouped under
        // one tag in the generated docs.
        var tag = groupVersion() + "/KnowSphereActivityGiftConsole";
        // Routes are tried in declaration order, so the literal /activity-gifts/claims and
        // /activity-gifts/statistics GETs must stay above the /activity-gifts/{name} GET; placed
        // below it, a GET for /activity-gifts/claims would reach getActivity with the name
        // "claims".
        return SpringdocRouteBuilder.route()
            .GET(
                "/activity-gifts",
                this::listActivities,
                builder -> {
                    builder.operationId("ListActivityGifts")
                        .description("获取活动礼包列表")
                        .tag(tag)
                        .response(responseBuilder().implementation(
                            ListResult.generateGenericClass(GiftPackage.class)
                        ));
                    // The list's query parameters are documented by ActivityGiftQuery, the same
                    // type that listActivities builds from the exchange to read them.
                    ActivityGiftQuery.buildParameters(builder);
                }
            )
            .POST(
                "/activity-gifts",
                this::createActivity,
                builder -> builder.operationId("CreateActivityGift")
                    .description("创建活动礼包")
                    .tag(tag)
                    .requestBody(requestBodyBuilder().implementation(
                        ActivityGiftService.ActivityUpsertRequest.class
                    ))
                    .response(responseBuilder().implementation(GiftPackage.class))
            )
            .GET(
                "/activity-gifts/claims",
                this::listClaims,
                builder -> {
                    builder.operationId("ListActivityGiftClaims")
                        .description("获取活动礼包领取记录")
                        .tag(tag)
                        .response(responseBuilder().implementation(
                            ListResult.generateGenericClass(GiftClaimRecord.class)
                        ));
                    // Claim-record query parameters are documented by ClaimRecordQuery, which
                    // listClaims also uses to parse the request.
                    ClaimRecordQuery.buildParameters(builder);
                }
            )
            .GET(
                "/activity-gifts/statistics",
                this::getStatistics,
                builder -> builder.operationId("GetActivityGiftStatistics")
                    .description("获取活动礼包领取统计")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.QUERY)
                        .name("campaignName")
                        .description("活动标识")
                        .implementation(String.class))
                    .response(responseBuilder().implementation(ClaimStatisticsVo.class))
            )
            .GET(
                "/activity-gifts/{name}",
                this::getActivity,
                builder -> builder.operationId("GetActivityGift")
                    .description("获取活动礼包详情")
                    .tag(tag)
                    .parameter(nameParameter())
                    .response(responseBuilder().implementation(GiftPackage.class))
            )
            .PUT(
                "/activity-gifts/{name}",
                this::updateActivity,
                builder -> builder.operationId("UpdateActivityGift")
                    .description("更新活动礼包")
                    .tag(tag)
                    .parameter(nameParameter())
                    .requestBody(requestBodyBuilder().implementation(
                        ActivityGiftService.ActivityUpsertRequest.class
                    ))
                    .response(responseBuilder().implementation(GiftPackage.class))
            )
            .POST(
                "/activity-gifts/{name}/archive",
                this::archiveActivity,
                builder -> builder.operationId("ArchiveActivityGift")
                    .description("归档活动礼包")
                    .tag(tag)
                    .parameter(nameParameter())
                    .response(responseBuilder().implementation(GiftPackage.class))
            )
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Console API group and version returned for this endpoint; also the prefix of the doc tag
        // built in endpoint().
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    private Mono<ServerResponse> listActivities(ServerRequest request) {
        // The query object is built from the whole exchange and converted with toQuery() before it
        // reaches the service; the service result is written unchanged as the 200 body.
        return activityGiftService.listActivities(new ActivityGiftQuery(request.exchange()).toQuery())
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    private Mono<ServerResponse> getActivity(ServerRequest request) {
        // No error mapping here, so whatever the service signals for an unknown name is not turned
        // into a 400 by this class.
        return activityGiftService.getActivity(request.pathVariable("name"))
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    private Mono<ServerResponse> createActivity(ServerRequest request) {
        // Any IllegalArgumentException raised upstream in this chain, for example by
        // createActivity, becomes a 400 carrying its message; other error types pass through
        // untouched.
        return request.bodyToMono(ActivityGiftService.ActivityUpsertRequest.class)
            .flatMap(activityGiftService::createActivity)
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(IllegalArgumentException.class, this::badRequest);
    }

    private Mono<ServerResponse> updateActivity(ServerRequest request) {
        // The name is taken from the URL, not the body, and read before the body is decoded so the
        // lambda below can capture it.
        var name = request.pathVariable("name");
        return request.bodyToMono(ActivityGiftService.ActivityUpsertRequest.class)
            .flatMap(body -> activityGiftService.updateActivity(name, body))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(IllegalArgumentException.class, this::badRequest);
    }

    private Mono<ServerResponse> archiveActivity(ServerRequest request) {
        // Archiving needs only the name; as with create and update, an IllegalArgumentException
        // becomes a 400.
        return activityGiftService.archiveActivity(request.pathVariable("name"))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(IllegalArgumentException.class, this::badRequest);
    }

    private Mono<ServerResponse> listClaims(ServerRequest request) {
        // Same flow as listActivities, but with ClaimRecordQuery and the claim-record listing.
        return activityGiftService.listClaimRecords(new ClaimRecordQuery(request.exchange()).toQuery())
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    private Mono<ServerResponse> getStatistics(ServerRequest request) {
        // A missing campaignName is passed to the service as null: GET /activity-gifts/statistics
        // with no query calls getClaimStatistics(null), while ?campaignName=spring calls it with
        // "spring".
        var campaignName = request.queryParam("campaignName").orElse(null);
        return activityGiftService.getClaimStatistics(campaignName)
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    private Mono<ServerResponse> badRequest(IllegalArgumentException error) {
        // Shared by the write handlers: only the exception message reaches the client, wrapped by
        // ApiErrorResponses.errorBody.
        return ServerResponse.badRequest()
            .bodyValue(ApiErrorResponses.errorBody(error.getMessage()));
    }

    private static org.springdoc.core.fn.builders.parameter.Builder nameParameter() {
        // Documents the required {name} path parameter for the get, update and archive routes;
        // called once per route, so each route gets its own builder.
        return parameterBuilder().in(ParameterIn.PATH)
            .name("name")
            .required(true)
            .implementation(String.class);
    }
}
