/*
 * Reads the filters for a rating ranking listing, a content type and a minimum number of ratings,
 * on top of the paging and sort parameters handled by SortableRequest, and documents them for
 * OpenAPI.
 */
package com.dravelor.knowsphere.pro.query;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.QueryParamBuildUtil;
import run.halo.app.extension.router.SortableRequest;

/**
 * 评分排名查询参数
 */
public class RatingRankingQuery extends SortableRequest {

    public RatingRankingQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "内容类型")
    public String getContentType() {
        // Returned untrimmed, and null when the parameter is absent.
        return queryParams.getFirst("contentType");
    }

    @Schema(description = "最低评分人数")
    public Integer getMinRatingCount() {
        String value = queryParams.getFirst("minRatingCount");
        // Blank gives null; otherwise the raw text goes to Integer.parseInt, so "5" gives 5 while
        // "five" or " 5" throws NumberFormatException.
        return StringUtils.isBlank(value) ? null : Integer.parseInt(value);
    }

    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
        // minRatingCount is documented as an Integer, matching the parsing in its getter.
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(parameterBuilder().name("contentType")
                .in(ParameterIn.QUERY)
                .description("内容类型")
                .implementation(String.class))
            .parameter(parameterBuilder().name("minRatingCount")
                .in(ParameterIn.QUERY)
                .description("最低评分人数")
                .implementation(Integer.class));
    }
}
