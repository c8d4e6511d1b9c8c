package com.dravelor.knowsphere.pro.service;

import org.springframework.web.reactive.function.server.ServerRequest;

import reactor.core.publisher.Mono;

/**
 * API 网关访问控制服务接口。
 */
public interface ApiAccessSecurityService {

    /**
     * 校验访问控制并返回本次请求的安全上下文。
     *
     * @param request 请求信息
     * @param rawToken 本次请求携带的原始凭证
     * @return 请求安全上下文
     */
    Mono<ApiAccessRequestContext> validate(ServerRequest request, String rawToken);

    /**
     * 记录认证凭据校验失败。
     *
     * @param context 认证前通过校验返回的请求安全上下文
     * @return completion
     */
    Mono<Void> recordAuthenticationFailure(ApiAccessRequestContext context);

    /**
     * API 请求安全上下文。
     *
     * @param remoteIp 远端 IP
     * @param rateLimitEnabled 是否启用恶意访问限流
     * @param invalidAuthAttemptsPerMinute 每分钟无效认证次数上限
     * @param blockMinutes 封禁时长（分钟）
     */
    record ApiAccessRequestContext(
        String remoteIp,
        boolean rateLimitEnabled,
        int invalidAuthAttemptsPerMinute,
        int blockMinutes
    ) {
    }
}
