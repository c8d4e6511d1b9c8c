/*
 * Exposes comment-reward list filters read from the query string: three trimmed text values and
 * two optional Instant bounds, each null when its parameter is blank or absent. buildParameters
 * documents them for OpenAPI and lets the caller leave out the sender and owner parameters, so one
 * query class can back endpoints that expose different subsets of them.
 */
package com.dravelor.knowsphere.pro.query;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.QueryParamBuildUtil;
import run.halo.app.extension.router.SortableRequest;

public class CommentRewardQuery extends SortableRequest {

    public CommentRewardQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "打赏者用户名")
    public String getSenderUsername() {
        var value = queryParams.getFirst("senderUsername");
        // The same rule holds for all three text getters: first value only, trimmed, blank to
        // null.
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    @Schema(description = "评论作者用户名")
    public String getCommentOwner() {
        var value = queryParams.getFirst("commentOwner");
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    @Schema(description = "评论名称")
    public String getCommentName() {
        var value = queryParams.getFirst("commentName");
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    @Schema(description = "开始时间 (ISO 8601)")
    public Instant getStartTime() {
        var value = queryParams.getFirst("startTime");
        // Parsed with Instant.parse and not trimmed, so the value must be an ISO-8601 instant;
        // anything else, including surrounding spaces, throws DateTimeParseException when the
        // getter is called.
        return StringUtils.isBlank(value) ? null : Instant.parse(value);
    }

    @Schema(description = "结束时间 (ISO 8601)")
    public Instant getEndTime() {
        var value = queryParams.getFirst("endTime");
        // Same parsing rule as getStartTime; nothing here checks that the end lies after the
        // start.
        return StringUtils.isBlank(value) ? null : Instant.parse(value);
    }

    /**
     * 构建参数说明
     */
    public static void buildParameters(Builder builder, boolean includeSender, boolean includeOwner) {
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter());
        // The two flags only control what the OpenAPI description lists; the getters still read
        // both parameters whenever they are present.
        if (includeSender) {
            builder.parameter(parameterBuilder().name("senderUsername").in(ParameterIn.QUERY)
                .description("打赏者用户名").implementation(String.class));
        }
        if (includeOwner) {
            builder.parameter(parameterBuilder().name("commentOwner").in(ParameterIn.QUERY)
                .description("评论作者用户名").implementation(String.class));
        }
        // Always documented; the time bounds are declared as String because parsing happens in the
        // getters.
        builder.parameter(parameterBuilder().name("commentName").in(ParameterIn.QUERY)
                .description("评论名称").implementation(String.class))
            .parameter(parameterBuilder().name("startTime").in(ParameterIn.QUERY)
                .description("开始时间 (ISO 8601)").implementation(String.class))
            .parameter(parameterBuilder().name("endTime").in(ParameterIn.QUERY)
                .description("结束时间 (ISO 8601)").implementation(String.class));
    }
}
