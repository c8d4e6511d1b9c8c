/*
 * End-to-end tests, one commerce job each, run against a host that loads the plugin, each in its
 * own PluginHost closed by try-with-resources. A typical test stages a reader and goods through
 * the Commerce helpers, creates an order, pays it from the wallet, by coupon, through the Alipay
 * gateway or through an external payment plugin, then checks the order's phase, the paywall
 * answer, wallet balances or listings. Some effects finish in reconcilers after a request has
 * answered (gateway payments, offline sales, interrupted wallet writes), so those tests poll with
 * awaitPhase or Commerce.await rather than asserting at once. Amounts are compared by value, so
 * "8" equals "8.00".
 */
package com.dravelor.knowsphere.commerce;

import static com.dravelor.knowsphere.commerce.Commerce.CONSOLE;
import static com.dravelor.knowsphere.commerce.Commerce.GROUP;
import static com.dravelor.knowsphere.commerce.Commerce.UC;
import static com.dravelor.knowsphere.commerce.Commerce.awaitPhase;
import static com.dravelor.knowsphere.commerce.Commerce.canRead;
import static com.dravelor.knowsphere.commerce.Commerce.get;
import static com.dravelor.knowsphere.commerce.Commerce.post;
import static com.dravelor.knowsphere.commerce.Commerce.send;
import static org.assertj.core.api.Assertions.assertThat;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.payment.provider.WechatPaymentProvider;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.Metadata;

import site.muyin.core.payment.provider.PaymentAutoProvider;

/** One test a commerce job, through the served host as the plugin joins it. */
class CommerceJobsTest {

    /** A signed-up reader with a balance from a card, and a post on sale. */
    private static void shop(PluginHost plugin, String reader, String balance, String post, String price) {
        // Signs the reader up, funds the wallet only when a balance is given, then publishes the
        // post and puts it on sale.
        Commerce.signUp(plugin, reader);
        if (balance != null) {
            // The card code is "CARD-" plus the reader, so each reader in one host gets a card of
            // its own to redeem.
            Commerce.createCard(plugin, "CARD-" + reader, "balance", balance);
            post(plugin, reader, UC + "wallet/recharge", Map.of("cardCode", "CARD-" + reader));
        }
        Commerce.publishPost(plugin, post, "Title of " + post, "<p>Teaser</p><p>Paid part</p>");
        Commerce.sellPost(plugin, post, price);
    }

    /**
     * Creates the order as the user and returns its number; a missing orderNo reads as the empty
     * string.
     */
    private static String order(PluginHost plugin, String user, String type, String id) {
        return post(plugin, user, UC + "orders", Map.of("productType", type, "productId", id))
            .path("orderNo").asText();
    }

    /**
     * Collects one field from each element of a JSON array in order, with missing fields as empty
     * strings; some routes answer with a bare array, others nest it under "items".
     */
    private static List<String> ids(JsonNode items, String field) {
        return StreamSupport.stream(items.spliterator(), false).map(item -> item.path(field).asText()).toList();
    }

    @Test
    void ownOrdersAreListedShownAndCancelled() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            shop(plugin, "reader", null, "essay", "8.00");
            String orderNo = order(plugin, "reader", "post", "essay");

            // The reader's list holds exactly the one order just created.
            assertThat(ids(get(plugin, "reader", UC + "orders").path("items"), "orderNo")).containsExactly(orderNo);
            JsonNode detail = get(plugin, "reader", UC + "orders/" + orderNo);
            assertThat(detail.path("phase").asText()).isEqualTo("pending");
            assertThat(detail.path("productDisplayName").asText()).isEqualTo("Title of essay");
            assertThat(detail.path("amount").decimalValue()).isEqualByComparingTo("8");
            // Another user's request for the order answers 404, not 403, so whether the order
            // exists is hidden from them; the user was never signed up.
            send(plugin, "someone-else", "GET", UC + "orders/" + orderNo, null, HttpStatus.NOT_FOUND);

