/*
 * Serves the console-side HTTP routes that manage points-mall products: listing, creating,
 * reading, updating, deleting, adjusting stock and reading aggregate statistics. endpoint()
 * registers each route with its handler and OpenAPI metadata under the console group version
 * returned by groupVersion(). Every handler first runs checkFeatureGate, which fails with 403 when
 * the edition lacks the "points-mall" feature, and calls MallProductService only after that gate
 * completes. Results, where there are any, are converted to MallProductVo or MallStatisticsVo and
 * written as JSON. A ResponseStatusException becomes a response with its own status and reason,
 * and in the create, update and stock handlers an IllegalArgumentException becomes 400.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.pro.query.MallProductQuery;
import com.dravelor.knowsphere.pro.service.MallProductService;
import com.dravelor.knowsphere.pro.vo.MallProductVo;
import com.dravelor.knowsphere.pro.vo.MallStatisticsVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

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
 * 积分商城商品管理 API 端点 (console)。
 * <p>基于 CustomEndpoint 自注册模式。
 */
@Component
@RequiredArgsConstructor
public class MallProductEndpoint implements CustomEndpoint {

    /**
     * Injected through the Lombok-generated constructor together with editionConfig; every product
     * read and write made by the handlers below goes through it.
     */
    private final MallProductService mallProductService;
    /**
     * Queried by checkFeatureGate on each request, not once when the routes are registered.
     */
    private final EditionConfig editionConfig;

    /**
     * Builds the route table: each route pairs a handler method reference with springdoc metadata,
     * and all routes share one tag so the generated docs group them together.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag is the group-version prefix followed by a resource label, so this console
        // endpoint and the user-side endpoint appear under different tags.
        var tag = groupVersion() + "/KnowSphereMallProduct";
        return SpringdocRouteBuilder.route()
                // 商品列表
                .GET("/products", this::listProducts, builder -> {
                    // A block lambda is used here, unlike most routes, because a second statement
                    // adds the list's query parameters after the common metadata.
                    builder.operationId("ListMallProducts")
                            .description("获取积分商城商品列表")
                            .tag(tag)
                            .response(responseBuilder()
                                    .implementation(
                                            ListResult.generateGenericClass(MallProductVo.class)));
                    // Adds the documented query parameters for this list; the user-side endpoint
                    // calls the same helper with both flags false where this one passes true.
                    MallProductQuery.buildParameters(builder, true, true);
                })
                // 商品创建
                .POST("/products", this::createProduct, builder -> builder
                        .operationId("CreateMallProduct")
                        .description("创建积分商城商品")
                        .tag(tag)
                        .requestBody(requestBodyBuilder()
                                .implementation(MallProductService.ProductCreateRequest.class))
                        .response(responseBuilder().implementation(MallProductVo.class)))
                // 商品详情
                .GET("/products/{name}", this::getProduct, builder -> builder
                        .operationId("GetMallProduct")
                        .description("获取单个商品详情")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true))
                        .response(responseBuilder().implementation(MallProductVo.class)))
                // 商品更新
                .PUT("/products/{name}", this::updateProduct, builder -> builder
                        .operationId("UpdateMallProduct")
                        .description("更新商品信息")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true))
                        .requestBody(requestBodyBuilder()
                                .implementation(MallProductService.ProductUpdateRequest.class))
                        .response(responseBuilder().implementation(MallProductVo.class)))
                // 商品删除
                .DELETE("/products/{name}", this::deleteProduct, builder -> builder
                        .operationId("DeleteMallProduct")
                        .description("删除商品")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true)))
                // 库存调整
                .PUT("/products/{name}/stock", this::adjustStock, builder -> builder
                        .operationId("AdjustMallProductStock")
                        .description("调整商品库存")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true))
                        .requestBody(
                                requestBodyBuilder().implementation(StockAdjustRequest.class))
                        .response(responseBuilder().implementation(MallProductVo.class)))
                // 统计数据
                .GET("/mall/-/statistics", this::getStatistics, builder -> builder
                        .operationId("GetMallStatistics")
                        .description("获取积分商城统计数据")
                        .tag(tag)
                        .response(responseBuilder().implementation(MallStatisticsVo.class)))
                .build();
    }

    /**
     * Console API group; endpoint() also uses it as the tag prefix.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * Returns an empty Mono when the edition has the points-mall feature, so the following
     * .then(...) step proceeds; otherwise it returns an error Mono carrying 403 and a message,
     * which each handler's onErrorResume renders as a JSON error body with the same status.
     */
    private Mono<Void> checkFeatureGate() {
        if (!editionConfig.hasFeature("points-mall")) {
            return Mono.error(
                    new ResponseStatusException(HttpStatus.FORBIDDEN, "积分商城需要 Pro 版本"));
        }
        return Mono.empty();
    }

