/*
 * Exposes the user-center HTTP API through which a logged-in user sees pending activity gifts and
 * their own claim records and claims a gift. Each handler first waits for
 * featureGate.requireFullyEnabled("activity-gift"), then resolves the caller's username from the
 * reactive security context through currentUsername, and only then calls ActivityGiftService with
 * that name. The service is therefore reached only after both steps succeed. Only claimGift maps
 * errors: IllegalArgumentException and IllegalStateException, including the not-logged-in error,
 * become a 400 through badRequest.
 */
package com.dravelor.knowsphere.core.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.extension.GiftClaimRecord;
import com.dravelor.knowsphere.core.service.ActivityGiftService;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.vo.GiftClaimResultVo;
import com.dravelor.knowsphere.core.vo.UcActivityGiftOverviewVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
public class ActivityGiftUcEndpoint implements CustomEndpoint {

    private final ActivityGiftService activityGiftService;

    /**
     * Checked with the "activity-gift" key at the start of every handler.
     */
    private final FeatureGate featureGate;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // A separate tag from the console endpoint, so user-center operations are listed in their
        // own group.
        var tag = groupVersion() + "/KnowSphereActivityGiftUc";
        return SpringdocRouteBuilder.route()
            .GET(
                "/activity-gifts/-/overview",
                this::getOverview,
                builder -> builder.operationId("GetMyActivityGiftOverview")
                    .description("获取当前用户的待领取活动和领取记录")
                    .tag(tag)
                    .response(responseBuilder().implementation(UcActivityGiftOverviewVo.class))
            )
            .GET(
                "/activity-gifts/-/claims",
                this::listMyClaims,
                builder -> builder.operationId("ListMyActivityGiftClaims")
                    .description("获取当前用户的活动礼包领取记录")
                    .tag(tag)
                    .response(responseBuilder().implementationArray(GiftClaimRecord.class))
            )
            .POST(
                "/activity-gifts/{name}/claim",
                this::claimGift,
                builder -> builder.operationId("ClaimActivityGift")
                    .description("领取指定活动礼包")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("name")
                        .required(true)
                        .implementation(String.class))
                    .response(responseBuilder().implementation(GiftClaimResultVo.class))
            )
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // User-center group and version, distinct from the console group, so these routes are kept
        // apart from the admin API.
        return GroupVersion.parseAPIVersion("uc.api.knowsphere.dravelor.com/v1alpha1");
    }

    private Mono<ServerResponse> getOverview(ServerRequest request) {
        // then(...) discards the gate's value and starts the username lookup only after the gate
        // completes without error; a failing gate or a missing login ends the chain, and neither
        // error is mapped to a 400 here.
        return featureGate.requireFullyEnabled("activity-gift")
            .then(currentUsername())
            .flatMap(activityGiftService::getUserOverview)
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    private Mono<ServerResponse> claimGift(ServerRequest request) {
        // The campaign comes from the path, while the claimant always comes from the security
        // context, never from the request.
        var campaignName = request.pathVariable("name");
        return featureGate.requireFullyEnabled("activity-gift")
            .then(currentUsername())
            .flatMap(username -> activityGiftService.claimGift(username, campaignName))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(IllegalArgumentException.class, this::badRequest)
            .onErrorResume(IllegalStateException.class, this::badRequest);
    }

    private Mono<ServerResponse> listMyClaims(ServerRequest request) {
        // Same gate-then-user sequence as getOverview, returning only this user's claim records.
        return featureGate.requireFullyEnabled("activity-gift")
            .then(currentUsername())
            .flatMap(activityGiftService::listUserClaimRecords)
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    /**
     * Declared with RuntimeException so one method can handle both exception types caught in
     * claimGift.
     */
    private Mono<ServerResponse> badRequest(RuntimeException error) {
        return ServerResponse.badRequest()
            .bodyValue(ApiErrorResponses.errorBody(error.getMessage()));
    }

    // Anonymous principals count as not logged in.
    private Mono<String> currentUsername() {
        // Every way of lacking a usable user collapses to an empty Mono: no security context, a
        // null or unauthenticated Authentication, or the name "anonymousUser". switchIfEmpty then
        // turns each of these into one IllegalStateException. Spring's anonymous token reports
        // itself as authenticated, so it passes the first filter and is stopped only by the name
        // check.
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .filter(authentication -> authentication != null && authentication.isAuthenticated())
            .map(Authentication::getName)
            .filter(name -> !"anonymousUser".equals(name))
            .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")));
    }
}
