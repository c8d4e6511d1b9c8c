/*
 * Exposes read-only business data to callers holding an API access token: the token's own profile,
 * an order statistics overview, a page of orders and a page of purchases. Every handler first
 * calls authenticate. authenticate takes the token from the Authorization bearer header or the
 * custom key header, runs the security service's validation, and then asks the token service to
 * accept the token for the route's scope. After that step, handlers read orders or access records
 * through the extension client and convert them to response views. errorResponse turns a status
 * exception from any of these steps into a JSON error body.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.core.query.OrderQuery;
import com.dravelor.knowsphere.core.query.UserAccessQuery;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.core.vo.UserAccessVo;
import com.dravelor.knowsphere.pro.service.ApiAccessSecurityService;
import com.dravelor.knowsphere.pro.service.ApiAccessTokenService;
import com.dravelor.knowsphere.pro.vo.ApiAccessProfileVo;
import com.dravelor.knowsphere.pro.vo.ApiOrderVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.math.BigDecimal;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * API Access read-only business endpoints.
 */
@Component
@RequiredArgsConstructor
public class ApiAccessPublicEndpoint implements CustomEndpoint {

    /**
     * An alternative to the Authorization bearer header. extractToken reads it, and the orders and
     * purchases routes declare it as an optional header parameter.
     */
    private static final String API_KEY_HEADER = "X-KnowSphere-Api-Key";

    /**
     * Authenticates the raw token against a scope and returns the principal whose fields the
     * profile route sends back.
     */
    private final ApiAccessTokenService apiAccessTokenService;
    /**
     * Validates the request and token before token authentication, produces the context whose
     * remote IP is passed on, and records authentication failures.
     */
    private final ApiAccessSecurityService apiAccessSecurityService;
    /**
     * Converts each access record to its display view for the purchases route.
     */
    private final AccessService accessService;
    /**
     * Reads orders and access records straight from the extension store.
     */
    private final ReactiveExtensionClient client;

