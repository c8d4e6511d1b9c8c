/*
 * Shared helpers for the built-in payment providers: loading the payment config, validating the
 * configured callback domain and deriving return URLs from it, converting amounts, and running
 * blocking gateway calls off the reactive threads. requireCallbackDomain throws on an invalid
 * domain, and hasValidCallbackDomain turns that failure into false for availability checks.
 */
package com.dravelor.knowsphere.core.payment.provider;

import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.payment.PaymentRequestContext;
import com.dravelor.knowsphere.core.service.FeatureConfigService;

import java.math.BigDecimal;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;

import lombok.RequiredArgsConstructor;

import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@RequiredArgsConstructor
abstract class AbstractBuiltinPaymentProvider {
    /**
     * Both formatters render instants in Asia/Shanghai time, and the WeChat pattern appends the
     * offset, for example +08:00.
     */
    protected static final DateTimeFormatter ALIPAY_EXPIRE_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Shanghai"));
    protected static final DateTimeFormatter WECHAT_EXPIRE_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneId.of("Asia/Shanghai"));

    protected final FeatureConfigService featureConfigService;

    protected Mono<FeatureSettings.PaymentConfig> getPaymentConfig() {
        return featureConfigService.getPaymentConfig();
    }

    /**
     * Also catches the IllegalArgumentException that URI.create throws on a malformed value, so
     * that case reports false too.
     */
    protected boolean hasValidCallbackDomain(FeatureSettings.PaymentConfig config) {
        try {
            requireCallbackDomain(config);
            return true;
        } catch (IllegalArgumentException | IllegalStateException ex) {
            return false;
        }
    }

    protected String requireCallbackDomain(FeatureSettings.PaymentConfig paymentConfig) {
        if (!StringUtils.hasText(paymentConfig.getCallbackDomain())) {
            throw new IllegalStateException("请先在支付设置中配置支付回调域名");
        }
        String callbackDomain = paymentConfig.getCallbackDomain().trim();
        URI uri = URI.create(callbackDomain);
        // Accepts only a bare https origin, with no user info, query or fragment, and no path
        // other than a single slash.
        if (!"https".equalsIgnoreCase(uri.getScheme()) ||
                uri.getHost() == null ||
                uri.getUserInfo() != null ||
                uri.getQuery() != null ||
                uri.getFragment() != null ||
                (uri.getPath() != null && !uri.getPath().isEmpty() && !"/".equals(uri.getPath()))) {
            throw new IllegalStateException("支付回调域名必须是 HTTPS 站点地址，不包含路径或参数");
        }
        // Strips one trailing slash so that callers can append paths that start with a slash.
        return callbackDomain.endsWith("/")
                ? callbackDomain.substring(0, callbackDomain.length() - 1)
                : callbackDomain;
    }

    protected String resolveReturnUrl(PaymentRequestContext context, FeatureSettings.PaymentConfig paymentConfig) {
        // Without a context or a return URL, the callback-domain origin itself is returned.
        if (context == null || !StringUtils.hasText(context.getReturnUrl())) {
            return requireCallbackDomain(paymentConfig);
        }
        URI target = URI.create(context.getReturnUrl().trim());
        URI origin = URI.create(requireCallbackDomain(paymentConfig));
        // Scheme and host are compared case-insensitively and ports exactly, with -1 for an
        // omitted port, so an explicit :443 does not match an origin that has no port.
        if (!origin.getScheme().equalsIgnoreCase(target.getScheme()) ||
                !origin.getHost().equalsIgnoreCase(target.getHost()) ||
                origin.getPort() != target.getPort() ||
                target.getUserInfo() != null) {
            throw new IllegalArgumentException("支付返回地址必须与回调域名同源");
        }
        return target.toString();
    }

    /**
     * Rejects null, zero and negative amounts; intValueExact throws ArithmeticException for finer
     * than fen or beyond the int range, so 12.34 gives 1234 but 12.345 throws.
     */
    protected int toFen(BigDecimal amount) {
        if (amount == null || amount.signum() <= 0) {
            throw new IllegalArgumentException("支付金额必须大于零");
        }
        return amount.movePointRight(2).intValueExact();
    }

    protected <T> Mono<T> blocking(Callable<T> operation) {
        // Moves the callable onto the boundedElastic scheduler so blocking SDK calls do not hold
        // the subscriber's thread.
        return Mono.fromCallable(operation).subscribeOn(Schedulers.boundedElastic());
    }

    protected Instant expiresAt(Order order) {
        // An order without an expiry defaults to 1800 seconds, thirty minutes, from the moment of
        // the call.
        return order.getSpec().getExpiredAt() != null
                ? order.getSpec().getExpiredAt()
                : Instant.now().plusSeconds(1800L);
    }

    protected String getSubject(Order order) {
        // Falls back to the order number when the product title is blank.
        return StringUtils.hasText(order.getSpec().getProductTitle())
                ? order.getSpec().getProductTitle()
                : order.getSpec().getOrderNo();
    }
}
