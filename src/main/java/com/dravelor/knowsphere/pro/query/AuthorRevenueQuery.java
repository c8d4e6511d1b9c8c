/*
 * Reads author-revenue ledger filters from the query string and turns them into Extension list
 * options and a page request. Five optional filters are each trimmed to text or null and, when
 * present, ANDed onto the superclass options. Only keyword is a prefix match; the rest are exact.
 * toPageRequest chooses the default order by inspecting the raw sort parameters rather than the
 * parsed sort, and buildParameters declares the same parameter names for OpenAPI.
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
 * 作者收益查询参数
 * <p>
 * 用于作者收益台账列表查询的请求参数封装。
 * </p>
 * <p>
 * 支持参数：
 * - keyword: 订单名关键词
 * - authorProfileName: 作者档案名
 * - targetType: 目标类型
 * - phase: 收益阶段
 * - sourceType: 来源类型
 * - 分页：page, size
 * - 排序：sort
 * </p>
 */
public class AuthorRevenueQuery extends SortableRequest {

    public AuthorRevenueQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    /**
     * Used in toListOptions as a prefix of spec.orderName; no other field is searched.
     */
    @Schema(description = "订单名/目标名关键词")
    public String getKeyword() {
        var keyword = queryParams.getFirst("keyword");
        return StringUtils.isBlank(keyword) ? null : keyword.trim();
    }

    @Schema(description = "作者档案名")
    public String getAuthorProfileName() {
        // Exact profile name: ?authorProfileName=%20p1%20 filters on spec.authorProfileName equal
        // to "p1".
        var name = queryParams.getFirst("authorProfileName");
        return StringUtils.isBlank(name) ? null : name.trim();
    }

    @Schema(description = "目标类型")
    public String getTargetType() {
        var type = queryParams.getFirst("targetType");
        return StringUtils.isBlank(type) ? null : type.trim();
    }

    @Schema(description = "收益阶段")
    public String getPhase() {
        var phase = queryParams.getFirst("phase");
        return StringUtils.isBlank(phase) ? null : phase.trim();
    }

    @Schema(description = "收益来源类型")
    public String getSourceType() {
        var sourceType = queryParams.getFirst("sourceType");
        return StringUtils.isBlank(sourceType) ? null : sourceType.trim();
    }

    @Override
    public ListOptions toListOptions() {
        // Conditions from the five filters below are ANDed onto the superclass options; absent
        // filters add nothing, so a request with none lists every entry the superclass options
        // allow.
        var builder = ListOptions.builder(super.toListOptions());

        if (StringUtils.isNotBlank(getKeyword())) {
            builder.andQuery(Queries.startsWith("spec.orderName", getKeyword()));
        }
        if (StringUtils.isNotBlank(getAuthorProfileName())) {
            builder.andQuery(Queries.equal("spec.authorProfileName", getAuthorProfileName()));
        }
        if (StringUtils.isNotBlank(getTargetType())) {
            builder.andQuery(Queries.equal("spec.targetType", getTargetType()));
        }
        if (StringUtils.isNotBlank(getPhase())) {
            // Phase is matched on spec.phase here, not on a status field.
            builder.andQuery(Queries.equal("spec.phase", getPhase()));
        }
        if (StringUtils.isNotBlank(getSourceType())) {
            builder.andQuery(Queries.equal("spec.sourceType", getSourceType()));
        }

        return builder.build();
    }

    public PageRequest toPageRequest() {
        // Holds every sort value sent, or null when the parameter is absent.
        var sortParams = queryParams.get("sort");
        // The default applies when sort is missing or all its values are blank: ?sort= and
        // ?sort=&sort=%20 both get it, while ?sort=spec.createdAt,asc goes to getSort(). The
        // default orders by spec.createdAt descending, then creation timestamp descending, then
        // name ascending, so entries tied on the earlier keys still come back in a fixed order.
        var sort = sortParams == null || sortParams.stream().noneMatch(StringUtils::isNotBlank)
            ? Sort.by(
                Sort.Order.desc("spec.createdAt"),
                Sort.Order.desc("metadata.creationTimestamp"),
                Sort.Order.asc("metadata.name")
            )
            : getSort();
        // Page and size come from the superclass parsing, unchanged.
        return PageRequestImpl.of(getPage(), getSize(), sort);
    }

    public static void buildParameters(Builder builder) {
        // Declares the shared list parameters, then sort and the five filters; the keyword
        // description here names only the order name.
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(parameterBuilder()
                .name("keyword")
                .description("订单名关键词")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false)
            )
            .parameter(parameterBuilder()
                .name("authorProfileName")
                .description("作者档案名")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false)
            )
            .parameter(parameterBuilder()
                .name("targetType")
                .description("目标类型")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false)
            )
            .parameter(parameterBuilder()
                .name("phase")
                .description("收益阶段")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false)
            )
            .parameter(parameterBuilder()
                .name("sourceType")
                .description("收益来源类型")
                .in(ParameterIn.QUERY)
                .implementation(String.class)
                .required(false)
            );
    }
}
