/*
 * Exposes console HTTP routes for reading and changing feature on/off switches and the
 * configuration objects of six modules: points, distribution, paywall, payment, paid Q&A and
 * comment badge. endpoint() maps each path to a private handler and attaches springdoc metadata
 * that reuses the nested Lombok DTOs as request and response schemas. Switch updates are checked
 * against ProFeatureRegistry and FeatureGate before FeatureSettingsService writes anything. Module
 * configs pass straight through FeatureConfigService. Comment-badge data is also shaped by
 * CommentBadgeResolver, and the default payment callback domain comes from the site URL in
 * SystemInfo.
 */
package com.dravelor.knowsphere.core.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.ProFeatureRegistry;
import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.model.FeatureInfo;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.service.FeatureSettingsService;
import com.dravelor.knowsphere.pro.comment.CommentBadgeResolver;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URL;
import java.util.List;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.SystemInfo;
import run.halo.app.infra.SystemInfoGetter;

/**
 * 功能设置 API 端点
 *
 * <p>提供功能开关和功能配置的读取与更新操作
 */
@Component
@RequiredArgsConstructor
public class FeatureSettingsEndpoint implements CustomEndpoint {

    /**
     * Holds the on/off state of features; it is read by getAllSettings and written by the single
     * and batch update handlers.
     */
    private final FeatureSettingsService featureSettingsService;
    /**
     * Reads and writes each module's configuration object; every featureconfigs route except the
     * callback-domain route and the hash route delegates to it.
     */
    private final FeatureConfigService featureConfigService;
    /**
     * Consulted through isPro() to block writes to pro-only switches, and passed to
     * FeatureSettingsResponseBuilder so the settings listing can reflect the edition.
     */
    private final FeatureGate featureGate;
    /**
     * Used in two places: to turn the stored badge config into its public form in getAllConfigs,
     * and to hash an e-mail address for the hash route.
     */
    private final CommentBadgeResolver commentBadgeResolver;
    /**
     * Supplies the site's external URL, which becomes the suggested payment callback domain.
     */
    private final SystemInfoGetter systemInfoGetter;

