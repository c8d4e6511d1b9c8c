/*
 * Turns the query string of a question listing request into list options and a page request.
 * toListOptions starts from the base options and ANDs an equality or prefix condition for each
 * non-blank status, asker, answerer and keyword. toPageRequest falls back to a fixed order when no
 * sort is given. buildParameters describes the same keys for the OpenAPI docs, so a renamed key
 * has to change in both the getter and the docs.
 */
package com.dravelor.knowsphere.pro.query;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Sort;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.QueryParamBuildUtil;
import run.halo.app.extension.router.SortableRequest;

/**
 * 问答查询参数
 */
public class QuestionQuery extends SortableRequest {

    public QuestionQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "问题状态: pending_payment, paid, answered, accepted, closed, refunded")
    public String getStatus() {
        // Returned as sent, without trimming; an empty value is skipped later by the blank check
        // in toListOptions.
        return queryParams.getFirst("status");
    }

    @Schema(description = "提问者用户名")
    public String getAsker() {
        String param = queryParams.getFirst("asker");
        // Blank becomes null and other values are trimmed; answerer and keyword follow the same
        // rule.
        return StringUtils.isBlank(param) ? null : param.trim();
    }

    @Schema(description = "回答者用户名")
    public String getAnswerer() {
        String param = queryParams.getFirst("answerer");
        return StringUtils.isBlank(param) ? null : param.trim();
    }

    @Schema(description = "搜索关键词（标题/内容）")
    public String getKeyword() {
        String param = queryParams.getFirst("keyword");
        return StringUtils.isBlank(param) ? null : param.trim();
    }

    @Schema(description = "开始时间 (ISO 8601)")
    public Instant getStartTime() {
        String param = queryParams.getFirst("startTime");
        if (StringUtils.isBlank(param)) {
            return null;
        }
        // Instant.parse expects ISO-8601 instant text; text it cannot parse throws
        // DateTimeParseException rather than returning null.
        return Instant.parse(param);
    }

    @Schema(description = "结束时间 (ISO 8601)")
    public Instant getEndTime() {
        String param = queryParams.getFirst("endTime");
        if (StringUtils.isBlank(param)) {
            return null;
        }
        // Same rule as startTime: blank gives null, and malformed text throws.
        return Instant.parse(param);
    }

    @Override
    public ListOptions toListOptions() {
        // Starts from a copy of the base request's options, so those conditions stay in force and
        // the filters below are added to them.
        var builder = ListOptions.builder(super.toListOptions());
        
        if (StringUtils.isNotBlank(getStatus())) {
            // Each present filter is ANDed, e.g. status=paid&asker=u1 keeps only items whose
            // status.phase is paid and whose spec.asker is u1.
            builder.andQuery(Queries.equal("status.phase", getStatus()));
        }
        if (StringUtils.isNotBlank(getAsker())) {
            builder.andQuery(Queries.equal("spec.asker", getAsker()));
        }
        if (StringUtils.isNotBlank(getAnswerer())) {
            builder.andQuery(Queries.equal("spec.answerer", getAnswerer()));
        }
        if (StringUtils.isNotBlank(getKeyword())) {
            // Matches titles that begin with the keyword, so "How" matches "How to pay" but not
            // "Ask how".
            builder.andQuery(Queries.startsWith("spec.title", getKeyword()));
        }
        
        return builder.build();
    }

    @Override
    public PageRequest toPageRequest() {
        var sort = getSort();
        if (sort.isUnsorted()) {
            // With no sort parameter the newest come first, and metadata.name breaks ties between
            // equal timestamps so page boundaries stay stable.
            sort = Sort.by(
                Sort.Order.desc("metadata.creationTimestamp"), 
                Sort.Order.asc("metadata.name")
            );
        }
        return PageRequestImpl.of(getPage(), getSize(), sort);
    }

    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
        // startTime and endTime are documented as strings; the getters turn that text into an
        // Instant.
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(parameterBuilder().name("status")
                .description("问题状态: pending_payment, paid, answered, accepted, closed, refunded")
                .in(ParameterIn.QUERY).implementation(String.class).required(false))
            .parameter(parameterBuilder().name("asker")
                .description("提问者用户名")
                .in(ParameterIn.QUERY).implementation(String.class).required(false))
            .parameter(parameterBuilder().name("answerer")
                .description("回答者用户名")
                .in(ParameterIn.QUERY).implementation(String.class).required(false))
            .parameter(parameterBuilder().name("keyword")
                .description("搜索关键词（标题/内容）")
                .in(ParameterIn.QUERY).implementation(String.class).required(false))
            .parameter(parameterBuilder().name("startTime")
                .description("开始时间 (ISO 8601)")
                .in(ParameterIn.QUERY).implementation(String.class).required(false))
            .parameter(parameterBuilder().name("endTime")
                .description("结束时间 (ISO 8601)")
                .in(ParameterIn.QUERY).implementation(String.class).required(false));
    }
}
