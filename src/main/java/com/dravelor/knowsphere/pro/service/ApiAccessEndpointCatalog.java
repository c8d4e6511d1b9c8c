/*
 * Builds fixed documentation entries for the four read-only GET endpoints of the open API, without
 * inspecting any controller at runtime. listEndpoints calls one private builder per endpoint. Each
 * builder assembles its request parameters and response fields through the small header, query and
 * field factories, then hands everything to endpoint, which adds the shared path prefix, the GET
 * method and the authentication note. Every endpoint documents the same four optional headers
 * first. No state is held, and each call builds new objects.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.vo.ApiAccessEndpointDocVo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 公开 API 的静态接口目录。
 *
 * <p>目录只描述当前实现中存在的 GET 接口、认证要求和必要请求参数，不扫描运行时控制器。</p>
 */
@Component
public class ApiAccessEndpointCatalog {

    /**
     * Joined to each builder's suffix in endpoint, so "/orders" becomes this prefix followed by
     * "/orders".
     */
    private static final String API_PREFIX = "/apis/api.knowsphere.dravelor.com/v1alpha1/open-api";
    /**
     * Copied unchanged into every entry; the two credential headers it names also appear as
     * optional parameters in commonParameters.
     */
    private static final String AUTHENTICATION =
        "使用 Authorization: Bearer <token> 或 X-KnowSphere-Api-Key 请求头鉴权";

    public List<ApiAccessEndpointDocVo> listEndpoints() {
        // Order is fixed: profile, stats overview, orders, purchases. List.of returns an
        // unmodifiable list, and the entries are rebuilt on every call.
        return List.of(profile(), statsOverview(), orders(), purchases());
    }

    /**
     * Passes an empty string as its scope where the other three builders pass a scope constant
     * from ApiAccessTokenService, and it takes only the common headers.
     */
    private ApiAccessEndpointDocVo profile() {
        return endpoint(
            "profile",
            "Token 信息",
            "获取当前 API 密钥的名称、授权范围和有效期。",
            "/-/profile",
            "",
            commonParameters(),
            List.of(
                field("name", "string", "密钥资源名称"),
                field("displayName", "string", "密钥显示名称"),
                field("scopes", "string[]", "授权范围"),
                field("expiresAt", "date-time", "过期时间，长期有效时为空")
            ),
            """
            {
              "name": "api-token-demo",
              "displayName": "数据看板同步",
              "scopes": ["stats:read", "orders:read"],
              "expiresAt": "2026-12-31T16:00:00Z"
            }
            """
        );
    }

    /**
     * Only the common headers are documented, and the response has three scalar totals with no
     * items array.
     */
    private ApiAccessEndpointDocVo statsOverview() {
        return endpoint(
            "stats-overview",
            "统计概览",
            "获取订单总量、已完成订单量和累计收入。",
            "/stats/-/overview",
            ApiAccessTokenService.SCOPE_STATS_READ,
            commonParameters(),
            List.of(
                field("totalOrders", "integer(int64)", "订单总数"),
                field("completedOrders", "integer(int64)", "已完成订单数"),
                field("totalRevenue", "number", "已完成订单累计实付金额")
            ),
            """
            {
              "totalOrders": 128,
              "completedOrders": 96,
              "totalRevenue": 12980.00
            }
            """
        );
    }

    private ApiAccessEndpointDocVo orders() {
        // Copied into an ArrayList because commonParameters returns an immutable List.of list, on
        // which addAll would throw UnsupportedOperationException.
        var parameters = new ArrayList<ApiAccessEndpointDocVo.ApiAccessRequestParameterVo>(commonParameters());
        // Resulting order in the docs: four headers, then page, size and sort, then the three
        // filters below.
        parameters.addAll(paginationParameters());
        // Allowed values appear only in the description text; nothing here checks them.
        parameters.add(query("status", "string", "订单状态：pending、paid、completed、cancelled、refunded"));
        parameters.add(query("productType", "string", "商品类型：post、column、membership"));
        parameters.add(query("username", "string", "按用户名筛选"));
        return endpoint(
            "orders",
            "订单列表",
            "分页查询订单基础信息，支持状态、商品类型和用户名筛选。",
            "/orders",
            ApiAccessTokenService.SCOPE_ORDERS_READ,
            parameters,
            List.of(
                field("page", "integer", "当前页码"),
                field("size", "integer", "每页大小"),
                field("total", "integer(int64)", "总记录数"),
                field("items[].orderNo", "string", "订单号"),
                field("items[].username", "string", "用户名"),
                field("items[].productType", "string", "商品类型"),
                field("items[].productTitle", "string", "商品标题"),
                field("items[].paidAmount", "number", "实付金额"),
                field("items[].phase", "string", "订单状态"),
                field("items[].completedAt", "date-time", "完成时间")
            ),
            """
            {
              "page": 1,
              "size": 20,
              "total": 1,
              "items": [{
                "orderNo": "KS202608020001",
                "username": "demo",
                "productType": "post",
                "productTitle": "示例文章",
                "paidAmount": 19.90,
                "phase": "completed",
                "completedAt": "2026-08-02T08:00:00Z"
              }]
            }
            """
        );
    }