    /**
     * Builds the router. Each route pairs a method and path with a handler and an OpenAPI
     * description. Routes are tried in registration order, so "/featuresettings/batch/update" must
     * stay ahead of the "/featuresettings/{feature}/update" template. Otherwise the template would
     * match it with feature = "batch", and that request would end in a 404 from the registry
     * check.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // All operations share this one tag, so the API docs list them as a single group under
        // this endpoint's group version.
        final String tag = groupVersion() + "/KnowSphereFeatureSettings";

        // Every update route ends in an empty 200 response, and every read route returns the
        // object as JSON. Any error raised in a handler, including the ResponseStatusException
        // values below, takes the place of that response.
        return SpringdocRouteBuilder.route()
                // 获取所有功能设置
                .GET(
                        "/featuresettings",
                        this::getAllSettings,
                        builder ->
                                builder.operationId("GetAllFeatureSettings")
                                        .description("获取所有 Pro 功能的设置")
                                        .tag(tag)
                                        .response(
                                                responseBuilder()
                                                        .implementation(
                                                                FeatureSettingsResponse.class)))
                // 批量更新功能设置
                .PUT(
                        "/featuresettings/batch/update",
                        this::batchUpdateSettings,
                        builder ->
                                builder.operationId("BatchUpdateFeatureSettings")
                                        .description("批量更新功能设置")
                                        .tag(tag)
                                        .requestBody(
                                                requestBodyBuilder()
                                                        .implementation(BatchUpdateRequest.class))
                                        .response(
                                                responseBuilder().implementation(Void.class)))
                // 更新单个功能
                .PUT(
                        "/featuresettings/{feature}/update",
                        this::updateFeatureSetting,
                        builder ->
                                builder.operationId("UpdateFeatureSetting")
                                        .description("更新单个功能的启用状态")
                                        .tag(tag)
                                        .parameter(
                                                parameterBuilder()
                                                        .name("feature")
                                                        .in(ParameterIn.PATH)
                                                        .required(true)
                                                        .description("功能标识"))
                                        .requestBody(
                                                requestBodyBuilder()
                                                        .implementation(FeatureUpdateRequest.class))
                                        .response(
                                                responseBuilder().implementation(Void.class)))
                // 获取积分配置
                .GET(
                        "/featureconfigs/points",
                        this::getPointsConfig,
                        builder ->
                                builder.operationId("GetPointsConfig")
                                        .description("获取积分系统配置")
                                        .tag(tag)
                                        .response(
                                                responseBuilder()
                                                        .implementation(
                                                                FeatureSettings.PointsConfig
                                                                        .class)))
                // 更新积分配置
                .PUT(
                        "/featureconfigs/points/update",
                        this::updatePointsConfig,
                        builder ->
                                builder.operationId("UpdatePointsConfig")
                                        .description("更新积分系统配置")
                                        .tag(tag)
                                        .requestBody(
                                                requestBodyBuilder()
                                                        .implementation(
                                                                FeatureSettings.PointsConfig
                                                                        .class))
                                        .response(
                                                responseBuilder().implementation(Void.class)))
                // 获取分销配置
                .GET(
                        "/featureconfigs/distribution",
                        this::getDistributionConfig,
                        builder ->
                                builder.operationId("GetDistributionConfig")
                                        .description("获取分销系统配置")
                                        .tag(tag)
                                        .response(
                                                responseBuilder()
                                                        .implementation(
                                                                FeatureSettings
                                                                        .DistributionConfig
                                                                        .class)))
                // 更新分销配置
                .PUT(
                        "/featureconfigs/distribution/update",
                        this::updateDistributionConfig,
                        builder ->
                                builder.operationId("UpdateDistributionConfig")
                                        .description("更新分销系统配置")
                                        .tag(tag)
                                        .requestBody(
                                                requestBodyBuilder()
                                                        .implementation(
                                                                FeatureSettings.DistributionConfig
                                                                        .class))
                                        .response(
                                                responseBuilder().implementation(Void.class)))
                // 获取访问控制配置
                .GET(
                        "/featureconfigs/paywall",
                        this::getPaywallConfig,
                        builder ->
                                builder.operationId("GetPaywallConfig")
                                        .description("获取访问控制配置")
                                        .tag(tag)
                                        .response(
                                                responseBuilder()
                                                        .implementation(
                                                                FeatureSettings.PaywallConfig
                                                                        .class)))
                // 更新访问控制配置
                .PUT(
                        "/featureconfigs/paywall/update",
                        this::updatePaywallConfig,
                        builder ->
                                builder.operationId("UpdatePaywallConfig")
                                        .description("更新访问控制配置")
                                        .tag(tag)
                                        .requestBody(
                                                requestBodyBuilder()
                                                        .implementation(
                                                                FeatureSettings.PaywallConfig
                                                                        .class))
                                        .response(
                                                responseBuilder().implementation(Void.class)))
                // 获取支付配置
                .GET(
                        "/featureconfigs/payment",
                        this::getPaymentConfig,
                        builder ->
                                builder.operationId("GetPaymentConfig")
                                        .description("获取支付配置")
                                        .tag(tag)
                                        .response(
                                                responseBuilder()
                                                        .implementation(
                                                                FeatureSettings.PaymentConfig
                                                                        .class)))
                .GET(
                        "/featureconfigs/payment/default-callback-domain",
                        this::getPaymentDefaultCallbackDomain,
                        builder ->
                                builder.operationId("GetPaymentDefaultCallbackDomain")
                                        .description("获取支付回调默认域名")
                                        .tag(tag)
                                        .response(
                                                responseBuilder()
                                                        .implementation(
                                                                DefaultCallbackDomainResponse.class)))
                // 更新支付配置
                .PUT(
                        "/featureconfigs/payment/update",
                        this::updatePaymentConfig,
                        builder ->
                                builder.operationId("UpdatePaymentConfig")
                                        .description("更新支付配置")
                                        .tag(tag)
                                        .requestBody(
                                                requestBodyBuilder()
                                                        .implementation(
                                                                FeatureSettings.PaymentConfig
                                                                        .class))
                                        .response(
                                                responseBuilder().implementation(Void.class)))
                // 获取付费问答配置
                .GET(
                        "/featureconfigs/paid-qa",
                        this::getPaidQaConfig,
                        builder ->
                                builder.operationId("GetPaidQaConfig")
                                        .description("获取付费问答配置")
                                        .tag(tag)
                                        .response(
                                                responseBuilder()
                                                        .implementation(
                                                                FeatureSettings.PaidQaConfig
                                                                        .class)))
                // 更新付费问答配置
                .PUT(
                        "/featureconfigs/paid-qa/update",
                        this::updatePaidQaConfig,
                        builder ->
                                builder.operationId("UpdatePaidQaConfig")
                                        .description("更新付费问答配置")
                                        .tag(tag)
                                        .requestBody(
                                                requestBodyBuilder()
                                                        .implementation(
                                                                FeatureSettings.PaidQaConfig
                                                                        .class))
                                        .response(
                                                responseBuilder().implementation(Void.class)))
                // 获取所有功能配置（批量）
                .GET(
                        "/featureconfigs/-/all",
                        this::getAllConfigs,
                        builder ->
                                builder.operationId("GetAllConfigs")
                                        .description("获取所有功能模块配置")
                                        .tag(tag)
                                        .response(
                                                responseBuilder()
                                                        .implementation(
                                                                AllConfigsResponse.class)))
                // 获取评论徽章配置
                .GET(
                        "/featureconfigs/comment-badge",
                        this::getCommentBadgeConfig,
                        builder ->
                                builder.operationId("GetCommentBadgeConfig")
                                        .description("获取评论徽章配置")
                                        .tag(tag)
                                        .response(
                                                responseBuilder()
                                                        .implementation(
                                                                FeatureSettings.CommentBadgeConfig
                                                                        .class)))
                // 生成匿名邮箱 Hash
                .GET(
                        "/featureconfigs/comment-badge/hash",
                        this::generateCommentBadgeEmailHash,
                        builder ->
                                builder.operationId("GenerateCommentBadgeEmailHash")
                                        .description("根据邮箱生成匿名评论徽章 Hash")
                                        .tag(tag)
                                        .response(
                                                responseBuilder()
                                                        .implementation(
                                                                CommentBadgeHashResponse.class)))
                // 更新评论徽章配置
                .PUT(
                        "/featureconfigs/comment-badge/update",
                        this::updateCommentBadgeConfig,
                        builder ->
                                builder.operationId("UpdateCommentBadgeConfig")
                                        .description("更新评论徽章配置")
                                        .tag(tag)
                                        .requestBody(
                                                requestBodyBuilder()
                                                        .implementation(
                                                                FeatureSettings.CommentBadgeConfig
                                                                        .class))
                                        .response(
                                                responseBuilder().implementation(Void.class)))
                .build();
    }

    /**
     * The API group and version are parsed from the "group/version" string. They set the prefix
     * under which these relative paths are served and also feed the doc tag built in endpoint().
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /** 获取所有功能设置 */
    private Mono<ServerResponse> getAllSettings(ServerRequest request) {
        // Collects every feature the service lists into one list and hands it, together with the
        // gate, to FeatureSettingsResponseBuilder. If the service emits no features, the builder
        // still receives an empty list and a 200 response is sent.
        return featureSettingsService
                .listAllFeatures()
                .collectList()
                .map(
                        features ->
                                FeatureSettingsResponseBuilder.build(features, featureGate))
                .flatMap(
                        response ->
                                ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(response));
    }