    /**
     * Registers four token-protected routes. Only the orders and purchases routes declare the key
     * header in their docs, but every handler reads it through extractToken. The stats route
     * declares no response type; its body is the plain map built in getStatsOverview.
     */
    @Override
    @NonNull
    public RouterFunction<ServerResponse> endpoint() {
        // Tag resolves to "api.knowsphere.dravelor.com/v1alpha1/KnowSphereApiAccess", following
        // groupVersion().
        var tag = groupVersion() + "/KnowSphereApiAccess";
        return SpringdocRouteBuilder.route()
            .GET("/open-api/-/profile", this::getProfile,
                builder -> builder.operationId("GetApiAccessProfile")
                    .description("获取当前 API Token 信息")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ApiAccessProfileVo.class)))
            .GET("/open-api/stats/-/overview", this::getStatsOverview,
                builder -> builder.operationId("GetOpenApiStatsOverview")
                    .description("通过 API Token 获取统计概览")
                    .tag(tag))
            .GET("/open-api/orders", this::listOrders, builder -> {
                // A block lambda lets the query parameters and the header parameter be added to
                // the same builder after the base metadata.
                builder.operationId("ListOpenApiOrders")
                    .description("通过 API Token 获取订单列表")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(ApiOrderVo.class)));
                // Documents the order query parameters that OrderQuery reads back from the
                // exchange in listOrders.
                OrderQuery.buildParameters(builder);
                builder.parameter(parameterBuilder()
                    .name(API_KEY_HEADER)
                    .in(ParameterIn.HEADER)
                    .description("API Token，可替代 Authorization: Bearer <token>")
                    .required(false));
            })
            .GET("/open-api/purchases", this::listPurchases, builder -> {
                builder.operationId("ListOpenApiPurchases")
                    .description("通过 API Token 获取已购内容列表")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(UserAccessVo.class)));
                // These documented parameters must match what UserAccessQuery reads in
                // listPurchases, just as on the orders route.
                UserAccessQuery.buildParameters(builder);
                builder.parameter(parameterBuilder()
                    .name(API_KEY_HEADER)
                    .in(ParameterIn.HEADER)
                    .description("API Token，可替代 Authorization: Bearer <token>")
                    .required(false));
            })
            .build();
    }

    /**
     * Group version of the token-facing API; its string also begins the tag used in endpoint().
     */
    @Override
    @NonNull
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * Unlike the data routes, passes null instead of a scope string. It then copies the
     * principal's name, display name, scopes and expiry into the profile.
     */
    private Mono<ServerResponse> getProfile(ServerRequest request) {
        return authenticate(request, null)
            .map(principal -> new ApiAccessProfileVo(
                principal.name(),
                principal.displayName(),
                principal.scopes(),
                principal.expiresAt()))
            .flatMap(profile -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(profile))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * The order listing is subscribed only after authenticate completes, so an authentication
     * error ends the chain before any orders are read; the principal value is discarded. Every
     * order is loaded into memory, without paging, before counting.
     */
    private Mono<ServerResponse> getStatsOverview(ServerRequest request) {
        return authenticate(request, "stats:read")
            .then(client.listAll(Order.class, ListOptions.builder().build(), null).collectList())
            .map(orders -> {
                // Counts orders in every phase, including orders with no status.
                long totalOrders = orders.size();
                // An order with no status has a null phase, so it is never counted as completed.
                long completedOrders = orders.stream()
                    .filter(order -> "completed".equals(order.getStatus() != null ? order.getStatus().getPhase() : null))
                    .count();
                // Sums paidAmount over completed orders and skips null amounts; because the sum
                // starts from BigDecimal.ZERO, it is 0 when nothing matches. Example: two
                // completed orders that paid 10.00 and 5.50, plus one pending order, give
                // totalOrders 3, completedOrders 2 and totalRevenue 15.50.
                BigDecimal totalRevenue = orders.stream()
                    .filter(order -> "completed".equals(order.getStatus() != null ? order.getStatus().getPhase() : null))
                    .map(order -> order.getSpec() != null ? order.getSpec().getPaidAmount() : null)
                    .filter(java.util.Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                // Map.of rejects null values, but none can occur: both counts are primitives, and
                // the reduce with an identity never returns null.
                return Map.of(
                    "totalOrders", totalOrders,
                    "completedOrders", completedOrders,
                    "totalRevenue", totalRevenue
                );
            })
            .flatMap(stats -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(stats))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * The query is built from the exchange before authentication but used only after it. Each
     * order in the page is converted with toApiOrderVo, and ListResultUtils.map combines the
     * original result with the converted items to form the response list.
     */
    private Mono<ServerResponse> listOrders(ServerRequest request) {
        var query = new OrderQuery(request.exchange());
        return authenticate(request, "orders:read")
            .then(client.listBy(Order.class, query.toListOptions(), query.toPageRequest()))
            .flatMap(result -> Flux.fromIterable(result.getItems())
                .map(this::toApiOrderVo)
                .collectList()
                .map(items -> ListResultUtils.map(result, items)))
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * Follows the same flow as listOrders, but the conversion is reactive. flatMapSequential runs
     * up to 8 toDisplayVo calls at once with a prefetch of 1 and still emits the views in the
     * page's original order.
     */
    private Mono<ServerResponse> listPurchases(ServerRequest request) {
        var query = new UserAccessQuery(request.exchange());
        return authenticate(request, "purchases:read")
            .then(client.listBy(UserAccess.class, query.toListOptions(), query.toPageRequest()))
            .flatMap(result -> Flux.fromIterable(result.getItems())
                .flatMapSequential(accessService::toDisplayVo, 8, 1)
                .collectList()
                .map(items -> ListResultUtils.map(result, items)))
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * Copies one field at a time and guards metadata, spec and status separately, so a missing
     * part gives null fields instead of an exception. The argument order must match the ApiOrderVo
     * constructor.
     */
    private ApiOrderVo toApiOrderVo(Order order) {
        var spec = order.getSpec();
        var status = order.getStatus();
        return new ApiOrderVo(
            order.getMetadata() != null ? order.getMetadata().getName() : null,
            spec != null ? spec.getOrderNo() : null,
            spec != null ? spec.getUsername() : null,
            spec != null ? spec.getProductType() : null,
            spec != null ? spec.getProductId() : null,
            spec != null ? spec.getProductTitle() : null,
            spec != null ? spec.getAmount() : null,
            spec != null ? spec.getPaidAmount() : null,
            spec != null ? spec.getDiscountAmount() : null,
            status != null ? status.getPhase() : null,
            order.getMetadata() != null ? order.getMetadata().getCreationTimestamp() : null,
            status != null ? status.getPaidAt() : null,
            status != null ? status.getCompletedAt() : null,
            spec != null ? spec.getPaymentChannel() : null
        );
    }

    /**
     * Validation runs first, and its context supplies the remote IP for token authentication. Only
     * a 401 from the token service is recorded as a failure; any other status, such as 403, is
     * rethrown without recording. In the 401 case, then(Mono.error(error)) rethrows the original
     * error after recording, so the handler still answers with it.
     */
    private Mono<ApiAccessTokenService.ApiAccessPrincipal> authenticate(ServerRequest request, String scope) {
        var rawToken = extractToken(request);
        return apiAccessSecurityService.validate(request, rawToken)
            .flatMap(context -> apiAccessTokenService.authenticate(rawToken, scope, context.remoteIp())
                .onErrorResume(ResponseStatusException.class, error -> {
                    if (error.getStatusCode().value() == 401) {
                        return apiAccessSecurityService.recordAuthenticationFailure(context)
                            .then(Mono.error(error));
                    }
                    return Mono.error(error);
                }));
    }

    /**
     * A "Bearer " prefix, matched without regard to case, takes priority: "bearer abc " yields
     * "abc". Any other Authorization value, or none, falls back to the key header. That value is
     * returned untrimmed and is null when neither header is sent.
     */
    private String extractToken(ServerRequest request) {
        var authorization = request.headers().firstHeader(HttpHeaders.AUTHORIZATION);
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return authorization.substring(7).trim();
        }
        return request.headers().firstHeader(API_KEY_HEADER);
    }

    /**
     * Maps errors the same way as the console endpoint: the status comes from the exception, and
     * the message is its reason if present, otherwise getMessage.
     */
    private Mono<ServerResponse> errorResponse(ResponseStatusException e) {
        return ServerResponse.status(e.getStatusCode())
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(ApiErrorResponses.errorBody(e.getReason() != null ? e.getReason() : e.getMessage()));
    }
}
