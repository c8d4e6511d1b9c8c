/*
 * Test helpers drive the commerce plugin over HTTP and through the host's extension client, so
 * each test can stage users, posts, prices, plans, coupons, cards and payment settings as an admin
 * would. Every HTTP call funnels through send, which picks an anonymous or per-user client and
 * parses the answer as JSON. AlipayMerchant ties one gateway app to the plugin's payment settings
 * and replays the gateway's signed notifications to the callback route. Order outcomes are checked
 * by polling the order's phase, because some transitions finish in reconcilers after the request
 * has answered.
 */
package com.dravelor.knowsphere.commerce;

import static org.assertj.core.api.Assertions.assertThat;

import alipay.standin.AlipayGatewayStandIn;

import com.dravelor.knowsphere.PluginHost;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.awaitility.Awaitility;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.util.UriUtils;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.Metadata;

/** Test support for the commerce jobs: routes, an admin's setup and the Alipay gateway stand-in. */
final class Commerce {

    /**
     * Base path of the plugin's own extension resources, where the admin helpers create rules,
     * levels, plans, coupons and cards; UC holds the signed-in reader's routes, CONSOLE the admin
     * console routes, and API the paywall check and the provider callback.
     */
    static final String GROUP = "/apis/knowsphere.dravelor.com/v1alpha1/";
    static final String UC = "/apis/uc.api.knowsphere.dravelor.com/v1alpha1/";
    static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1/";
    static final String API = "/apis/api.knowsphere.dravelor.com/v1alpha1/";
    /**
     * Used both to register the app on the gateway and in the payment settings, so both sides name
     * the same app.
     */
    static final String APP_ID = "2021000000000001";

    private Commerce() {
    }

