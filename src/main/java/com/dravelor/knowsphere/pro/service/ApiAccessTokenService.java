package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.ApiAccessToken;
import com.dravelor.knowsphere.pro.query.ApiAccessTokenQuery;
import com.dravelor.knowsphere.pro.vo.ApiAccessScopeVo;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenCreateRequest;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenCreateResult;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenUpdateRequest;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenVo;

import java.time.Instant;
import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;

/**
 * API Token 管理与鉴权服务接口。
 */
public interface ApiAccessTokenService {

    /**
     * Scope identifiers. The endpoint catalog references these constants, so renaming one also
     * changes the requiredScope shown in its docs.
     */
    String SCOPE_STATS_READ = "stats:read";
    String SCOPE_ORDERS_READ = "orders:read";
    String SCOPE_PURCHASES_READ = "purchases:read";

    /**
     * An immutable list of grantable scopes, each with a label and a description. A new scope
     * constant appears in listScopes-style output only if it is also added here.
     */
    List<ApiAccessScopeVo> AVAILABLE_SCOPES = List.of(
        new ApiAccessScopeVo(SCOPE_STATS_READ, "统计概览", "读取订单数量和收入汇总"),
        new ApiAccessScopeVo(SCOPE_ORDERS_READ, "订单读取", "读取订单列表和订单基础信息"),
        new ApiAccessScopeVo(SCOPE_PURCHASES_READ, "购买记录读取", "读取用户已购内容记录")
    );

    /**
     * 获取可授权范围。
     *
     * @return 范围列表
     */
    Mono<List<ApiAccessScopeVo>> listScopes();

    /**
     * 查询 API 访问凭证。
     *
     * @param query 查询条件
     * @return 查询结果
     */
    Mono<ListResult<ApiAccessTokenVo>> listTokens(ApiAccessTokenQuery query);

    /**
     * 创建 API 访问凭证。
     *
     * @param request 创建请求
     * @param createdBy 创建人
     * @return 创建结果
     */
    Mono<ApiAccessTokenCreateResult> createToken(ApiAccessTokenCreateRequest request, String createdBy);

    /**
     * 更新 API 访问凭证。
     *
     * @param name 凭证名称
     * @param request 更新请求
     * @return 更新后的凭证
     */
    Mono<ApiAccessTokenVo> updateToken(String name, ApiAccessTokenUpdateRequest request);

    /**
     * 撤销 API 访问凭证。
     *
     * @param name 凭证名称
     * @param revokedBy 操作人
     * @return 撤销后的凭证
     */
    Mono<ApiAccessTokenVo> revokeToken(String name, String revokedBy);

    /**
     * 删除 API 访问凭证。
     *
     * @param name 凭证名称
     * @return completion
     */
    Mono<Void> deleteToken(String name);

    /**
     * 鉴定请求凭证并校验范围。
     *
     * @param rawToken 原始凭证
     * @param requiredScope 需要校验的范围
     * @param remoteIp 请求来源 IP
     * @return 鉴权结果主体
     */
    Mono<ApiAccessPrincipal> authenticate(String rawToken, String requiredScope, String remoteIp);

    /**
     * 将凭证资源转换为展示对象。
     *
     * @param token 凭证资源
     * @return 展示对象
     */
    ApiAccessTokenVo toVo(ApiAccessToken token);

    /**
     * 鉴权主体。
     *
     * @param name 凭证名称
     * @param displayName 展示名称
     * @param scopes 授权范围
     * @param expiresAt 过期时间
     */
    record ApiAccessPrincipal(String name, String displayName, List<String> scopes, Instant expiresAt) {
    }
}