    /** 更新单个功能设置 */
    private Mono<ServerResponse> updateFeatureSetting(ServerRequest request) {
        // The feature identifier is taken only from the path; the request body carries nothing but
        // the new enabled flag.
        String feature = request.pathVariable("feature");

        // 验证功能是否存在
        ProFeatureRegistry.FeatureMeta meta =
                ProFeatureRegistry.getFeatureMeta(feature);
        // Unknown identifiers are rejected with 404 before the body is read, so nothing is written
        // for them.
        if (meta == null) {
            return Mono.error(
                    new ResponseStatusException(HttpStatus.NOT_FOUND, "功能不存在: " + feature));
        }

        // Pro 功能需要 Pro 授权
        if (meta.isProOnly() && !featureGate.isPro()) {
            // A pro-only feature on a non-pro installation gets 403. Both checks run when the
            // handler is called, before any body is read.
            return Mono.error(
                    new ResponseStatusException(
                            HttpStatus.FORBIDDEN, "Pro 功能设置仅在 Pro 版本可用"));
        }

        // then() waits for setFeatureEnabled to finish and discards its value. A body deserialised
        // without an "enabled" field yields false, because FeatureUpdateRequest uses a primitive
        // boolean, so such a request turns the feature off.
        return request.bodyToMono(FeatureUpdateRequest.class)
                .flatMap(body -> featureSettingsService.setFeatureEnabled(feature, body.isEnabled()))
                .then(ServerResponse.ok().build());
    }

