/*
 * Reads the keyword and status parameters of an activity-gift list request, trims them, and packs
 * them with page and size into the service's ActivityQuery; buildParameters documents the same two
 * parameters plus the inherited list parameters for the API spec.
 */
package com.dravelor.knowsphere.core.query;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.dravelor.knowsphere.core.service.ActivityGiftService;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.SortableRequest;

/**
 * 活动礼包列表查询。
 */
public class ActivityGiftQuery extends SortableRequest {

    public ActivityGiftQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    public String getKeyword() {
        String keyword = queryParams.getFirst("keyword");
        // Blank or missing values become null rather than an empty string, so the service sees one
        // form for "no filter"; e.g. "  spring " becomes "spring".
        return StringUtils.isBlank(keyword) ? null : keyword.trim();
    }

    /**
     * 活动状态筛选。
     * 支持值：active, upcoming, ended, disabled, archived。
     */
    public String getStatus() {
        String status = queryParams.getFirst("status");
        return StringUtils.isBlank(status) ? null : status.trim();
    }

    /**
     * 构建活动查询条件。
     */
    public ActivityGiftService.ActivityQuery toQuery() {
        // Only keyword, status, page and size are passed on; no sort value is part of this query,
        // and sort is not among the documented parameters either.
        return new ActivityGiftService.ActivityQuery(getKeyword(), getStatus(), getPage(), getSize());
    }

    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
        builder.parameter(parameterBuilder()
                .name("keyword")
                .in(ParameterIn.QUERY)
                .description("活动名称关键字")
                .implementation(String.class));
        builder.parameter(parameterBuilder()
                .name("status")
                .in(ParameterIn.QUERY)
                .description("活动状态: active, upcoming, ended, disabled, archived")
                .implementation(String.class));
    }
}
