/*
 * Maps a transaction list request onto list options and a page request, filtering by username and
 * transaction type. The username comes from the constructor when given and otherwise from the
 * query string; both filters add exact-match conditions with AND on the inherited options. When no
 * sort is requested, toPageRequest orders newest first, and buildParameters documents the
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

public class TransactionQuery extends SortableRequest {

    /**
     * Constructor-supplied username; it takes precedence over the query parameter when non-blank,
     * and is null after the one-argument constructor.
     */
    private String username;

    public TransactionQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    public TransactionQuery(ServerWebExchange exchange, String username) {
        this(exchange);
        this.username = username;
    }

    @Schema(description = "用户名")
    public String getUsername() {
        if (StringUtils.isNotBlank(username)) {
            return username;
        }
        // A blank parameter becomes null, so toListOptions adds no username condition and all
        // users' transactions stay in the result.
        String param = queryParams.getFirst("username");
        return StringUtils.isBlank(param) ? null : param;
    }

    @Schema(description = "交易类型: recharge, consume, refund, reward")
    public String getType() {
        return queryParams.getFirst("type");
    }

    @Override
    public ListOptions toListOptions() {
        var builder = ListOptions.builder(super.toListOptions());
        if (StringUtils.isNotBlank(getUsername())) {
            builder.andQuery(Queries.equal("spec.username", getUsername()));
        }
        // Type is compared exactly with spec.type, e.g. type=refund keeps only refund
        // transactions; a blank or missing type adds nothing.
        if (StringUtils.isNotBlank(getType())) {
            builder.andQuery(Queries.equal("spec.type", getType()));
        }
        return builder.build();
    }

    public PageRequest toPageRequest() {
        var sort = getSort();
        if (sort.isUnsorted()) {
            // Equal creation timestamps are ordered by name ascending so repeated page requests
            // see the same sequence.
            sort = Sort.by(
                    Sort.Order.desc("metadata.creationTimestamp"),
                    Sort.Order.asc("metadata.name")
            );
        }
        return PageRequestImpl.of(getPage(), getSize(), sort);
    }

    /**
     * Describes parameters only; nothing here reads or validates them, and the listed type values
     * are not enforced by the getters.
     */
    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
                .parameter(parameterBuilder()
                        .name("type")
                        .description("交易类型: recharge, consume, refund, reward")
                        .in(ParameterIn.QUERY).implementation(String.class)
                        .required(false))
                .parameter(parameterBuilder()
                        .name("username")
                        .description("用户名（后台管理用）")
                        .in(ParameterIn.QUERY).implementation(String.class)
                        .required(false));
    }
}
