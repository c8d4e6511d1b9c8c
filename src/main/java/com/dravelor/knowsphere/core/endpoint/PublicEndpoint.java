/*
 * Registers public HTTP routes under the plugin's API group for content access checks, paywall
 * target previews, anonymous-comment access cookies, promotion code checks and payment provider
 * callbacks. Each handler reads query parameters, path variables or the body, calls one injected
 * service, and turns the result or a known exception into a JSON or text response. Payment
 * callbacks merge query parameters, headers and any form body into one request object, and any
 * failure becomes a provider-specific 400 body. Promotion code checks run only after the
 * "distribution" edition feature gate passes.
 */
package com.dravelor.knowsphere.core.endpoint;

import static com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses.errorBody;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.payment.PaymentCallbackRequest;
import com.dravelor.knowsphere.core.payment.PaymentCallbackResult;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.AnonymousCommentAccessService;
import com.dravelor.knowsphere.core.service.PaidContentBoundaryConflictException;
import com.dravelor.knowsphere.core.service.PaymentService;
import com.dravelor.knowsphere.core.service.PaywallTargetPreviewService;
import com.dravelor.knowsphere.core.util.ReactiveAuthUtils;
import com.dravelor.knowsphere.core.vo.AccessCheckVo;
import com.dravelor.knowsphere.core.vo.PaywallTargetPreviewVo;
import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.service.DistributorService;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * Holds no per-request state; Lombok's constructor takes every final field below, in declaration
 * order, as an argument.
 */
@Slf4j
@Component
@AllArgsConstructor
public class PublicEndpoint implements CustomEndpoint {

    private final AccessService accessService;
    private final AnonymousCommentAccessService anonymousCommentAccessService;
    private final PaymentService paymentService;
    private final PaywallTargetPreviewService paywallTargetPreviewService;
    private final DistributorService distributorService;
    /**
     * Read on each promotion code request by checkDistributionFeatureGate, so the gate is
     * evaluated per call.
     */
    private final EditionConfig editionConfig;

    /**
     * The two target-preview paths share one handler, and the callback path is bound for both GET
     * and POST to the same handler. The springdoc builders only describe the routes; a "required"
     * flag does not reject a request, so each handler supplies its own default for a missing
     * parameter.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Puts all seven operations under one documentation tag built from the group version
        // below.
        String tag = groupVersion() + "/KnowSpherePublic";
        return SpringdocRouteBuilder.route()
            .GET("/access/-/check", this::checkAccess, builder -> builder
                .operationId("CheckAccess")
                .description("检查用户对指定内容的访问权限")
                .tag(tag)
                .parameter(parameterBuilder().name("type").in(ParameterIn.QUERY).required(true))
                .parameter(parameterBuilder().name("name").in(ParameterIn.QUERY).required(true))
                .response(responseBuilder()
                    .implementation(AccessCheckVo.class)))
            .GET("/access/-/target-preview", this::getTargetPreview, builder -> builder
                .operationId("GetPaywallTargetPreview")
                .description("获取付费墙目标摘要与相关文章预览")
                .tag(tag)
                .parameter(parameterBuilder().name("type").in(ParameterIn.QUERY).required(true))
                .parameter(parameterBuilder().name("name").in(ParameterIn.QUERY).required(true))
                .parameter(parameterBuilder().name("limit").in(ParameterIn.QUERY).required(false))
                .response(responseBuilder()
                    .implementation(PaywallTargetPreviewVo.class)))
            .GET("/paywall/-/target-preview", this::getTargetPreview, builder -> builder
                .operationId("GetPaywallTargetPreviewPublic")
                .description("获取付费墙目标摘要与相关文章预览（公开路由）")
                .tag(tag)
                .parameter(parameterBuilder().name("type").in(ParameterIn.QUERY).required(true))
                .parameter(parameterBuilder().name("name").in(ParameterIn.QUERY).required(true))
                .parameter(parameterBuilder().name("limit").in(ParameterIn.QUERY).required(false))
                .response(responseBuilder()
                    .implementation(PaywallTargetPreviewVo.class)))
            .POST("/access/-/comment-session", this::syncAnonymousCommentAccess, builder -> builder
                .operationId("SyncAnonymousCommentAccess")
                .description("匿名评论成功后同步当前内容的访问凭证")
                .tag(tag)
                .requestBody(requestBodyBuilder().implementation(AnonymousCommentAccessRequest.class)))
            .GET("/distribution/-/check", this::checkPromotionCode, builder -> builder
                .operationId("CheckPromotionCode")
                .description("检查推广码有效性")
                .tag(tag)
                .parameter(parameterBuilder().name("code").in(ParameterIn.QUERY).required(true))
                .response(responseBuilder()
                    .implementation(PromotionCodeCheckVo.class)))
            .GET("/payment-providers/{providerId}/callback", this::handlePaymentCallback, builder -> builder
                .operationId("HandlePaymentProviderCallbackByGet")
                .description("处理支付提供方 GET 回调")
                .tag(tag)
                .parameter(parameterBuilder().name("providerId").in(ParameterIn.PATH).required(true)))
            .POST("/payment-providers/{providerId}/callback", this::handlePaymentCallback, builder -> builder
                .operationId("HandlePaymentProviderCallbackByPost")
                .description("处理支付提供方 POST 回调")
                .tag(tag)
                .parameter(parameterBuilder().name("providerId").in(ParameterIn.PATH).required(true)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The group and the version are both parsed from this single "group/version" string.
        return GroupVersion.parseAPIVersion("api.knowsphere.dravelor.com/v1alpha1");
    }

    private Mono<ServerResponse> checkAccess(ServerRequest request) {
        String type = request.queryParam("type").orElse("post");
        String name = request.queryParam("name").orElse("");
        // Username order: the request principal if it has text and is not "anonymousUser",
        // otherwise ReactiveAuthUtils.currentUsername(), otherwise an anonymous check with a null
        // username. The second switchIfEmpty also fires when the check for a known user completes
        // empty, so that case returns the anonymous result. A boundary conflict becomes a 409 with
        // code PAID_BOUNDARY_OVERLAP; a null category name is sent as "" because Map.of rejects
        // null values.
        return request.principal()
            .map(Principal::getName)
            .filter(this::isUsableUsername)
            .switchIfEmpty(ReactiveAuthUtils.currentUsername())
            .flatMap(username -> accessService.checkAccess(username, type, name))
            .switchIfEmpty(accessService.checkAccess(null, type, name))
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(PaidContentBoundaryConflictException.class, e -> ServerResponse.status(HttpStatus.CONFLICT)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(errorBody(
                    "PAID_BOUNDARY_OVERLAP",
                    "当前内容进入了多个付费内容边界，请联系管理员调整分类或访问规则",
                    Map.of(
                        "categoryName", e.getCategoryName() != null ? e.getCategoryName() : "",
                        "conflicts", e.getConflicts()
                    ))));
    }

    /**
     * Missing type and name become "", and an empty result from the preview service yields 404.
     */
    private Mono<ServerResponse> getTargetPreview(ServerRequest request) {
        String type = request.queryParam("type").orElse("");
        String name = request.queryParam("name").orElse("");
        // A limit that is absent, blank or not an integer becomes null, e.g. "?limit=abc" gives
        // null and "?limit=5" gives 5; negative numbers are passed through unchanged.
        Integer limit = request.queryParam("limit")
            .filter(StringUtils::hasText)
            .map(value -> {
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    return null;
                }
            })
            .orElse(null);

