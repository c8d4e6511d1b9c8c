/*
 * Rewrites a post's rendered HTML according to access. It loads the paywall settings, then checks
 * access for the current or anonymous user and the login state together. It then either strips the
 * paywall markers or replaces the body with a truncated preview plus an unlock widget built by
 * PaywallUtils. Problems reading the settings fall back to defaults, while any error in the access
 * path replaces the whole body with unavailable HTML. The settings holder defined here is also
 * used by the single-page handler.
 */
package com.dravelor.knowsphere.core.handler;

import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.util.ReactiveAuthUtils;
import com.dravelor.knowsphere.core.vo.AccessCheckVo;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.theme.ReactivePostContentHandler;

/**
 * 文章访问控制内容处理器 (Core 版本).
 *
 * <p>实现 {@link ReactivePostContentHandler} , 在文章内容渲染时执行以下逻辑:</p>
 * <ol>
 *   <li>读取访问控制设置</li>
 *   <li>检查访问权限</li>
 *   <li>无权限时: 截断内容 + 注入对应购买/解锁组件</li>
 *   <li>有权限时: 移除标记标签, 返回完整内容</li>
 * </ol>
 */
@Component
@Slf4j
@AllArgsConstructor
public class PaywallContentHandler implements ReactivePostContentHandler {

    /** 文章访问权限服务. */
    private final AccessService accessService;

    /** 功能配置服务. */
    private final FeatureConfigService featureConfigService;

    /**
     * 处理文章内容, 注入访问控制逻辑.
     *
     * @param context 文章内容上下文
     * @return 处理后的上下文 (包含截断内容 + 购买组件)
     */
    @Override
    public Mono<PostContentContext> handle(PostContentContext context) {
        // The post's metadata name identifies it to the access service and is the fallback
        // purchase target.
        Post post = context.getPost();
        String postName = post.getMetadata().getName();
        String content = context.getContent();

        // fetchPaywallSettings always emits a value, because its own empty and error cases turn
        // into defaults, so this flatMap runs for every request.
        return fetchPaywallSettings().flatMap(settings ->
            // 并行获取: 访问权限 + 登录状态
            Mono.zip(
                        resolveAccess(postName),
                        isLoggedIn()
                    )
                    .flatMap(tuple -> {
                        AccessCheckVo accessResult = tuple.getT1();
                        boolean loggedIn = tuple.getT2();

                        // ── 有权限: 完整显示, 仅移除标记 ──
                        if (accessResult.isHasAccess()) {
                            // The context is changed in place and returned; no copy is made.
                            context.setContent(PaywallUtils.removePaywallMarkers(content));
                            return Mono.just(context);
                        }

                        // ── 无权限: 截断 + 购买组件 ──
                        String truncated = PaywallUtils.truncateContent(
                                content,
                                accessResult,
                                settings.allowManualMarker,
                                settings.defaultPreviewRatio
                        );

                        // When the access result names no purchase target, the widget offers the
                        // post itself; otherwise it points at the target the result names, which
                        // need not be this post.
                        String contentType = accessResult.getPurchaseTargetType() != null
                                ? accessResult.getPurchaseTargetType()
                                : "post";
                        String contentName = accessResult.getPurchaseTargetName() != null
                                ? accessResult.getPurchaseTargetName()
                                : postName;
                        String paywallHtml;
                        // Scheduled unlock methods get a widget that receives the admin's custom
                        // texts; every other case gets the standard widget, which depends on the
                        // login flag and is not given customTexts.
                        if (PaywallUtils.isScheduledType(accessResult.getUnlockMethods())) {
                            paywallHtml = PaywallUtils.buildScheduledHtml(
                                    contentType,
                                    contentName,
                                    accessResult.getUnlockMethods(),
                                    settings.customTexts);
                        } else {
                            paywallHtml = PaywallUtils.buildPaywallHtml(
                                    accessResult.getUnlockMethods(),
                                    contentType,
                                    contentName,
                                    loggedIn
                            );
                        }

                        // The body becomes the truncated preview followed directly by the widget
                        // HTML; the truncation used the manual-marker switch and the preview ratio
                        // from settings.
                        context.setContent(truncated + paywallHtml);
                        return Mono.just(context);
                    }))
            .defaultIfEmpty(context)
            // 安全失败: 失败时按"关闭"处理, 绝不降级为"放行完整内容"; 异常不上抛.
            .onErrorResume(e -> {
                // Errors from the access check, the login check or the HTML building land here.
                // The body is swapped for unavailable HTML instead of the full content, and the
                // Mono completes normally so rendering continues.
                log.warn("文章访问控制处理失败，已按失败关闭处理: post={}", postName, e);
                context.setContent(PaywallUtils.buildUnavailableHtml("post", postName));
                return Mono.just(context);
            });
    }