    private ApiAccessEndpointDocVo purchases() {
        // Uses the same mutable-copy pattern as orders, with targetType and source filters instead
        // of status and productType; the username filter appears in both.
        var parameters = new ArrayList<ApiAccessEndpointDocVo.ApiAccessRequestParameterVo>(commonParameters());
        parameters.addAll(paginationParameters());
        parameters.add(query("targetType", "string", "内容类型：post、singlePage、category、tag"));
        parameters.add(query("source", "string", "访问来源：purchase、membership、gift、redeem"));
        parameters.add(query("username", "string", "按用户名筛选"));
        return endpoint(
            "purchases",
            "已购内容",
            "分页查询用户已购内容及其有效期和预览链接。",
            "/purchases",
            ApiAccessTokenService.SCOPE_PURCHASES_READ,
            parameters,
            List.of(
                field("page", "integer", "当前页码"),
                field("size", "integer", "每页大小"),
                field("total", "integer(int64)", "总记录数"),
                field("items[].username", "string", "用户名"),
                field("items[].productType", "string", "商品类型"),
                field("items[].productTitle", "string", "商品展示名称"),
                field("items[].permalink", "string", "预览链接"),
                field("items[].acquireType", "string", "获取方式"),
                field("items[].orderNo", "string", "订单号"),
                field("items[].expireAt", "date-time", "失效时间"),
                field("items[].expired", "boolean", "是否已过期")
            ),
            """
            {
              "page": 1,
              "size": 20,
              "total": 1,
              "items": [{
                "username": "demo",
                "productType": "post",
                "productTitle": "示例文章",
                "permalink": "/archives/example-post",
                "acquireType": "purchase",
                "orderNo": "KS202608020001",
                "expireAt": null,
                "expired": false
              }]
            }
            """
        );
    }

    /**
     * Single construction path for every entry: it fixes the method to GET, prepends API_PREFIX to
     * suffix and attaches AUTHENTICATION, so callers pass only what differs per endpoint.
     */
    private ApiAccessEndpointDocVo endpoint(String id, String name, String description, String suffix,
                                            String requiredScope,
                                            List<ApiAccessEndpointDocVo.ApiAccessRequestParameterVo> requestParameters,
                                            List<ApiAccessEndpointDocVo.ApiAccessResponseFieldVo> responseFields,
                                            String responseExample) {
        // List.copyOf makes unmodifiable snapshots, so later changes to the ArrayList from orders
        // or purchases cannot reach the entry; it throws NullPointerException on a null element.
        // strip drops the text block's trailing newline.
        return new ApiAccessEndpointDocVo(
            id,
            name,
            description,
            "GET",
            API_PREFIX + suffix,
            requiredScope,
            AUTHENTICATION,
            List.copyOf(requestParameters),
            List.copyOf(responseFields),
            responseExample.strip()
        );
    }

    /**
     * All four headers are marked not required; the either-or pairings (token or key, Origin or
     * Referer) are expressed only in the description strings.
     */
    private List<ApiAccessEndpointDocVo.ApiAccessRequestParameterVo> commonParameters() {
        return List.of(
            header("Authorization", "string", false, "Bearer Token，与 API Key 请求头二选一"),
            header("X-KnowSphere-Api-Key", "string", false, "API 密钥，与 Bearer Token 二选一"),
            header("Origin", "string", false, "调用来源，与 Referer 至少提供一个"),
            header("Referer", "string", false, "调用来源，Origin 缺失时使用")
        );
    }

    /**
     * Built directly rather than through query because page and size carry "1" and "20" in the
     * last argument, which query always sets to null; sort keeps null there.
     */
    private List<ApiAccessEndpointDocVo.ApiAccessRequestParameterVo> paginationParameters() {
        return List.of(
            new ApiAccessEndpointDocVo.ApiAccessRequestParameterVo("page", "query", "integer", false, "页码", "1"),
            new ApiAccessEndpointDocVo.ApiAccessRequestParameterVo("size", "query", "integer", false, "每页大小", "20"),
            new ApiAccessEndpointDocVo.ApiAccessRequestParameterVo(
                "sort", "query", "string[]", false, "排序条件，例如 metadata.creationTimestamp,desc", null
            )
        );
    }

    /**
     * Location is fixed to "header" and the last argument to null; required is passed through, and
     * every current caller passes false.
     */
    private ApiAccessEndpointDocVo.ApiAccessRequestParameterVo header(String name, String type, boolean required,
                                                                      String description) {
        return new ApiAccessEndpointDocVo.ApiAccessRequestParameterVo(
            name, "header", type, required, description, null
        );
    }

    private ApiAccessEndpointDocVo.ApiAccessRequestParameterVo query(String name, String type, String description) {
        return new ApiAccessEndpointDocVo.ApiAccessRequestParameterVo(
            name, "query", type, false, description, null
        );
    }

    private ApiAccessEndpointDocVo.ApiAccessResponseFieldVo field(String name, String type, String description) {
        return new ApiAccessEndpointDocVo.ApiAccessResponseFieldVo(name, type, description);
    }
}