        return paywallTargetPreviewService.getPreview(type, name, limit)
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> syncAnonymousCommentAccess(ServerRequest request) {
        // True only when the exchange carries SSL session info; the flag is handed to the cookie
        // issuer with the payload fields.
        boolean secure = request.exchange().getRequest().getSslInfo() != null;
        // A missing body raises a 400 ResponseStatusException, which neither onErrorResume below
        // catches, so it propagates as is. On success the response is 204 with the issued cookie;
        // IllegalArgumentException maps to 400 and IllegalStateException to 403.
        return request.bodyToMono(AnonymousCommentAccessRequest.class)
            .switchIfEmpty(Mono.error(new ResponseStatusException(
                HttpStatus.BAD_REQUEST,
                "请求体不能为空")))
            .flatMap(payload -> anonymousCommentAccessService.issueAccessCookie(
                payload.getType(),
                payload.getName(),
                payload.getEmail(),
                secure))
            .flatMap(cookie -> ServerResponse.noContent()
                .cookie(cookie)
                .build())
            .onErrorResume(IllegalArgumentException.class, e -> ServerResponse.badRequest()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(errorBody(HttpStatus.BAD_REQUEST, e)))
            .onErrorResume(IllegalStateException.class, e -> ServerResponse.status(HttpStatus.FORBIDDEN)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(errorBody(HttpStatus.FORBIDDEN, e)));
    }

    /**
     * Every error, whether from reading the request, from the payment service or from building the
     * reply, is logged with the provider id and replaced by buildCallbackErrorResponse, so this
     * handler never emits an error signal.
     */
    private Mono<ServerResponse> handlePaymentCallback(ServerRequest request) {
        String providerId = request.pathVariable("providerId");
        return buildCallbackRequest(request)
            .flatMap(callbackRequest -> paymentService.handleCallback(providerId, callbackRequest))
            .flatMap(this::buildCallbackResponse)
            .doOnError(error -> log.warn("支付回调处理异常: provider={}", providerId, error))
            .onErrorResume(error -> buildCallbackErrorResponse(providerId));
    }

    private Mono<PaymentCallbackRequest> buildCallbackRequest(ServerRequest request) {
        // Each query key keeps only its first value.
        Map<String, String> baseParams = new LinkedHashMap<>(request.queryParams().toSingleValueMap());
        // Case-insensitive keys, so "content-type" finds a "Content-Type" entry; only each
        // header's first value is kept.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        request.headers().asHttpHeaders().forEach((key, values) ->
            headers.put(key, values.isEmpty() ? "" : values.get(0))
        );

