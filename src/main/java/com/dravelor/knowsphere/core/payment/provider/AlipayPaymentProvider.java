/*
 * Implements the built-in Alipay provider: creating payments in one of three Alipay product flows,
 * querying and closing trades, refunding, and verifying asynchronous notifications. Each operation
 * first loads the payment config, then does its SDK work inside blocking with clients built fresh
 * from that config, so config changes take effect on the next call. The notify and return URLs
 * derive from the configured callback domain, so an invalid domain makes every client construction
 * fail. Gateway answers are checked against the local order's number and amount before they are
 * reported.
 */
package com.dravelor.knowsphere.core.payment.provider;

import com.alipay.easysdk.kernel.Client;
import com.alipay.easysdk.kernel.Config;
import com.alipay.easysdk.kernel.Context;
import com.alipay.easysdk.payment.common.models.AlipayTradeCloseResponse;
import com.alipay.easysdk.payment.common.models.AlipayTradeQueryResponse;
import com.alipay.easysdk.payment.common.models.AlipayTradeRefundResponse;
import com.alipay.easysdk.payment.facetoface.models.AlipayTradePrecreateResponse;
import com.alipay.easysdk.payment.page.models.AlipayTradePagePayResponse;
import com.alipay.easysdk.payment.wap.models.AlipayTradeWapPayResponse;
import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.payment.PaymentCallbackRequest;
import com.dravelor.knowsphere.core.payment.PaymentCallbackResult;
import com.dravelor.knowsphere.core.payment.PaymentProvider;
import com.dravelor.knowsphere.core.payment.PaymentQrCode;
import com.dravelor.knowsphere.core.payment.PaymentRequestContext;
import com.dravelor.knowsphere.core.payment.RefundIdentity;
import com.dravelor.knowsphere.core.payment.RefundRejectedException;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.vo.PaymentInitVo;
import com.dravelor.knowsphere.core.vo.PaymentStatusVo;

import java.math.BigDecimal;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

@Slf4j
@Component
public class AlipayPaymentProvider extends AbstractBuiltinPaymentProvider implements PaymentProvider {
    /**
     * Written as payment method and channel into the initiation, status and callback results.
     */
    private static final String PROVIDER_ID = "alipay";

