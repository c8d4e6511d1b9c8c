/*
 * Reads author-profile list filters from the query string and turns them into Extension list
 * options and a page request. Getters take the first value of a parameter, trim it, and return
 * null when it is blank or missing. toListOptions adds one condition per non-null filter on top of
 * the superclass options, and toPageRequest falls back to a fixed order when no sort is given.
 * buildParameters declares the same names for OpenAPI.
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
 * 作者档案查询参数
 * <p>
 * 用于作者档案列表查询的请求参数封装。
 * </p>
 * <p>
 * 支持参数：
 * - keyword: 搜索关键词（展示名/作者标识/用户名前缀）
 * - authorType: 按作者类型筛选（internal/external）
 * - enabled: 按启用状态筛选
 * - 分页：page, size
 * - 排序：sort
 * </p>
 */
public class AuthorProfileQuery extends SortableRequest {

    public AuthorProfileQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    /**
     * 搜索关键词
     * <p>
     * 支持展示名（displayName）、作者标识（slug）、用户名（username）前缀匹配。
     * </p>
     */
    @Schema(description = "搜索关键词，支持展示名、作者标识、用户名前缀")
    public String getKeyword() {
        var keyword = queryParams.getFirst("keyword");
        // Blank or whitespace-only input returns null, which toListOptions treats as no keyword
        // filter.
        return StringUtils.isBlank(keyword) ? null : keyword.trim();
    }

    /**
     * 作者类型
     * <p>
     * 值：internal, external
     * </p>
     */
    @Schema(description = "作者类型: internal, external")
    public String getAuthorType() {
        var authorType = queryParams.getFirst("authorType");
        // Returned as trimmed text without being checked against internal or external; any other
        // value is still used as an equality condition.
        return StringUtils.isBlank(authorType) ? null : authorType.trim();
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
     * 转换为 ListOptions
     * <p>
     * 构建查询条件用于 Extension 查询。
     * </p>
     */
    @Override
    public ListOptions toListOptions() {
        // Each condition below is combined with AND against the superclass options.
        var builder = ListOptions.builder(super.toListOptions());

        if (StringUtils.isNotBlank(getKeyword())) {
            // One keyword is tried as a prefix of three fields and a hit on any of them counts:
            // "ab" matches a profile whose slug is "ab-1" even if its display name and username
            // start differently.
            builder.andQuery(Queries.or(
                Queries.startsWith("spec.displayName", getKeyword()),
                Queries.startsWith("spec.slug", getKeyword()),
                Queries.startsWith("spec.username", getKeyword())
            ));
        }

        if (StringUtils.isNotBlank(getAuthorType())) {
            builder.andQuery(Queries.equal("spec.authorType", getAuthorType()));
        }

        if (StringUtils.isNotBlank(getEnabled())) {
            // enabled is compared as the raw string, not converted to a boolean.
            builder.andQuery(Queries.equal("spec.enabled", getEnabled()));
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
            // Applied only when getSort() reports unsorted: newest profiles first, then ascending
            // name to order profiles created at the same time.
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
        // Base list parameters go in before sort and the keyword, authorType and enabled filters.
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(parameterBuilder()
                .name("keyword")
                .description("搜索关键词，支持展示名、作者标识、用户名前缀")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false)
            )
            .parameter(parameterBuilder()
                .name("authorType")
                .description("作者类型: internal, external")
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
            );
    }
}
