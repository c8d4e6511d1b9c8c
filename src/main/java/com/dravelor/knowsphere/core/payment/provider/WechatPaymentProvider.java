/*
 * Implements WeChat Pay as a built-in payment provider. Each operation reads the payment settings
 * through getPaymentConfig and runs its SDK calls inside blocking, so callers get a Mono. A
 * payment starts as an H5 redirect for mobile scenes and as a Native QR code for every other
 * scene. Status queries, refunds and closing go through the Native and Refund services, and
 * payment notifications go through the SDK's NotificationParser. Every operation gets its SDK
 * config from buildConfig, which caches one RSAAutoCertificateConfig keyed by a copy of the
 * settings it was built from. Status-query and refund responses are checked against the order's
 * number, amount and CNY currency before they are used.
 */
package com.dravelor.knowsphere.core.payment.provider;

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
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.wechat.pay.java.core.exception.ServiceException;
import com.wechat.pay.java.core.http.DefaultHttpClientBuilder;
import com.wechat.pay.java.core.http.HttpClient;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.h5.H5Service;
import com.wechat.pay.java.service.payments.h5.model.H5Info;
import com.wechat.pay.java.service.payments.h5.model.SceneInfo;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.model.TransactionAmount;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.Amount;
import com.wechat.pay.java.service.payments.nativepay.model.CloseOrderRequest;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayResponse;
import com.wechat.pay.java.service.payments.nativepay.model.QueryOrderByOutTradeNoRequest;
import com.wechat.pay.java.service.refund.RefundService;
import com.wechat.pay.java.service.refund.model.AmountReq;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.QueryByOutRefundNoRequest;
import com.wechat.pay.java.service.refund.model.Refund;
import com.wechat.pay.java.service.refund.model.Status;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

/**
 * Spring component; getPaymentConfig, blocking, toFen, expiresAt and the other helpers called
 * below are not declared in this class and come from its supertypes.
 */
@Slf4j
@Component
public class WechatPaymentProvider extends AbstractBuiltinPaymentProvider implements PaymentProvider {

    /**
     * Returned by getId and written as the payment method and channel on the results this class
     * builds.
     */
    private static final String PROVIDER_ID = "wechat";
    /**
     * SDK config that is reused while the incoming settings equal cachedSettings; it is written
     * only inside the synchronized buildConfig.
     */
    private volatile RSAAutoCertificateConfig cachedConfig;
    /**
     * Copy of the settings cachedConfig was built from, compared with equals on each buildConfig
     * call; it is read and written only under buildConfig's lock.
     */
    private FeatureSettings.BuiltinWechatConfig cachedSettings;

