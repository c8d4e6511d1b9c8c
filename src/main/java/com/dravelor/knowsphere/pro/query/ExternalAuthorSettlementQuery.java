/*
 * Turns the query string of an external author settlement list request into Halo list and paging
 * options. Both filters are trimmed and mapped from blank to null. toListOptions ANDs an equality
 * condition for each one present onto the parent's options, toPageRequest defaults to newest-first
 * order, and buildParameters documents the two filters.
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
 * 外部作者结算查询。
 */
public class ExternalAuthorSettlementQuery extends SortableRequest {

    public ExternalAuthorSettlementQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "作者档案名")
    public String getAuthorProfileName() {
        // Because of the trimming, the equality conditions compare the value without surrounding
        // spaces.
        var value = queryParams.getFirst("authorProfileName");
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    @Schema(description = "结算阶段")
    public String getPhase() {
        var value = queryParams.getFirst("phase");
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    @Override
    public ListOptions toListOptions() {
        // The conditions apply together: authorProfileName "a1" with phase "x" keeps only
        // settlements matching both values exactly, with no prefix matching.
        var builder = ListOptions.builder(super.toListOptions());
        if (StringUtils.isNotBlank(getAuthorProfileName())) {
            builder.andQuery(Queries.equal("spec.authorProfileName", getAuthorProfileName()));
        }
        if (StringUtils.isNotBlank(getPhase())) {
            // The phase is read from spec.phase here, not from status.
            builder.andQuery(Queries.equal("spec.phase", getPhase()));
        }
        return builder.build();
    }

    public PageRequest toPageRequest() {
        var sort = getSort();
        // Without a client sort, creation time descending and then name ascending give a full,
        // repeatable order for paging.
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
        // Both filters are optional, in line with toListOptions skipping absent ones.
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                .name("authorProfileName")
                .description("作者档案名")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                .name("phase")
                .description("结算阶段")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false));
    }
}