    /**
     * Lists products filtered by the type, enabled flag and keyword taken from the request, then
     * pages the result in memory: the service stream is collected into one list before
     * ListResultUtils.paginate cuts out the requested page, so the whole filtered set is loaded
     * for every page.
     */
    private Mono<ServerResponse> listProducts(ServerRequest request) {
        return checkFeatureGate()
                .then(Mono.defer(() -> {
                    var query = new MallProductQuery(request.exchange());
                    // Only the first three criteria come from the request; the two trailing
                    // constructor arguments are left null.
                    var serviceQuery = new MallProductService.ProductQuery(
                            query.getProductTypeEnum(), query.getEnabled(), query.getKeyword(),
                            null, null);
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
     * then() subscribes to bodyToMono only after checkFeatureGate completes, so the body is read
     * and the product created only when the feature is present. A ResponseStatusException keeps
     * its status and reason, and an IllegalArgumentException raised by the service becomes 400
     * with the exception message.
     */
    private Mono<ServerResponse> createProduct(ServerRequest request) {
        return checkFeatureGate()
                .then(request.bodyToMono(MallProductService.ProductCreateRequest.class))
                .flatMap(mallProductService::createProduct)
                .map(MallProductVo::from)
                .flatMap(product -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(product))
                .onErrorResume(
                        ResponseStatusException.class,
                        e -> ServerResponse.status(e.getStatusCode())
                                .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
                .onErrorResume(
                        IllegalArgumentException.class,
                        e -> ServerResponse.badRequest()
                                .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * The path variable is read before the gate, but the service is called only in the deferred
     * step after it. An empty result from the service becomes 404 through switchIfEmpty; the
     * gate's error is not an empty signal, so it passes that step and reaches onErrorResume as
     * 403.
     */
    private Mono<ServerResponse> getProduct(ServerRequest request) {
        var name = request.pathVariable("name");
        return checkFeatureGate()
                .then(Mono.defer(() -> mallProductService.getProduct(name)))
                .map(MallProductVo::from)
                .flatMap(product -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(product))
                .switchIfEmpty(ServerResponse.notFound().build())
                .onErrorResume(ResponseStatusException.class, e -> ServerResponse.status(e.getStatusCode())
                        .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Follows the same flow as createProduct, except that the name from the path is passed to the
     * service together with the decoded update body; the error mapping is identical.
     */
    private Mono<ServerResponse> updateProduct(ServerRequest request) {
        var name = request.pathVariable("name");
        return checkFeatureGate()
                .then(request.bodyToMono(MallProductService.ProductUpdateRequest.class))
                .flatMap(req -> mallProductService.updateProduct(name, req))
                .map(MallProductVo::from)
                .flatMap(product -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(product))
                .onErrorResume(
                        ResponseStatusException.class,
                        e -> ServerResponse.status(e.getStatusCode())
                                .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
                .onErrorResume(
                        IllegalArgumentException.class,
                        e -> ServerResponse.badRequest()
                                .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * Waits for the service's deletion to complete and then replies 200 with no body; Mono.defer
     * keeps the delete from being invoked when the gate fails.
     */
    private Mono<ServerResponse> deleteProduct(ServerRequest request) {
        var name = request.pathVariable("name");
        return checkFeatureGate()
                .then(Mono.defer(() -> mallProductService.deleteProduct(name)))
                .then(ServerResponse.ok().build())
                .onErrorResume(ResponseStatusException.class, e -> ServerResponse.status(e.getStatusCode())
                        .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Passes the body's adjustment and reason unchanged to the service, which decides how the
     * stock changes, and returns the updated product. An IllegalArgumentException thrown there
     * becomes 400 with its message.
     */
    private Mono<ServerResponse> adjustStock(ServerRequest request) {
        var name = request.pathVariable("name");
        return checkFeatureGate()
                .then(request.bodyToMono(StockAdjustRequest.class))
                .flatMap(req -> mallProductService.adjustStock(name, req.getAdjustment(), req.getReason()))
                .map(MallProductVo::from)
                .flatMap(product -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(product))
                .onErrorResume(
                        ResponseStatusException.class,
                        e -> ServerResponse.status(e.getStatusCode())
                                .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
                .onErrorResume(
                        IllegalArgumentException.class,
                        e -> ServerResponse.badRequest()
                                .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * Computes the figures from every product, loaded with an all-null ProductQuery, so no filter
     * applies; the gate again runs first and Mono.defer postpones the service call until it
     * passes.
     */
    private Mono<ServerResponse> getStatistics(ServerRequest request) {
        return checkFeatureGate()
                .then(Mono.defer(() -> mallProductService
                        .listProducts(new MallProductService.ProductQuery(null, null, null, null, null))
                        .collectList()
                        .map(products -> {
                            // The total counts every product returned, enabled or not.
                            int totalProducts = products.size();
                            // Counts only products whose enabled flag is exactly TRUE, so null
                            // counts as disabled; specs with enabled true, false and null give 1.
                            int enabledProducts = (int) products.stream()
                                    .filter(p -> Boolean.TRUE.equals(p.getSpec().getEnabled()))
                                    .count();
                            // getStatusOrDefault lets a product without a status be read through
                            // its default; an outOfStock of null counts as in stock, so only an
                            // explicit true is counted.
                            int outOfStockProducts = (int) products.stream()
                                    .filter(p -> p.getStatusOrDefault().getOutOfStock() != null
                                            && p.getStatusOrDefault().getOutOfStock())
                                    .count();
                            // Sums totalExchanged with null treated as 0: values 5, null and 2
                            // give 7. intValue() converts the stored value to int before summing.
                            int totalExchanged = products.stream()
                                    .mapToInt(p -> p.getStatusOrDefault().getTotalExchanged() != null
                                            ? p.getStatusOrDefault().getTotalExchanged().intValue()
                                            : 0)
                                    .sum();
                            // The argument order is total, enabled, out-of-stock and exchanged,
                            // and it must match the MallStatisticsVo constructor.
                            return new MallStatisticsVo(totalProducts, enabledProducts, outOfStockProducts, totalExchanged);
                        })))
                .flatMap(
                        stats -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(stats))
                .onErrorResume(ResponseStatusException.class, e -> ServerResponse.status(e.getStatusCode())
                        .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Request body of the stock route, also used by springdoc as its documented schema; Lombok
     * generates the accessors, equals/hashCode and toString.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class StockAdjustRequest {
        /**
         * The endpoint does no checks of its own; the value, possibly null, goes straight to
         * adjustStock.
         */
        private Integer adjustment;
        private String reason;
    }
}
