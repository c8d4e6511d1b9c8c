/*
 * Carries the single phase filter of a commission distribution list request, on top of the paging
 * and sort parameters the parent class reads, and documents that filter for the OpenAPI operation.
 */
package com.dravelor.knowsphere.pro.query;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.QueryParamBuildUtil;
import run.halo.app.extension.router.SortableRequest;

/**
 * 佣金分配明细查询。
 */
public class DistributionQuery extends SortableRequest {

    public DistributionQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "佣金状态")
    public String getPhase() {
        // Returned raw, with no trimming; an empty parameter stays an empty string rather than
        // null.
        return queryParams.getFirst("phase");
    }

    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("phase")
                .in(ParameterIn.QUERY).description("佣金状态").implementation(String.class));
    }

}
