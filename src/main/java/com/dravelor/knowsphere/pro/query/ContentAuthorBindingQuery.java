/*
 * Turns the query string of a content-author binding list request into Halo list and paging
 * options. Each getter reads the first value of one parameter, maps blank to null and trims the
 * rest. toListOptions starts from the options the parent request builds and ANDs an equality
 * condition for each present filter, plus a prefix condition for the keyword. toPageRequest pairs
 * the parent's page and size with the client's sort or a default one. buildParameters documents
 * the same parameters for the OpenAPI operation, so parameter names in both places must stay in
 * step.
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
 * 内容作者绑定查询。
 */
public class ContentAuthorBindingQuery extends SortableRequest {

    public ContentAuthorBindingQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "内容类型: column, post, question")
    public String getTargetType() {
        // Only the first value counts when a parameter repeats; "  post " becomes "post", and ""
        // or "   " becomes null, so callers test a single case.
        String targetType = queryParams.getFirst("targetType");
        return StringUtils.isBlank(targetType) ? null : targetType.trim();
    }

    @Schema(description = "目标内容名称")
    public String getTargetName() {
        String targetName = queryParams.getFirst("targetName");
        return StringUtils.isBlank(targetName) ? null : targetName.trim();
    }

    @Schema(description = "作者档案名称")
    public String getAuthorProfileName() {
        String authorProfileName = queryParams.getFirst("authorProfileName");
        return StringUtils.isBlank(authorProfileName) ? null : authorProfileName.trim();
    }

    @Schema(description = "作者角色: primary, coauthor")
    public String getRole() {
        String role = queryParams.getFirst("role");
        return StringUtils.isBlank(role) ? null : role.trim();
    }

    @Schema(description = "搜索关键词，支持目标名称或作者档案名前缀")
    public String getKeyword() {
        String keyword = queryParams.getFirst("keyword");
        return StringUtils.isBlank(keyword) ? null : keyword.trim();
    }

    @Override
    public ListOptions toListOptions() {
        // Building on the parent's options keeps whatever it already derived from the request, and
        // each andQuery below narrows the result further, so every given filter must match at
        // once.
        var builder = ListOptions.builder(super.toListOptions());
        // The getters already return null for blank input, so these checks only skip absent
        // filters; each getter is called twice and rereads the query each time.
        if (StringUtils.isNotBlank(getTargetType())) {
            builder.andQuery(Queries.equal("spec.targetType", getTargetType()));
        }
        if (StringUtils.isNotBlank(getTargetName())) {
            builder.andQuery(Queries.equal("spec.targetName", getTargetName()));
        }
        if (StringUtils.isNotBlank(getAuthorProfileName())) {
            builder.andQuery(Queries.equal("spec.authorProfileName", getAuthorProfileName()));
        }
        if (StringUtils.isNotBlank(getRole())) {
            builder.andQuery(Queries.equal("spec.role", getRole()));
        }
        // The keyword becomes one OR of two prefix matches, itself ANDed with the other filters:
        // keyword "ab" with role "primary" keeps a binding whose targetName is "abc" or whose
        // authorProfileName is "abz", provided its role is primary.
        if (StringUtils.isNotBlank(getKeyword())) {
            builder.andQuery(Queries.or(
                Queries.startsWith("spec.targetName", getKeyword()),
                Queries.startsWith("spec.authorProfileName", getKeyword())
            ));
        }
        return builder.build();
    }

    public PageRequest toPageRequest() {
        var sort = getSort();
        // With no sort parameter, results go newest first by creation time, and metadata.name
        // breaks ties so that items created at the same instant keep a fixed order across pages.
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
        // The descriptions mirror the getters' @Schema text, and all five filters are declared
        // optional, matching the null handling above.
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                .name("targetType")
                .description("内容类型: column, post, question")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                .name("targetName")
                .description("目标内容名称")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                .name("authorProfileName")
                .description("作者档案名称")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                .name("role")
                .description("作者角色: primary, coauthor")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                .name("keyword")
                .description("搜索关键词，支持目标名称或作者档案名前缀")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false));
    }
}
