/*
 * Serves the user-center preference endpoints: the list of feature settings and the logged-in
 * user's dashboard preference, read and upsert. Feature settings are built from
 * FeatureSettingsService and FeatureGate with no login check. The dashboard calls first resolve
 * the username, turn an empty one into 401 and map any ResponseStatusException to its own status.
 */
package com.dravelor.knowsphere.core.endpoint.uc;

import com.dravelor.knowsphere.core.endpoint.FeatureSettingsResponseBuilder;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.service.DashboardPreferenceService;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.service.FeatureSettingsService;
import com.dravelor.knowsphere.core.util.ReactiveAuthUtils;
import com.dravelor.knowsphere.core.vo.DashboardPreferenceRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

@Component
@RequiredArgsConstructor
public class UcPreferenceHandler {

    private final FeatureSettingsService featureSettingsService;
    private final FeatureGate featureGate;
    private final DashboardPreferenceService dashboardPreferenceService;

    /**
     * 获取功能设置列表
     */
    public Mono<ServerResponse> getFeatureSettings(ServerRequest request) {
        // Collects every feature first, then lets FeatureSettingsResponseBuilder combine the list
        // with the gate. No error mapping is attached here.
        return featureSettingsService.listAllFeatures()
            .collectList()
            .map(features -> FeatureSettingsResponseBuilder.build(features, featureGate))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    public Mono<ServerResponse> getDashboardPreference(ServerRequest request) {
        return ReactiveAuthUtils.currentUsername()
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(dashboardPreferenceService::get)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response))
            .onErrorResume(ResponseStatusException.class, this::statusError);
    }

    public Mono<ServerResponse> updateDashboardPreference(ServerRequest request) {
        // zipWith completes empty if either side is empty, so a missing body is replaced by a
        // fresh DashboardPreferenceRequest. Because of that, a request with no body still upserts
        // using the default request instead of producing no response.
        return ReactiveAuthUtils.currentUsername()
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .zipWith(request.bodyToMono(DashboardPreferenceRequest.class)
                .defaultIfEmpty(new DashboardPreferenceRequest()))
            .flatMap(tuple -> dashboardPreferenceService.upsert(tuple.getT1(), tuple.getT2()))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response))
            .onErrorResume(ResponseStatusException.class, this::statusError);
    }

    /**
     * Keeps the exception's status code, such as 401 when no user is logged in, and builds the
     * body with ApiErrorResponses.
     */
    private Mono<ServerResponse> statusError(ResponseStatusException error) {
        return ServerResponse.status(error.getStatusCode())
            .bodyValue(ApiErrorResponses.errorBody(error));
    }
}
