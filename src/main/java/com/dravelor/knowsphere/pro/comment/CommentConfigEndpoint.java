/*
 * Serves four read-only JSON routes under the plugin's API group: one merges the comment settings
 * with a public view of the badge feature configuration, one reports whether the enabled comment
 * widget is this plugin's, and two resolve badges for a batch of resource names. The two badge
 * routes differ only in input, a JSON body for POST and repeated resourceName query parameters for
 * GET. Both load the badge configuration from FeatureConfigService, pass it with the item list to
 * CommentBadgeResolver.resolve, and wrap the returned badges in a CommentBadgeResolveResponse.
 * Each handler answers with status 200 once its sources emit.
 */
package com.dravelor.knowsphere.pro.comment;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.service.FeatureConfigService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;
import run.halo.app.theme.dialect.CommentWidget;

/**
 * 评论配置端点
 * 提供评论配置的获取、评论组件状态检查和徽章解析功能
 */
@Component
@RequiredArgsConstructor
public class CommentConfigEndpoint implements CustomEndpoint {

    /**
     * Supplies the settings sections that getConfig copies into its response.
     */
    private final CommentSettingConfigGetter configGetter;
    private final ExtensionGetter extensionGetter;
    private final FeatureConfigService featureConfigService;
    /**
     * Turns the badge feature configuration into its public form for getConfig and resolves badges
     * for both resolve routes.
     */
    private final CommentBadgeResolver commentBadgeResolver;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // One tag shared by all four routes so the generated API docs group them together; it is
        // built from groupVersion() so it follows the group and version string.
        final var tag = groupVersion() + "/KnowSphereCommentConfig";
        // The GET and POST badge routes share one path and differ only by method, so the same
        // resolver logic is reachable with either query parameters or a request body.
        return SpringdocRouteBuilder.route()
            .GET("/comments/-/config", this::getConfig,
                builder -> builder.operationId("GetCommentConfig")
                    .description("获取评论组件配置")
                    .tag(tag)
                    .response(responseBuilder()
                        .description("评论组件配置")))
            .GET("/comments/-/widget-status", this::getWidgetStatus,
                builder -> builder.operationId("GetCommentWidgetStatus")
                    .description("检查 KnowSphere 评论组件是否为当前启用的评论组件")
                    .tag(tag)
                    .response(responseBuilder()
                        .description("评论组件状态")))
            .GET("/comment-badges/-/resolve", this::resolveCommentBadgesByQuery,
                builder -> builder.operationId("ResolveCommentBadgesByQuery")
                    .description("按资源名批量解析评论/回复徽章")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(CommentBadgeResolver.CommentBadgeResolveResponse.class)))
            .POST("/comment-badges/-/resolve", this::resolveCommentBadges,
                builder -> builder.operationId("ResolveCommentBadges")
                    .description("批量解析评论/回复徽章")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .implementation(CommentBadgeResolver.CommentBadgeResolveRequest.class))
                    .response(responseBuilder()
                        .implementation(CommentBadgeResolver.CommentBadgeResolveResponse.class)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Group and version these routes are registered under, and the source of the docs tag
        // above.
        return GroupVersion.parseAPIVersion("api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * 获取评论配置
     */
    private Mono<ServerResponse> getConfig(ServerRequest request) {
        // Mono.zip waits for both sources; if either completes empty, the zip completes empty and
        // no response is built. The getter implementation falls back to an empty CommentConfig, so
        // only an empty badge config can cause that.
        return Mono.zip(
                configGetter.getCommentConfig(),
                featureConfigService.getCommentBadgeConfig()
            )
            .map(tuple -> {
                CommentSettingConfigGetter.CommentConfig commentConfig = tuple.getT1();
                // A HashMap is used because a settings section may be null, which Map.of would
                // reject. The keys are the JSON field names of the response, and only the badge
                // section is filtered through toPublicConfig rather than copied as-is.
                Map<String, Object> config = new HashMap<>();
                config.put("commentBasic", commentConfig.getBasic());
                config.put("commentAvatar", commentConfig.getAvatar());
                config.put("commentSecurity", commentConfig.getSecurity());
                config.put("commentEditor", commentConfig.getEditor());
                config.put("commentToast", commentConfig.getToast());
                config.put("commentEmoji", commentConfig.getEmoji());
                config.put("commentBadge", commentBadgeResolver.toPublicConfig(tuple.getT2()));
                return config;
            })
            .flatMap(config -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(config));
    }

    /**
     * 检查 KnowSphere 评论组件是否已启用为评论组件。
     */
    private Mono<ServerResponse> getWidgetStatus(ServerRequest request) {
        // The single enabled comment widget is checked first: active is true only when it is this
        // plugin's widget, and widgetClass reports the simple class name of whichever widget is
        // enabled.
        return extensionGetter.getEnabledExtension(CommentWidget.class)
            .map(widget -> {
                Map<String, Object> status = new HashMap<>();
                boolean active = widget instanceof KnowSphereCommentWidget;
                status.put("active", active);
                status.put("widgetClass", widget.getClass().getSimpleName());
                return status;
            })
            .switchIfEmpty(extensionGetter.getEnabledExtensions(CommentWidget.class)
                .filter(KnowSphereCommentWidget.class::isInstance)
                .hasElements()
                .map(found -> {
                    // Fallback when no single widget is enabled: all enabled widgets are scanned,
                    // and hasElements always emits a boolean, so this branch always yields a map
                    // and widgetClass stays empty when nothing matches.
                    Map<String, Object> status = new HashMap<>();
                    status.put("active", found);
                    status.put("widgetClass", found ? "KnowSphereCommentWidget" : "");
                    return status;
                }))
            .defaultIfEmpty(Map.of("active", false, "widgetClass", ""))
            .flatMap(status -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(status));
    }

    /**
     * A request without a body is replaced by a fresh CommentBadgeResolveRequest so the zip still
     * fires; its items are passed to resolve exactly as constructed.
     */
    private Mono<ServerResponse> resolveCommentBadges(ServerRequest request) {
        return Mono.zip(
                request.bodyToMono(CommentBadgeResolver.CommentBadgeResolveRequest.class)
                    .defaultIfEmpty(new CommentBadgeResolver.CommentBadgeResolveRequest()),
                featureConfigService.getCommentBadgeConfig()
            )
            .flatMap(tuple -> commentBadgeResolver.resolve(tuple.getT2(), tuple.getT1().getItems())
                .map(badges -> {
                    // The same wrapping as the query variant, so both routes return one response
                    // shape.
                    CommentBadgeResolver.CommentBadgeResolveResponse response
                        = new CommentBadgeResolver.CommentBadgeResolveResponse();
                    response.setBadges(badges);
                    return response;
                }))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    /**
     * Each resourceName parameter becomes one item: blank values are skipped, others are trimmed,
     * and duplicates are kept. For example ?resourceName=%20a%20&resourceName=&resourceName=b
     * yields items "a" and "b". With no parameters the list is empty and resolve is still called.
     */
    private Mono<ServerResponse> resolveCommentBadgesByQuery(ServerRequest request) {
        List<CommentBadgeResolver.CommentBadgeResolveItem> items = new ArrayList<>();
        for (String resourceName : request.queryParams().getOrDefault("resourceName", List.of())) {
            if (resourceName == null || resourceName.trim().isEmpty()) {
                continue;
            }
            var item = new CommentBadgeResolver.CommentBadgeResolveItem();
            item.setResourceName(resourceName.trim());
            items.add(item);
        }
        // The item list is complete before the badge config is fetched, so the resolver receives
        // it in query order.
        return featureConfigService.getCommentBadgeConfig()
            .flatMap(config -> commentBadgeResolver.resolve(config, items)
                .map(badges -> {
                    CommentBadgeResolver.CommentBadgeResolveResponse response
                        = new CommentBadgeResolver.CommentBadgeResolveResponse();
                    response.setBadges(badges);
                    return response;
                }))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }
}