    /** 批量更新功能设置 */
    private Mono<ServerResponse> batchUpdateSettings(ServerRequest request) {
        // Validates every key in the batch before any write, so a single bad key rejects the whole
        // request and nothing is saved. For example, settings {"known": true, "missing": false}
        // gives 404 for "missing", and "known" keeps its old state.
        return request.bodyToMono(BatchUpdateRequest.class)
                .flatMap(
                        body -> {
                            // 验证所有功能标识
                            for (String feature : body.getSettings().keySet()) {
                                // Looked up one identifier at a time. The first failing key in the
                                // map's iteration order decides whether the reply is 404 or 403.
                                ProFeatureRegistry.FeatureMeta meta =
                                        ProFeatureRegistry.getFeatureMeta(
                                                feature);
                                // An unknown key ends the loop at once with 404; later keys are
                                // not examined.
                                if (meta == null) {
                                    return Mono.error(
                                            new ResponseStatusException(
                                                    HttpStatus.NOT_FOUND,
                                                    "功能不存在: " + feature));
                                }

                                // Pro 功能需要 Pro 授权
                                if (meta.isProOnly() && !featureGate.isPro()) {
                                    // A pro-only key without a pro licence ends the loop with 403,
                                    // even if other keys in the batch are allowed.
                                    return Mono.error(
                                            new ResponseStatusException(
                                                    HttpStatus.FORBIDDEN,
                                                    "Pro 功能设置仅在 Pro 版本可用"));
                                }
                            }
                            // This line is reached only after every key has passed both checks.
                            // The whole map, including its Boolean values as sent, is handed to
                            // the service in one call.
                            return featureSettingsService.batchSetFeatures(body.getSettings());
                        })
                .then(ServerResponse.ok().build());
    }

    // ==================== 功能配置 ====================

    /** 获取积分配置 */
    private Mono<ServerResponse> getPointsConfig(ServerRequest request) {
        // Returns the stored points configuration unchanged as JSON. No edition check is applied
        // to this read or to the other featureconfigs reads.
        return featureConfigService
                .getPointsConfig()
                .flatMap(
                        config ->
                                ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(config));
    }

    /** 更新积分配置 */
    private Mono<ServerResponse> updatePointsConfig(ServerRequest request) {
        // The deserialised PointsConfig goes straight to the service without validation in this
        // class. then() turns completion into an empty 200 response, and a service error becomes
        // the response error instead.
        return request.bodyToMono(FeatureSettings.PointsConfig.class)
                .flatMap(featureConfigService::updatePointsConfig)
                .then(ServerResponse.ok().build());
    }

    /** 获取分销配置 */
    private Mono<ServerResponse> getDistributionConfig(ServerRequest request) {
        // Same read pattern as points: service value, then a JSON 200 response.
        return featureConfigService
                .getDistributionConfig()
                .flatMap(
                        config ->
                                ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(config));
    }

    /** 更新分销配置 */
    private Mono<ServerResponse> updateDistributionConfig(ServerRequest request) {
        // Same write pattern as points. Any field checks for the distribution config would have to
        // happen inside updateDistributionConfig.
        return request.bodyToMono(FeatureSettings.DistributionConfig.class)
                .flatMap(featureConfigService::updateDistributionConfig)
                .then(ServerResponse.ok().build());
    }

    /** 获取访问控制配置 */
    private Mono<ServerResponse> getPaywallConfig(ServerRequest request) {
        // Reads the paywall (access control) configuration and serialises it as is.
        return featureConfigService
                .getPaywallConfig()
                .flatMap(
                        config ->
                                ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(config));
    }

    /** 更新访问控制配置 */
    private Mono<ServerResponse> updatePaywallConfig(ServerRequest request) {
        // Replaces the paywall configuration with the request body and answers with an empty 200
        // once the service completes.
        return request.bodyToMono(FeatureSettings.PaywallConfig.class)
                .flatMap(featureConfigService::updatePaywallConfig)
                .then(ServerResponse.ok().build());
    }