    public AlipayPaymentProvider(FeatureConfigService featureConfigService) {
        super(featureConfigService);
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayName() {
        return "支付宝支付";
    }

    @Override
    public String getDescription() {
        return "内置支付宝网页支付";
    }

    @Override
    public Mono<Boolean> isAvailable() {
        // Available only when the callback domain validates and the Alipay settings are enabled
        // with a non-blank app id, private key and public key; an empty config Mono yields false.
        return getPaymentConfig()
                .filter(this::hasValidCallbackDomain)
                .map(FeatureSettings.PaymentConfig::getAlipay)
                .map(alipay -> Boolean.TRUE.equals(alipay.getEnabled())
                        && StringUtils.hasText(alipay.getAppId())
                        && StringUtils.hasText(alipay.getPrivateKey())
                        && StringUtils.hasText(alipay.getPublicKey()))
                .defaultIfEmpty(false);
    }

    @Override
    public Mono<PaymentInitVo> initiatePayment(Order order, PaymentRequestContext context) {
        return getPaymentConfig().flatMap(paymentConfig -> blocking(() -> {
            FeatureSettings.BuiltinAlipayConfig alipay = paymentConfig.getAlipay();
            Client kernel = kernel(paymentConfig);
            String orderNo = order.getSpec().getOrderNo();
            // toPlainString avoids exponent notation, so for example 1E+2 is sent as 100.
            String amount = order.getSpec().getPaidAmount().toPlainString();
            String subject = getSubject(order);
            String expireTime = ALIPAY_EXPIRE_FORMATTER.format(expiresAt(order));
            String returnUrl = resolveReturnUrl(context, paymentConfig);

            PaymentInitVo vo = new PaymentInitVo();
            vo.setOrderNo(orderNo);
            vo.setAmount(order.getSpec().getPaidAmount());
            vo.setPaymentMethod(PROVIDER_ID);
            vo.setPaymentChannel(PROVIDER_ID);
            // The gateway always receives an expiry, either the order's own or the thirty-minute
            // default, but expireAt here stays null when the order has none.
            vo.setExpireAt(order.getSpec().getExpiredAt() != null ? order.getSpec().getExpiredAt().toEpochMilli() : null);

            try {
                // Called only for its checks: an amount that is not positive or has more than two
                // decimal places fails here, before any gateway request.
                toFen(order.getSpec().getPaidAmount());
                String product = alipay.getProductCode();
                // The configured product code selects the flow: face-to-face yields a QR code plus
                // an image URL built from it, while the WAP and page flows yield page content to
                // render; any other code, null included, is rejected.
                if ("FACE_TO_FACE_PAYMENT".equals(product)) {
                    AlipayTradePrecreateResponse response = faceToFace(kernel)
                            .optional("time_expire", expireTime)
                            .preCreate(subject, orderNo, amount);
                    requireSuccess(response.getCode(), response.getSubMsg());
                    vo.setQrCode(response.getQrCode());
                    vo.setPaymentParams(Map.of("qrCodeImageUrl", PaymentQrCode.image(response.getQrCode())));
                } else if ("QUICK_WAP_WAY".equals(product)) {
                    AlipayTradeWapPayResponse response = wap(kernel)
                            .optional("time_expire", expireTime)
                            .pay(subject, orderNo, amount, requireCallbackDomain(paymentConfig), returnUrl);
                    vo.setPaymentPageContent(response.getBody());
                } else if ("FAST_INSTANT_TRADE_PAY".equals(product)) {
                    AlipayTradePagePayResponse response = page(kernel)
                            .optional("time_expire", expireTime)
                            .pay(subject, orderNo, amount, returnUrl);
                    vo.setPaymentPageContent(response.getBody());
                } else {
                    throw new IllegalArgumentException("不支持的支付宝产品码: " + product);
                }
                // Guards against a successful response that carries neither a QR code nor page
                // content.
                if (vo.getQrCode() == null && !StringUtils.hasText(vo.getPaymentPageContent())) {
                    throw new IllegalStateException("支付宝未返回付款页面");
                }
                return vo;
            } catch (Exception ex) {
                throw new IllegalStateException("支付宝支付发起失败: " + ex.getMessage(), ex);
            }
        }));
    }

    @Override
    public Mono<PaymentStatusVo> queryPaymentStatus(Order order) {
        return getPaymentConfig().flatMap(paymentConfig -> blocking(() -> {
            PaymentStatusVo vo = new PaymentStatusVo();
            vo.setOrderNo(order.getSpec().getOrderNo());
            // Prefills local order data so the phase, payment number and paid time are returned
            // even when the gateway adds nothing; a missing status reads as pending.
            vo.setPhase(order.getStatus() != null ? order.getStatus().getPhase() : "pending");
            vo.setPaymentChannel(PROVIDER_ID);
            vo.setPaymentNo(order.getSpec().getPaymentNo());
            vo.setPaidAt(order.getStatus() != null && order.getStatus().getPaidAt() != null
                    ? order.getStatus().getPaidAt().toString()
                    : null);
            try {
                AlipayTradeQueryResponse response = common(paymentConfig).query(order.getSpec().getOrderNo());
                // A trade that Alipay does not know is reported as NOTPAY instead of an error, and
                // this is checked before the result code.
                if ("ACQ.TRADE_NOT_EXIST".equals(response.getSubCode())) {
                    vo.setGatewayStatus("NOTPAY");
                    return vo;
                }
                requireSuccess(response.getCode(), response.getSubMsg());
                // The gateway trade must carry this order's number and the same total; compareTo
                // ignores scale, so 12.3 and 12.30 match.
                if (!order.getSpec().getOrderNo().equals(response.getOutTradeNo()) ||
                        response.getTotalAmount() == null ||
                        order.getSpec().getPaidAmount().compareTo(new BigDecimal(response.getTotalAmount())) != 0) {
                    throw new IllegalStateException("支付宝查单订单号或金额不匹配");
                }
                vo.setGatewayStatus(response.getTradeStatus());
                // The gateway trade number replaces the locally stored payment number only when it
                // is present.
                if (StringUtils.hasText(response.getTradeNo())) {
                    vo.setPaymentNo(response.getTradeNo());
                }
                return vo;
            } catch (Exception ex) {
                throw new IllegalStateException("支付宝支付状态查询失败: " + ex.getMessage(), ex);
            }
        }));
    }

    @Override
    public Mono<Void> refund(Order order, BigDecimal refundAmount) {
        return getPaymentConfig().flatMap(config -> blocking(() -> {
            com.alipay.easysdk.payment.common.Client common = common(config);
            AlipayTradeRefundResponse response = common
                    .optional("out_request_no", RefundIdentity.forOrder(order.getSpec().getOrderNo()))
                    .refund(order.getSpec().getOrderNo(), refundAmount.toPlainString());
            // A non-success code raises RefundRejectedException, distinct from the amount mismatch
            // below; exceptions from the SDK call itself propagate unwrapped.
            if (!"10000".equals(response.getCode())) {
                throw new RefundRejectedException("支付宝拒绝退款: " + response.getSubMsg());
            }
            if (response.getRefundFee() == null ||
                    refundAmount.compareTo(new BigDecimal(response.getRefundFee())) != 0) {
                throw new IllegalStateException("支付宝退款金额不匹配");
            }
            // A value is returned only so the Mono emits something before then() discards it.
            return true;
        })).then();
    }

    @Override
    public Mono<Void> closePayment(Order order) {
        return getPaymentConfig().flatMap(config -> blocking(() -> {
            AlipayTradeCloseResponse response = common(config).close(order.getSpec().getOrderNo());
            // Closing a trade that Alipay never created counts as success.
            if (!"ACQ.TRADE_NOT_EXIST".equals(response.getSubCode())) {
                requireSuccess(response.getCode(), response.getSubMsg());
            }
            return true;
        })).then();
    }

    /**
     * Builds a new client from the current config on each call; buildConfig throws here when the
     * callback domain is invalid.
     */
    protected com.alipay.easysdk.payment.common.Client common(FeatureSettings.PaymentConfig paymentConfig)
            throws Exception {
        return new com.alipay.easysdk.payment.common.Client(
                new Client(new Context(buildConfig(paymentConfig, paymentConfig.getAlipay()), "KnowSphere")));
    }

    protected com.alipay.easysdk.payment.facetoface.Client faceToFace(Client kernel) throws Exception {
        return new com.alipay.easysdk.payment.facetoface.Client(kernel);
    }

    protected com.alipay.easysdk.payment.wap.Client wap(Client kernel) throws Exception {
        return new com.alipay.easysdk.payment.wap.Client(kernel);
    }

    protected com.alipay.easysdk.payment.page.Client page(Client kernel) throws Exception {
        return new com.alipay.easysdk.payment.page.Client(kernel);
    }

    protected Client kernel(FeatureSettings.PaymentConfig paymentConfig) throws Exception {
        return new Client(new Context(buildConfig(paymentConfig, paymentConfig.getAlipay()), "KnowSphere"));
    }

    private void requireSuccess(String code, String message) {
        if (!"10000".equals(code)) {
            throw new IllegalStateException("支付宝接口拒绝请求: " + message);
        }
    }

    @Override
    public Mono<PaymentCallbackResult> handleCallback(PaymentCallbackRequest request) {
        return getPaymentConfig().flatMap(paymentConfig -> blocking(() -> {
            paymentConfig.getAlipay();
            kernel(paymentConfig);
            Map<String, String> params = request.getParams();
            try {
                // Checks the notification's signature against the configured Alipay public key; an
                // unverified notification is marked invalid and answered with failure.
                boolean verified = common(paymentConfig).verifyNotify(params);
                if (!verified) {
                    return PaymentCallbackResult.textResponse(false, false, null, null,
                            PROVIDER_ID, "invalid", "failure");
                }

                String tradeStatus = params.get("trade_status");
                String orderNo = params.get("out_trade_no");
                String tradeNo = params.get("trade_no");
                // Only TRADE_SUCCESS and TRADE_FINISHED count as paid; any other verified status
                // is still valid and acknowledged with success, but success is false.
                boolean success = "TRADE_SUCCESS".equals(tradeStatus) || "TRADE_FINISHED".equals(tradeStatus);

                // The amount is null when total_amount is missing or unparsable, and the currency
                // is always reported as CNY.
                return PaymentCallbackResult.builder()
                        .valid(true)
                        .success(success)
                        .orderNo(orderNo)
                        .paymentNo(tradeNo)
                        .paymentChannel(PROVIDER_ID)
                        .amount(parseAmount(params.get("total_amount")))
                        .currency("CNY")
                        .appId(params.get("app_id"))
                        .merchantId(params.get("seller_id"))
                        .gatewayStatus(tradeStatus)
                        .responseBody("success")
                        .contentType("text/plain")
                        .build();
            } catch (Exception ex) {
                // Any exception during verification or result building is logged and answered with
                // failure instead of being propagated.
                log.error("支付宝回调处理失败", ex);
                return PaymentCallbackResult.textResponse(false, false, null, null,
                        PROVIDER_ID, "error", "failure");
            }
        }));
    }

    private BigDecimal parseAmount(String amount) {
        // Blank input gives null; otherwise the text is trimmed, so " 12.30 " gives 12.30, and
        // non-numeric text also gives null.
        if (!StringUtils.hasText(amount)) {
            return null;
        }
        try {
            return new BigDecimal(amount.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private Config buildConfig(FeatureSettings.PaymentConfig paymentConfig, FeatureSettings.BuiltinAlipayConfig alipay) {
        Config config = new Config();
        config.protocol = "https";
        // Uses the configured gateway host when it is set, else the public Alipay gateway host.
        config.gatewayHost = StringUtils.hasText(alipay.getGateway()) ? alipay.getGateway() : "openapi.alipay.com";
        config.signType = alipay.getSignType();
        config.appId = alipay.getAppId();
        config.merchantPrivateKey = alipay.getPrivateKey();
        config.alipayPublicKey = alipay.getPublicKey();
        // The notify URL is the callback-domain origin plus the fixed Alipay callback path, and
        // requireCallbackDomain throws here when the domain is invalid.
        config.notifyUrl = requireCallbackDomain(paymentConfig)
                + "/apis/api.knowsphere.dravelor.com/v1alpha1/payment-providers/alipay/callback";
        // The encryption key is set only when configured; otherwise the Config field keeps its
        // default.
        if (StringUtils.hasText(alipay.getEncryptKey())) {
            config.encryptKey = alipay.getEncryptKey();
        }
        return config;
    }
}