    /**
     * A null expected status skips the status check, and the body is parsed as JSON whatever the
     * status, so callers can inspect error answers as well as successes.
     */
    static JsonNode send(PluginHost plugin, String user, String method, String uri, Object body,
        HttpStatus expected) {
        // A null user takes the plugin's plain client, with no user attached to the request.
        var client = user == null ? plugin.http : plugin.as(user);
        var request = client.method(org.springframework.http.HttpMethod.valueOf(method)).uri(uri);
        var spec = body == null ? request.exchange()
            : request.contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange();
        if (expected != null) {
            spec.expectStatus().isEqualTo(expected);
        }
        return spec.expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    /**
     * Both shortcuts require 200 before the body is parsed, so a refused request fails the test
     * here.
     */
    static JsonNode get(PluginHost plugin, String user, String uri) {
        return send(plugin, user, "GET", uri, null, HttpStatus.OK);
    }

    static JsonNode post(PluginHost plugin, String user, String uri, Object body) {
        return send(plugin, user, "POST", uri, body, HttpStatus.OK);
    }

    /** A signed-up Halo user. */
    static void signUp(PluginHost plugin, String username) {
        // The user is written straight through the extension client, with no sign-up route
        // involved, and its email is the username at localhost.
        var user = new run.halo.app.core.extension.User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName(username);
        var spec = new run.halo.app.core.extension.User.UserSpec();
        spec.setDisplayName(username);
        spec.setEmail(username + "@localhost");
        user.setSpec(spec);
        plugin.host.blockingClient().create(user);
    }

    /** Admin: a published post whose released content is the given HTML. */
    static void publishPost(PluginHost plugin, String name, String title, String content) {
        // The snapshot is created before the post because the post refers to it by name.
        var snapshot = new Snapshot();
        snapshot.setMetadata(new Metadata());
        snapshot.getMetadata().setName(name + "-snapshot");
        var snapshotSpec = new Snapshot.SnapShotSpec();
        snapshotSpec.setRawType("html");
        // Raw and content patches both carry the HTML, so the released content is exactly the
        // given string.
        snapshotSpec.setRawPatch(content);
        snapshotSpec.setContentPatch(content);
        snapshotSpec.setOwner("admin");
        snapshotSpec.setSubjectRef(run.halo.app.extension.Ref.of(name, Post.GVK));
        snapshot.setSpec(snapshotSpec);
        plugin.host.blockingClient().create(snapshot);

        var post = new Post();
        post.setMetadata(new Metadata());
        post.getMetadata().setName(name);
        var spec = new Post.PostSpec();
        spec.setTitle(title);
        spec.setSlug(name);
        spec.setOwner("admin");
        spec.setPublish(true);
        spec.setVisible(Post.VisibleEnum.PUBLIC);
        // Release, head and base all point at the one snapshot, so there is a single version of
        // the content.
        spec.setReleaseSnapshot(name + "-snapshot");
        spec.setHeadSnapshot(name + "-snapshot");
        spec.setBaseSnapshot(name + "-snapshot");
        post.setSpec(spec);
        // Halo gives a published post its permalink.
        post.setStatus(new Post.PostStatus());
        post.getStatus().setPermalink("/archives/" + name);
        plugin.host.blockingClient().create(post);
    }

    /** Admin: the post is sold at this price (an access rule with a paid unlock). */
    static void sellPost(PluginHost plugin, String post, String price) {
        // The rule is named "rule-" plus the post and holds one paid unlock method; the price
        // travels as a string, for example "8.00".
        post(plugin, "admin", GROUP + "accessrules", Map.of(
            "metadata", Map.of("name", "rule-" + post),
            "spec", Map.of("targetType", "post", "targetName", post, "enabled", true,
                "unlockMethods", List.of(Map.of("type", "paid", "price", price)))));
    }

    /** Admin: a level and a plan of it. */
    static void createPlan(PluginHost plugin, String plan, String price, int days) {
        // The level is created first as "level-" plus the plan name, because the plan refers to it
        // through levelName.
        post(plugin, "admin", GROUP + "membershiplevels", Map.of(
            "metadata", Map.of("name", "level-" + plan),
            "spec", Map.of("displayName", "Level " + plan, "priority", 1, "enabled", true)));
        // The days argument is sent as the plan's duration, with durationType set to "month".
        post(plugin, "admin", GROUP + "membershipplans", Map.of(
            "metadata", Map.of("name", plan),
            "spec", Map.of("displayName", "Plan " + plan, "levelName", "level-" + plan,
                "durationType", "month", "duration", days, "price", price, "enabled", true)));
    }

    /** Admin: an enabled, publicly claimable coupon. */
    static void createCoupon(PluginHost plugin, String name, String type, String value, int perUserLimit) {
        // Scope "all" and publicClaim true are set together; a coupon without publicClaim is
        // refused on the claim route, as the coupon test shows.
        post(plugin, "admin", GROUP + "coupons", Map.of(
            "metadata", Map.of("name", name),
            "spec", Map.of("displayName", "Coupon " + name, "type", type, "value", value,
                "scope", "all", "perUserLimit", perUserLimit, "enabled", true, "publicClaim", true)));
    }

    /** Admin: a recharge card of the type ("balance" with amount, "points" with points). */
    static void createCard(PluginHost plugin, String code, String type, Object value) {
        // The value's key depends on the type: "amount" for "balance" and "points" for any other
        // type, so ("POINTS", "points", 1000) sends points 1000.
        post(plugin, "admin", GROUP + "rechargecards", Map.of(
            "metadata", Map.of("name", "card-" + code),
            "spec", Map.of("code", code, "type", type, "balance".equals(type) ? "amount" : "points", value)));
    }

    /** Admin: the payment settings (console route). */
    static void paymentSettings(PluginHost plugin, Map<String, Object> config) {
        // A PUT to the console route that must answer 200; nothing is read from the answer.
        plugin.as("admin").put().uri(CONSOLE + "featureconfigs/payment/update")
            .contentType(MediaType.APPLICATION_JSON).bodyValue(config)
            .exchange().expectStatus().isOk();
    }

    /** An Alipay merchant app on the gateway stand-in, and its payment settings. */
    static final class AlipayMerchant {
        /**
         * Field initialisers run before the constructor body, so the gateway is started and the
         * key pair exists when the constructor uses them; the caller closes the gateway.
         */
        final AlipayGatewayStandIn gateway = AlipayGatewayStandIn.start();
        final KeyPair appKey = rsa();

        AlipayMerchant(PluginHost plugin, String productCode) {
            // Registers the app's public key under APP_ID, Base64 of its encoded form.
            gateway.registerApp(APP_ID, base64(appKey.getPublic().getEncoded()));
            // The plugin gets the app's private key and the gateway's own public key and host;
            // productCode picks the Alipay product, such as face-to-face QR payment in the QR
            // test.
            paymentSettings(plugin, Map.of(
                "callbackDomain", "https://localhost",
                "alipay", Map.of("enabled", true, "appId", APP_ID, "sellerId", gateway.sellerId(),
                    "privateKey", base64(appKey.getPrivate().getEncoded()),
                    "publicKey", gateway.publicKey(), "gateway", gateway.host(),
                    "productCode", productCode)));
        }

        /**
         * Posts the gateway's signed notification of the trade to the provider's callback, again
         * while the answer is not "success", as Alipay delivers it again then.
         */
        String notifyCallback(PluginHost plugin, String orderNo) {
            // One post plus up to three more, so at most four deliveries; each fetches the
            // gateway's notification again rather than reusing the first.
            String answer = notifyCallback(plugin, gateway.notification(orderNo));
            for (int attempt = 0; !"success".equals(answer) && attempt < 3; attempt++) {
                answer = notifyCallback(plugin, gateway.notification(orderNo));
            }
            return answer;
        }

        /** Posts a notification once. */
        static String notifyCallback(PluginHost plugin, Map<String, String> notification) {
            // The form body is assembled by hand: '&' goes before every pair but the first, values
            // are percent-encoded as UTF-8 and keys are written as they are.
            StringBuilder form = new StringBuilder();
            notification.forEach((key, value) -> form.append(form.isEmpty() ? "" : "&")
                .append(key).append('=').append(UriUtils.encode(value, StandardCharsets.UTF_8)));
            // The callback is posted without a user, and its plain-text answer is returned without
            // any status check, so the caller compares it against "success".
            return plugin.http.post().uri(API + "payment-providers/alipay/callback")
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(BodyInserters.fromValue(form.toString()))
                .exchange().expectBody(String.class).returnResult().getResponseBody();
        }
    }

    /**
     * A 2048-bit RSA key pair; every Java platform must support RSA at this size, so the catch
     * only turns the checked exception into an unchecked one.
     */
    static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Standard Base64 with padding, used here for the keys' encoded bytes (X.509 form for the
     * public key, PKCS#8 for the private one).
     */
    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Polls the supplier every 100 ms for up to 20 seconds and returns the first value that
     * satisfies done; if none does in time, Awaitility throws and the test fails.
     */
    static <T> T await(Supplier<T> value, java.util.function.Predicate<T> done) {
        return Awaitility.await().atMost(Duration.ofSeconds(20)).pollInterval(Duration.ofMillis(100))
            .until(value::get, done::test);
    }

    /**
     * A missing phase reads as the empty string, so a poll on it simply keeps waiting instead of
     * failing.
     */
    static String phase(PluginHost plugin, String user, String orderNo) {
        return get(plugin, user, UC + "orders/" + orderNo).path("phase").asText();
    }

    /**
     * The order reconciler closes a "cancelling" order at once, so it races the buyer's own cancel
     * to close the gateway trade; the trade gets closed, but the request that loses answers the
     * gateway's refusal to close a trade closed already.
     */
    private static boolean lostRace(JsonNode answer) {
        // Message and detail are joined so the gateway's text is found whichever field of the
        // error body carries it.
        String message = answer.path("message").asText() + answer.path("detail").asText();
        return message.contains("交易状态不合法");
    }

    /**
     * Sends a request that completes or closes an order: the answer reached the phase or lost the
     * race; the order reaches the phase.
     */
    static void settle(PluginHost plugin, String user, String uri, Object body, String orderNo, String phase) {
        // Status-route URIs are read with GET and any other URI, such as a cancel, with POST; no
        // status is expected, so the losing side's error body can still be parsed.
        JsonNode answer = send(plugin, user, uri.endsWith("/status") ? "GET" : "POST", uri, body, null);
        // The answer's JSON goes into the failure message, so an unexpected error body shows up in
        // the test report.
        assertThat(phase.equals(answer.path("phase").asText()) || lostRace(answer)).as(answer.toString()).isTrue();
        // Waiting follows either way, because after a lost race the order only reaches the phase
        // through the reconciler.
        awaitPhase(plugin, user, orderNo, phase);
    }

    /** Pays an order from the wallet (balance or points): the answer is the completed order. */
    static void payInternally(PluginHost plugin, String user, String orderNo, String method) {
        // Wallet payments answer with the order already completed, so no polling is needed, unlike
        // gateway payments.
        assertThat(post(plugin, user, UC + "orders/" + orderNo + "/payments", Map.of("paymentMethod", method))
            .path("phase").asText()).as(orderNo).isEqualTo("completed");
    }

    static void awaitPhase(PluginHost plugin, String user, String orderNo, String phase) {
        // Waits until the phase matches, then asserts it again so the result shows up as an
        // ordinary assertion.
        assertThat(await(() -> phase(plugin, user, orderNo), phase::equals)).isEqualTo(phase);
    }

    /** Whether this reader may read the whole post (the check the paywall makes). */
    static boolean canRead(PluginHost plugin, String user, String post) {
        // A missing hasAccess field reads as false, so an error answer counts as no access.
        return get(plugin, user, API + "access/-/check?type=post&name=" + post).path("hasAccess").asBoolean();
    }
}