    /** 获取支付配置 */
    private Mono<ServerResponse> getPaymentConfig(ServerRequest request) {
        // Returns the payment configuration in full, without masking any fields, as the type
        // registered in the route docs.
        return featureConfigService
                .getPaymentConfig()
                .flatMap(
                        config ->
                                ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(config));
    }

    /** 更新支付配置 */
    private Mono<ServerResponse> updatePaymentConfig(ServerRequest request) {
        // Writes the payment configuration exactly as received; the default callback domain route
        // below only suggests a value and does not store it.
        return request.bodyToMono(FeatureSettings.PaymentConfig.class)
                .flatMap(featureConfigService::updatePaymentConfig)
                .then(ServerResponse.ok().build());
    }

    /** 以站点外部访问地址作为支付回调默认域名，未配置时返回空字符串 */
    private Mono<ServerResponse> getPaymentDefaultCallbackDomain(ServerRequest request) {
        // Derives the suggestion from the site URL. mapNotNull drops a null URL, and
        // defaultIfEmpty then turns both "no system info" and "no URL" into "". A configured URL
        // such as "  host/  " comes out as "host" after normalizeUrl.
        return systemInfoGetter
                .get()
                .mapNotNull(SystemInfo::getUrl)
                .map(URL::toString)
                .map(this::normalizeUrl)
                .defaultIfEmpty("")
                .flatMap(
                        value -> {
                            // The value is wrapped in an object rather than sent as a bare string,
                            // so clients always receive JSON with a value field.
                            DefaultCallbackDomainResponse response = new DefaultCallbackDomainResponse();
                            response.setValue(value);
                            // The response is always 200; an empty value field signals that no
                            // external URL is configured.
                            return ServerResponse.ok()
                                    .contentType(MediaType.APPLICATION_JSON)
                                    .bodyValue(response);
                        });
    }

    /** 获取付费问答配置 */
    private Mono<ServerResponse> getPaidQaConfig(ServerRequest request) {
        // Reads the paid Q&A configuration and returns it as JSON.
        return featureConfigService
                .getPaidQaConfig()
                .flatMap(
                        config ->
                                ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(config));
    }

    /** 更新付费问答配置 */
    private Mono<ServerResponse> updatePaidQaConfig(ServerRequest request) {
        // Stores the paid Q&A configuration from the body; the response carries no body, so
        // clients re-read it with the GET route if needed.
        return request.bodyToMono(FeatureSettings.PaidQaConfig.class)
                .flatMap(featureConfigService::updatePaidQaConfig)
                .then(ServerResponse.ok().build());
    }

    /** 获取所有功能配置 */
    private Mono<ServerResponse> getAllConfigs(ServerRequest request) {
        // Mono.zip subscribes to all six service reads and emits once each has produced a value.
        // An error from any one of them fails the whole request rather than returning a partial
        // response.
        return Mono.zip(
                        featureConfigService.getPointsConfig(),
                        featureConfigService.getDistributionConfig(),
                        featureConfigService.getPaywallConfig(),
                        featureConfigService.getPaymentConfig(),
                        featureConfigService.getPaidQaConfig(),
                        featureConfigService.getCommentBadgeConfig())
                .map(
                        tuple -> {
                            // The tuple positions follow the argument order of zip above: T1 is
                            // points through T6 comment badge. Reordering the zip arguments
                            // without changing these setters would put configs into the wrong
                            // fields.
                            AllConfigsResponse response = new AllConfigsResponse();
                            // The first five configs are copied into the response unchanged.
                            response.setPoints(tuple.getT1());
                            response.setDistribution(tuple.getT2());
                            response.setPaywall(tuple.getT3());
                            response.setPayment(tuple.getT4());
                            response.setPaidQa(tuple.getT5());
                            // Unlike the standalone comment-badge GET, which returns the stored
                            // config, this aggregate passes it through toPublicConfig and exposes
                            // only the PublicCommentBadgeConfig shape.
                            response.setCommentBadge(commentBadgeResolver.toPublicConfig(tuple.getT6()));
                            return response;
                        })
                .flatMap(
                        response ->
                                ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(response));
    }

    /** 获取评论徽章配置 */
    private Mono<ServerResponse> getCommentBadgeConfig(ServerRequest request) {
        // Returns the full stored CommentBadgeConfig, not the public form used by getAllConfigs.
        return featureConfigService
                .getCommentBadgeConfig()
                .flatMap(
                        config ->
                                ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(config));
    }

