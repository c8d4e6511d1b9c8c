/*
 * Maps an order list request onto list options and a page request. The username filter comes from
 * the constructor when one is supplied and otherwise from the query string, while status and
 * product type come from the query string. toListOptions combines the non-blank filters with AND
 * on indexed fields, toPageRequest adds a default order, and buildParameters documents the
 * parameters for the API spec.
 */
package com.dravelor.knowsphere.core.query;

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

public class OrderQuery extends SortableRequest {

    /**
     * Username fixed by the two-argument constructor; null when the query is built from the
     * exchange alone.
     */
    private String username;

    public OrderQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    public OrderQuery(ServerWebExchange exchange, String username) {
        this(exchange);
        this.username = username;
    }

    @Schema(description = "订单状态: pending, paid, completed, cancelled, refunded")
    public String getStatus() {
        return queryParams.getFirst("status");
    }

    /**
     * 用户名筛选。优先使用构造时传入的 username，
     * 否则从 query param 读取（后台管理）。
     */
    @Schema(description = "用户名")
    public String getUsername() {
        // A non-blank constructor value wins, so the username query parameter is ignored for such
        // a query; a null or blank one falls back to the parameter.
        if (StringUtils.isNotBlank(username)) {
            return username;
        }
        String param = queryParams.getFirst("username");
        return StringUtils.isBlank(param) ? null : param;
    }

    @Schema(description = "商品类型: post, column, membership")
    public String getProductType() {
        return queryParams.getFirst("productType");
    }

    @Override
    public ListOptions toListOptions() {
        var builder = ListOptions.builder(super.toListOptions());
        // Each non-blank filter adds an exact-match condition with AND; e.g. username=u1 and
        // status=paid keep only u1's orders whose status.phase is paid.
        if (StringUtils.isNotBlank(getUsername())) {
            builder.andQuery(Queries.equal("spec.username", getUsername()));
        }
        if (StringUtils.isNotBlank(getStatus())) {
            // Status is matched against status.phase, while the other two filters use spec fields.
            builder.andQuery(Queries.equal("status.phase", getStatus()));
        }
        if (StringUtils.isNotBlank(getProductType())) {
            builder.andQuery(Queries.equal("spec.productType", getProductType()));
        }
        return builder.build();
    }

    public PageRequest toPageRequest() {
        var sort = getSort();
        // Without a client sort, newest orders come first and equal creation times are ordered by
        // name, giving a stable page order.
        if (sort.isUnsorted()) {
            sort = Sort.by(
                    Sort.Order.desc("metadata.creationTimestamp"),
                    Sort.Order.asc("metadata.name")
            );
        }
        return PageRequestImpl.of(getPage(), getSize(), sort);
    }

    /**
     * Documents parameters only; the username parameter is listed here even though a
     * constructor-supplied username overrides it.
     */
    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
                .parameter(parameterBuilder()
                        .name("status")
                        .description("订单状态: pending, paid, completed, cancelled, refunded")
                        .in(ParameterIn.QUERY).implementation(String.class)
                        .required(false))
                .parameter(parameterBuilder()
                        .name("productType")
                        .description("商品类型: post, column, membership")
                        .in(ParameterIn.QUERY).implementation(String.class)
                        .required(false))
                .parameter(parameterBuilder()
                        .name("username")
                        .description("用户名（后台管理用）")
                        .in(ParameterIn.QUERY).implementation(String.class)
                        .required(false));
    }
}
