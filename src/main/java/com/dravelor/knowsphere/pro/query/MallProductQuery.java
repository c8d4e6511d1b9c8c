/*
 * Reads the filters of a mall product list request: product type as a raw string with an enum
 * view, an enabled flag and a keyword. It builds no list options itself, so callers apply the
 * getters. buildParameters always documents product type and adds enabled and keyword per route
 * according to its two flags.
 */
package com.dravelor.knowsphere.pro.query;

import com.dravelor.knowsphere.pro.extension.MallProduct;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.QueryParamBuildUtil;
import run.halo.app.extension.router.SortableRequest;

public class MallProductQuery extends SortableRequest {

    public MallProductQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "商品类型: VIRTUAL, PHYSICAL")
    public String getProductType() {
        return queryParams.getFirst("productType");
    }

    /**
     * Exact-name conversion with no trimming or case change: "PHYSICAL" converts, "physical"
     * throws IllegalArgumentException, and blank gives null.
     */
    public MallProduct.ProductType getProductTypeEnum() {
        var s = getProductType();
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return MallProduct.ProductType.valueOf(s);
    }

    @Schema(description = "是否启用")
    public Boolean getEnabled() {
        var s = queryParams.getFirst("enabled");
        // Only "true" in any letter case gives true; any other non-blank text gives false, and
        // blank gives null.
        return StringUtils.isBlank(s) ? null : Boolean.parseBoolean(s);
    }

    @Schema(description = "关键词搜索")
    public String getKeyword() {
        var s = queryParams.getFirst("keyword");
        return StringUtils.isBlank(s) ? null : s.trim();
    }

    public static void buildParameters(Builder builder, boolean withEnabled, boolean withKeyword) {
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("productType")
                .in(ParameterIn.QUERY)
                .description("商品类型: VIRTUAL, PHYSICAL").implementation(String.class));
        // The flags affect documentation only; getEnabled and getKeyword read their parameters
        // regardless.
        if (withEnabled) {
            builder.parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("enabled")
                .in(ParameterIn.QUERY)
                .description("是否启用").implementation(Boolean.class));
        }
        if (withKeyword) {
            builder.parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("keyword")
                .in(ParameterIn.QUERY)
                .description("关键词搜索").implementation(String.class));
        }
    }
}
