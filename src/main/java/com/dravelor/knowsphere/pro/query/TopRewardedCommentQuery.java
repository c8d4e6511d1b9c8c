/*
 * Wraps the request exchange for the rewarded-comment ranking, reusing SortableRequest for all
 * parameter parsing.
 */
package com.dravelor.knowsphere.pro.query;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.SortableRequest;

/**
 * 热门打赏评论排行查询参数
 * 只读取分页参数（page、size）；排序由服务端决定（总金额降序，其次总次数降序）。
 */
public class TopRewardedCommentQuery extends SortableRequest {

    /**
     * As with the other list queries, all parsing of page and size is inherited from
     * SortableRequest.
     */
    public TopRewardedCommentQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    /**
     * Publishes the API docs. No sort parameter is documented, because the ranking order is fixed
     * by the service.
     */
    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
    }
}
