/*
 * Reads the filters of an exchange-order list request: order phase and product type as raw strings
 * with enum views, plus an optional username. It builds no list options itself, so callers use the
 * getters. buildParameters documents the filters for the OpenAPI operation and adds username only
 * when asked.
 */
package com.dravelor.knowsphere.pro.query;

import com.dravelor.knowsphere.pro.extension.ExchangeOrder;
import com.dravelor.knowsphere.pro.extension.MallProduct;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.QueryParamBuildUtil;
import run.halo.app.extension.router.SortableRequest;

public class ExchangeOrderQuery extends SortableRequest {

    public ExchangeOrderQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "订单状态: COMPLETED, PENDING_SHIPMENT, SHIPPED")
    public String getPhase() {
        return queryParams.getFirst("phase");
    }

    /**
     * Enum.valueOf needs the exact name: "SHIPPED" converts, but "shipped" or " SHIPPED" throws
     * IllegalArgumentException; blank input gives null.
     */
    public ExchangeOrder.OrderPhase getPhaseEnum() {
        var s = getPhase();
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return ExchangeOrder.OrderPhase.valueOf(s);
    }

    @Schema(description = "商品类型: VIRTUAL, PHYSICAL")
    public String getProductType() {
        return queryParams.getFirst("productType");
    }

    /**
     * Same exact-name rule as getPhaseEnum: "VIRTUAL" converts, while "virtual" throws
     * IllegalArgumentException.
     */
    public MallProduct.ProductType getProductTypeEnum() {
        var s = getProductType();
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return MallProduct.ProductType.valueOf(s);
    }

    @Schema(description = "用户名筛选")
    public String getUsername() {
        // Trimmed and mapped from blank to null, unlike phase and productType.
        var name = queryParams.getFirst("username");
        return StringUtils.isBlank(name) ? null : name.trim();
    }

    public static void buildParameters(Builder builder, boolean withUsername) {
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("phase")
                .in(ParameterIn.QUERY)
                .description("订单状态: COMPLETED, PENDING_SHIPMENT, SHIPPED")
                .implementation(String.class))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("productType")
                .in(ParameterIn.QUERY)
                .description("商品类型: VIRTUAL, PHYSICAL")
                .implementation(String.class));
        // The flag controls only what is documented; getUsername still reads the parameter on any
        // route, so a route built without the flag can still receive a username.
        if (withUsername) {
            builder.parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("username")
                .in(ParameterIn.QUERY)
                .description("用户名筛选").implementation(String.class));
        }
    }
}
