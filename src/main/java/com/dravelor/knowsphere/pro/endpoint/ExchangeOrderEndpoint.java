/*
 * Serves four console routes over exchange orders: a paged list, shipping, completing, and
 * aggregate statistics. Every handler first subscribes to checkFeatureGate, which fails with 403
 * unless the edition has the "points-mall" feature, and only then touches ExchangeOrderService.
 * The list and statistics handlers pull the matching orders into memory and page or count them
 * there. Ship and complete hand the state change to the service and wrap the returned order in
 * ExchangeOrderVo. Each handler turns ResponseStatusException into its own status with an error
 * body, and ship and complete also map some service exceptions to 400.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.pro.extension.ExchangeOrder;
import com.dravelor.knowsphere.pro.query.ExchangeOrderQuery;
import com.dravelor.knowsphere.pro.service.ExchangeOrderService;
import com.dravelor.knowsphere.pro.vo.ExchangeOrderVo;
import com.dravelor.knowsphere.pro.vo.OrderStatisticsVo;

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

/**
 * 兑换订单 Console 端点
 */
@Component
@RequiredArgsConstructor
public class ExchangeOrderEndpoint implements CustomEndpoint {

    /**
     * Source of orders for all four handlers; it also performs the ship and complete transitions.
     */
    private final ExchangeOrderService exchangeOrderService;
    /**
     * Queried afresh on each request through checkFeatureGate, so the routes stay registered and
     * the edition decides access per call.
     */
    private final EditionConfig editionConfig;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // One documentation tag shared by all four operations, derived from the group version so
        // it follows any change there.
        String tag = groupVersion() + "/KnowSphereExchangeOrder";

