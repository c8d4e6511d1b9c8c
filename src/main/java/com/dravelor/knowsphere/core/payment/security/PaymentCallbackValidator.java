/*
 * Checks a payment callback against the stored order and the current payment settings, and fails
 * with PaymentSecurityException at the first mismatch. validate runs the field checks first, then
 * combines the order lookup by number with the payment config through zipWith. When both arrive it
 * checks the order, then the provider credentials, and emits the order. Only "alipay" and "wechat"
 * are accepted, and channel and provider values are compared after trimming and lower-casing
 * through normalize.
 */
package com.dravelor.knowsphere.core.payment.security;

import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.payment.PaymentCallbackResult;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.OrderService;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

/**
 * 按系统中的订单和当前支付配置校验支付回调结果。
 */
@Component
@RequiredArgsConstructor
public class PaymentCallbackValidator {

    private static final String ALIPAY = "alipay";
    private static final String WECHAT = "wechat";
    private static final String CURRENCY_CNY = "CNY";
    /**
     * Trade types are compared after upper-casing, so "native" passes; a missing trade type
     * becomes "" and is rejected.
     */
    private static final Set<String> SUPPORTED_WECHAT_TRADE_TYPES = Set.of("NATIVE", "MWEB");

    private final OrderService orderService;
    private final FeatureConfigService featureConfigService;

    /**
     * Mono.defer makes exceptions thrown by the field checks arrive as error signals on
     * subscription instead of being thrown to the caller while the chain is built.
     */
    public Mono<Order> validate(String providerId, PaymentCallbackResult result) {
        return Mono.defer(() -> {
            validateRequiredFields(providerId, result);
            // Each source that completes empty is turned into an error, because zipWith would
            // otherwise complete empty and the caller would get no order and no error.
            return orderService.getOrderByNo(result.getOrderNo())
                    .switchIfEmpty(Mono.error(new PaymentSecurityException("回调订单不存在")))
                    .zipWith(featureConfigService.getPaymentConfig()
                            .switchIfEmpty(Mono.error(new PaymentSecurityException("支付配置不存在"))))
                    .flatMap(tuple -> {
                        Order order = tuple.getT1();
                        FeatureSettings.PaymentConfig paymentConfig = tuple.getT2();
                        // The order is checked before the config, so an order mismatch is reported
                        // even when the config is also wrong.
                        validateOrder(order, providerId, result);
                        validateProviderConfig(paymentConfig, providerId, result);
                        return Mono.just(order);
                    });
        });
    }

    /**
     * Checks run in a fixed order and the first failure wins. For example, a providerId of "
     * AliPay " normalizes to "alipay" and passes only if the callback's paymentChannel also
     * normalizes to "alipay".
     */
    private void validateRequiredFields(String providerId, PaymentCallbackResult result) {
        if (result == null) {
            throw new PaymentSecurityException("支付回调结果为空");
        }
        String normalizedProvider = normalize(providerId);
        if (!ALIPAY.equals(normalizedProvider) && !WECHAT.equals(normalizedProvider)) {
            throw new PaymentSecurityException("不支持的支付回调渠道");
        }
        if (!normalizedProvider.equals(normalize(result.getPaymentChannel()))) {
            throw new PaymentSecurityException("支付回调渠道与请求路径不一致");
        }
        if (!StringUtils.hasText(result.getOrderNo())) {
            throw new PaymentSecurityException("支付回调缺少订单号");
        }
        if (!StringUtils.hasText(result.getPaymentNo())) {
            throw new PaymentSecurityException("支付回调缺少支付流水号");
        }
        // compareTo ignores scale, so "0.00" counts as zero and is rejected, as is any negative
        // amount.
        if (result.getAmount() == null || result.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
            throw new PaymentSecurityException("支付回调金额无效");
        }
        // A null currency normalizes to "" and is rejected; "cny" is upper-cased and accepted.
        if (!CURRENCY_CNY.equals(normalize(result.getCurrency()).toUpperCase(Locale.ROOT))) {
            throw new PaymentSecurityException("支付回调币种不受支持");
        }
        if (!StringUtils.hasText(result.getAppId())) {
            throw new PaymentSecurityException("支付回调缺少应用标识");
        }
        if (!StringUtils.hasText(result.getMerchantId())) {
            throw new PaymentSecurityException("支付回调缺少商户标识");
        }
    }

