/*
 * Contract for creating captchas bound to a request, checking a submitted answer against a captcha
 * id with optional case folding, and discarding an id.
 */
package com.dravelor.knowsphere.pro.comment.captcha;

import com.dravelor.knowsphere.pro.comment.CommentSettingConfigGetter;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public interface CaptchaManager {

    Mono<Captcha> generate(ServerWebExchange exchange, CommentSettingConfigGetter.CaptchaConfig config);

    Mono<Boolean> verify(String captchaId, String code, boolean ignoreCase);

    Mono<Void> invalidate(String captchaId);
}
