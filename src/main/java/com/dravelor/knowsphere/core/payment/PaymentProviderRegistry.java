/*
 * Lists the payment methods a checkout can offer and resolves built-in providers by id. Built-in
 * entries come from the injected PaymentProvider beans, restricted to the ids in BUILTIN_ORDER and
 * kept only when the provider reports itself available. External entries come from
 * PaymentPluginAdapter, one per method that each enabled plugin supports. Both lists emit
 * PaymentMethodVo items tagged with providerType builtin or plugin.
 */
package com.dravelor.knowsphere.core.payment;

import com.dravelor.knowsphere.core.service.PaymentPluginAdapter;
import com.dravelor.knowsphere.core.vo.PaymentMethodVo;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
@RequiredArgsConstructor
public class PaymentProviderRegistry {
    /**
     * Only these ids are offered by listBuiltinProviders; a bean with another id can still be
     * found through getBuiltinProvider.
     */
    private static final List<String> BUILTIN_ORDER = List.of("alipay", "wechat");

    private final List<PaymentProvider> builtinProviders;
    private final PaymentPluginAdapter paymentPluginAdapter;

    public Flux<PaymentMethodVo> listBuiltinProviders() {
        // Indexes the providers by id; when two beans share an id, the merge function keeps the
        // first one seen.
        Map<String, PaymentProvider> providerMap = builtinProviders.stream()
            .collect(Collectors.toMap(PaymentProvider::getId, Function.identity(), (left, right) -> left));

        return Flux.fromIterable(BUILTIN_ORDER)
            .map(providerMap::get)
            .filter(provider -> provider != null)
            .flatMap(provider -> provider.isAvailable()
                .filter(Boolean.TRUE::equals)
                .map(ignore -> PaymentMethodVo.builder()
                    .id(provider.getId())
                    .name(provider.getDisplayName())
                    .description(provider.getDescription())
                    .icon(provider.getIcon())
                    .providerType("builtin")
                    .enabled(true)
                    .build()));
    }

    public Flux<PaymentMethodVo> listExternalPlugins() {
        return paymentPluginAdapter.listAvailablePlugins()
            .filter(PaymentPluginAdapter.PaymentPlugin::isEnabled)
            .sort(Comparator.comparing(PaymentPluginAdapter.PaymentPlugin::getDisplayName,
                Comparator.nullsLast(String::compareToIgnoreCase)))
            .flatMap(plugin -> Flux.fromIterable(plugin.getSupportedMethods())
                .map(method -> buildExternalMethod(plugin, method)));
    }

    /**
     * Matches any injected provider, available or not, and completes empty when no id matches.
     */
    public Mono<PaymentProvider> getBuiltinProvider(String providerId) {
        return Flux.fromIterable(builtinProviders)
            .filter(provider -> provider.getId().equals(providerId))
            .next();
    }

    /**
     * Completes empty rather than erroring when the provider is missing or its isAvailable yields
     * false or nothing.
     */
    public Mono<PaymentProvider> getAvailableBuiltinProvider(String providerId) {
        return getBuiltinProvider(providerId)
            .flatMap(provider -> provider.isAvailable()
                .filter(Boolean.TRUE::equals)
                .map(ignore -> provider));
    }

    public Mono<Boolean> isExternalPluginProvider(String providerId) {
        return paymentPluginAdapter.isPluginAvailable(providerId);
    }

    private PaymentMethodVo buildExternalMethod(PaymentPluginAdapter.PaymentPlugin plugin, String method) {
        // A null method becomes an empty id; otherwise the method is trimmed and lower-cased, so "
        // Alipay " becomes id alipay with the fixed Alipay name, while unrecognised methods take
        // the plugin display name.
        String normalizedMethod = method == null ? "" : method.trim().toLowerCase();
        String name = switch (normalizedMethod) {
            case "alipay" -> "支付宝支付";
            case "wechat" -> "微信支付";
            default -> plugin.getDisplayName();
        };
        // A null or blank display name selects a generic prefix instead of embedding the plugin
        // name.
        String descriptionPrefix = plugin.getDisplayName() == null || plugin.getDisplayName().isBlank()
            ? "由外部支付插件接管"
            : "由" + plugin.getDisplayName() + "接管";
        String description = switch (normalizedMethod) {
            case "alipay" -> descriptionPrefix + "的支付宝支付";
            case "wechat" -> descriptionPrefix + "的微信支付";
            default -> descriptionPrefix;
        };

        return PaymentMethodVo.builder()
            .id(normalizedMethod)
            .name(name)
            .description(description)
            .icon(plugin.getIcon())
            .providerType("plugin")
            .enabled(plugin.isEnabled())
            .build();
    }
}
