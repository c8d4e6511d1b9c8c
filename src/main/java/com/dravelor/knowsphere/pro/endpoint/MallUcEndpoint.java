/*
 * Serves the user-center side of the points mall: browsing enabled products, exchanging a product
 * for an order, listing the caller's own orders and confirming receipt. endpoint() registers the
 * routes with their OpenAPI metadata under the uc group version. Every handler first passes
 * checkFeatureGate, which yields 403 when the "points-mall" feature is missing, and the order
 * handlers then resolve the caller through getCurrentUsername and fail with 401 when none is
 * found. Product handlers read from MallProductService and expose only enabled products, order
 * handlers go through ExchangeOrderService, and results are converted to value objects and written
 * as JSON.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.pro.query.MallProductQuery;
import com.dravelor.knowsphere.pro.query.MyExchangeOrderQuery;
import com.dravelor.knowsphere.pro.service.ExchangeOrderService;
import com.dravelor.knowsphere.pro.service.MallProductService;
import com.dravelor.knowsphere.pro.vo.ExchangeOrderVo;
import com.dravelor.knowsphere.pro.vo.MallProductVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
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
 * 积分商城用户端 API 端点 (uc)。
 * <p>基于 CustomEndpoint 自注册模式。
 */
@Component
@RequiredArgsConstructor
public class MallUcEndpoint implements CustomEndpoint {

    /**
     * Used only by the product list and detail handlers.
     */
    private final MallProductService mallProductService;
    /**
     * Used only by the order handlers, each of which passes it the caller's username.
     */
    private final ExchangeOrderService exchangeOrderService;
    /**
     * Read by checkFeatureGate on each request.
     */
    private final EditionConfig editionConfig;

    /**
     * Registers five routes; both list routes use block lambdas so their query-parameter docs can
     * be added after the common metadata.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag's label differs from the console endpoint's, keeping the two groups apart in the
        // generated docs.
        var tag = groupVersion() + "/KnowSphereMallUc";
        return SpringdocRouteBuilder.route()
                // 商品列表
                .GET("/products", this::listProducts, builder -> {
                    builder.operationId("ListMallProductsForUser")
                            .description("获取积分商城商品列表（用户端）")
                            .tag(tag)
                            .response(responseBuilder()
                                    .implementation(
                                            ListResult.generateGenericClass(MallProductVo.class)));
                    // Passes false for both flags where the console list passes true, so the
                    // documented parameters are chosen for the user-side list.
                    MallProductQuery.buildParameters(builder, false, false);
                })
                // 商品详情
                .GET("/products/{name}", this::getProduct, builder -> builder
                        .operationId("GetMallProductForUser")
                        .description("获取商品详情（用户端）")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true))
                        .response(responseBuilder().implementation(MallProductVo.class)))
                // 兑换商品
                .POST("/exchange-orders", this::exchange, builder -> builder
                        .operationId("ExchangeProduct")
                        .description("兑换商品")
                        .tag(tag)
                        .requestBody(requestBodyBuilder()
                                .implementation(ExchangeOrderService.ExchangeRequest.class))
                        .response(responseBuilder().implementation(ExchangeOrderVo.class)))
                // 我的订单
                .GET("/exchange-orders", this::listMyOrders, builder -> {
                    builder.operationId("ListMyExchangeOrders")
                            .description("获取我的兑换订单列表")
                            .tag(tag)
                            .response(responseBuilder()
                                    .implementation(
                                            ListResult.generateGenericClass(ExchangeOrderVo.class)));
                    // Documents the order-list query parameters; the handler itself reads only
                    // page and size from MyExchangeOrderQuery.
                    MyExchangeOrderQuery.buildParameters(builder);
                })
                // 确认收货
                .PUT("/exchange-orders/{name}/confirm", this::confirmReceipt, builder -> builder
                        .operationId("ConfirmReceipt")
                        .description("确认收货")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true))
                        .response(responseBuilder().implementation(ExchangeOrderVo.class)))
                .build();
    }

    /**
     * User-center API group; also the prefix of this endpoint's tag.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * Same gate as the console endpoint: an empty Mono lets the handler continue, and otherwise a
     * 403 error is rendered by each handler's onErrorResume as a JSON error body.
     */
    private Mono<Void> checkFeatureGate() {
        if (!editionConfig.hasFeature("points-mall")) {
            return Mono.error(
                    new ResponseStatusException(HttpStatus.FORBIDDEN, "积分商城需要 Pro 版本"));
        }
        return Mono.empty();
    }

