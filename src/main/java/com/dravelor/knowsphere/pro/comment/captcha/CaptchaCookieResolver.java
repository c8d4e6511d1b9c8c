/*
 * Contract for putting a captcha id into a response cookie, reading it back from a request, and
 * expiring that cookie.
 */
package com.dravelor.knowsphere.pro.comment.captcha;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public interface CaptchaCookieResolver {

    void setCookie(ServerWebExchange exchange, String captchaId);

    Mono<String> readCookie(ServerWebExchange exchange);

    void removeCookie(ServerWebExchange exchange);
}