            // Cancelling can race the reconciler, which settle tolerates, and the order must end
            // up "cancelled".
            Commerce.settle(plugin, "reader", UC + "orders/" + orderNo + "/cancel", null, orderNo, "cancelled");
        }
    }

    @Test
    void postBoughtWithBalanceIsReadableAndListedAsPurchase() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // The 20.00 balance covers the 8.00 post, leaving 12 after payment.
            shop(plugin, "reader", "20.00", "essay", "8.00");
            String orderNo = order(plugin, "reader", "post", "essay");
            // Before payment the paywall refuses, so the true answer later comes from the
            // purchase.
            assertThat(canRead(plugin, "reader", "essay")).isFalse();

            Commerce.payInternally(plugin, "reader", orderNo, "balance");

            assertThat(canRead(plugin, "reader", "essay")).isTrue();
            // 20 − 8 = 12: the price was debited exactly once.
            assertThat(get(plugin, "reader", UC + "wallet").at("/spec/balance").decimalValue()).isEqualByComparingTo("12");
            JsonNode purchases = get(plugin, "reader", UC + "purchases").path("items");
            // The purchase names the post and the order that bought it.
            assertThat(ids(purchases, "productName")).containsExactly("essay");
            assertThat(ids(purchases, "orderNo")).containsExactly(orderNo);
        }
    }

    @Test
    void balancePaymentsMadeOneAfterAnotherAnswerWithTheCompletedOrder() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            shop(plugin, "reader", "40.00", "essay", "8.00");
            // A one-day plan at 1.00, so each order costs exactly one unit of the 40.00 balance.
            Commerce.createPlan(plugin, "daily", "1.00", 1);

            // Forty orders are paid strictly one after another; every answer must already be the
            // completed order, not an in-between phase.
            for (int i = 0; i < 40; i++) {
                Commerce.payInternally(plugin, "reader", order(plugin, "reader", "membership", "daily"), "balance");
            }

            // 40 × 1.00 = 40, so the balance ends at exactly 0, with no payment lost or counted
            // twice.
            assertThat(get(plugin, "reader", UC + "wallet").at("/spec/balance").decimalValue()).isEqualByComparingTo("0");
        }
    }

    @Test
    void columnChapterIsSoldAloneAtTheChapterPrice() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            Commerce.signUp(plugin, "reader");
            // 53.00 = 3 for one chapter + 50 for the whole column, so both purchases are covered
            // exactly.
            Commerce.createCard(plugin, "CARD", "balance", "53.00");
            post(plugin, "reader", UC + "wallet/recharge", Map.of("cardCode", "CARD"));
            // The category comes first, since the column names it through categoryName and the
            // posts are filed under it below.
            post(plugin, "admin", "/apis/content.halo.run/v1alpha1/categories", Map.of(
                "metadata", Map.of("name", "course"),
                "spec", Map.of("displayName", "Course", "slug", "course", "priority", 0)));
            post(plugin, "admin", GROUP + "columns", Map.of(
                "metadata", Map.of("name", "course-column"),
                "spec", Map.of("displayName", "Course", "categoryName", "course", "price", "50",
                    "allowChapterPurchase", true, "chapterPrice", "3", "enabled", true)));
            // The column gets its own paid access rule at the column price of 50.
            post(plugin, "admin", GROUP + "accessrules", Map.of(
                "metadata", Map.of("name", "rule-course"),
                "spec", Map.of("targetType", "column", "targetName", "course-column", "enabled", true,
                    "unlockMethods", List.of(Map.of("type", "paid", "price", "50")))));
            for (String name : List.of("chapter-1", "chapter-2")) {
                Commerce.publishPost(plugin, name, "Title of " + name, "<p>Lesson</p>");
                // The posts are fetched and updated after publishing, since publishPost sets no
                // categories; filing them under "course" makes them chapters of the column.
                var chapter = plugin.host.blockingClient().fetch(run.halo.app.core.extension.content.Post.class, name)
                    .orElseThrow();
                chapter.getSpec().setCategories(List.of("course"));
                plugin.host.blockingClient().update(chapter);
            }

            JsonNode chapterOrder = post(plugin, "reader", UC + "orders", Map.of("productType", "post", "productId", "chapter-1"));
            assertThat(chapterOrder.path("productType").asText()).isEqualTo("post");
            // The order for one chapter costs the chapterPrice of 3, not the column's 50, and
            // stays a post order.
            assertThat(chapterOrder.path("amount").decimalValue()).isEqualByComparingTo("3");
            Commerce.payInternally(plugin, "reader", chapterOrder.path("orderNo").asText(), "balance");
            assertThat(canRead(plugin, "reader", "chapter-1")).isTrue();
            // A single chapter unlocks only itself; chapter-2 stays locked.
            assertThat(canRead(plugin, "reader", "chapter-2")).isFalse();

            JsonNode columnOrder = post(plugin, "reader", UC + "orders", Map.of("productType", "column", "productId", "course-column"));
            assertThat(columnOrder.path("amount").decimalValue()).isEqualByComparingTo("50");
            Commerce.payInternally(plugin, "reader", columnOrder.path("orderNo").asText(), "balance");
            assertThat(canRead(plugin, "reader", "chapter-1")).isTrue();
            // Buying the column unlocks every chapter in its category.
            assertThat(canRead(plugin, "reader", "chapter-2")).isTrue();
        }
    }

    @Test
    void zeroAmountOrderCompletesAtOnce() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            shop(plugin, "reader", null, "essay", "8.00");
            // A fixed 10 off on an 8.00 post: the discount is capped at the price, so 8 is taken
            // off and 0 is left to pay.
            Commerce.createCoupon(plugin, "full", "fixed", "10", 1);
            post(plugin, "reader", UC + "coupons/full/claim", null);

            JsonNode created = post(plugin, "reader", UC + "orders",
                Map.of("productType", "post", "productId", "essay", "couponName", "full"));

            // At zero amount the order is completed when created, with no payments call.
            assertThat(created.path("phase").asText()).isEqualTo("completed");
            JsonNode order = get(plugin, "reader", UC + "orders/" + created.path("orderNo").asText());
            assertThat(order.path("paidAmount").decimalValue()).isEqualByComparingTo("0");
            // discountAmount is 8, not the coupon's 10, because it cannot exceed the price.
            assertThat(order.path("discountAmount").decimalValue()).isEqualByComparingTo("8");
            assertThat(canRead(plugin, "reader", "essay")).isTrue();
            // The claimed coupon is now listed as used; this route answers with a bare array, so
            // ids reads it directly.
            assertThat(ids(get(plugin, "reader", UC + "coupons?status=used"), "name")).containsExactly("full");
        }
    }

    @Test
    void membershipPlanIsListedBoughtAndShown() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            shop(plugin, "reader", "50.00", "essay", "8.00");
            // 20.00 for a 30-day plan, within the 50.00 balance.
            Commerce.createPlan(plugin, "monthly", "20.00", 30);
            assertThat(ids(get(plugin, "reader", UC + "membership/plans").path("items"), "name")).containsExactly("monthly");
            // Before buying, no membership is active.
            assertThat(get(plugin, "reader", UC + "membership").path("active").asBoolean()).isFalse();

            Commerce.payInternally(plugin, "reader", order(plugin, "reader", "membership", "monthly"), "balance");

            JsonNode membership = get(plugin, "reader", UC + "membership");
            assertThat(membership.path("active").asBoolean()).isTrue();
            assertThat(membership.path("levelName").asText()).isEqualTo("level-monthly");
            // 29 to 30 allows for the time between payment and this read, and for how remaining
            // days are rounded.
            assertThat(membership.path("remainingDays").asInt()).isBetween(29, 30);
        }
    }

    @Test
    void pointsPayAtTheSettingsRate() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            shop(plugin, "reader", null, "essay", "12.50");
            // The card adds 1000 points to the wallet.
            Commerce.createCard(plugin, "POINTS", "points", 1000);
            post(plugin, "reader", UC + "wallet/recharge", Map.of("cardCode", "POINTS"));
            // With pointsToYuan at 10, the 12.50 post costs 12.50 × 10 = 125 points.
            plugin.as("admin").put().uri(CONSOLE + "featureconfigs/points/update")
                .bodyValue(Map.of("pointsToYuan", 10)).exchange().expectStatus().isOk();

            Commerce.payInternally(plugin, "reader", order(plugin, "reader", "post", "essay"), "points");

            // 1000 − 125 = 875 points are left.
            assertThat(get(plugin, "reader", UC + "wallet").at("/spec/points").asInt()).isEqualTo(875);
            assertThat(canRead(plugin, "reader", "essay")).isTrue();
        }
    }

    @Test
    void alipayQrCodeIsPaidWhenTheGatewaySaysSo() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            shop(plugin, "reader", null, "essay", "8.00");
            // The gateway app is set up for face-to-face payment, which answers with a QR code.
            var alipay = new Commerce.AlipayMerchant(plugin, "FACE_TO_FACE_PAYMENT");
            // Wallet methods are listed first, then Alipay once it is configured.
            assertThat(ids(get(plugin, "reader", UC + "payments/-/methods"), "id"))
                .containsExactly("balance", "points", "alipay");
            String orderNo = order(plugin, "reader", "post", "essay");

            JsonNode payment = post(plugin, "reader", UC + "orders/" + orderNo + "/payments", Map.of("paymentMethod", "alipay"));
            // The QR code is the gateway's own URL on its host, and the answer also carries the
            // code rendered as a PNG data URI.
            assertThat(payment.path("qrCode").asText()).startsWith("https://" + alipay.gateway.host() + "/qr/");
            assertThat(payment.at("/paymentParams/qrCodeImageUrl").asText()).startsWith("data:image/png;base64,");
            // Before the gateway marks the trade paid, the status route reports the gateway's
            // waiting-for-payment status.
            assertThat(get(plugin, "reader", UC + "payments/" + orderNo + "/status").path("gatewayStatus").asText())
                .isEqualTo("WAIT_BUYER_PAY");

            alipay.gateway.markPaid(orderNo);

            // The status route queries the gateway and completes the order once the trade is paid.
            Commerce.settle(plugin, "reader", UC + "payments/" + orderNo + "/status", null, orderNo, "completed");
            // A completed gateway payment carries a payment number.
            assertThat(get(plugin, "reader", UC + "payments/" + orderNo + "/status").path("paymentNo").asText())
                .isNotBlank();
            assertThat(canRead(plugin, "reader", "essay")).isTrue();
            alipay.gateway.close();
        }
    }

    @Test
    void externalPaymentPluginStaysUnpaidUntilMarked() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            shop(plugin, "reader", null, "essay", "8.00");
            // A started, enabled Plugin resource named PluginPayment is enough for the console to
            // list it as a payment provider.
            var installed = new Plugin();
            installed.setMetadata(new Metadata());
            installed.getMetadata().setName("PluginPayment");
            installed.setSpec(new Plugin.PluginSpec());
            installed.getSpec().setEnabled(true);
            installed.setStatus(new Plugin.PluginStatus());
            installed.getStatus().setPhase(Plugin.Phase.STARTED);
            plugin.host.blockingClient().create(installed);

            assertThat(ids(get(plugin, "admin", CONSOLE + "payment-providers").path("items"), "name"))
                .containsExactly("PluginPayment");
            // Four methods: two internal wallet methods and two offered by the external plugin.
            assertThat(ids(get(plugin, "reader", UC + "payments/-/methods"), "providerType"))
                .containsExactly("internal", "internal", "plugin", "plugin");
            String orderNo = order(plugin, "reader", "post", "essay");

            // The "wechat" method here goes through the external plugin, whose QR code has the
            // "payment-auto:" prefix.
            JsonNode payment = post(plugin, "reader", UC + "orders/" + orderNo + "/payments", Map.of("paymentMethod", "wechat"));
            assertThat(payment.path("qrCode").asText()).startsWith("payment-auto:");
            assertThat(get(plugin, "reader", UC + "payments/" + orderNo + "/status").path("phase").asText())
                .isEqualTo("pending");
            // While the external payment is pending, the paywall stays closed.
            assertThat(canRead(plugin, "reader", "essay")).isFalse();

            ((PaymentAutoProvider) plugin.host.context().getBean("paymentAutoProvider")).markPaid("KNOWSPHERE", orderNo);

            // After the plugin bean marks the order paid, the status route completes the order.
            Commerce.settle(plugin, "reader", UC + "payments/" + orderNo + "/status", null, orderNo, "completed");
            assertThat(canRead(plugin, "reader", "essay")).isTrue();
        }
    }

    @Test
    void wechatPayIsRegisteredAndOfferedWhenConfigured() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // The built-in WeChat provider is registered as a bean even before any settings exist.
            assertThat(plugin.bean(WechatPaymentProvider.class)).isNotNull();
            Commerce.paymentSettings(plugin, Map.of("callbackDomain", "https://localhost",
                "wechat", Map.of("enabled", true, "appId", "wx-app", "mchId", "1900000001",
                    "privateKey", Commerce.base64(Commerce.rsa().getPrivate().getEncoded()),
                    "apiV3Key", "0123456789abcdef0123456789abcdef", "certSerialNo", "5157F09EFDC096DE15EBE81A47057A72")));

            JsonNode methods = get(plugin, "reader", UC + "payments/-/methods");
            // Once configured, WeChat follows the two wallet methods and is reported as a built-in
            // provider, not a plugin one.
            assertThat(ids(methods, "id")).containsExactly("balance", "points", "wechat");
            assertThat(methods.get(2).path("providerType").asText()).isEqualTo("builtin");
        }
    }

    @Test
    void couponsAreClaimedListedAndEstimated() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // 10 percent off, claimable once per user.
            Commerce.createCoupon(plugin, "tenth", "percent", "10", 1);
            // This coupon has no publicClaim, so readers cannot claim it themselves.
            post(plugin, "admin", GROUP + "coupons", Map.of("metadata", Map.of("name", "task-only"),
                "spec", Map.of("displayName", "Task reward", "type", "fixed", "value", "5", "enabled", true)));

            post(plugin, "reader", UC + "coupons/tenth/claim", null);
            // A second claim of "tenth" is refused because perUserLimit is 1.
            send(plugin, "reader", "POST", UC + "coupons/tenth/claim", null, HttpStatus.BAD_REQUEST);
            // The claim is refused because the coupon is not publicly claimable.
            send(plugin, "reader", "POST", UC + "coupons/task-only/claim", null, HttpStatus.BAD_REQUEST);

            // The reader holds only the coupon claimed, and it is still unused.
            JsonNode own = get(plugin, "reader", UC + "coupons");
            assertThat(ids(own, "name")).containsExactly("tenth");
            assertThat(own.get(0).path("userCouponStatus").asText()).isEqualTo("unused");
            JsonNode available = get(plugin, "reader", UC + "coupons/-/available?productType=post&amount=50");
            // 10 percent of 50 = 5 is the estimated discount.
            assertThat(available.get(0).path("estimatedDiscount").decimalValue()).isEqualByComparingTo("5");
        }
    }

    @Test
    void walletShowsCardRechargeAndItsTransaction() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            Commerce.signUp(plugin, "reader");
            Commerce.signUp(plugin, "other");
            Commerce.createCard(plugin, "GIFT-20", "balance", "20.00");

            post(plugin, "reader", UC + "wallet/recharge", Map.of("cardCode", "GIFT-20"));
            // The card is used up after one redemption, so a second user's attempt answers 400.
            send(plugin, "other", "POST", UC + "wallet/recharge", Map.of("cardCode", "GIFT-20"), HttpStatus.BAD_REQUEST);

            assertThat(get(plugin, "reader", UC + "wallet").at("/spec/balance").decimalValue()).isEqualByComparingTo("20");
            JsonNode transactions = get(plugin, "reader", UC + "wallet/transactions").path("items");
            // The redemption is recorded as a single "redeem" transaction of the card's 20.
            assertThat(transactions).hasSize(1);
            assertThat(transactions.get(0).at("/spec/type").asText()).isEqualTo("redeem");
            assertThat(transactions.get(0).at("/spec/amount").decimalValue()).isEqualByComparingTo("20");
            // The other user's wallet is still at 0.
            assertThat(get(plugin, "other", UC + "wallet").at("/spec/balance").decimalValue()).isEqualByComparingTo("0");
        }
    }

    @Test
    void consoleListsEveryOrderAndRecordsOfflineSales() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            shop(plugin, "reader", null, "essay", "8.00");
            Commerce.publishPost(plugin, "other-essay", "Other", "<p>x</p>");
            Commerce.sellPost(plugin, "other-essay", "5.00");
            String pending = order(plugin, "reader", "post", "other-essay");
            Map<String, Object> sale = Map.of("username", "reader", "productType", "post", "productId", "essay",
                "paymentChannel", "offline-bank", "paymentNo", "BANK-0001");
            send(plugin, "reader", "POST", CONSOLE + "orders", sale, HttpStatus.FORBIDDEN);

            String offline = post(plugin, "admin", CONSOLE + "orders", sale).path("orderNo").asText();

            awaitPhase(plugin, "reader", offline, "completed");
            assertThat(canRead(plugin, "reader", "essay")).isTrue();
            assertThat(ids(get(plugin, "admin", CONSOLE + "orders").path("items"), "orderNo"))
                .containsExactlyInAnyOrder(offline, pending);
            assertThat(ids(get(plugin, "admin", CONSOLE + "orders?status=pending").path("items"), "orderNo"))
                .containsExactly(pending);
            JsonNode reused = send(plugin, "admin", "POST", CONSOLE + "orders",
                Map.of("username", "reader", "productType", "post", "productId", "other-essay",
                    "paymentChannel", "offline-bank", "paymentNo", "BANK-0001"), HttpStatus.BAD_REQUEST);
            assertThat(reused.path("message").asText()).contains("支付流水");
        }
    }

    @Test
    void interruptedWalletOperationIsRecordedByTheReconciler() {
        // Reading the wallet first makes sure the reader's wallet resource exists before it is
        // listed.
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            Commerce.signUp(plugin, "reader");
            get(plugin, "reader", UC + "wallet");
            var client = plugin.host.blockingClient();
            // The reader's wallet is found by username; sorting by name makes the choice
            // repeatable if there is more than one.
            var wallet = client.list(com.dravelor.knowsphere.core.extension.UserWallet.class,
                w -> "reader".equals(w.getSpec().getUsername()),
                java.util.Comparator.comparing(w -> w.getMetadata().getName())).getFirst();
            // A write that stopped after the balance change: the entry is left, the record is not.
            var operation = new com.dravelor.knowsphere.core.extension.UserWallet.PendingOperation();
            operation.setOperationKey("crashed-recharge");
            operation.setType("recharge");
            operation.setAssetType("balance");
            operation.setAmount(new java.math.BigDecimal("7"));
            operation.setTransactionAt(java.time.Instant.now());
            // The balance already holds the 7 while the operation stays pending, so recording it
            // must not add the amount a second time.
            wallet.getSpec().setBalance(new java.math.BigDecimal("7"));
            wallet.getSpec().setPendingOperations(new java.util.LinkedHashMap<>(Map.of("op-crashed", operation)));
            client.update(wallet);

            // The reconciler is done when the wallet's pending operations are empty.
            Commerce.await(() -> client.fetch(com.dravelor.knowsphere.core.extension.UserWallet.class,
                wallet.getMetadata().getName()).orElseThrow().getSpec().getPendingOperations(), Map::isEmpty);
            JsonNode transactions = get(plugin, "reader", UC + "wallet/transactions").path("items");
            // The recovered transaction keeps the operation's key.
            assertThat(transactions.get(0).at("/spec/operationKey").asText()).isEqualTo("crashed-recharge");
            // The balance stays at 7, not 14: recording the operation did not apply it again.
            assertThat(get(plugin, "reader", UC + "wallet").at("/spec/balance").decimalValue()).isEqualByComparingTo("7");
        }
    }
}
