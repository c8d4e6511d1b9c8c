/*
 * Wraps the request exchange for the current user's exchange-order list, reusing SortableRequest
 * for all parameter parsing.
 */
package com.dravelor.knowsphere.pro.query;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.SortableRequest;

/**
 * 我的兑换订单查询参数
 * 只读取分页参数（page、size）；订单固定为当前登录用户的订单。
 */
public class MyExchangeOrderQuery extends SortableRequest {

    /**
     * Parsing is left entirely to SortableRequest; this class adds no fields or checks of its own.
     */
    public MyExchangeOrderQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    /**
     * Publishes the API docs. Only the list parameters are documented, since the endpoint pages the
     * current user's orders in memory and applies no other filter.
     */
    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
    }
}