    private void validateOrder(Order order, String providerId, PaymentCallbackResult result) {
        if (order.getSpec() == null) {
            throw new PaymentSecurityException("回调订单数据不完整");
        }
        BigDecimal expectedAmount = order.getSpec().getPaidAmount();
        // compareTo is used because BigDecimal.equals would treat 10.0 and 10.00 as different.
        if (expectedAmount == null || expectedAmount.compareTo(result.getAmount()) != 0) {
            throw new PaymentSecurityException("支付回调金额与订单不一致");
        }
        String normalizedProvider = normalize(providerId);
        String selectedChannel = normalize(order.getSpec().getPaymentChannel());
        String selectedProvider = normalize(order.getSpec().getPaymentProviderId());
        // A blank channel or provider on the order skips its comparison here; the phase check
        // below decides whether that is allowed.
        if (StringUtils.hasText(selectedChannel) && !normalizedProvider.equals(selectedChannel)) {
            throw new PaymentSecurityException("支付回调渠道与订单不一致");
        }
        if (StringUtils.hasText(selectedProvider) && !normalizedProvider.equals(selectedProvider)) {
            throw new PaymentSecurityException("支付回调提供方与订单不一致");
        }
        // 待支付状态的订单必须已绑定支付渠道和提供方，否则拒绝回调。
        String currentPhase = order.getStatus() == null ? "pending" : order.getStatus().getPhase();
        if (("pending".equals(currentPhase)
                || "paying".equals(currentPhase)
                || "cancelling".equals(currentPhase)
                || "initiating".equals(currentPhase))
                && (!StringUtils.hasText(selectedChannel) || !StringUtils.hasText(selectedProvider))) {
            throw new PaymentSecurityException("待支付订单未绑定支付渠道");
        }
        // The stored payment number is compared exactly, without trimming or case folding. A blank
        // stored value accepts any callback payment number.
        if (StringUtils.hasText(order.getSpec().getPaymentNo())
                && !order.getSpec().getPaymentNo().equals(result.getPaymentNo())) {
            throw new PaymentSecurityException("订单已绑定其他支付流水");
        }
    }

    private void validateProviderConfig(FeatureSettings.PaymentConfig paymentConfig,
                                        String providerId,
                                        PaymentCallbackResult result) {
        if (paymentConfig == null) {
            throw new PaymentSecurityException("支付配置不存在");
        }
        String normalizedProvider = normalize(providerId);
        // Every provider other than alipay falls through to the WeChat branch, which is sound only
        // because validateRequiredFields has already limited providers to these two.
        if (ALIPAY.equals(normalizedProvider)) {
            FeatureSettings.BuiltinAlipayConfig alipay = paymentConfig.getAlipay();
            requireEquals(alipay.getAppId(), result.getAppId(), "支付宝应用标识不匹配");
            // The seller id is checked only when one is configured, while the app id is always
            // required to match.
            if (StringUtils.hasText(alipay.getSellerId())) {
                requireEquals(alipay.getSellerId(), result.getMerchantId(), "支付宝商户标识不匹配");
            }
            return;
        }
        FeatureSettings.BuiltinWechatConfig wechat = paymentConfig.getWechat();
        requireEquals(wechat.getAppId(), result.getAppId(), "微信支付应用标识不匹配");
        requireEquals(wechat.getMchId(), result.getMerchantId(), "微信支付商户号不匹配");
        String tradeType = normalize(result.getTradeType()).toUpperCase(Locale.ROOT);
        if (!SUPPORTED_WECHAT_TRADE_TYPES.contains(tradeType)) {
            throw new PaymentSecurityException("微信支付交易类型不受支持");
        }
    }

    /**
     * Fails when the expected value is blank, so an unset config value rejects every callback.
     * Otherwise it compares the trimmed strings with case kept; a null actual never matches.
     */
    private void requireEquals(String expected, String actual, String message) {
        if (!StringUtils.hasText(expected) || !expected.trim().equals(actual == null ? null : actual.trim())) {
            throw new PaymentSecurityException(message);
        }
    }

    /**
     * Mapping null to "" lets callers call equals and toUpperCase on the result without null
     * checks.
     */
    private String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
