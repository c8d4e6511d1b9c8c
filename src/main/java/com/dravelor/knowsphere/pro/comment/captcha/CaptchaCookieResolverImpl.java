/*
 * Keeps the captcha id in an HttpOnly, SameSite=Lax cookie scoped to the application's context
 * path, lasting one hour. Setting and removing both go through the same builder, so the deletion
 * cookie carries the name and path the browser needs to match the one it replaces.
 */
package com.dravelor.knowsphere.pro.comment.captcha;

import java.time.Duration;

import lombok.Getter;

import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class CaptchaCookieResolverImpl implements CaptchaCookieResolver {

    public static final String CAPTCHA_COOKIE_NAME = "ks-comment-captcha";

    @Getter
    private final String cookieName = CAPTCHA_COOKIE_NAME;

    @Getter
    private final Duration cookieMaxAge = Duration.ofHours(1);

    @Override
    public void setCookie(ServerWebExchange exchange, String captchaId) {
        Assert.notNull(captchaId, "'captchaId' is required");
        // set replaces any cookie of this name already queued on the response, so only the latest
        // id is sent.
        exchange.getResponse().getCookies().set(getCookieName(), buildCookie(exchange, captchaId).build());
    }

    @Override
    public Mono<String> readCookie(ServerWebExchange exchange) {
        // Only the first cookie with the name is read; absence yields an empty Mono rather than
        // null.
        var cookie = exchange.getRequest().getCookies().getFirst(getCookieName());
        if (cookie == null) {
            return Mono.empty();
        }
        return Mono.just(cookie.getValue());
    }

    @Override
    public void removeCookie(ServerWebExchange exchange) {
        // A blank value with max-age 0 tells the browser to delete the cookie; this maxAge
        // overrides the one-hour default from buildCookie.
        ResponseCookie cookie = buildCookie(exchange, "").maxAge(0L).build();
        exchange.getResponse().getCookies().set(getCookieName(), cookie);
    }

    private ResponseCookie.ResponseCookieBuilder buildCookie(ServerWebExchange exchange, String value) {
        // The Secure flag follows the request scheme, so over plain http the cookie is still sent;
        // an empty context path gives the path "/".
        return ResponseCookie.from(getCookieName(), value)
                .path(exchange.getRequest().getPath().contextPath().value() + "/")
                .maxAge(getCookieMaxAge())
                .httpOnly(true)
                .secure("https".equalsIgnoreCase(exchange.getRequest().getURI().getScheme()))
                .sameSite("Lax");
    }
}
