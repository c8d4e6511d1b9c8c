/*
 * Turns the query string of a distributor list request into Halo list and paging options.
 * toListOptions ANDs equality conditions for the phase and level filters onto the parent's options
 * and adds a prefix search over username and promotion code. toPageRequest falls back to a
 * newest-first order when the client gives none, and buildParameters documents the same three
 * filters.
 */
package com.dravelor.knowsphere.pro.query;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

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
 * 分销员查询。
 */
public class DistributorQuery extends SortableRequest {

    public DistributorQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "分销员状态: pending, approved, rejected, disabled")
    public String getPhase() {
        // Unlike keyword, phase and level are not trimmed, so " approved " reaches the equality
        // condition with its spaces and cannot equal a stored value that has none.
        return queryParams.getFirst("phase");
    }

    @Schema(description = "分销员等级: normal, senior, partner")
    public String getLevel() {
        return queryParams.getFirst("level");
    }

    @Schema(description = "搜索关键词（用户名/推广码）")
    public String getKeyword() {
        var keyword = queryParams.getFirst("keyword");
        return StringUtils.isBlank(keyword) ? null : keyword.trim();
    }

    @Override
    public ListOptions toListOptions() {
        var builder = ListOptions.builder(super.toListOptions());
        if (StringUtils.isNotBlank(getPhase())) {
            // Phase is matched against status.phase while level is matched against spec.level, so
            // the two filters read different parts of the stored object.
            builder.andQuery(Queries.equal("status.phase", getPhase()));
        }
        if (StringUtils.isNotBlank(getLevel())) {
            builder.andQuery(Queries.equal("spec.level", getLevel()));
        }
        if (StringUtils.isNotBlank(getKeyword())) {
            // Keyword "ab" keeps a distributor whose username or promotion code starts with "ab",
            // in addition to any phase and level conditions.
            builder.andQuery(Queries.or(
                Queries.startsWith("spec.username", getKeyword()),
                Queries.startsWith("spec.promotionCode", getKeyword())
            ));
        }
        return builder.build();
    }

    public PageRequest toPageRequest() {
        var sort = getSort();
        // Default order is newest creation time first, then name ascending as a tie-breaker so
        // that paging stays stable.
        if (sort.isUnsorted()) {
            sort = Sort.by(
                Sort.Order.desc("metadata.creationTimestamp"),
                Sort.Order.asc("metadata.name")
            );
        }
        return PageRequestImpl.of(getPage(), getSize(), sort);
    }

    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
        // All three filters are declared optional, mirroring the way toListOptions skips blank
        // values.
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                .name("phase")
                .description("分销员状态: pending, approved, rejected, disabled")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                .name("level")
                .description("分销员等级: normal, senior, partner")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                .name("keyword")
                .description("搜索关键词（用户名/推广码）")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false));
    }
}
