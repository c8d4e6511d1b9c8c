/*
 * Reads the phase and username filters for a withdrawal listing along with the inherited paging
 * and sort parameters, and documents them for OpenAPI; callers choose whether the docs expose the
 * username filter.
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
 * 提现查询参数
 */
public class WithdrawalQuery extends SortableRequest {

    public WithdrawalQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "提现状态")
    public String getPhase() {
        // Returned as sent, untrimmed, and null when absent.
        return queryParams.getFirst("phase");
    }

    @Schema(description = "用户名")
    public String getUsername() {
        String username = queryParams.getFirst("username");
        // Blank becomes null and other values are trimmed.
        return StringUtils.isBlank(username) ? null : username.trim();
    }

    public static void buildParameters(Builder builder, boolean includeUsername) {
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(parameterBuilder().name("phase")
                .in(ParameterIn.QUERY)
                .description("提现状态")
                .implementation(String.class));
        
        // This flag only affects the docs: getUsername still reads the parameter whenever a
        // request carries it, whatever was passed here.
        if (includeUsername) {
            builder.parameter(parameterBuilder().name("username")
                .in(ParameterIn.QUERY)
                .description("用户名")
                .implementation(String.class));
        }
    }
}
