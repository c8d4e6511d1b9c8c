/*
 * Applies the post handler's paywall flow to single pages: settings first, then access and login
 * state in parallel, then either marker removal or a truncated preview plus an unlock widget. The
 * access target type is singlePage throughout. The settings holder is
 * PaywallContentHandler.PaywallSettings, reachable because both classes share a package. Errors in
 * the access path replace the page body with unavailable HTML.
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

import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.theme.ReactiveSinglePageContentHandler;

/**
 * 单页面访问控制内容处理器 (Core 版本).
 *
 * <p>实现 {@link ReactiveSinglePageContentHandler}, 在单页面内容渲染时执行访问控制逻辑.</p>
 *
 * @see PaywallContentHandler
 */
@Component
@Slf4j
@AllArgsConstructor
public class PaywallPageContentHandler implements ReactiveSinglePageContentHandler {

    /** 访问权限服务. */
    private final AccessService accessService;

    /** 功能配置服务. */
    private final FeatureConfigService featureConfigService;

    /**
     * 处理单页面内容, 注入访问控制逻辑.
     *
     * @param context 单页面内容上下文
     * @return 处理后的上下文
     */
    @Override
    public Mono<SinglePageContentContext> handle(SinglePageContentContext context) {
        // The page's metadata name is both the access-check key and the fallback purchase target.
        SinglePage page = context.getSinglePage();
        String pageName = page.getMetadata().getName();
        String content = context.getContent();

        // The settings defaults guarantee a value, so the access and login checks start for every
        // page and run concurrently through zip.
        return fetchPaywallSettings()
                .flatMap(settings -> Mono.zip(
                                resolveAccess(pageName),
                                isLoggedIn())
                        .flatMap(tuple -> {
                            AccessCheckVo accessResult = tuple.getT1();
                            boolean loggedIn = tuple.getT2();

                            // With access, the full body is kept and only the paywall markers are
                            // removed.
                            if (accessResult.isHasAccess()) {
                                context.setContent(PaywallUtils.removePaywallMarkers(content));
                                return Mono.just(context);
                            }

                            // Truncation is given the access result, the manual-marker switch and
                            // the preview ratio, which defaults to 30.
                            String truncated = PaywallUtils.truncateContent(
                                    content, accessResult, settings.allowManualMarker, settings.defaultPreviewRatio
                            );

                            // Without a purchase target in the result, the widget offers this page
                            // under the type singlePage.
                            String contentType = accessResult.getPurchaseTargetType() != null
                                    ? accessResult.getPurchaseTargetType()
                                    : "singlePage";
                            String contentName = accessResult.getPurchaseTargetName() != null
                                    ? accessResult.getPurchaseTargetName()
                                    : pageName;
                            String paywallHtml;
                            // Only the scheduled branch receives customTexts; the standard widget
                            // depends on loggedIn instead.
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

                            // The context is changed in place, and the same object is emitted.
                            context.setContent(truncated + paywallHtml);
                            return Mono.just(context);
                        }))
                .defaultIfEmpty(context)
                .onErrorResume(e -> {
                    // Failure closes the page: the content becomes unavailable HTML, and the error
                    // is logged, not propagated.
                    log.warn("页面访问控制处理失败，已按失败关闭处理: page={}", pageName, e);
                    context.setContent(PaywallUtils.buildUnavailableHtml("singlePage", pageName));
                    return Mono.just(context);
                });
    }

    private Mono<AccessCheckVo> resolveAccess(String pageName) {
        // checkAccess with a null username is called when the chain is built, but it is subscribed
        // only if currentUsername is empty, giving an anonymous check.
        return ReactiveAuthUtils.currentUsername()
                .flatMap(username -> accessService.checkAccess(username, "singlePage", pageName))
                .switchIfEmpty(accessService.checkAccess(null, "singlePage", pageName));
    }

    private Mono<Boolean> isLoggedIn() {
        return ReactiveAuthUtils.isLoggedIn();
    }

    private Mono<PaywallContentHandler.PaywallSettings> fetchPaywallSettings() {
        // Missing fields fall back to true and 30, matching the shared field initialisers; an
        // empty or failing config read gives a fresh default settings object.
        return featureConfigService.getPaywallConfig()
                .map(config -> {
                    PaywallContentHandler.PaywallSettings s = new PaywallContentHandler.PaywallSettings();
                    s.allowManualMarker = config.getAllowManualMarker() != null
                            ? config.getAllowManualMarker()
                            : true;
                    s.defaultPreviewRatio = config.getDefaultPreviewRatio() != null
                            ? config.getDefaultPreviewRatio()
                            : 30;
                    log.debug("访问控制设置: allowManualMarker={}, defaultPreviewRatio={}",
                            s.allowManualMarker, s.defaultPreviewRatio);
                    // Only non-blank texts are stored, under the keys paid, membership, login,
                    // password and comment.
                    Map<String, String> texts = new HashMap<>();
                    putIfPresent(texts, "paid", config.getPaywallTextPaid());
                    putIfPresent(texts, "membership", config.getPaywallTextMembership());
                    putIfPresent(texts, "login", config.getPaywallTextLogin());
                    putIfPresent(texts, "password", config.getPaywallTextPassword());
                    putIfPresent(texts, "comment", config.getPaywallTextComment());
                    s.customTexts = texts;
                    return s;
                })
                .defaultIfEmpty(new PaywallContentHandler.PaywallSettings())
                .onErrorResume(e -> {
                    log.warn("读取访问控制设置失败，使用默认值", e);
                    return Mono.just(new PaywallContentHandler.PaywallSettings());
                });
    }

    private void putIfPresent(Map<String, String> map, String key, String value) {
        // Blank covers whitespace-only strings as well as empty ones.
        if (value != null && !value.isBlank()) {
            map.put(key, value);
        }
    }
}
