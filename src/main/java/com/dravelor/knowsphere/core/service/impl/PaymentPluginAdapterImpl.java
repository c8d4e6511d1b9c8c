/*
 * Connects order payment to an external payment provider that this code reaches only through
 * reflection: a Spring bean named paymentAutoProvider, plus request, result and enum classes
 * loaded by name when they are used. Availability comes from plugin extension records (enabled and
 * STARTED) and, for the core plugin, from a merchant config read reflectively through a
 * cache-manager bean. Initiate, query and close share one path: check the plugin name, fetch the
 * provider bean, fill a request object through reflective setters, invoke a provider method that
 * returns a Mono, then map the reflective result into view objects. Callbacks and refunds always
 * fail with IllegalStateException.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.payment.LywqChannelSelector;
import com.dravelor.knowsphere.core.payment.PaymentCallbackRequest;
import com.dravelor.knowsphere.core.payment.PaymentCallbackResult;
import com.dravelor.knowsphere.core.payment.PaymentQrCode;
import com.dravelor.knowsphere.core.payment.PaymentRequestContext;
import com.dravelor.knowsphere.core.service.PaymentPluginAdapter;
import com.dravelor.knowsphere.core.vo.PaymentInitVo;
import com.dravelor.knowsphere.core.vo.PaymentStatusVo;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 支付插件适配实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PaymentPluginAdapterImpl implements PaymentPluginAdapter {

    private static final String PAYMENT_PLUGIN_ID = "PluginPayment";
    private static final String PAYMENT_PLUGIN_NAME = "lywq支付插件";
    private static final String CORE_PLUGIN_ID = "LywqPluginCore";
    private static final String CORE_PAYMENT_NAME = "lywq 商户支付";
    private static final String CORE_CONFIG_MAP_NAME = "lywq-plugin-core-config";
    /**
     * Classes named by these constants are resolved with Class.forName at each use, so a missing
     * class surfaces as an IllegalStateException only on the path that needs it.
     */
    private static final String PAYMENT_CORE_SETTING_CLASS =
            "site.muyin.core.setting.PaymentCoreSetting";
    /**
     * Serves both as accepted plugin-name aliases in isSupportedPluginName and as the
     * supportedMethods list on every descriptor built here.
     */
    private static final List<String> SUPPORTED_METHODS = List.of("alipay", "wechat");
    private static final String PLATFORM = "KNOWSPHERE";
    /**
     * When no bean has this name, getPaymentAutoProvider returns null and requireAutoProvider
     * turns that into an error signal.
     */
    private static final String PAYMENT_AUTO_PROVIDER_BEAN = "paymentAutoProvider";
    private static final String PAYMENT_REQUEST_CLASS =
            "site.muyin.core.payment.model.PaymentRequest";
    private static final String PAYMENT_RESULT_CLASS =
            "site.muyin.core.payment.model.PaymentResult";
    private static final String PAYMENT_CHANNEL_CLASS =
            "site.muyin.core.payment.enums.PaymentChannel";
    private static final String PAYMENT_STATUS_CLASS =
            "site.muyin.core.payment.enums.PaymentStatus";
    private static final String PAYMENT_CHANNEL_TYPE_CLASS =
            "site.muyin.core.payment.enums.PaymentType";

    /**
     * Used to test bean existence with containsBean before getBean, so an absent optional bean
     * yields null or false instead of an exception.
     */
    private final ApplicationContext applicationContext;
    private final ReactiveExtensionClient reactiveExtensionClient;

    @Override
    public Flux<PaymentPlugin> listAvailablePlugins() {
        // Emits at most one descriptor. The core merchant payment wins when its plugin is started
        // and its config is complete; otherwise PluginPayment is listed only when that plugin is
        // started and the provider bean exists; otherwise the result is empty. The sort is by
        // display name, case-insensitive, with nulls last.
        return merchantPaymentAvailable().flatMapMany(available -> {
            if (Boolean.TRUE.equals(available)) {
                return Flux.just(buildPaymentPlugin(CORE_PLUGIN_ID, CORE_PAYMENT_NAME,
                        "通过 Lywq核心插件配置的商户支付接口接入支付能力"));
            }
            return pluginPaymentAvailable()
                    .filter(Boolean.TRUE::equals)
                    .map(ignore -> buildPaymentPlugin(PAYMENT_PLUGIN_ID, PAYMENT_PLUGIN_NAME,
                            "通过 PluginPayment 接入支付能力"));
        }).sort(java.util.Comparator.comparing(PaymentPlugin::getDisplayName,
                java.util.Comparator.nullsLast(String::compareToIgnoreCase)));
    }

    @Override
    public Mono<Boolean> isPluginAvailable(String pluginName) {
        // Unsupported or blank names return false without querying plugin records.
        if (!isSupportedPluginName(pluginName)) {
            return Mono.just(false);
        }
        // True when a listed plugin matches by name ignoring case, when "payment-auto" is asked
        // and the core plugin is listed, or when the trimmed, lowercased name is alipay or wechat
        // and any plugin is listed. Example: " WeChat " becomes wechat and yields true as soon as
        // either descriptor is emitted.
        return listAvailablePlugins()
                .any(plugin -> plugin.getName().equalsIgnoreCase(pluginName)
                        || ("payment-auto".equalsIgnoreCase(pluginName)
                        && CORE_PLUGIN_ID.equalsIgnoreCase(plugin.getName()))
                        || SUPPORTED_METHODS.contains(pluginName.trim().toLowerCase(
                                Locale.ROOT)));
    }

    @Override
    public Mono<PaymentInitVo> initiatePayment(String pluginName, Order order,
            PaymentRequestContext context) {
        // Steps run in order: validate the name and get the bean, pick a channel enum, build the
        // request with that channel, call initiatePayment, then convert the result. Reflective
        // exceptions thrown inside these lambdas reach the subscriber as error signals.
        return requireAutoProvider(pluginName)
                .flatMap(provider -> resolveEnabledChannel(provider, pluginName, context)
                        .flatMap(channel -> invokeMono(provider, "initiatePayment",
                                buildInitiateRequest(channel, order, context))))
                .flatMap(result -> toInitResult(result, order, pluginName));
    }

    @Override
    public Mono<PaymentCallbackResult> handleCallback(String pluginName,
            PaymentCallbackRequest request) {
        // Always fails; no callback path exists for external providers here.
        return Mono.error(new IllegalStateException("外部支付插件当前不支持回调处理"));
    }

    @Override
    public Mono<PaymentStatusVo> queryPaymentStatus(String pluginName, Order order) {
        // The plugin name doubles as the payment method, so "alipay" queries with channel
        // FAST_INSTANT_TRADE_PAY, while a name such as "payment-auto" maps to UNKNOWN.
        return requireAutoProvider(pluginName)
                .flatMap(provider -> invokeMono(provider, "queryPaymentByOrderIdAndPlatform",
                        buildQueryRequest(order, pluginName)))
                .map(result -> toStatusVo(result, order, pluginName));
    }

    @Override
    public Mono<Void> refund(String pluginName, Order order, BigDecimal refundAmount) {
        // Always fails; refunds must be handled outside this adapter.
        return Mono.error(new IllegalStateException("外部支付插件当前不支持自动退款"));
    }

    @Override
    public Mono<Void> closePayment(String pluginName, Order order) {
        // Completes empty only when the provider response code is 200; any other code becomes an
        // error carrying the provider message.
        return requireAutoProvider(pluginName)
                .flatMap(provider -> invokeMono(provider, "closePayment",
                        buildCloseRequest(order, pluginName)))
                .flatMap(this::ensureCloseSucceeded)
                .then();
    }

    /**
     * The name check runs before the bean lookup, so an unsupported name fails with
     * IllegalArgumentException even when a provider exists.
     */
    private Mono<Object> requireAutoProvider(String pluginName) {
        if (!isSupportedPluginName(pluginName)) {
            return Mono.error(
                    new IllegalArgumentException("外部支付不支持此支付方式: " + pluginName));
        }
        return Mono.justOrEmpty(getPaymentAutoProvider())
            .switchIfEmpty(Mono.error(new IllegalStateException("未检测到可用的外部支付提供方")));
    }

    /**
     * Checking containsBean first keeps getBean from throwing for a missing bean.
     */
    private Object getPaymentAutoProvider() {
        if (!applicationContext.containsBean(PAYMENT_AUTO_PROVIDER_BEAN)) {
            return null;
        }
        return applicationContext.getBean(PAYMENT_AUTO_PROVIDER_BEAN);
    }

    /**
     * Method aliases and "payment-auto" are compared after trim and lowercase, but the plugin IDs
     * only ignoring case, without trimming. Example: " alipay" is accepted, while " PluginPayment"
     * is rejected because of its leading space.
     */
    private boolean isSupportedPluginName(String pluginName) {
        if (!StringUtils.hasText(pluginName)) {
            return false;
        }
        String normalized = pluginName.trim().toLowerCase(Locale.ROOT);
        return SUPPORTED_METHODS.contains(normalized)
                || "payment-auto".equals(normalized)
            || PAYMENT_PLUGIN_ID.equalsIgnoreCase(pluginName)
            || CORE_PLUGIN_ID.equalsIgnoreCase(pluginName);
    }

    /**
     * Each descriptor is enabled, has an empty icon, and shares the immutable SUPPORTED_METHODS
     * list.
     */
    private PaymentPlugin buildPaymentPlugin(String id, String displayName, String description) {
        PaymentPlugin plugin = new PaymentPlugin();
        plugin.setName(id);
        plugin.setDisplayName(displayName);
        plugin.setDescription(description);
        plugin.setIcon("");
        plugin.setEnabled(true);
        plugin.setSupportedMethods(SUPPORTED_METHODS);
        return plugin;
    }

    private Mono<Boolean> pluginPaymentAvailable() {
        // The bean lookup runs only when the plugin is started, because && short-circuits.
        return isPluginStarted(PAYMENT_PLUGIN_ID)
                .map(started -> started && getPaymentAutoProvider() != null);
    }

    private Mono<Boolean> merchantPaymentAvailable() {
        // The merchant config is read only when the core plugin is started.
        return isPluginStarted(CORE_PLUGIN_ID)
                .flatMap(started -> started ? hasMerchantPaymentConfig() : Mono.just(false));
    }

    /**
     * The spec must mark the plugin enabled; then either the status phase or, as a fallback, the
     * last probe state must be STARTED. A missing record or any lookup error yields false.
     */
    private Mono<Boolean> isPluginStarted(String pluginName) {
        return reactiveExtensionClient.get(Plugin.class, pluginName)
                .map(plugin -> {
                    if (plugin.getSpec() == null || !Boolean.TRUE.equals(
                            plugin.getSpec().getEnabled())) {
                        return false;
                    }
                    if (plugin.getStatus() != null && plugin.getStatus().getPhase() != null
                            && "STARTED".equals(plugin.getStatus().getPhase().name())) {
                        return true;
                    }
                    return plugin.getStatus() != null
                            && plugin.getStatus().getLastProbeState() != null
                            && "STARTED".equals(plugin.getStatus().getLastProbeState().name());
                })
                .defaultIfEmpty(false)
                .onErrorReturn(false);
    }

    /**
     * Without the cache-manager bean there is no config source, so the answer is false.
     */
    private Mono<Boolean> hasMerchantPaymentConfig() {
        if (!applicationContext.containsBean("lywqPaymentCacheManager")) {
            return Mono.just(false);
        }
        try {
            Class<?> settingClass = loadClass(PAYMENT_CORE_SETTING_CLASS);
            Object cacheManager = applicationContext.getBean("lywqPaymentCacheManager");
            // Calls getAsyncConfig(pluginId, configMapName, settingClass) reflectively; only a
            // Mono result is used, and anything else falls through to false.
            Object result = cacheManager.getClass()
                    .getMethod("getAsyncConfig", String.class, String.class, Class.class)
                    .invoke(cacheManager, CORE_PLUGIN_ID, CORE_CONFIG_MAP_NAME, settingClass);
            if (result instanceof Mono<?> configMono) {
                // An empty config or an error inside the Mono, including a missing getter on the
                // config, both become false.
                return configMono.map(this::isMerchantPaymentConfigComplete)
                        .defaultIfEmpty(false)
                        .onErrorReturn(false);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.debug("读取 Lywq核心插件支付配置失败", e);
        }
        return Mono.just(false);
    }

    /**
     * Complete means remotePayEnable is Boolean TRUE and both the API URL and the token are
     * non-blank strings. A null or non-String value fails the instanceof pattern.
     */
    private boolean isMerchantPaymentConfigComplete(Object config) {
        Object remotePayEnable = invokeGetter(config, "getRemotePayEnable");
        Object payApiUrl = invokeGetter(config, "getPayApiUrl");
        Object payApiToken = invokeGetter(config, "getPayApiToken");
        return Boolean.TRUE.equals(remotePayEnable)
                && payApiUrl instanceof String url && StringUtils.hasText(url)
                && payApiToken instanceof String token && StringUtils.hasText(token);
    }

    /**
     * The channel enum comes from resolveEnabledChannel; the payment type is derived by calling
     * the channel class's static getPaymentType on it. With a null context, client IP and return
     * URL are null and the user ID comes from the order. The notify URL is set to null explicitly.
     */
    private Object buildInitiateRequest(Object paymentChannel, Order order,
            PaymentRequestContext context) {
        Object request = newInstance(PAYMENT_REQUEST_CLASS);
        invokeSetter(request, "setAmount", BigDecimal.class, order.getSpec().getPaidAmount());
        invokeSetter(request, "setSubject", String.class, resolveSubject(order));
        invokeSetter(request, "setBody", String.class, resolveBody(order));
        invokeSetter(request, "setOrderId", String.class, order.getSpec().getOrderNo());
        invokeSetter(request, "setPaymentChannel",
                loadClass(PAYMENT_CHANNEL_CLASS), paymentChannel);
        invokeSetter(request, "setPaymentType", loadClass(PAYMENT_CHANNEL_TYPE_CLASS),
                invokeStatic(PAYMENT_CHANNEL_CLASS, "getPaymentType",
                        new Class[] {loadClass(PAYMENT_CHANNEL_CLASS)}, paymentChannel));
        invokeSetter(request, "setUserId", String.class, resolveUserId(order, context));
        invokeSetter(request, "setClientIp", String.class,
                context != null ? context.getClientIp() : null);
        invokeSetter(request, "setPlatform", String.class, PLATFORM);
        invokeSetter(request, "setReturnUrl", String.class,
                context != null ? context.getReturnUrl() : null);
        invokeSetter(request, "setNotifyUrl", String.class, null);
        return request;
    }

    /**
     * The channel is set only for a non-blank method; otherwise the request carries just payment
     * ID, order ID and platform.
     */
    private Object buildQueryRequest(Order order, String paymentMethod) {
        Object request = newInstance(PAYMENT_REQUEST_CLASS);
        invokeSetter(request, "setPaymentId", String.class, order.getSpec().getPaymentNo());
        invokeSetter(request, "setOrderId", String.class, order.getSpec().getOrderNo());
        if (StringUtils.hasText(paymentMethod)) {
            invokeSetter(request, "setPaymentChannel",
                    loadClass(PAYMENT_CHANNEL_CLASS), resolveQueryChannel(paymentMethod));
        }
        invokeSetter(request, "setPlatform", String.class, PLATFORM);
        return request;
    }

    private Object buildCloseRequest(Order order, String paymentMethod) {
        // Reuses the query request, then replaces the payment ID with the order number when the
        // order has no payment number.
        Object request = buildQueryRequest(order, paymentMethod);
        invokeSetter(request, "setPaymentId", String.class,
                StringUtils.hasText(order.getSpec().getPaymentNo())
                        ? order.getSpec().getPaymentNo()
                        : order.getSpec().getOrderNo());
        return request;
    }

    private Mono<PaymentInitVo> toInitResult(Object result, Order order, String paymentMethod) {
        // A missing response or code counts as 500, so anything but 200 fails. The provider's msg
        // becomes the error text, or a default message when the response is absent.
        Object response = invokeGetter(result, "getResponse");
        Integer code = response != null ? (Integer) invokeGetter(response, "code") : null;
        int responseCode = code != null ? code : HttpStatus.INTERNAL_SERVER_ERROR.value();
        if (responseCode != HttpStatus.OK.value()) {
            String msg = response != null ? (String) invokeGetter(response, "msg") : "外部支付发起失败";
            return Mono.error(new IllegalStateException(msg));
        }

        PaymentInitVo vo = new PaymentInitVo();
        vo.setOrderNo(order.getSpec().getOrderNo());
        // Falls back to the order's paid amount when the provider returns none.
        BigDecimal amount = (BigDecimal) invokeGetter(result, "getAmount");
        vo.setAmount(amount != null ? amount : order.getSpec().getPaidAmount());
        // Method and channel both hold the normalized plugin name, for example "Alipay " becomes
        // "alipay".
        vo.setPaymentMethod(normalizeMethod(paymentMethod));
        vo.setPaymentChannel(normalizeMethod(paymentMethod));
        vo.setPhase(mapPhase(invokeGetter(result, "getStatus")));
        vo.setPaymentUrl((String) invokeGetter(result, "getPaymentUrl"));
        // qrCode holds only non-image text. The image parameter takes the first image-form value
        // among content, URL, then an image rendered from that text. Example: content is a PNG
        // data URI and the URL is plain text, so qrCode is the URL and the image is the content.
        vo.setQrCode(resolveQrCode(result));
        Object qrCode = invokeGetter(result, "getQrCode");
        if (qrCode != null) {
            String content = (String) invokeGetter(qrCode, "qrCodeContent");
            String url = (String) invokeGetter(qrCode, "qrCodeUrl");
            String imageUrl = qrImage(content);
            if (imageUrl == null) {
                imageUrl = qrImage(url);
            }
            if (imageUrl == null && StringUtils.hasText(vo.getQrCode())) {
                imageUrl = PaymentQrCode.image(vo.getQrCode());
            }
            if (imageUrl != null) {
                vo.setPaymentParams(Map.of("qrCodeImageUrl", imageUrl));
            }
        }
        // Expiry is sent as epoch milliseconds, or null when the order has none.
        vo.setExpireAt(order.getSpec().getExpiredAt() != null
                ? order.getSpec().getExpiredAt().toEpochMilli()
                : null);
        return Mono.just(vo);
    }

    private PaymentStatusVo toStatusVo(Object result, Order order, String paymentMethod) {
        PaymentStatusVo statusVo = new PaymentStatusVo();
        // The gateway's order ID is preferred when non-blank; otherwise the local order number is
        // used.
        String resultOrderId = (String) invokeGetter(result, "getOrderId");
        statusVo.setOrderNo(StringUtils.hasText(resultOrderId)
                ? resultOrderId : order.getSpec().getOrderNo());
        // The local order phase wins whenever the order has a status; the gateway status is mapped
        // only when it does not.
        statusVo.setPhase(order.getStatus() != null
                ? order.getStatus().getPhase()
                : mapPhase(invokeGetter(result, "getStatus")));
        statusVo.setPaymentChannel(normalizeMethod(paymentMethod));
        // Payment number precedence: gateway trade number, then gateway payment ID, then the
        // order's stored payment number.
        statusVo.setPaymentNo(firstNonBlank(
                (String) invokeGetter(result, "getTradeNo"),
                (String) invokeGetter(result, "getPaymentId"),
                order.getSpec().getPaymentNo()
        ));
        // The paid time is the gateway payment-time string, else the order's paidAt Instant in its
        // toString form, else null.
        statusVo.setPaidAt(firstNonBlank(
                (String) invokeGetter(result, "getPaymentTime"),
                order.getStatus() != null && order.getStatus().getPaidAt() != null
                        ? order.getStatus().getPaidAt().toString() : null
        ));
        statusVo.setGatewayStatus(mapGatewayStatus(result));
        return statusVo;
    }

    private Mono<Void> ensureCloseSucceeded(Object result) {
        // Uses the same 200 check as toInitResult, with a close-specific default message.
        Object response = invokeGetter(result, "getResponse");
        Integer code = response != null ? (Integer) invokeGetter(response, "code") : null;
        int responseCode = code != null ? code : HttpStatus.INTERNAL_SERVER_ERROR.value();
        if (responseCode != HttpStatus.OK.value()) {
            String msg = response != null ? (String) invokeGetter(response, "msg") : "关闭外部支付订单失败";
            return Mono.error(new IllegalStateException(msg));
        }
        return Mono.empty();
    }

    private Mono<Object> resolveEnabledChannel(Object provider, String method,
            PaymentRequestContext context) {
        // A null context counts as not mobile.
        boolean mobile = context != null && context.isMobileScene();
        try {
            // Probing for supportedPaymentChannels(request) decides whether channel options can be
            // fetched. Without that method, the selector gets a null option list and picks from
            // method and mobile flag alone.
            provider.getClass().getMethod("supportedPaymentChannels",
                    loadClass(PAYMENT_REQUEST_CLASS));
        } catch (NoSuchMethodException ignored) {
            return Mono.just(paymentChannelEnum(LywqChannelSelector.select(
                    normalizeMethod(method), mobile, null)));
        }

        // The options request carries only the platform. An empty reply or a non-List reply
        // becomes an error; each option contributes its getValue string to the selector.
        Object request = newInstance(PAYMENT_REQUEST_CLASS);
        invokeSetter(request, "setPlatform", String.class, PLATFORM);
        return invokeMono(provider, "supportedPaymentChannels", request)
            .switchIfEmpty(Mono.error(new IllegalStateException("无法获取商户支付渠道")))
                .map(result -> {
                    if (result instanceof List<?> options) {
                        List<String> values = options.stream()
                                .map(option -> (String) invokeGetter(option, "getValue"))
                                .toList();
                        return paymentChannelEnum(LywqChannelSelector.select(
                                normalizeMethod(method), mobile, values));
                    }
                    throw new IllegalStateException("商户支付渠道响应格式不正确");
                });
    }

    private Object resolveQueryChannel(String paymentMethod) {
        // A fixed mapping used only for queries and closes; any method other than alipay or wechat
        // maps to the UNKNOWN channel.
        return switch (normalizeMethod(paymentMethod)) {
            case "alipay" -> paymentChannelEnum("FAST_INSTANT_TRADE_PAY");
            case "wechat" -> paymentChannelEnum("WECHATPAY_NATIVE");
            default -> paymentChannelEnum("UNKNOWN");
        };
    }

    private String resolveSubject(Order order) {
        // A blank product title falls back to a fixed subject.
        return StringUtils.hasText(order.getSpec().getProductTitle())
                ? order.getSpec().getProductTitle()
                : "KnowSphere 知识付费订单";
    }

    private String resolveBody(Order order) {
        // The body is always the subject with a purchase prefix.
        return "购买内容：" + resolveSubject(order);
    }

    private String resolveUserId(Order order, PaymentRequestContext context) {
        // A non-blank username from the request context takes precedence over the order's
        // username.
        if (context != null && StringUtils.hasText(context.getUsername())) {
            return context.getUsername();
        }
        return order.getSpec().getUsername();
    }

    private String resolveQrCode(Object result) {
        Object qrCode = invokeGetter(result, "getQrCode");
        if (qrCode == null) {
            return null;
        }
        String content = (String) invokeGetter(qrCode, "qrCodeContent");
        String url = (String) invokeGetter(qrCode, "qrCodeUrl");
        // Content is preferred over URL, but only values that qrImage does not treat as images
        // qualify; null when both are images or blank.
        return firstNonBlank(
                content != null && qrImage(content) == null ? content : null,
                url != null && qrImage(url) == null ? url : null
        );
    }

    private String qrImage(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        // A full PNG data URI is returned as is; a bare value with the base64 prefix below gets
        // the data URI prefix; anything else returns null, meaning "not an image".
        if (value.startsWith("data:image/png;base64,")) {
            return value;
        }
        if (value.startsWith("iVBORw0KGgo")) {
            return "data:image/png;base64," + value;
        }
        return null;
    }

    private String mapPhase(Object status) {
        if (status == null) {
            return "pending";
        }
        // Non-enum statuses use String.valueOf. SUCCESS maps to paid, FAILED to failed, and every
        // other name to pending.
        String enumName = invokeEnumName(status);
        return switch (enumName) {
            case "SUCCESS" -> "paid";
            case "FAILED" -> "failed";
            default -> "pending";
        };
    }

    private String mapGatewayStatus(Object result) {
        Object status = invokeGetter(result, "getStatus");
        // Prefers the status getValue as a string, then the enum name, then the response msg, then
        // UNKNOWN. A status without a public getValue method throws IllegalStateException.
        if (status != null) {
            Object value = invokeGetter(status, "getValue");
            return value != null ? value.toString() : invokeEnumName(status);
        }
        Object response = invokeGetter(result, "getResponse");
        if (response != null) {
            String msg = (String) invokeGetter(response, "msg");
            return StringUtils.hasText(msg) ? msg : "UNKNOWN";
        }
        return "UNKNOWN";
    }

    private String normalizeMethod(String paymentMethod) {
        // Blank input becomes "", which the switch in resolveQueryChannel sends to the default
        // branch.
        if (!StringUtils.hasText(paymentMethod)) {
            return "";
        }
        return paymentMethod.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the first argument with text, else null.
     */
    private String firstNonBlank(String... values) {
        for (String value : values) {
            if (StringUtils.hasText(value)) {
                return value;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Mono<Object> invokeMono(Object target, String methodName, Object arg) {
        try {
            return (Mono<Object>) target.getClass().getMethod(methodName, arg.getClass())
                    .invoke(target, arg);
        } catch (NoSuchMethodException e) {
            try {
                Class<?> requestClass = loadClass(PAYMENT_REQUEST_CLASS);
                return (Mono<Object>) target.getClass().getMethod(methodName, requestClass)
                        .invoke(target, arg);
            } catch (ReflectiveOperationException inner) {
                throw new IllegalStateException("调用外部支付提供方失败: " + methodName, inner);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("调用外部支付提供方失败: " + methodName, e);
        }
    }

    private Object paymentChannelEnum(String name) {
        return enumValue(PAYMENT_CHANNEL_CLASS, name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object enumValue(String className, String name) {
        // Enum.valueOf throws IllegalArgumentException when the name is not a constant of the
        // loaded class.
        Class<?> enumClass = loadClass(className);
        return Enum.valueOf(enumClass.asSubclass(Enum.class), name);
    }

    private String invokeEnumName(Object enumValue) {
        return enumValue instanceof Enum<?> e ? e.name() : String.valueOf(enumValue);
    }

    /**
     * Only public no-argument methods are found; any reflective failure is rethrown unchecked with
     * the method name.
     */
    private Object invokeGetter(Object target, String methodName) {
        try {
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("读取外部支付对象属性失败: " + methodName, e);
        }
    }

    /**
     * getMethod needs the declared parameter type exactly; a supertype or a boxed/primitive
     * mismatch fails the lookup.
     */
    private void invokeSetter(Object target, String methodName, Class<?> parameterType,
            Object value) {
        try {
            target.getClass().getMethod(methodName, parameterType).invoke(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("写入外部支付对象属性失败: " + methodName, e);
        }
    }

    /**
     * Static methods are invoked with a null receiver.
     */
    private Object invokeStatic(String className, String methodName, Class<?>[] parameterTypes,
            Object... args) {
        try {
            return loadClass(className).getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(
                    "调用外部支付静态方法失败: " + className + "#" + methodName, e);
        }
    }

    /**
     * Requires a public no-argument constructor.
     */
    private Object newInstance(String className) {
        try {
            return loadClass(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("创建外部支付对象失败: " + className, e);
        }
    }

    private Class<?> loadClass(String className) {
        try {
            // Class.forName resolves through this class's defining class loader, so the provider
            // classes must be visible to it.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("外部支付类不存在: " + className, e);
        }
    }
}
