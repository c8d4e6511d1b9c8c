/*
 * Stand-in for the Alipay open platform gateway (https://{gateway}/gateway.do), which the plugin
 * reaches through the Alipay Easy SDK (com.alipay.easysdk) with the FeatureSettings payment
 * setting `alipay.gateway` as the SDK's gatewayHost. It listens on localhost over HTTPS (the
 * plugin's provider fixes the SDK's protocol to https) and speaks what the SDK sends: signed
 * form requests for alipay.trade.precreate, query, close and refund, answered as signed JSON, and
 * the page/wap pay forms the SDK builds for the buyer's browser (alipay.trade.page.pay,
 * alipay.trade.wap.pay), answered with a cashier page. It checks each request's RSA2 signature with
 * the registered app's public key and signs its answers and notifications with its own RSA key,
 * whose public half (publicKey()) goes into the `alipay.publicKey` setting.
 *
 * A trade stays unpaid: only a test's own call to markPaid pays it. openPaymentPage(form) is the
 * buyer's browser submitting the page/wap pay form the SDK built. notification(outTradeNo) is
 * the signed asynchronous notification Alipay would post to the trade's notify_url; the notify_url
 * here is the callback domain, an https address this machine does not serve, so the test posts it
 * to the plugin's callback route itself.
 *
 * The gateway's TLS certificate is made on this machine (keytool) once per JVM; a real gateway's
 * certificate comes from a public authority the JVM already trusts, so start() adds this one to
 * the JVM's trusted certificates (javax.net.ssl.trustStore: the JDK's own plus this one).
 */