        String contentType = request.headers().firstHeader("Content-Type");
        // The check lowercases and uses contains, so "application/x-www-form-urlencoded;
        // charset=UTF-8" also counts as a form.
        boolean isForm = StringUtils.hasText(contentType)
            && contentType.toLowerCase().contains("application/x-www-form-urlencoded");

        // defaultIfEmpty makes a request without a body still produce a callback request, with an
        // empty body string.
        return request.bodyToMono(String.class)
            .defaultIfEmpty("")
            .map(body -> {
                // The merge works on a copy, leaving baseParams unchanged. Form fields overwrite
                // query keys of the same name: query "a=1" with body "a=2&b=3" gives {a=2, b=3}.
                // The raw body is passed along unchanged as well.
                Map<String, String> params = new LinkedHashMap<>(baseParams);
                if (isForm) {
                    params.putAll(parseFormBody(body));
                }
                return PaymentCallbackRequest.builder()
                    .method(request.method().name())
                    .params(params)
                    .headers(headers)
                    .body(body)
                    .build();
            });
    }

    /**
     * Status follows isValid, not isSuccess: a valid but unsuccessful result with no body returns
     * 200 with "failure", and an invalid one returns 400. A malformed content type makes
     * parseMediaType throw, which the caller's error path turns into a 400.
     */
    private Mono<ServerResponse> buildCallbackResponse(PaymentCallbackResult result) {
        String contentType = StringUtils.hasText(result.getContentType())
            ? result.getContentType()
            : "text/plain";
        String responseBody = StringUtils.hasText(result.getResponseBody())
            ? result.getResponseBody()
            : (result.isSuccess() ? "success" : "failure");
        return ServerResponse.status(result.isValid() ? HttpStatus.OK : HttpStatus.BAD_REQUEST)
            .contentType(MediaType.parseMediaType(contentType))
            .bodyValue(responseBody);
    }

    private Mono<ServerResponse> buildCallbackErrorResponse(String providerId) {
        // The provider id is compared ignoring case, so "WeChat" also gets the JSON form; every
        // other provider gets plain-text "failure".
        if ("wechat".equalsIgnoreCase(providerId)) {
            return ServerResponse.status(HttpStatus.BAD_REQUEST)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("code", "FAIL", "message", "回调处理失败"));
        }
        return ServerResponse.status(HttpStatus.BAD_REQUEST)
            .contentType(MediaType.TEXT_PLAIN)
            .bodyValue("failure");
    }

    /**
     * Splits on "&" and only at the first "=", so "a=b=c" maps "a" to "b=c" and a bare "flag" maps
     * to "". Empty segments from "a=1&&b=2" are skipped, and a later duplicate key overwrites an
     * earlier one. URLDecoder turns "+" into a space and rejects a malformed percent escape with
     * IllegalArgumentException, which ends in the callback error response.
     */
    private Map<String, String> parseFormBody(String body) {
        Map<String, String> values = new LinkedHashMap<>();
        if (!StringUtils.hasText(body)) {
            return values;
        }
        for (String pair : body.split("&")) {
            if (!StringUtils.hasText(pair)) {
                continue;
            }
            int index = pair.indexOf('=');
            String key = index >= 0 ? pair.substring(0, index) : pair;
            String value = index >= 0 ? pair.substring(index + 1) : "";
            values.put(
                URLDecoder.decode(key, StandardCharsets.UTF_8),
                URLDecoder.decode(value, StandardCharsets.UTF_8)
            );
        }
        return values;
    }

    /**
     * Completes empty when the feature is present, so the then() below moves on, and otherwise
     * fails with 403.
     */
    private Mono<Void> checkDistributionFeatureGate() {
        if (!editionConfig.hasFeature("distribution")) {
            return Mono.error(new ResponseStatusException(
                HttpStatus.FORBIDDEN, "分销功能需要 Pro 版本"));
        }
        return Mono.empty();
    }

    private Mono<ServerResponse> checkPromotionCode(ServerRequest request) {
        return checkDistributionFeatureGate()
            .then(Mono.defer(() -> {
                String code = request.queryParam("code").orElse("");
                // A missing code is looked up as ""; a distributor that is not found or fails
                // canPromote yields valid=false with null username and level.
                return distributorService.getByPromotionCode(code)
                    .filter(Distributor::canPromote)
                    .map(d -> new PromotionCodeCheckVo(true, d.getSpec().getUsername(), d.getSpec().getLevel()))
                    .defaultIfEmpty(new PromotionCodeCheckVo(false, null, null));
            }))
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(errorBody(e.getReason())));
    }

    private boolean isUsableUsername(String username) {
        // "anonymousUser" is the principal name Spring Security gives unauthenticated requests, so
        // it is treated like no user.
        return StringUtils.hasText(username) && !"anonymousUser".equals(username);
    }

    public record PromotionCodeCheckVo(boolean valid, String distributorUsername, String level) {}

    /**
     * JSON body of the comment-session route; each field is passed unchanged to issueAccessCookie,
     * and a field left out of the JSON arrives as null.
     */
    @Data
    public static class AnonymousCommentAccessRequest {
        private String type;
        private String name;
        private String email;
    }
}