        return SpringdocRouteBuilder.route()
            // 1. 获取兑换订单列表
            .GET("/exchange-orders", this::listOrders,
                builder -> {
                    // Documented as a generic ListResult whose elements are ExchangeOrderVo, the
                    // same type listOrders maps each order to before paginating.
                    builder.operationId("ListExchangeOrders")
                        .description("获取兑换订单列表")
                        .tag(tag)
                        .response(responseBuilder()
                            .implementation(ListResult.generateGenericClass(ExchangeOrderVo.class)));
                    // Query parameters are documented by ExchangeOrderQuery, the same class
                    // listOrders uses to parse them, so documentation and parsing live in one
                    // place.
                    ExchangeOrderQuery.buildParameters(builder, true);
                })
            // 2. 发货
            .PUT("/exchange-orders/{name}/ship", this::shipOrder,
                builder -> builder.operationId("ShipExchangeOrder")
                    .description("发货")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true))
                    .requestBody(requestBodyBuilder()
                        .implementation(ExchangeOrderService.ShipmentInfo.class))
                    .response(responseBuilder()
                        .implementation(ExchangeOrderVo.class)))
            // 3. 完成订单
            .PUT("/exchange-orders/{name}/complete", this::completeOrder,
                builder -> builder.operationId("CompleteExchangeOrder")
                    .description("完成订单")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true))
                    .response(responseBuilder()
                        .implementation(ExchangeOrderVo.class)))
            // 4. 获取订单统计
            .GET("/exchange-orders/-/statistics", this::getOrderStatistics,
                builder -> builder.operationId("GetExchangeOrderStatistics")
                    .description("获取订单统计数据")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(OrderStatisticsVo.class)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Uses the same group version string as the settlement console endpoint; the tag in
        // endpoint() is built from this value.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * 检查积分商城功能权限
     */
    private Mono<Void> checkFeatureGate() {
        // The edition check runs when a handler calls this method while assembling its pipeline,
        // not when the returned Mono is subscribed.
        if (!editionConfig.hasFeature("points-mall")) {
            // Returned as an error signal rather than thrown, so each handler's onErrorResume for
            // ResponseStatusException turns it into a 403 carrying this reason text.
            return Mono.error(new ResponseStatusException(
                HttpStatus.FORBIDDEN, "积分商城需要 Pro 版本"));
        }
        // Completing empty lets the handler's then(...) go on to the real work.
        return Mono.empty();
    }

    /**
     * 获取订单列表
     */
    private Mono<ServerResponse> listOrders(ServerRequest request) {
        // Mono.defer holds back query parsing and the service call until the gate completes;
        // without it, listOrders on the service would be invoked while the pipeline is built, even
        // for a forbidden caller.
        return checkFeatureGate()
            .then(Mono.defer(() -> {
                ExchangeOrderQuery query = new ExchangeOrderQuery(request.exchange());

                // Phase, product type and username come from the request; the last two criteria
                // are always null from this route.
                ExchangeOrderService.OrderQuery serviceQuery =
                    new ExchangeOrderService.OrderQuery(
                        query.getPhaseEnum(),
                        query.getProductTypeEnum(),
                        query.getUsername(),
                        null,
                        null
                    );

                // All matching orders are collected into one list before paginate slices it by the
                // requested page and size, so the service is asked for the full result on every
                // page request. Only ResponseStatusException is caught below; other errors
                // propagate out of the handler.
                return exchangeOrderService.listOrders(serviceQuery)
                    .map(ExchangeOrderVo::from)
                    .collectList()
                    .map(list -> ListResultUtils.paginate(list, query.getPage(), query.getSize()))
                    .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result));
            }))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * 发货
     */
    private Mono<ServerResponse> shipOrder(ServerRequest request) {
        // The path variable is read up front but only used once the gate has passed and the body
        // has been decoded.
        String name = request.pathVariable("name");

        // bodyToMono is only subscribed after the gate completes, so a forbidden request never has
        // its body decoded. Below, ResponseStatusException keeps its status, while
        // IllegalStateException and IllegalArgumentException from the service both become 400 with
        // the exception message.
        return checkFeatureGate()
            .then(request.bodyToMono(ExchangeOrderService.ShipmentInfo.class))
            .flatMap(shipment -> exchangeOrderService.shipOrder(name, shipment))
            .map(ExchangeOrderVo::from)
            .flatMap(order -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(order))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
            .onErrorResume(IllegalStateException.class, e ->
                ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())))
            .onErrorResume(IllegalArgumentException.class, e ->
                ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * 完成订单
     */
    private Mono<ServerResponse> completeOrder(ServerRequest request) {
        String name = request.pathVariable("name");

        // Unlike shipOrder, no body is read; defer keeps completeOrder from being called until the
        // gate passes. Only IllegalStateException is mapped to 400 here, so an
        // IllegalArgumentException is not turned into a response by this handler.
        return checkFeatureGate()
            .then(Mono.defer(() -> exchangeOrderService.completeOrder(name)))
            .map(ExchangeOrderVo::from)
            .flatMap(order -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(order))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
            .onErrorResume(IllegalStateException.class, e ->
                ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * 获取订单统计
     */
    private Mono<ServerResponse> getOrderStatistics(ServerRequest request) {
        // Statistics span every order: the query passes null for all five criteria, and the whole
        // set is collected before counting.
        return checkFeatureGate()
            .then(Mono.defer(() ->
                exchangeOrderService.listOrders(
                    new ExchangeOrderService.OrderQuery(null, null, null, null, null)
                )
                .collectList()
                .map(orders -> {
                    // totalOrders counts every order, including phases none of the three counters
                    // below match; for orders in PENDING_SHIPMENT, SHIPPED, SHIPPED, COMPLETED and
                    // one other phase, the result is total 5, pending 1, shipped 2, completed 1.
                    int totalOrders = orders.size();
                    // Each counter makes its own pass over the list, compares the status phase
                    // with == against one enum constant, and narrows the long from count() to int.
                    int pendingShipment = (int) orders.stream()
                        .filter(o -> ExchangeOrder.OrderPhase.PENDING_SHIPMENT ==
                            o.getStatusOrDefault().getPhase())
                        .count();
                    int shipped = (int) orders.stream()
                        .filter(o -> ExchangeOrder.OrderPhase.SHIPPED ==
                            o.getStatusOrDefault().getPhase())
                        .count();
                    int completed = (int) orders.stream()
                        .filter(o -> ExchangeOrder.OrderPhase.COMPLETED ==
                            o.getStatusOrDefault().getPhase())
                        .count();
                    // Points are summed across all orders regardless of phase, with a null
                    // pointsSpent counted as 0; for orders spending 100, null and 50 the total is
                    // 150.
                    int totalPointsSpent = orders.stream()
                        .mapToInt(o -> o.getSpec().getPointsSpent() != null ?
                            o.getSpec().getPointsSpent() : 0)
                        .sum();

                    // Arguments are positional, so they must stay in the order total, pending
                    // shipment, shipped, completed, points as the constructor declares them.
                    return new OrderStatisticsVo(
                        totalOrders,
                        pendingShipment,
                        shipped,
                        completed,
                        totalPointsSpent
                    );
                })
            ))
            .flatMap(stats -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(stats))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }
}
