/*
 * Reads API-token list filters from the request's query string and turns them into Extension list
 * options and a page request. Each getter takes the first value of its parameter, trims it, and
 * maps a blank or absent value to null. toListOptions ANDs the non-null filters onto whatever the
 * superclass already built from the shared list parameters, and toPageRequest adds a default order
 * when the client sent none. buildParameters documents the same parameter names for OpenAPI, so
 * renaming a parameter means changing both the getter and that method.
 */
package com.dravelor.knowsphere.pro.query;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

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
 * API Token 查询参数
 * <p>
 * 用于 API Token 列表查询的请求参数封装。
 * </p>
 * <p>
 * 支持参数：
 * - keyword: 搜索关键词（密钥名称）
 * - enabled: 是否启用
 * - phase: 状态
 * - 分页：page, size
 * - 排序：sort
 * </p>
 */
public class ApiAccessTokenQuery extends SortableRequest {

    public ApiAccessTokenQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    /**
     * 搜索关键词（密钥名称）
     */
    @Schema(description = "搜索关键词，按密钥名称前缀匹配")
    public String getKeyword() {
        var keyword = queryParams.getFirst("keyword");
        // Example: ?keyword=%20key%20 yields "key", while ?keyword=%20%20 yields null and adds no
        // filter.
        return StringUtils.isBlank(keyword) ? null : keyword.trim();
    }

    /**
     * 是否启用
     * <p>
     * 值：true, false（字符串）
     * </p>
     */
    @Schema(description = "是否启用")
    public String getEnabled() {
        var enabled = queryParams.getFirst("enabled");
        return StringUtils.isBlank(enabled) ? null : enabled.trim();
    }

    /**
     * 状态
     * <p>
     * 值：active, revoked
     * </p>
     */
    @Schema(description = "状态: active, revoked")
    public String getPhase() {
        var phase = queryParams.getFirst("phase");
        return StringUtils.isBlank(phase) ? null : phase.trim();
    }

    /**
     * 转换为 ListOptions
     * <p>
     * 构建查询条件用于 Extension 查询。
     * </p>
     */
    @Override
    public ListOptions toListOptions() {
        // Starting from the superclass options keeps its selectors, so the filters below narrow
        // that result rather than replace it.
        var builder = ListOptions.builder(super.toListOptions());

        if (StringUtils.isNotBlank(getKeyword())) {
            // Prefix match on the display name only: "dep" finds "deploy-bot" but not "my-deploy".
            builder.andQuery(Queries.startsWith("spec.displayName", getKeyword()));
        }

        if (StringUtils.isNotBlank(getEnabled())) {
            // The trimmed text is compared as-is and is not parsed as a boolean, so any non-blank
            // value becomes an equality condition.
            builder.andQuery(Queries.equal("spec.enabled", getEnabled()));
        }

        if (StringUtils.isNotBlank(getPhase())) {
            // Phase is read from status, not from spec.
            builder.andQuery(Queries.equal("status.phase", getPhase()));
        }

        return builder.build();
    }

    /**
     * 转换为 PageRequest
     * <p>
     * 未指定排序时，按创建时间降序、名称升序排列。
     * </p>
     */
    public PageRequest toPageRequest() {
        var sort = getSort();
        if (sort.isUnsorted()) {
            // Newest first; entries with equal creation times fall back to name order, so their
            // relative order stays fixed between requests.
            sort = Sort.by(
                Sort.Order.desc("metadata.creationTimestamp"),
                Sort.Order.asc("metadata.name")
            );
        }
        return PageRequestImpl.of(getPage(), getSize(), sort);
    }

    /**
     * 构建参数说明
     */
    public static void buildParameters(Builder builder) {
        // Adds the shared list parameters first, then sort and the three filters read by the
        // getters.
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(parameterBuilder()
                .name("keyword")
                .description("搜索关键词，按密钥名称前缀匹配")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false)
            )
            .parameter(parameterBuilder()
                .name("enabled")
                .description("是否启用")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false)
            )
            .parameter(parameterBuilder()
                .name("phase")
                .description("状态: active, revoked")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false)
            );
    }
}