    /**
     * 解析访问权限: 优先使用当前登录用户身份, 未登录/无法识别时按游客判定.
     *
     * @param postName 文章名称
     * @return 访问检查结果
     */
    private Mono<AccessCheckVo> resolveAccess(String postName) {
        // Both checkAccess calls are made when the chain is assembled, because switchIfEmpty takes
        // an already built Mono; the anonymous one, with a null username, is subscribed only when
        // no username is present.
        return ReactiveAuthUtils.currentUsername()
                .flatMap(username -> accessService.checkAccess(username, "post", postName))
                .switchIfEmpty(accessService.checkAccess(null, "post", postName));
    }

    /**
     * 检测当前请求是否已登录 (用于选择锁态组件).
     *
     * @return 已登录返回 true
     */
    private Mono<Boolean> isLoggedIn() {
        return ReactiveAuthUtils.isLoggedIn();
    }

    /**
     * 从功能配置中心读取访问控制设置.
     *
     * <p>返回手动标记开关、默认预览比例，
     * 以及五种锁态组件的自定义文案。
     * 配置为空或读取失败时返回默认值.</p>
     *
     * @return 设置参数 {@link PaywallSettings}
     */
    private Mono<PaywallSettings> fetchPaywallSettings() {
        // The defaults true and 30 match the PaywallSettings field initialisers, so a missing
        // field, an empty config and a read error all lead to the same values.
        return featureConfigService.getPaywallConfig()
                .map(config -> {
                    PaywallSettings s = new PaywallSettings();
                    s.allowManualMarker = config.getAllowManualMarker() != null
                            ? config.getAllowManualMarker()
                            : true;
                    s.defaultPreviewRatio = config.getDefaultPreviewRatio() != null
                            ? config.getDefaultPreviewRatio()
                            : 30;
                    log.debug("访问控制设置: allowManualMarker={}, defaultPreviewRatio={}",
                            s.allowManualMarker, s.defaultPreviewRatio);
                    // Custom texts are keyed paid, membership, login, password and comment; blank
                    // or null entries are left out, so the map holds only the texts an admin
                    // filled in.
                    Map<String, String> texts = new HashMap<>();
                    putIfPresent(texts, "paid", config.getPaywallTextPaid());
                    putIfPresent(texts, "membership", config.getPaywallTextMembership());
                    putIfPresent(texts, "login", config.getPaywallTextLogin());
                    putIfPresent(texts, "password", config.getPaywallTextPassword());
                    putIfPresent(texts, "comment", config.getPaywallTextComment());
                    s.customTexts = texts;
                    return s;
                })
                .defaultIfEmpty(new PaywallSettings())
                .onErrorResume(e -> {
                    log.warn("读取访问控制设置失败，使用默认值", e);
                    return Mono.just(new PaywallSettings());
                });
    }

    /**
     * 将 value 放入 map, 当 value 非空白时.
     *
     * @param map   自定义文案映射
     * @param key   锁态键
     * @param value 自定义文案 (为 null 或空白时跳过)
     */
    private void putIfPresent(Map<String, String> map, String key, String value) {
        if (value != null && !value.isBlank()) {
            map.put(key, value);
        }
    }

    /** 访问控制运行时设置, 封装从功能配置中心读取的参数. */
    static class PaywallSettings {
        /** 是否允许手动标记解析 */
        boolean allowManualMarker = true;
        /** 默认预览比例 (百分比) */
        int defaultPreviewRatio = 30;
        /** 各锁态自定义文案覆盖; key 为锁态类型, value 为管理员自定义文案 */
        Map<String, String> customTexts = Map.of();
    }
}
