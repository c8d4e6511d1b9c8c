/*
 * Lets a visitor unlock a protected target, named by type and name, by posting a password; on
 * success it sets an access cookie. verifyPassword reads the JSON body and checks that every field
 * is filled. It then asks AccessService to verify the password and loads the matching access rule,
 * which PasswordAccessTokenService turns into a cookie. resolveMaxAge sets the cookie's lifetime
 * and isSecureRequest sets its secure flag. Missing fields give 400, and a wrong password or a
 * missing rule gives 403.
 */
package com.dravelor.knowsphere.core.endpoint;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.security.PasswordAccessTokenService;
import com.dravelor.knowsphere.core.service.AccessService;

import java.time.Duration;
import java.util.Map;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * 密码验证接口
 */
@Component
@RequiredArgsConstructor
public class PasswordVerifyEndpoint implements CustomEndpoint {

    /**
     * The fallback cookie lifetime is one day (86400 seconds), used when the rule has no password
     * unlock method with positive valid days.
     */
    private static final long DEFAULT_MAX_AGE_SECONDS = Duration.ofDays(1).toSeconds();

    private final AccessService accessService;
    private final PasswordAccessTokenService passwordAccessTokenService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Prefixing the group version keeps this operation grouped with the plugin's other
        // endpoints in the generated API docs.
        final var tag = groupVersion() + "/KnowSpherePasswordVerify";
        return SpringdocRouteBuilder.route()
            .POST("/access/-/verify-password", this::verifyPassword, builder -> builder
                .operationId("VerifyPassword")
                .description("验证口令，成功后设置 cookie")
                .tag(tag)
                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                    .required(true)
                    .content(org.springdoc.core.fn.builders.content.Builder.contentBuilder()
                        .mediaType("application/json")
                        .schema(org.springdoc.core.fn.builders.schema.Builder.schemaBuilder()
                            .implementation(PasswordVerifyRequest.class))))
                .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                    .responseCode("200")
                    .description("验证成功"))
                .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                    .responseCode("400")
                    .description("请求参数缺失"))
                .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                    .responseCode("403")
                    .description("口令错误")))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The route is served under this public API group, while the payment provider listing uses
        // the console group.
        return GroupVersion.parseAPIVersion("api.knowsphere.dravelor.com/v1alpha1");
    }

    private Mono<ServerResponse> verifyPassword(ServerRequest request) {
        // An empty body, or any null or blank field, leaves filter with no value, so switchIfEmpty
        // raises IllegalArgumentException. The onErrorResume at the end turns it into a 400
        // carrying the message. Any IllegalArgumentException raised further down this chain also
        // ends up as a 400.
        return request.bodyToMono(PasswordVerifyRequest.class)
            .filter(req -> req.getTargetType() != null && !req.getTargetType().isBlank()
                && req.getTargetName() != null && !req.getTargetName().isBlank()
                && req.getPassword() != null && !req.getPassword().isBlank())
            .switchIfEmpty(Mono.error(new IllegalArgumentException("缺少必填字段")))
            .flatMap(req -> accessService.verifyPassword(
                req.getTargetType(), req.getTargetName(), req.getPassword())
                .flatMap(verified -> {
                    // A wrong password returns 403 before the rule lookup, so no cookie is set.
                    if (!verified) {
                        return ServerResponse.status(403)
                            .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
                            .bodyValue(ApiErrorResponses.errorBody("口令错误"));
                    }
                    // The rule is loaded only after verification succeeds. If the lookup is empty,
                    // the response is 403 with a "rule does not exist" message rather than a
                    // cookie.
                    return accessService.getAccessRule(req.getTargetType(), req.getTargetName())
                        .flatMap(rule -> {
                            var maxAge = resolveMaxAge(rule);
                            // The cookie is bound to the type and name stored in the rule's spec,
                            // not to the raw request strings.
                            var resolvedType = rule.getSpec().getTargetType();
                            var resolvedName = rule.getSpec().getTargetName();
                            var cookie = passwordAccessTokenService.createCookie(
                                rule, resolvedType, resolvedName, maxAge, isSecureRequest(request));
                            return ServerResponse.ok()
                                .cookie(cookie)
                                .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
                                .bodyValue(Map.of("message", "验证成功"));
                        })
                        .switchIfEmpty(ServerResponse.status(403)
                            .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
                            .bodyValue(ApiErrorResponses.errorBody("口令规则不存在")));
                }))
            .onErrorResume(IllegalArgumentException.class, e ->
                ServerResponse.badRequest()
                    .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * Only the first password-type unlock method with a positive validDays counts. For example,
     * validDays 7 gives a seven-day cookie. A null, zero or negative value is skipped, and if
     * nothing qualifies the lifetime falls back to one day.
     */
    private Duration resolveMaxAge(AccessRule rule) {
        var methods = rule.getSpec().getUnlockMethods();
        if (methods != null) {
            // 优先取 password 方式的有效天数
            var passwordMethod = methods.stream()
                .filter(m -> "password".equals(m.getType()))
                .map(AccessRule.UnlockMethod::getValidDays)
                .filter(d -> d != null && d > 0)
                .findFirst()
                .orElse(null);
            if (passwordMethod != null) {
                return Duration.ofDays(passwordMethod);
            }
        }
        return Duration.ofSeconds(DEFAULT_MAX_AGE_SECONDS);
    }

    /**
     * A request counts as secure when a proxy reports https in X-Forwarded-Proto or the request
     * URI itself uses https, compared case-insensitively. A missing header yields null, which
     * never matches.
     */
    private boolean isSecureRequest(ServerRequest request) {
        var forwardedProto = request.headers().firstHeader("X-Forwarded-Proto");
        return "https".equalsIgnoreCase(forwardedProto)
            || "https".equalsIgnoreCase(request.uri().getScheme());
    }

    /**
     * This is the JSON request body; the Lombok-generated setters and getters let bodyToMono bind
     * it and let the handler read the fields.
     */
    @Data
    public static class PasswordVerifyRequest {
        private String targetType;
        private String targetName;
        private String password;
    }
}