    public WechatPaymentProvider(FeatureConfigService featureConfigService) {
        super(featureConfigService);
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayName() {
        return "微信支付";
    }

    @Override
    public String getDescription() {
        return "内置微信支付（桌面扫码 / 移动 H5）";
    }

    @Override
    public Mono<Boolean> isAvailable() {
        // Gives true only when the callback domain passes hasValidCallbackDomain, enabled is
        // exactly TRUE (null counts as off) and app ID, merchant ID, private key, API v3 key and
        // certificate serial all have text; a filtered-out domain or an empty config Mono gives
        // false.
        return getPaymentConfig()
                .filter(this::hasValidCallbackDomain)
                .map(FeatureSettings.PaymentConfig::getWechat)
                .map(config -> Boolean.TRUE.equals(config.getEnabled())
                        && StringUtils.hasText(config.getAppId())
                        && StringUtils.hasText(config.getMchId())
                        && StringUtils.hasText(config.getPrivateKey())
                        && StringUtils.hasText(config.getApiV3Key())
                        && StringUtils.hasText(config.getCertSerialNo()))
                .defaultIfEmpty(false);
    }

    @Override
    public Mono<PaymentInitVo> initiatePayment(Order order, PaymentRequestContext context) {
        return getPaymentConfig()
                .flatMap(paymentConfig -> blocking(() -> {
                    var wechat = paymentConfig.getWechat();
                    var config = buildConfig(wechat);
                    // The notify URL sent to WeChat is the configured callback domain followed by
                    // this fixed wechat callback path.
                    String callbackUrl = requireCallbackDomain(paymentConfig)
                            + "/apis/api.knowsphere.dravelor.com/v1alpha1/payment-providers/wechat/callback";
                    // A null context falls back to the pc scene, which takes the Native QR branch
                    // below.
                    String scene = context != null ? context.getNormalizedScene() : "pc";
                    PaymentInitVo vo = new PaymentInitVo();
                    vo.setOrderNo(order.getSpec().getOrderNo());
                    vo.setAmount(order.getSpec().getPaidAmount());
                    vo.setPaymentMethod(PROVIDER_ID);
                    vo.setPaymentChannel(PROVIDER_ID);
                    // Expiry goes to the client as epoch milliseconds, or null when the order has
                    // none.
                    vo.setExpireAt(order.getSpec().getExpiredAt() != null
                            ? order.getSpec().getExpiredAt().toEpochMilli() : null);
                    // Any exception from the SDK calls or the checks below is rewrapped as
                    // IllegalStateException with a prefixed message, so callers see one error
                    // type.
                    try {
                        // Only the mobile and h5 scenes use H5 pay; every other scene value, pc
                        // included, gets a QR code.
                        if ("mobile".equals(scene) || "h5".equals(scene)) {
                            String returnUrl = resolveReturnUrl(context, paymentConfig);
                            H5Service service = h5Service(config);
                            com.wechat.pay.java.service.payments.h5.model.PrepayRequest request =
                                    new com.wechat.pay.java.service.payments.h5.model.PrepayRequest();
                            request.setAppid(wechat.getAppId());
                            request.setMchid(wechat.getMchId());
                            request.setDescription(getSubject(order));
                            request.setOutTradeNo(order.getSpec().getOrderNo());
                            request.setTimeExpire(WECHAT_EXPIRE_FORMATTER.format(expiresAt(order)));
                            request.setNotifyUrl(callbackUrl);
                            com.wechat.pay.java.service.payments.h5.model.Amount amount =
                                    new com.wechat.pay.java.service.payments.h5.model.Amount();
                            // The amount is in the units toFen produces, and the currency is
                            // always CNY.
                            amount.setTotal(toFen(order.getSpec().getPaidAmount()));
                            amount.setCurrency("CNY");
                            request.setAmount(amount);
                            // These checks run after the request is assembled but before prepay,
                            // so a missing client IP or a WeChat in-app browser fails without any
                            // gateway call.
                            if (context == null || !StringUtils.hasText(context.getClientIp())) {
                                throw new IllegalArgumentException("微信 H5 支付缺少客户端 IP");
                            }
                            // A user agent containing micromessenger, matched case-insensitively,
                            // marks WeChat's own browser; that browser is refused and the user is
                            // told to open a system browser.
                            if (context.getUserAgent() != null
                                    && context.getUserAgent().toLowerCase(Locale.ROOT).contains("micromessenger")) {
                                throw new IllegalArgumentException("请在系统浏览器中打开页面使用微信 H5 支付");
                            }
                            SceneInfo sceneInfo = new SceneInfo();
                            sceneInfo.setPayerClientIp(context.getClientIp());
                            H5Info h5Info = new H5Info();
                            // Wap is the H5 scene type sent for mobile web pages.
                            h5Info.setType("Wap");
                            sceneInfo.setH5Info(h5Info);
                            request.setSceneInfo(sceneInfo);
                            com.wechat.pay.java.service.payments.h5.model.PrepayResponse response = service.prepay(request);
                            if (response == null || !StringUtils.hasText(response.getH5Url())) {
                                throw new IllegalStateException("微信未返回 H5 付款地址");
                            }
                            // The return URL is URL-encoded as UTF-8 and appended to the h5_url
                            // with & as redirect_url, so the H5 page sends the user back there
                            // after paying.
                            vo.setPaymentUrl(response.getH5Url() + "&redirect_url="
                                    + URLEncoder.encode(returnUrl, StandardCharsets.UTF_8));
                        } else {
                            // Desktop path: Native pay returns a code URL that the user scans.
                            NativePayService service = nativeService(config);
                            PrepayRequest request = new PrepayRequest();
                            request.setAppid(wechat.getAppId());
                            request.setMchid(wechat.getMchId());
                            request.setDescription(getSubject(order));
                            request.setOutTradeNo(order.getSpec().getOrderNo());
                            request.setTimeExpire(WECHAT_EXPIRE_FORMATTER.format(expiresAt(order)));
                            request.setNotifyUrl(callbackUrl);
                            Amount amount = new Amount();
                            amount.setTotal(toFen(order.getSpec().getPaidAmount()));
                            amount.setCurrency("CNY");
                            request.setAmount(amount);
                            PrepayResponse response = service.prepay(request);
                            if (response == null || !StringUtils.hasText(response.getCodeUrl())) {
                                throw new IllegalStateException("微信未返回扫码付款内容");
                            }
                            // The raw code URL is returned as qrCode, and PaymentQrCode.image also
                            // renders it into the qrCodeImageUrl parameter.
                            vo.setQrCode(response.getCodeUrl());
                            vo.setPaymentParams(Map.of("qrCodeImageUrl", PaymentQrCode.image(response.getCodeUrl())));
                        }
                        return vo;
                    } catch (Exception ex) {
                        throw new IllegalStateException("微信支付发起失败: " + ex.getMessage(), ex);
                    }
                }));
    }

    @Override
    public Mono<PaymentStatusVo> queryPaymentStatus(Order order) {
        return getPaymentConfig()
                .flatMap(paymentConfig -> blocking(() -> {
                    var wechat = paymentConfig.getWechat();
                    var config = buildConfig(wechat);
                    NativePayService service = nativeService(config);
                    QueryOrderByOutTradeNoRequest request = new QueryOrderByOutTradeNoRequest();
                    request.setMchid(wechat.getMchId());
                    request.setOutTradeNo(order.getSpec().getOrderNo());
                    try {
                        // The lookup goes by the merchant order number, so it works for orders
                        // started through either the H5 or the Native branch.
                        Transaction transaction = service.queryOrderByOutTradeNo(request);
                        // The trade must carry this config's app ID and merchant ID, the order
                        // number, the order's paid amount in toFen units and CNY. A mismatch
                        // throws here, and the generic catch below rewraps it.
                        if (transaction == null
                                || !wechat.getAppId().equals(transaction.getAppid())
                                || !wechat.getMchId().equals(transaction.getMchid())
                                || !order.getSpec().getOrderNo().equals(transaction.getOutTradeNo())
                                || transaction.getAmount() == null
                                || transaction.getAmount().getTotal() == null
                                || toFen(order.getSpec().getPaidAmount()) != transaction.getAmount().getTotal()
                                || !"CNY".equals(transaction.getAmount().getCurrency())) {
                            throw new IllegalStateException("微信查单交易信息与订单不匹配");
                        }
                        PaymentStatusVo statusVo = new PaymentStatusVo();
                        statusVo.setOrderNo(order.getSpec().getOrderNo());
                        // Phase comes from the local order status, not from WeChat; the gateway's
                        // trade state is reported separately in gatewayStatus.
                        statusVo.setPhase(order.getStatus() != null ? order.getStatus().getPhase() : "pending");
                        statusVo.setPaymentChannel(PROVIDER_ID);
                        statusVo.setPaymentNo(transaction != null ? transaction.getTransactionId() : order.getSpec().getPaymentNo());
                        statusVo.setPaidAt(order.getStatus() != null && order.getStatus().getPaidAt() != null
                                ? order.getStatus().getPaidAt().toString() : null);
                        statusVo.setGatewayStatus(transaction != null && transaction.getTradeState() != null
                                ? transaction.getTradeState().name() : "UNKNOWN");
                        return statusVo;
                    } catch (ServiceException ex) {
                        // ORDER_NOT_EXIST means WeChat reports no trade under this number, which
                        // is answered as pending with NOTPAY rather than as an error.
                        if (!"ORDER_NOT_EXIST".equals(ex.getErrorCode())) {
                            throw ex;
                        }
                        PaymentStatusVo status = new PaymentStatusVo();
                        status.setOrderNo(order.getSpec().getOrderNo());
                        status.setPhase("pending");
                        status.setGatewayStatus("NOTPAY");
                        status.setPaymentChannel(PROVIDER_ID);
                        return status;
                    } catch (Exception ex) {
                        throw new IllegalStateException("微信支付状态查询失败: " + ex.getMessage(), ex);
                    }
                }));
    }

    @Override
    public Mono<Void> refund(Order order, BigDecimal amount) {
        // A confirmed refund completes empty. A refund that is still processing becomes an error,
        // so refund succeeds only once WeChat reports SUCCESS.
        return refundAndConfirm(order, amount).flatMap(confirmed -> confirmed
                ? Mono.empty()
                : Mono.error(new IllegalStateException("微信退款处理中")));
    }

    @Override
    public Mono<Boolean> refundAndConfirm(Order order, BigDecimal refundAmount) {
        return getPaymentConfig()
                .flatMap(paymentConfig -> blocking(() -> {
                    RefundService service = refundService(buildConfig(paymentConfig.getWechat()));
                    // The existing refund under the number from RefundIdentity.forOrder is queried
                    // first, and a new one is created only on RESOURCE_NOT_EXISTS. A repeated call
                    // therefore checks the earlier refund instead of filing another, as long as
                    // forOrder returns the same number.
                    String refundNo = RefundIdentity.forOrder(order.getSpec().getOrderNo());
                    QueryByOutRefundNoRequest query = new QueryByOutRefundNoRequest();
                    query.setOutRefundNo(refundNo);
                    Refund refund;
                    try {
                        refund = service.queryByOutRefundNo(query);
                    } catch (ServiceException e) {
                        if (!"RESOURCE_NOT_EXISTS".equals(e.getErrorCode())) {
                            // Any other gateway error is rethrown as is.
                            throw e;
                        }
                        CreateRequest request = new CreateRequest();
                        request.setOutTradeNo(order.getSpec().getOrderNo());
                        request.setOutRefundNo(refundNo);
                        request.setReason("订单退款");
                        AmountReq amount = new AmountReq();
                        // Total is the full paid amount and refund is the requested amount, both
                        // in toFen units cast to the long the refund model takes.
                        amount.setTotal((long) toFen(order.getSpec().getPaidAmount()));
                        amount.setRefund((long) toFen(refundAmount));
                        amount.setCurrency("CNY");
                        request.setAmount(amount);
                        refund = service.create(request);
                    }
                    // Whether found or newly created, the refund must match the refund number, the
                    // order number, both amounts and CNY before its status is believed.
                    if (refund == null || !refundNo.equals(refund.getOutRefundNo())
                            || !order.getSpec().getOrderNo().equals(refund.getOutTradeNo())
                            || refund.getAmount() == null || refund.getAmount().getRefund() == null
                            || refund.getAmount().getRefund().longValue() != toFen(refundAmount)
                            || refund.getAmount().getTotal() == null
                            || refund.getAmount().getTotal().longValue() != toFen(order.getSpec().getPaidAmount())
                            || !"CNY".equals(refund.getAmount().getCurrency())) {
                        throw new IllegalStateException("微信退款响应与申请不匹配");
                    }
                    // CLOSED and ABNORMAL are final failures, raised as RefundRejectedException
                    // for checking in the merchant platform. SUCCESS gives true, and any other
                    // status, such as PROCESSING, gives false.
                    if (refund.getStatus() == Status.CLOSED || refund.getStatus() == Status.ABNORMAL) {
                        throw new RefundRejectedException("微信退款异常，请在商户平台核实: " + refund.getStatus());
                    }
                    return refund.getStatus() == Status.SUCCESS;
                }));
    }

    @Override
    public Mono<Void> closePayment(Order order) {
        return getPaymentConfig()
                .flatMap(paymentConfig -> blocking(() -> {
                    var wechat = paymentConfig.getWechat();
                    CloseOrderRequest request = new CloseOrderRequest();
                    request.setMchid(wechat.getMchId());
                    request.setOutTradeNo(order.getSpec().getOrderNo());
                    try {
                        // Closing uses the Native service whichever scene created the order,
                        // because the request names only the merchant and the order number.
                        nativeService(buildConfig(wechat)).closeOrder(request);
                    } catch (ServiceException e) {
                        // ORDER_NOT_EXIST and ORDERCLOSED count as done, so closing an order that
                        // was never created or is already closed completes normally; other gateway
                        // errors propagate.
                        if (!"ORDER_NOT_EXIST".equals(e.getErrorCode()) && !"ORDERCLOSED".equals(e.getErrorCode())) {
                            throw e;
                        }
                    }
                    // The true result is discarded by then(), leaving an empty completion.
                    return true;
                }))
                .then();
    }

    @Override
    public Mono<PaymentCallbackResult> handleCallback(PaymentCallbackRequest request) {
        return getPaymentConfig()
                .flatMap(paymentConfig -> blocking(() -> {
                    var wechat = paymentConfig.getWechat();
                    NotificationParser parser = notificationParser(buildConfig(wechat));
                    try {
                        // Signature headers are looked up ignoring case, and the raw body is
                        // passed unchanged because the signature is checked over that exact body.
                        RequestParam requestParam = new RequestParam.Builder()
                                .serialNumber(header(request, "Wechatpay-Serial"))
                                .nonce(header(request, "Wechatpay-Nonce"))
                                .signature(header(request, "Wechatpay-Signature"))
                                .timestamp(header(request, "Wechatpay-Timestamp"))
                                .signType(header(request, "Wechatpay-Signature-Type"))
                                .body(request.getBody())
                                .build();
                        // parse verifies the signature against the platform certificates held by
                        // the config and decrypts the notification resource into a Transaction.
                        // Any failure lands in the catch below.
                        Transaction transaction = parser.parse(requestParam, Transaction.class);
                        // valid only says the notification was parsed. success also needs trade
                        // state SUCCESS, and WeChat gets the SUCCESS acknowledgement in both
                        // cases.
                        boolean success = transaction != null
                                && transaction.getTradeState() == Transaction.TradeStateEnum.SUCCESS;
                        TransactionAmount amount = transaction != null ? transaction.getAmount() : null;
                        // The amount total is in fen, so BigDecimal.valueOf(total, 2) restores two
                        // decimal places; for example, 9990 becomes 99.90.
                        return PaymentCallbackResult.builder()
                                .valid(true)
                                .success(success)
                                .orderNo(transaction != null ? transaction.getOutTradeNo() : null)
                                .paymentNo(transaction != null ? transaction.getTransactionId() : null)
                                .paymentChannel(PROVIDER_ID)
                                .amount(amount != null && amount.getTotal() != null
                                        ? BigDecimal.valueOf(amount.getTotal(), 2) : null)
                                .currency(amount != null ? amount.getCurrency() : null)
                                .appId(transaction != null ? transaction.getAppid() : null)
                                .merchantId(transaction != null ? transaction.getMchid() : null)
                                .tradeType(transaction != null && transaction.getTradeType() != null
                                        ? transaction.getTradeType().name() : null)
                                .gatewayStatus(transaction != null && transaction.getTradeState() != null
                                        ? transaction.getTradeState().name() : "UNKNOWN")
                                .responseBody("{\"code\":\"SUCCESS\",\"message\":\"成功\"}")
                                .contentType("application/json")
                                .build();
                    } catch (Exception ex) {
                        // Parse and signature failures are logged and answered with valid false
                        // and a FAIL body, with the exception message kept in errorMessage.
                        log.error("微信支付回调处理失败", ex);
                        return PaymentCallbackResult.builder()
                                .valid(false)
                                .success(false)
                                .paymentChannel(PROVIDER_ID)
                                .gatewayStatus("ERROR")
                                .responseBody("{\"code\":\"FAIL\",\"message\":\"回调处理失败\"}")
                                .contentType("application/json")
                                .errorMessage(ex.getMessage())
                                .build();
                    }
                }));
    }

    /**
     * Each call builds a fresh service on a new HTTP client over the cached config. These
     * factories are protected, so a subclass can override them.
     */
    protected H5Service h5Service(RSAAutoCertificateConfig config) { return new H5Service.Builder().httpClient(httpClient(config)).build(); }

    protected NativePayService nativeService(RSAAutoCertificateConfig config) { return new NativePayService.Builder().httpClient(httpClient(config)).build(); }

    protected RefundService refundService(RSAAutoCertificateConfig config) { return new RefundService.Builder().httpClient(httpClient(config)).build(); }

    /**
     * The parser takes the config directly and needs no HTTP client, because it only verifies and
     * decrypts locally.
     */
    protected NotificationParser notificationParser(RSAAutoCertificateConfig config) { return new NotificationParser(config); }

    /**
     * The connect timeout is 5 seconds and the read and write timeouts are 15 seconds; a
     * connection failure is not retried, so it reaches the caller as an error on the first
     * attempt.
     */
    private HttpClient httpClient(RSAAutoCertificateConfig config) {
        return new DefaultHttpClientBuilder()
                .config(config)
                .connectTimeoutMs(5000)
                .readTimeoutMs(15000)
                .writeTimeoutMs(15000)
                .disableRetryOnConnectionFailure()
                .build();
    }

    /**
     * Returns the value of the first header whose name matches ignoring case, or null when none
     * does; when a name appears in several cases, the map's iteration order decides which one
     * wins.
     */
    private String header(PaymentCallbackRequest request, String name) {
        return request.getHeaders().entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(name))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

    /**
     * Synchronized so that two threads seeing changed settings do not both write the two cache
     * fields. The cache is used only when a config exists and the settings equal the stored copy,
     * so any change rebuilds the config.
     */
    protected synchronized RSAAutoCertificateConfig buildConfig(FeatureSettings.BuiltinWechatConfig wechat) {
        if (cachedConfig != null && wechat.equals(cachedSettings)) {
            return cachedConfig;
        }
        // Only the merchant ID, private key, certificate serial and API v3 key go into the SDK
        // config; the app ID is set on each request instead.
        RSAAutoCertificateConfig config = new RSAAutoCertificateConfig.Builder()
                .merchantId(wechat.getMchId())
                .privateKey(wechat.getPrivateKey())
                .merchantSerialNumber(wechat.getCertSerialNo())
                .apiV3Key(wechat.getApiV3Key())
                .build();
        // Keep a copy of the settings the cached config was built from
        cachedSettings = FeatureSettings.BuiltinWechatConfig.builder()
                .enabled(wechat.getEnabled())
                .appId(wechat.getAppId())
                .mchId(wechat.getMchId())
                .privateKey(wechat.getPrivateKey())
                .apiV3Key(wechat.getApiV3Key())
                .certSerialNo(wechat.getCertSerialNo())
                .build();
        // cachedConfig is assigned after cachedSettings, so the pair stays matched for the next
        // call under the lock.
        cachedConfig = config;
        return config;
    }
}