    /** 更新评论徽章配置 */
    private Mono<ServerResponse> updateCommentBadgeConfig(ServerRequest request) {
        // Replaces the stored comment-badge config. Reads through getAllConfigs see it only after
        // toPublicConfig has converted it.
        return request.bodyToMono(FeatureSettings.CommentBadgeConfig.class)
                .flatMap(featureConfigService::updateCommentBadgeConfig)
                .then(ServerResponse.ok().build());
    }

    /** 生成匿名邮箱 Hash */
    private Mono<ServerResponse> generateCommentBadgeEmailHash(ServerRequest request) {
        // The address comes from the "email" query parameter; a missing parameter becomes null so
        // that it shares the blank check below.
        String email = request.queryParam("email").orElse(null);
        // Null, empty or whitespace-only input, for example "   ", is rejected with 400, and no
        // hash is computed.
        if (email == null || email.trim().isEmpty()) {
            return Mono.error(
                    new ResponseStatusException(HttpStatus.BAD_REQUEST, "邮箱不能为空"));
        }
        // Built synchronously, since hashAnonymousEmail returns a plain value rather than a Mono.
        CommentBadgeHashResponse response = new CommentBadgeHashResponse();
        // The original string is passed, not the trimmed one; the trim above is used only for the
        // blank check.
        response.setHash(commentBadgeResolver.hashAnonymousEmail(email));
        // The hash is returned inside an object with a single hash field.
        return ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response);
    }

    /** 去除首尾空白及末尾的一个斜杠 */
    private String normalizeUrl(String url) {
        // Null maps to "", which matches the defaultIfEmpty fallback in the callback-domain
        // handler.
        if (url == null) {
            return "";
        }
        // Trimming comes first so a slash followed by spaces is still detected: "a/ " becomes "a/"
        // and then "a".
        String normalized = url.trim();
        // Only one trailing slash is removed, so "a//" becomes "a/".
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    // ==================== DTO ====================

    @Data
    public static class FeatureGroupVo {
        private String id;
        private String name;
        private List<String> features;
        private int enabledCount;
        private int totalCount;
    }

    /**
     * Serialised by getAllSettings after FeatureSettingsResponseBuilder fills it; the route docs
     * also use it as the response schema.
     */
    @Data
    public static class FeatureSettingsResponse {
        private List<FeatureInfo> features;
        private List<FeatureGroupVo> groups;
        private String edition;
        private boolean pro;
    }

    /** 单个功能更新请求 */
    @Data
    public static class FeatureUpdateRequest {
        /**
         * Because this is a primitive boolean, an omitted field deserialises as false rather than
         * null, which makes the single update a disable.
         */
        private boolean enabled;
    }

    /** 批量更新请求 */
    @Data
    public static class BatchUpdateRequest {
        /**
         * Maps feature identifier to the desired enabled state. Each key is checked against
         * ProFeatureRegistry before the whole map is passed to batchSetFeatures; the Boolean
         * values are boxed and forwarded as received.
         */
        private java.util.Map<String, Boolean> settings;
    }

    /** 所有功能配置响应 */
    @Data
    public static class AllConfigsResponse {
        /**
         * Each field receives one slot of the zip tuple in getAllConfigs, so the field set and the
         * zip arguments change together.
         */
        private FeatureSettings.PointsConfig points;
        private FeatureSettings.DistributionConfig distribution;
        private FeatureSettings.PaywallConfig paywall;
        private FeatureSettings.PaymentConfig payment;
        private FeatureSettings.PaidQaConfig paidQa;
        /**
         * Typed as the resolver's public badge config rather than
         * FeatureSettings.CommentBadgeConfig, so the aggregate response carries only what
         * toPublicConfig keeps.
         */
        private CommentBadgeResolver.PublicCommentBadgeConfig commentBadge;
    }

    /** 评论徽章哈希响应 */
    @Data
    public static class CommentBadgeHashResponse {
        /**
         * Holds the result of hashAnonymousEmail for the e-mail given in the query.
         */
        private String hash;
    }

    /**
     * Response wrapper for the suggested payment callback domain.
     */
    @Data
    public static class DefaultCallbackDomainResponse {
        /**
         * Never null when sent by getPaymentDefaultCallbackDomain: it holds either the normalised
         * site URL or "".
         */
        private String value;
    }
}
