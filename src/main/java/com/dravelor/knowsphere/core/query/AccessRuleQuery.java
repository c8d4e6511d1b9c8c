/*
 * Turns the query string of an access-rule list request into list options, an in-memory filter and
 * a page request. toListOptions narrows the rules by target type (exact match) and by keyword
 * (contains-style match on the target display name) on top of the inherited options.
 * unlockMethodType is not part of those options and is applied only through toPredicate, so a
 * caller needs both to honour every parameter. toPageRequest supplies a default order when the
 * request names none, and buildParameters describes the same parameters for the API docs.
 */
package com.dravelor.knowsphere.core.query;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.dravelor.knowsphere.core.extension.AccessRule;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.function.Predicate;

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
 * 访问规则查询（支持排序、目标类型筛选、关键词搜索和解锁方式类型筛选）。
 */
public class AccessRuleQuery extends SortableRequest {

    public AccessRuleQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "关键词搜索（目标显示名称）")
    public String getKeyword() {
        // Raw first value of the keyword parameter; it is not trimmed, so surrounding spaces are
        // kept and passed to the query.
        return queryParams.getFirst("keyword");
    }

    @Schema(description = "目标类型: post, category, tag, singlePage")
    public String getTargetType() {
        return queryParams.getFirst("targetType");
    }

    @Schema(description = "解锁方式类型筛选: free, paid, membership, level, login, password, comment, scheduled")
    public String getUnlockMethodType() {
        return queryParams.getFirst("unlockMethodType");
    }

    @Override
    public ListOptions toListOptions() {
        // Starts from the inherited options so their conditions are kept, and each filter below is
        // added to them with AND.
        var builder = ListOptions.builder(super.toListOptions());
        // Blank or missing values add no condition; the value is matched exactly, e.g.
        // targetType=post matches only rules whose spec.targetType is "post".
        if (StringUtils.isNotBlank(getTargetType())) {
            builder.andQuery(Queries.equal("spec.targetType", getTargetType()));
        }
        if (StringUtils.isNotBlank(getKeyword())) {
            builder.andQuery(Queries.contains("spec.targetDisplayName", getKeyword()));
        }
        return builder.build();
    }

    /**
     * 构建按 unlockMethods 列表中解锁方式类型过滤的 Predicate。
     */
    public Predicate<AccessRule> toPredicate() {
        // Starts as accept-all so that with no unlockMethodType every rule passes.
        Predicate<AccessRule> predicate = rule -> true;

        if (StringUtils.isNotBlank(getUnlockMethodType())) {
            String type = getUnlockMethodType();
            predicate = predicate.and(rule -> {
                // Whenever a type filter is set, rules without a spec or without an unlock-method
                // list are excluded.
                if (rule.getSpec() == null || rule.getSpec().getUnlockMethods() == null) {
                    return false;
                }
                // A rule passes if any one of its unlock methods has this exact, case-sensitive
                // type; e.g. methods [paid, login] pass for type=login but not for Login.
                return rule.getSpec().getUnlockMethods().stream()
                        .anyMatch(m -> type.equals(m.getType()));
            });
        }

        return predicate;
    }

    public PageRequest toPageRequest() {
        var sort = getSort();
        // With no client sort, orders newest first by creation time and breaks equal timestamps by
        // name ascending, so pages keep a fixed order.
        if (sort.isUnsorted()) {
            sort = Sort.by(
                    Sort.Order.desc("metadata.creationTimestamp"),
                    Sort.Order.asc("metadata.name")
            );
        }
        return PageRequestImpl.of(getPage(), getSize(), sort);
    }

    /**
     * Only documents the query parameters for the API spec: the inherited list parameters, sort,
     * and the three filters, all optional strings; it does not read them.
     */
    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
                .parameter(parameterBuilder()
                        .name("keyword")
                        .description("关键词搜索（目标显示名称）")
                        .in(ParameterIn.QUERY)
                        .implementation(String.class)
                        .required(false)
                )
                .parameter(parameterBuilder()
                        .name("targetType")
                        .description("目标类型: post, category, tag, singlePage")
                        .in(ParameterIn.QUERY)
                        .implementation(String.class)
                        .required(false)
                )
                .parameter(parameterBuilder()
                        .name("unlockMethodType")
                        .description("解锁方式类型筛选: free, paid, membership, level, login, password, comment, scheduled")
                        .in(ParameterIn.QUERY)
                        .implementation(String.class)
                        .required(false)
                );
    }
}
