/*
 * Exposes read-only console routes that list and fetch author revenue records, gated by the same
 * "multi-author" feature as the profile console. Both handlers check the gate first and then
 * return the stored AuthorRevenueRecord extensions as they are, with no view-object mapping. Only
 * ResponseStatusException is turned into a JSON error body here.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.pro.extension.AuthorRevenueRecord;
import com.dravelor.knowsphere.pro.query.AuthorRevenueQuery;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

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
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Only GET routes are registered, so this endpoint offers no way to create or change revenue
 * records.
 */
@Component
@RequiredArgsConstructor
public class AuthorRevenueConsoleEndpoint implements CustomEndpoint {

    /**
     * Serves both paged listing and single fetch by name; there is no service layer in between.
     */
    private final ReactiveExtensionClient client;
    private final FeatureGate featureGate;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag joins the group version with a suffix that differs from the profile console's,
        // so the two appear as separate groups in the docs.
        final var tag = groupVersion() + "/KnowSphereAuthorRevenueConsole";
        return SpringdocRouteBuilder.route()
            .GET("/author-revenues", this::listAuthorRevenues, builder -> {
                builder.operationId("ListAuthorRevenues")
                    .description("获取作者收益流水列表")
                    .tag(tag)
                    .response(responseBuilder().implementation(ListResult.generateGenericClass(AuthorRevenueRecord.class)));
                // Documents exactly the parameters that AuthorRevenueQuery reads in
                // listAuthorRevenues.
                AuthorRevenueQuery.buildParameters(builder);
            })
            .GET("/author-revenues/{name}", this::getAuthorRevenue, builder -> builder
                .operationId("GetAuthorRevenue")
                .description("获取作者收益流水详情")
                .tag(tag)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                .response(responseBuilder().implementation(AuthorRevenueRecord.class)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Same group version as the profile console, so these routes share its API prefix.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * The ListResult from the client is written as the body without changes. Only
     * ResponseStatusException (the gate's 403) is caught; any other error from the query or the
     * client is left to propagate.
     */
    private Mono<ServerResponse> listAuthorRevenues(ServerRequest request) {
        var query = new AuthorRevenueQuery(request.exchange());
        return ensureFeatureEnabled()
            .then(client.listBy(AuthorRevenueRecord.class, query.toListOptions(), query.toPageRequest()))
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * A record missing under the path name completes empty and becomes a 404 with an error body. A
     * gate refusal becomes a 403, and switchIfEmpty does not apply to it.
     */
    private Mono<ServerResponse> getAuthorRevenue(ServerRequest request) {
        var name = request.pathVariable("name");
        return ensureFeatureEnabled()
            .then(client.fetch(AuthorRevenueRecord.class, name))
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "收益流水不存在")))
            .flatMap(record -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(record))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * Behaves like the profile console's gate check: it completes empty when the feature is
     * available, so then() proceeds, and otherwise raises a 403 whose reason falls back to a fixed
     * message when the gate gives none.
     */
    private Mono<Void> ensureFeatureEnabled() {
        return featureGate.getFeatureStatus("multi-author")
            .flatMap(result -> result.isAvailable()
                ? Mono.empty()
                : Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN,
                result.getReason() != null ? result.getReason() : "多作者功能不可用")));
    }

    /**
     * Uses the exception's status and prefers its reason over the longer getMessage text.
     */
    private Mono<ServerResponse> errorResponse(ResponseStatusException e) {
        return ServerResponse.status(e.getStatusCode())
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(ApiErrorResponses.errorBody(e.getReason() != null ? e.getReason() : e.getMessage()));
    }
}
