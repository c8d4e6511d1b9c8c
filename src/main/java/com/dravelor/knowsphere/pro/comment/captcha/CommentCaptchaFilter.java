/*
 * Guards anonymous comment and reply submissions with a captcha. For POSTs to the comment endpoint
 * or a reply endpoint, it loads the security settings and, when anonymous captcha is on and the
 * caller is anonymous, requires a captcha id cookie plus an X-Captcha-Code header. A correct
 * answer clears the cookie and lets the request through; a missing or wrong one ends it with a 403
 * JSON body carrying a newly generated captcha. Every other request goes straight to the chain.
 */
package com.dravelor.knowsphere.pro.comment.captcha;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dravelor.knowsphere.pro.comment.CommentSettingConfigGetter;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import run.halo.app.infra.AnonymousUserConst;
import run.halo.app.security.AdditionalWebFilter;

@Component
@Slf4j
@RequiredArgsConstructor
public class CommentCaptchaFilter implements AdditionalWebFilter {

    private static final String COMMENT_API_PREFIX = "/apis/api.halo.run/v1alpha1/comments";
    private static final String CAPTCHA_CODE_HEADER = "X-Captcha-Code";

    private final CaptchaManager captchaManager;
    private final CaptchaCookieResolver cookieResolver;
    private final CommentSettingConfigGetter configGetter;
    private final ServerSecurityContextRepository contextRepository;

    @Override
    public int getOrder() {
        // Takes the same order value as the security chain's authorization stage.
        return SecurityWebFiltersOrder.AUTHORIZATION.getOrder();
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        if (!matchesCommentPath(exchange)) {
            return chain.filter(exchange);
        }

        // Any empty step (no security config, captcha disabled, or a signed-in caller) drops to
        // switchIfEmpty, which runs the rest of the chain and then completes empty, so flatMap
        // never fires.
        return configGetter.getSecurityConfig()
                .filter(CommentSettingConfigGetter.SecurityConfig::isAnonymousCommentCaptcha)
                .filterWhen(config -> isAnonymousCommenter(exchange))
                .switchIfEmpty(chain.filter(exchange).then(Mono.empty()))
                .flatMap(securityConfig -> verifyCaptcha(exchange, chain, securityConfig));
    }

    Mono<Boolean> isAnonymousCommenter(ServerWebExchange exchange) {
        // A request with no stored security context counts as anonymous, so the captcha still
        // applies.
        return contextRepository.load(exchange)
                .map(context -> AnonymousUserConst.isAnonymousUser(context.getAuthentication().getName()))
                .defaultIfEmpty(true);
    }

    /**
     * Matches POST /comments and /comments/{id}/reply only.
     * Does not match /comments/{name}/vote or other sub-paths.
     */
    boolean matchesCommentPath(ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        if (request.getMethod() != HttpMethod.POST) {
            return false;
        }
        String path = request.getPath().value();
        if (COMMENT_API_PREFIX.equals(path)) {
            return true;
        }
        if (path.startsWith(COMMENT_API_PREFIX + "/") && path.endsWith("/reply")) {
            // Extract the sub-path after /comments/
            String remaining = path.substring(COMMENT_API_PREFIX.length() + 1);
            // remaining should be "{id}/reply"
            int slashIdx = remaining.indexOf('/');
            // After the prefix, "/abc/reply" leaves "abc/reply" with the slash at 3 and matches;
            // "/abc/x/reply" leaves "/x/reply" from the first slash and fails; "//reply" puts the
            // slash at index 0 and fails.
            return slashIdx > 0 && remaining.substring(slashIdx).equals("/reply");
        }
        return false;
    }

    private Mono<Void> verifyCaptcha(ServerWebExchange exchange,
                                     WebFilterChain chain,
                                     CommentSettingConfigGetter.SecurityConfig securityConfig) {
        var captchaConfig = securityConfig.toCaptchaConfig();
        var captchaCode = exchange.getRequest().getHeaders().getFirst(CAPTCHA_CODE_HEADER);
        // The cookie is read by name here instead of through the resolver, so this name must stay
        // equal to the one CaptchaCookieResolverImpl writes.
        var cookieValue = exchange.getRequest().getCookies().getFirst(CaptchaCookieResolverImpl.CAPTCHA_COOKIE_NAME);
        var captchaId = cookieValue != null ? cookieValue.getValue() : null;

        // A missing or blank id or code is the first-contact case: a captcha is issued with no
        // error message, so the default title and detail are used.
        if (captchaId == null || captchaId.isBlank() || captchaCode == null || captchaCode.isBlank()) {
            return respondWithNewCaptcha(exchange, captchaConfig, null);
        }

        // verify uses up the id either way, so after a wrong answer the only way forward is the
        // new captcha issued below.
        return captchaManager.verify(captchaId, captchaCode, securityConfig.isIgnoreCase())
                .defaultIfEmpty(false)
                .flatMap(valid -> {
                    if (valid) {
                        // Clearing the cookie before continuing means the next comment starts the
                        // captcha cycle again.
                        cookieResolver.removeCookie(exchange);
                        return chain.filter(exchange);
                    }
                    return respondWithNewCaptcha(exchange, captchaConfig, "验证码错误，请重新输入");
                });
    }

    private Mono<Void> respondWithNewCaptcha(ServerWebExchange exchange,
                                             CommentSettingConfigGetter.CaptchaConfig captchaConfig,
                                             String errorMessage) {
        // generate also sets a fresh id cookie on this same response, so the client answers
        // against the image sent in the body.
        return captchaManager.generate(exchange, captchaConfig)
                .flatMap(captcha -> {
                    var response = exchange.getResponse();
                    // Status and content type are set before the body is written; the body uses
                    // problem-detail field names plus an extra captcha object.
                    response.setStatusCode(HttpStatus.FORBIDDEN);
                    response.getHeaders().setContentType(MediaType.APPLICATION_JSON);

                    var title = errorMessage != null ? errorMessage : "需要验证码";
                    var detail = errorMessage != null ? errorMessage : "请完成验证码验证后再提交评论";

                    // Map.of rejects null values, so the captcha id and image must be present; the
                    // expected answer is left out of the body.
                    Map<String, Object> problemDetail = Map.of(
                            "type", "about:blank",
                            "title", title,
                            "status", 403,
                            "detail", detail,
                            "instance", exchange.getRequest().getPath().value(),
                            "captcha", Map.of(
                                    "captchaId", captcha.id(),
                                    "imageBase64", captcha.imageBase64()
                            )
                    );

                    try {
                        // Serialization errors are logged and returned as an error signal, with
                        // the 403 status already set on the response.
                        var objectMapper = new ObjectMapper();
                        var bytes = objectMapper.writeValueAsBytes(problemDetail);
                        DataBuffer buffer = response.bufferFactory().wrap(bytes);
                        return response.writeWith(Mono.just(buffer));
                    } catch (Exception e) {
                        log.error("Failed to serialize captcha response", e);
                        return Mono.error(e);
                    }
                });
    }
}