    /**
     * Resolves the caller's name from the reactive security context. It completes empty rather
     * than failing when there is no context, the authentication is missing or not authenticated,
     * or the name is "anonymousUser"; callers turn that empty result into 401. The name check
     * matters because Spring Security's anonymous authentication reports itself as authenticated.
     */
    private Mono<String> getCurrentUsername() {
        return ReactiveSecurityContextHolder.getContext()
                .map(SecurityContext::getAuthentication)
                .filter(auth -> auth != null && auth.isAuthenticated())
                .map(Authentication::getName)
                .filter(name -> !"anonymousUser".equals(name));
    }

    /**
     * The enabled filter is fixed to true and the keyword to null, so users see only enabled
     * products and cannot search by keyword, whatever the request carries; only the type filter
     * and paging come from the query. Paging happens in memory after the whole filtered list has
     * been collected.
     */
    private Mono<ServerResponse> listProducts(ServerRequest request) {
        return checkFeatureGate()
                .then(Mono.defer(() -> {
                    var query = new MallProductQuery(request.exchange());
                    var serviceQuery = new MallProductService.ProductQuery(
                            query.getProductTypeEnum(), true, null, null, null);
                    return mallProductService.listProducts(serviceQuery)
                            .map(MallProductVo::from)
                            .collectList()
                            .map(list -> ListResultUtils.paginate(list, query.getPage(), query.getSize()))
                            .flatMap(result -> ServerResponse.ok()
                                    .contentType(MediaType.APPLICATION_JSON)
                                    .bodyValue(result));
                }))
                .onErrorResume(ResponseStatusException.class, e -> ServerResponse.status(e.getStatusCode())
                        .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * A product that is disabled, or whose enabled flag is null, is filtered out before conversion
     * and so answers 404 exactly like a missing one.
     */
    private Mono<ServerResponse> getProduct(ServerRequest request) {
        var name = request.pathVariable("name");
        return checkFeatureGate()
                .then(Mono.defer(() -> mallProductService.getProduct(name)))
                .filter(product -> Boolean.TRUE.equals(product.getSpec().getEnabled()))
                .map(MallProductVo::from)
                .flatMap(product -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(product))
                .switchIfEmpty(ServerResponse.notFound().build())
                .onErrorResume(ResponseStatusException.class, e -> ServerResponse.status(e.getStatusCode())
                        .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * The order of steps matters: the gate, then the username, and only then is the body decoded
     * inside flatMap, so it is read only for a signed-in caller. switchIfEmpty follows
     * then(getCurrentUsername()), so it fires only when the gate passed and no user was found,
     * giving 401. IllegalStateException and IllegalArgumentException from the service both become
     * 400 with their message.
     */
    private Mono<ServerResponse> exchange(ServerRequest request) {
        return checkFeatureGate()
                .then(getCurrentUsername())
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
                .flatMap(username -> request.bodyToMono(ExchangeOrderService.ExchangeRequest.class)
                        .flatMap(req -> exchangeOrderService.createExchange(username, req)))
                .map(ExchangeOrderVo::from)
                .flatMap(order -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(order))
                .onErrorResume(
                        ResponseStatusException.class,
                        e -> ServerResponse.status(e.getStatusCode())
                                .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
                .onErrorResume(
                        IllegalStateException.class,
                        e -> ServerResponse.badRequest()
                                .bodyValue(ApiErrorResponses.errorBody(e.getMessage())))
                .onErrorResume(
                        IllegalArgumentException.class,
                        e -> ServerResponse.badRequest()
                                .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * Fetches all of the caller's orders and pages them in memory with the page and size read from
     * MyExchangeOrderQuery; the query is built from the exchange only once the username is known.
     */
    private Mono<ServerResponse> listMyOrders(ServerRequest request) {
        return checkFeatureGate()
                .then(getCurrentUsername())
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
                .flatMap(username -> {
                    var query = new MyExchangeOrderQuery(request.exchange());
                    return exchangeOrderService.listUserOrders(username)
                            .map(ExchangeOrderVo::from)
                            .collectList()
                            .map(list -> ListResultUtils.paginate(list, query.getPage(), query.getSize()));
                })
                .flatMap(
                        result -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(result))
                .onErrorResume(ResponseStatusException.class, e -> ServerResponse.status(e.getStatusCode())
                        .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Passes both the caller's username and the order name from the path to the service, after the
     * gate and the 401 check. An IllegalStateException raised there becomes 400 with its message,
     * and a ResponseStatusException keeps its own status.
     */
    private Mono<ServerResponse> confirmReceipt(ServerRequest request) {
        var name = request.pathVariable("name");
        return checkFeatureGate()
                .then(getCurrentUsername())
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
                .flatMap(username -> exchangeOrderService.confirmReceipt(username, name))
                .map(ExchangeOrderVo::from)
                .flatMap(order -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(order))
                .onErrorResume(
                        ResponseStatusException.class,
                        e -> ServerResponse.status(e.getStatusCode())
                                .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
                .onErrorResume(
                        IllegalStateException.class,
                        e -> ServerResponse.badRequest()
                                .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }
}
