/*
 * Reads the query parameters for a comment reward listing and describes them for the OpenAPI docs;
 * paging and sorting come from SortableRequest, and this class adds a trimmed commentName filter.
 */
package com.dravelor.knowsphere.pro.query;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.QueryParamBuildUtil;
import run.halo.app.extension.router.SortableRequest;

/**
 * 我的评论奖励查询参数
 */
public class MyCommentRewardQuery extends SortableRequest {

    public MyCommentRewardQuery(ServerWebExchange exchange) {
        super(exchange);
    }
    
    @Schema(description = "评论名称")
    public String getCommentName() {
        String value = queryParams.getFirst("commentName");
        // A blank or missing commentName becomes null, so both mean no filter; other values lose
        // surrounding whitespace, e.g. " c1 " gives "c1".
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    public static void buildParameters(Builder builder) {
        // The shared paging parameters are added first, then sort and commentName, whose name must
        // match the key the getter reads.
        IListRequest.buildParameters(builder);
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(parameterBuilder().name("commentName")
                .in(ParameterIn.QUERY)
                .description("评论名称")
                .implementation(String.class));
    }
}