package alipay.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AlipayGatewayStandIn implements AutoCloseable {

    private static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static volatile Path keyStore;

    private final ObjectMapper json = new ObjectMapper();
    private final KeyPair gatewayKey;
    private final String sellerId;
    private final Map<String, PublicKey> apps = new ConcurrentHashMap<>();
    private final Map<String, Trade> trades = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private AlipayGatewayStandIn(HttpsServer server) throws GeneralSecurityException {
        this.server = server;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.gatewayKey = generator.generateKeyPair();
        this.sellerId = "2088" + ThreadLocalRandom.current().nextLong(100_000_000_000L, 1_000_000_000_000L);
    }

    /** Starts the gateway on a free localhost port. */
    public static AlipayGatewayStandIn start() {
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(tlsKeyStore())) {
                store.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, STORE_PASSWORD);
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            var gateway = new AlipayGatewayStandIn(server);
            server.createContext("/gateway.do", gateway::handle);
            server.start();
            return gateway;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("the Alipay gateway stand-in cannot start", e);
        }
    }

    /** The gateway host for the `alipay.gateway` setting: localhost and this gateway's port. */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** The gateway's public key (base64 X.509), for the `alipay.publicKey` setting. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(gatewayKey.getPublic().getEncoded());
    }

    /** The merchant's PID that the gateway reports as seller_id. */
    public String sellerId() {
        return sellerId;
    }

    /** Registers a merchant app and the public half (base64 X.509) of the key it signs with. */
    public AlipayGatewayStandIn registerApp(String appId, String appPublicKey) {
        try {
            apps.put(appId, java.security.KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(appPublicKey))));
            return this;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an RSA public key", e);
        }
    }

    /**
     * Test-only: the buyer pays the trade. Only an open (WAIT_BUYER_PAY) trade can be paid.
     *
     * @throws IllegalStateException when the trade does not exist or is not open
     */
    public void markPaid(String outTradeNo) {
        Trade trade = trades.get(outTradeNo);
        if (trade == null) {
            throw new IllegalStateException("no trade " + outTradeNo);
        }
        synchronized (trade) {
            if (!"WAIT_BUYER_PAY".equals(trade.status())) {
                throw new IllegalStateException("trade " + outTradeNo + " is " + trade.status());
            }
            trade.status = "TRADE_SUCCESS";
            trade.paidAt = Instant.now();
        }
    }

    /**
     * The signed trade_status_sync notification Alipay posts to the trade's notify_url, with the
     * trade's current state (form fields).
     */
    public Map<String, String> notification(String outTradeNo) {
        Trade trade = trades.get(outTradeNo);
        if (trade == null) {
            throw new IllegalStateException("no trade " + outTradeNo);
        }
        Map<String, String> params = new LinkedHashMap<>();
        synchronized (trade) {
            params.put("notify_time", format(Instant.now()));
            params.put("notify_type", "trade_status_sync");
            params.put("notify_id", UUID.randomUUID().toString().replace("-", ""));
            params.put("app_id", trade.appId);
            params.put("charset", "UTF-8");
            params.put("version", "1.0");
            params.put("trade_no", trade.tradeNo);
            params.put("out_trade_no", trade.outTradeNo);
            params.put("trade_status", trade.status());
            params.put("total_amount", trade.totalAmount.toPlainString());
            params.put("seller_id", sellerId);
            params.put("subject", trade.subject);
            params.put("gmt_create", format(trade.createdAt));
            if (trade.paidAt != null) {
                params.put("gmt_payment", format(trade.paidAt));
                params.put("receipt_amount", trade.totalAmount.toPlainString());
                params.put("buyer_pay_amount", trade.totalAmount.toPlainString());
            }
        }
        // The notification's signature leaves out sign and sign_type.
        params.put("sign", sign(signContent(params)));
        params.put("sign_type", "RSA2");
        return params;
    }

    /**
     * Test-only: the buyer's browser submits the page/wap pay form the SDK built (the plugin's
     * paymentPageContent) to its action on this gateway, and gets the cashier page.
     */
    public String openPaymentPage(String formHtml) {
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(formHtml);
        if (!action.find()) {
            throw new IllegalArgumentException("not a payment form: " + formHtml);
        }
        Matcher field = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"")
            .matcher(formHtml);
        StringBuilder form = new StringBuilder();
        while (field.find()) {
            form.append(form.isEmpty() ? "" : "&")
                .append(URLEncoder.encode(unescape(field.group(1)), StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(unescape(field.group(2)), StandardCharsets.UTF_8));
        }
        try (HttpClient browser = HttpClient.newBuilder().sslContext(clientSsl()).build()) {
            HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(unescape(action.group(1))))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
            return page.body();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> params = new TreeMap<>();
            params.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (contentType != null && contentType.toLowerCase().contains("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String method = params.getOrDefault("method", "");
            ObjectNode answer = verify(params)
                ? answer(method, params)
                : error("40002", "Invalid Arguments", "isv.invalid-signature", "验签出错");
            if (("alipay.trade.page.pay".equals(method) || "alipay.trade.wap.pay".equals(method))
                && "10000".equals(answer.path("code").asText())) {
                respond(exchange, "text/html;charset=utf-8", cashierPage(answer));
                return;
            }
            String node = method.isEmpty() ? "error_response" : method.replace('.', '_') + "_response";
            String content = json.writeValueAsString(answer);
            respond(exchange, "application/json;charset=utf-8",
                "{\"" + node + "\":" + content + ",\"sign\":\"" + sign(content) + "\"}");
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    /** The request's RSA2 signature over every non-empty parameter but sign, by the app's key. */
    private boolean verify(Map<String, String> params) {
        PublicKey appKey = apps.get(params.get("app_id"));
        String sign = params.get("sign");
        if (appKey == null || sign == null || !"RSA2".equals(params.get("sign_type"))) {
            return false;
        }
        String content = params.entrySet().stream()
            .filter(e -> !"sign".equals(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty())
            .map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining("&"));
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(appKey);
            verifier.update(content.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private ObjectNode answer(String method, Map<String, String> params) {
        ObjectNode biz;
        try {
            biz = (ObjectNode) json.readTree(params.getOrDefault("biz_content", "{}"));
        } catch (IOException | ClassCastException e) {
            return error("40002", "Invalid Arguments", "isv.invalid-parameter", "biz_content 格式错误");
        }
        String outTradeNo = biz.path("out_trade_no").asText("");
        return switch (method) {
            case "alipay.trade.precreate", "alipay.trade.page.pay", "alipay.trade.wap.pay" ->
                create(method, params.get("app_id"), outTradeNo, biz);
            case "alipay.trade.query" -> withTrade(outTradeNo, this::tradeFields);
            case "alipay.trade.close" -> withTrade(outTradeNo, this::closeTrade);
            case "alipay.trade.refund" -> withTrade(outTradeNo, trade -> refund(trade, biz));
            default -> error("40002", "Invalid Arguments", "isv.invalid-method", "不存在的方法名");
        };
    }

    private ObjectNode create(String method, String appId, String outTradeNo, ObjectNode biz) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(biz.path("total_amount").asText());
        } catch (NumberFormatException e) {
            amount = null;
        }
        if (outTradeNo.isEmpty() || amount == null || amount.signum() <= 0) {
            return error("40002", "Invalid Arguments", "isv.invalid-parameter", "参数无效");
        }
        Instant expireAt = null;
        if (biz.hasNonNull("time_expire")) {
            try {
                expireAt = LocalDateTime.parse(biz.get("time_expire").asText(), TIME).atZone(SHANGHAI).toInstant();
            } catch (DateTimeParseException e) {
                return error("40002", "Invalid Arguments", "isv.invalid-parameter", "time_expire 格式错误");
            }
        }
        Trade fresh = new Trade(appId, outTradeNo, amount, biz.path("subject").asText(""), expireAt);
        Trade trade = trades.computeIfAbsent(outTradeNo, key -> fresh);
        synchronized (trade) {
            if (trade.totalAmount.compareTo(amount) != 0 || !trade.appId.equals(appId)) {
                return error("40004", "Business Failed", "ACQ.CONTEXT_INCONSISTENT", "交易信息被篡改");
            }
            if (!"WAIT_BUYER_PAY".equals(trade.status())) {
                return error("40004", "Business Failed", "ACQ.TRADE_STATUS_ERROR", "交易状态不合法");
            }
            ObjectNode answer = success();
            answer.put("out_trade_no", outTradeNo);
            if ("alipay.trade.precreate".equals(method)) {
                answer.put("qr_code", "https://" + host() + "/qr/" + trade.tradeNo);
            } else {
                answer.put("total_amount", trade.totalAmount.toPlainString());
                answer.put("subject", trade.subject);
            }
            return answer;
        }
    }

    private ObjectNode tradeFields(Trade trade) {
        ObjectNode answer = success();
        answer.put("trade_no", trade.tradeNo);
        answer.put("out_trade_no", trade.outTradeNo);
        answer.put("trade_status", trade.status());
        answer.put("total_amount", trade.totalAmount.toPlainString());
        if (trade.paidAt != null) {
            answer.put("buyer_pay_amount", trade.totalAmount.toPlainString());
            answer.put("send_pay_date", format(trade.paidAt));
        }
        return answer;
    }

    private ObjectNode closeTrade(Trade trade) {
        if (!"WAIT_BUYER_PAY".equals(trade.status())) {
            return error("40004", "Business Failed", "ACQ.TRADE_STATUS_ERROR", "交易状态不合法");
        }
        trade.status = "TRADE_CLOSED";
        ObjectNode answer = success();
        answer.put("trade_no", trade.tradeNo);
        answer.put("out_trade_no", trade.outTradeNo);
        return answer;
    }

    /** A paid trade refunds up to its total; a repeated out_request_no is answered again. */
    private ObjectNode refund(Trade trade, ObjectNode biz) {
        String requestNo = biz.path("out_request_no").asText(trade.outTradeNo);
        BigDecimal amount;
        try {
            amount = new BigDecimal(biz.path("refund_amount").asText());
        } catch (NumberFormatException e) {
            return error("40002", "Invalid Arguments", "isv.invalid-parameter", "退款金额无效");
        }
        boolean repeated = trade.refundRequests.containsKey(requestNo);
        if (!repeated) {
            if (trade.paidAt == null) {
                return error("40004", "Business Failed", "ACQ.TRADE_STATUS_ERROR", "交易状态不合法");
            }
            if (amount.signum() <= 0 || trade.refunded.add(amount).compareTo(trade.totalAmount) > 0) {
                return error("40004", "Business Failed", "ACQ.REFUND_AMT_NOT_EQUAL_TOTAL", "退款金额超限");
            }
            trade.refundRequests.put(requestNo, amount);
            trade.refunded = trade.refunded.add(amount);
            if (trade.refunded.compareTo(trade.totalAmount) == 0) {
                // A trade refunded in full is closed.
                trade.status = "TRADE_CLOSED";
            }
        }
        ObjectNode answer = success();
        answer.put("trade_no", trade.tradeNo);
        answer.put("out_trade_no", trade.outTradeNo);
        answer.put("fund_change", repeated ? "N" : "Y");
        answer.put("refund_fee", trade.refunded.toPlainString());
        return answer;
    }

    private ObjectNode withTrade(String outTradeNo, java.util.function.Function<Trade, ObjectNode> action) {
        Trade trade = trades.get(outTradeNo);
        if (trade == null) {
            return error("40004", "Business Failed", "ACQ.TRADE_NOT_EXIST", "交易不存在");
        }
        synchronized (trade) {
            return action.apply(trade);
        }
    }

    private String cashierPage(ObjectNode answer) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付宝收银台</title></head><body>"
            + "<p>订单 " + escape(answer.path("out_trade_no").asText()) + "：" + escape(answer.path("subject").asText())
            + "，应付 " + escape(answer.path("total_amount").asText()) + " 元，等待付款</p></body></html>";
    }

    private ObjectNode success() {
        ObjectNode answer = json.createObjectNode();
        answer.put("code", "10000");
        answer.put("msg", "Success");
        return answer;
    }

    private ObjectNode error(String code, String msg, String subCode, String subMsg) {
        ObjectNode answer = json.createObjectNode();
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("sub_code", subCode);
        answer.put("sub_msg", subMsg);
        return answer;
    }

    private String sign(String content) {
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(gatewayKey.getPrivate());
            signer.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String signContent(Map<String, String> params) {
        return new TreeMap<>(params).entrySet().stream()
            .map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining("&"));
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            int index = pair.indexOf('=');
            String key = index >= 0 ? pair.substring(0, index) : pair;
            String value = index >= 0 ? pair.substring(index + 1) : "";
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void respond(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String format(Instant instant) {
        return TIME.format(instant.atZone(SHANGHAI));
    }

    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&#39;", "'").replace("&amp;", "&");
    }

    /** A TLS client context that trusts this gateway's certificate. */
    private static SSLContext clientSsl() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(tlsKeyStore())) {
            store.load(in, STORE_PASSWORD);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("gateway", store.getCertificate("gateway"));
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        return ssl;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The gateway's TLS key and certificate for localhost, made once per JVM with the JDK's
     * keytool, and a trust store of the JDK's trusted certificates plus this one, which becomes the
     * JVM's javax.net.ssl.trustStore.
     */
    private static synchronized Path tlsKeyStore() throws IOException, GeneralSecurityException {
        if (keyStore != null) {
            return keyStore;
        }
        Path dir = Files.createTempDirectory("alipay-standin");
        Path store = dir.resolve("gateway.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
            "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", store.toString(), "-storepass", new String(STORE_PASSWORD))
            .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        KeyStore gateway = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            gateway.load(in, STORE_PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        Path cacerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
        try (InputStream in = Files.newInputStream(cacerts)) {
            trust.load(in, null);
        }
        trust.setCertificateEntry("alipay-gateway-standin", gateway.getCertificate("gateway"));
        Path trustStore = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, STORE_PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        keyStore = store;
        return store;
    }

    private static final class Trade {
        private final String appId;
        private final String outTradeNo;
        private final String tradeNo;
        private final BigDecimal totalAmount;
        private final String subject;
        private final Instant createdAt = Instant.now();
        private final Instant expireAt;
        private final Map<String, BigDecimal> refundRequests = new LinkedHashMap<>();
        private String status = "WAIT_BUYER_PAY";
        private Instant paidAt;
        private BigDecimal refunded = BigDecimal.ZERO;

        private Trade(String appId, String outTradeNo, BigDecimal totalAmount, String subject, Instant expireAt) {
            this.appId = appId;
            this.outTradeNo = outTradeNo;
            this.tradeNo = LocalDateTime.now(SHANGHAI).format(DateTimeFormatter.ofPattern("yyyyMMdd"))
                + "22" + ThreadLocalRandom.current().nextLong(100_000_000_000_000_000L, 1_000_000_000_000_000_000L);
            this.totalAmount = totalAmount;
            this.subject = subject;
            this.expireAt = expireAt;
        }

        /** An unpaid trade past its time_expire is closed, as the gateway closes it then. */
        private String status() {
            if ("WAIT_BUYER_PAY".equals(status) && expireAt != null && Instant.now().isAfter(expireAt)) {
                status = "TRADE_CLOSED";
            }
            return status;
        }
    }
}
