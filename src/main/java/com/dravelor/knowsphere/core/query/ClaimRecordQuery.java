/*
 * Converts a claim-record list request into the service's ClaimRecordQuery, reading campaign,
 * status, username and an optional time range from the query string. Text filters other than
 * status are trimmed, with blank values mapped to null, and the two time bounds are parsed as
 * ISO-8601 instants. toQuery gathers them in the record's positional order with page and size, and
 * buildParameters documents the same parameters, plus sort, for the API spec.
 */
package com.dravelor.knowsphere.core.query;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.dravelor.knowsphere.core.service.ActivityGiftService;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.QueryParamBuildUtil;
import run.halo.app.extension.router.SortableRequest;

/**
 * 领取记录列表查询。
 * 支持按活动、状态、用户名、时间范围筛选，支持排序和分页。
 */
public class ClaimRecordQuery extends SortableRequest {

    public ClaimRecordQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "领取状态: claimed, partial, failed")
    public String getStatus() {
        // Returned as given, unlike the other text filters: not trimmed, and an empty value stays
        // an empty string rather than becoming null.
        return queryParams.getFirst("status");
    }

    @Schema(description = "活动标识")
    public String getCampaignName() {
        String param = queryParams.getFirst("campaignName");
        return StringUtils.isBlank(param) ? null : param.trim();
    }

    @Schema(description = "用户名关键字")
    public String getUsername() {
        String param = queryParams.getFirst("username");
        return StringUtils.isBlank(param) ? null : param.trim();
    }

    @Schema(description = "开始时间 (ISO 8601)")
    public Instant getStartTime() {
        String param = queryParams.getFirst("startTime");
        // Needs text that Instant.parse accepts, such as a value ending in Z; unparseable text
        // throws DateTimeParseException out of this getter and out of toQuery.
        return StringUtils.isBlank(param) ? null : Instant.parse(param);
    }

    @Schema(description = "结束时间 (ISO 8601)")
    public Instant getEndTime() {
        String param = queryParams.getFirst("endTime");
        // Parsed independently of the start time; nothing here compares the two bounds.
        return StringUtils.isBlank(param) ? null : Instant.parse(param);
    }

    public ActivityGiftService.ClaimRecordQuery toQuery() {
        // Arguments are positional: campaign, status, username, start, end, page, size; reordering
        // the getters would swap same-typed values without any compile error.
        return new ActivityGiftService.ClaimRecordQuery(
                getCampaignName(), getStatus(), getUsername(),
                getStartTime(), getEndTime(), getPage(), getSize());
    }

    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
        // All five filters are documented as plain strings, including the time bounds, which are
        // parsed only when the getters run.
        builder.parameter(QueryParamBuildUtil.sortParameter())
                .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY)
                        .name("campaignName")
                        .description("活动标识")
                        .implementation(String.class))
                .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY)
                        .name("status")
                        .description("领取状态: claimed, partial, failed")
                        .implementation(String.class))
                .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY)
                        .name("username")
                        .description("用户名关键字")
                        .implementation(String.class))
                .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY)
                        .name("startTime")
                        .description("开始时间 (ISO 8601)")
                        .implementation(String.class))
                .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY)
                        .name("endTime")
                        .description("结束时间 (ISO 8601)")
                        .implementation(String.class));
    }
}
