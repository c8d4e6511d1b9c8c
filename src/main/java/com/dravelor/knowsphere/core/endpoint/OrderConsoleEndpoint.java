/*
 * Registers two console routes for order administration: GET /orders lists every user's orders
 * with an optional status filter and paging, and POST /orders creates an order for a payment taken
 * offline. Both handlers send the work to OrderService and then turn each resulting order into its
 * display form with toDisplayVo before writing the body. The Springdoc route builder attaches
 * OpenAPI metadata to each route, and both routes share one tag built from the group version.
 * Errors from order creation are turned into 400 responses with a shared error body.
 */
package com.dravelor.knowsphere.core.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.service.OrderService;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.core.vo.ManualCreateOrderRequest;
import com.dravelor.knowsphere.core.vo.OrderVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.router.SortableRequest;

/**
 * 后台订单管理：全部订单列表与线下收款代客下单。
 */
@Component
@RequiredArgsConstructor
public class OrderConsoleEndpoint implements CustomEndpoint {

    /**
     * OrderService does the listing, the creation and the conversion to OrderVo; this class only
     * wires HTTP onto it.
     */
    private final OrderService orderService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Built from groupVersion() so both operations fall under one OpenAPI tag that changes
        // along with the API group.
        final var tag = groupVersion() + "/KnowSphereOrderConsole";
        return SpringdocRouteBuilder.route()
            .GET("/orders", this::listAllOrders, builder -> {
                builder.operationId("ListAllOrders")
                    .description("获取全部用户的订单列表，可按状态过滤")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("status")
                        .in(ParameterIn.QUERY)
                        .description("订单状态"))
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(OrderVo.class)));
                // Adds Halo's shared list query parameters to the GET documentation; the handler
                // reads page and size back through SortableRequest.
                SortableRequest.buildParameters(builder);
            })
            .POST("/orders", this::createManualOrder, builder -> builder
                .operationId("CreateManualOrder")
                .description("后台代客创建线下收款订单")
                .tag(tag)
                .requestBody(requestBodyBuilder()
                    .implementation(ManualCreateOrderRequest.class))
                .response(responseBuilder().implementation(OrderVo.class)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Both routes are served under this group and version, so changing this string moves both
        // URLs.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * Page and size follow Halo's list parameters; without them every order is listed. Items keep
     * the service's order, newest first.
     */
    private Mono<ServerResponse> listAllOrders(ServerRequest request) {
        // SortableRequest reads page and size from the exchange's query string.
        var query = new SortableRequest(request.exchange());
        // A missing status parameter is passed as null. flatMapSequential with concurrency 8 and
        // prefetch 1 converts up to eight orders at once but emits them in input order, so the
        // page keeps the service's ordering. ListResultUtils.map then pairs the original result
        // with the converted items.
        return orderService.listAllOrders(request.queryParam("status").orElse(null),
                query.getPage(), query.getSize())
            .flatMap(result -> Flux.fromIterable(result.getItems())
                .flatMapSequential(orderService::toDisplayVo, 8, 1)
                .collectList()
                .map(items -> ListResultUtils.map(result, items)))
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    /**
     * A refused order (missing product, access already held, duplicate payment number) is a 400
     * carrying the service's message.
     */
    private Mono<ServerResponse> createManualOrder(ServerRequest request) {
        // Body parsing, creation and conversion run in sequence. An IllegalArgumentException or
        // IllegalStateException from any of these steps, including toDisplayVo, becomes a 400. Any
        // other error propagates unchanged.
        return request.bodyToMono(ManualCreateOrderRequest.class)
            .flatMap(orderService::createManualOrder)
            .flatMap(orderService::toDisplayVo)
            .flatMap(vo -> ServerResponse.ok().bodyValue(vo))
            .onErrorResume(IllegalArgumentException.class, this::badRequest)
            .onErrorResume(IllegalStateException.class, this::badRequest);
    }

    /**
     * Takes RuntimeException so that both onErrorResume branches can share it; only the exception
     * message reaches the client.
     */
    private Mono<ServerResponse> badRequest(RuntimeException error) {
        return ServerResponse.badRequest()
            .bodyValue(ApiErrorResponses.errorBody(error.getMessage()));
    }
}
