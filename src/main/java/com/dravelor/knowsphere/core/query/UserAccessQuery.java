/*
 * Maps a request listing users' access grants onto list options and a page request. Username comes
 * from the constructor when given and otherwise from the query string; targetType and source come
 * from the query string. toListOptions adds each non-blank filter as an exact match with AND,
 * toPageRequest orders by effective time when no sort is requested, and buildParameters documents
 * the parameters for the API spec.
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

/**
 * 用户访问权限查询（支持按用户名筛选、targetType 筛选、acquireType 筛选）。
 */
public class UserAccessQuery extends SortableRequest {

    /**
     * Constructor-supplied username; when non-blank it replaces the username query parameter.
     */
    private String username;

    public UserAccessQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    public UserAccessQuery(ServerWebExchange exchange, String username) {
        this(exchange);
        this.username = username;
    }

    @Schema(description = "用户名")
    public String getUsername() {
        // E.g. new UserAccessQuery(exchange, "u1") lists only u1's grants even if the request
        // carries username=u2.
        if (StringUtils.isNotBlank(username)) {
            return username;
        }
        String param = queryParams.getFirst("username");
        return StringUtils.isBlank(param) ? null : param;
    }

    @Schema(description = "内容类型: post, singlePage, category, tag")
    public String getTargetType() {
        return queryParams.getFirst("targetType");
    }

    @Schema(description = "访问来源: purchase, membership, gift, redeem")
    public String getSource() {
        return queryParams.getFirst("source");
    }

    @Override
    public ListOptions toListOptions() {
        var builder = ListOptions.builder(super.toListOptions());
        // Conditions are added with AND on top of the inherited options, so every non-blank filter
        // must match.
        if (StringUtils.isNotBlank(getUsername())) {
            builder.andQuery(Queries.equal("spec.username", getUsername()));
        }
        if (StringUtils.isNotBlank(getTargetType())) {
            builder.andQuery(Queries.equal("spec.targetType", getTargetType()));
        }
        // The public parameter is named source but filters the indexed field spec.acquireType.
        if (StringUtils.isNotBlank(getSource())) {
            builder.andQuery(Queries.equal("spec.acquireType", getSource()));
        }
        return builder.build();
    }

    public PageRequest toPageRequest() {
        var sort = getSort();
        if (sort.isUnsorted()) {
            // Default order: latest effective time first, then latest creation time, then name
            // ascending as the final tie-breaker.
            sort = Sort.by(
                    Sort.Order.desc("spec.effectiveAt"),
                    Sort.Order.desc("metadata.creationTimestamp"),
                    Sort.Order.asc("metadata.name")
            );
        }
        return PageRequestImpl.of(getPage(), getSize(), sort);
    }

    public static void buildParameters(Builder builder) {
        // Documents the inherited list parameters, sort and the three optional filters; the values
        // are read only by the getters.
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
                .parameter(parameterBuilder()
                        .name("targetType")
                        .description("内容类型: post, singlePage, category, tag")
                        .in(ParameterIn.QUERY).implementation(String.class)
                        .required(false))
                .parameter(parameterBuilder()
                        .name("source")
                        .description("访问来源: purchase, membership, gift, redeem")
                        .in(ParameterIn.QUERY).implementation(String.class)
                        .required(false))
                .parameter(parameterBuilder()
                        .name("username")
                        .description("用户名（后台管理用）")
                        .in(ParameterIn.QUERY).implementation(String.class)
                        .required(false));
    }
}
