/*
 * Checks the commerce rules one test at a time, each on a fresh host from
 * PluginHost.behindLicenceCheck. The rules covered are coupon arithmetic and limits, which coupon
 * copy an order holds, callback checks and repeats, order expiry, recovery of payments and cancels
 * that stopped halfway, and refunds through the wallet and the gateway. Requests go through the
 * Commerce helpers as named users, while stored reads the Order extension directly through the
 * host's blocking client. Several tests rewrite a stored order's spec or status that way to make
 * time pass or to leave a step unfinished. They then use awaitPhase to wait for the background
 * jobs to bring the order to its next phase.
 */
package com.dravelor.knowsphere.commerce;

import static com.dravelor.knowsphere.commerce.Commerce.GROUP;
import static com.dravelor.knowsphere.commerce.Commerce.UC;
import static com.dravelor.knowsphere.commerce.Commerce.awaitPhase;
import static com.dravelor.knowsphere.commerce.Commerce.canRead;
import static com.dravelor.knowsphere.commerce.Commerce.get;
import static com.dravelor.knowsphere.commerce.Commerce.post;
import static com.dravelor.knowsphere.commerce.Commerce.send;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.Order;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

/** The rules the commerce jobs rest on: arithmetic, callbacks, expiry, closing and refunds. */
class CommerceRulesTest {

    /**
     * Posts the order request as the given user and returns the response body, which the tests
     * read for orderNo, name and the amounts.
     */
    private static JsonNode order(PluginHost plugin, String user, Map<String, Object> request) {
        return post(plugin, user, UC + "orders", request);
    }

    /**
     * Lists stored Orders whose spec.orderNo matches, sorts them by metadata name and takes the
     * first; getFirst throws when nothing matches, so the order must already exist. Returning the
     * entity lets a test change it and write it back with update.
     */
    private static Order stored(PluginHost plugin, String orderNo) {
        return plugin.host.blockingClient().list(Order.class, o -> orderNo.equals(o.getSpec().getOrderNo()),
                java.util.Comparator.comparing(o -> o.getMetadata().getName()))
            .getFirst();
    }

    /**
     * Reads the user's coupon list and returns each copy's userCouponStatus in sorted order, so
     * assertions compare the states regardless of listing order; for example, one locked and one
     * unused copy always come back as locked, unused.
     */
    private static List<String> couponStates(PluginHost plugin, String user) {
        return StreamSupport.stream(get(plugin, user, UC + "coupons").spliterator(), false)
            .map(coupon -> coupon.path("userCouponStatus").asText()).sorted().toList();
    }

    /** Admin: moves a completed order to refunding through the generic CRUD. */
    private static void refund(PluginHost plugin, String orderName) {
        // Reads the order through the admin CRUD, sets status.phase to refunding in that JSON and
        // puts the whole object back, so every other field is sent as it was read. The refund work
        // itself happens later, which is why callers wait for the refunded phase.
        ObjectNode order = (ObjectNode) get(plugin, "admin", GROUP + "orders/" + orderName);
        ((ObjectNode) order.get("status")).put("phase", "refunding");
        plugin.as("admin").put().uri(GROUP + "orders/" + orderName).contentType(MediaType.APPLICATION_JSON)
            .bodyValue(order).exchange().expectStatus().isOk();
    }

    /**
     * Starts an Alipay payment for the order and opens the returned page content at the gateway,
     * so the gateway knows the trade; the trade is left unpaid.
     */
    private static JsonNode payWithAlipay(PluginHost plugin, Commerce.AlipayMerchant alipay, String user, String orderNo) {
        JsonNode payment = post(plugin, user, UC + "orders/" + orderNo + "/payments", Map.of("paymentMethod", "alipay"));
        alipay.gateway.openPaymentPage(payment.path("paymentPageContent").asText());
        return payment;
    }

    @Test
    void percentCouponIsCappedAndNeedsItsMinimumAmount() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            Commerce.createPlan(plugin, "yearly", "200.00", 365);
            // Percent coupon: 15% of the 200 plan is 30, but maxDiscount caps it at 20, so the
            // order is 200 minus 20, which is 180 to pay.
            post(plugin, "admin", GROUP + "coupons", Map.of("metadata", Map.of("name", "fifteen"),
                "spec", Map.of("displayName", "15%", "type", "percent", "value", "15", "maxDiscount", "20",
                    "scope", "membership", "enabled", true, "publicClaim", true)));
            // This fixed coupon needs an amount of at least 300, so it must be refused against the
            // 200 plan.
            post(plugin, "admin", GROUP + "coupons", Map.of("metadata", Map.of("name", "big-spender"),
                "spec", Map.of("displayName", "Over 300", "type", "fixed", "value", "50", "minAmount", "300",
                    "enabled", true, "publicClaim", true)));
            post(plugin, "reader", UC + "coupons/fifteen/claim", null);
            post(plugin, "reader", UC + "coupons/big-spender/claim", null);

            JsonNode capped = order(plugin, "reader",
                Map.of("productType", "membership", "productId", "yearly", "couponName", "fifteen"));
            assertThat(capped.path("amount").decimalValue()).isEqualByComparingTo("200");
            assertThat(capped.path("discountAmount").decimalValue()).isEqualByComparingTo("20");
            assertThat(capped.path("paidAmount").decimalValue()).isEqualByComparingTo("180");

            // The 200 order is under the 300 minimum, so the request is answered with 400 and no
            // order is created.
            send(plugin, "reader", "POST", UC + "orders",
                Map.of("productType", "membership", "productId", "yearly", "couponName", "big-spender"),
                HttpStatus.BAD_REQUEST);
            // The refused order left its coupon free; the capped one is held by its order.
            assertThat(couponStates(plugin, "reader")).containsExactly("locked", "unused");
        }
    }

    @Test
    void payingUsesTheCouponCopyLockedForThatOrder() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            Commerce.signUp(plugin, "reader");
            Commerce.createCard(plugin, "CARD", "balance", "100.00");
            post(plugin, "reader", UC + "wallet/recharge", Map.of("cardCode", "CARD"));
            Commerce.createPlan(plugin, "monthly", "20.00", 30);
            // Claiming the limit-2 coupon twice gives the reader two copies; each of the two
            // orders below locks one of them.
            Commerce.createCoupon(plugin, "twice", "fixed", "5", 2);
            post(plugin, "reader", UC + "coupons/twice/claim", null);
            post(plugin, "reader", UC + "coupons/twice/claim", null);
            Map<String, Object> request = Map.of("productType", "membership", "productId", "monthly", "couponName", "twice");
            String first = order(plugin, "reader", request).path("orderNo").asText();
            String second = order(plugin, "reader", request).path("orderNo").asText();
            // Cancelling the first order frees its copy. Paying the second must then mark used the
            // copy that the second order locked, leaving exactly one unused and one used.
            Commerce.settle(plugin, "reader", UC + "orders/" + first + "/cancel", null, first, "cancelled");

            Commerce.payInternally(plugin, "reader", second, "balance");

            assertThat(couponStates(plugin, "reader")).containsExactly("unused", "used");
        }
    }

    @Test
    void forgedAndRepeatedCallbacksChangeNothing() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            Commerce.createPlan(plugin, "monthly", "20.00", 30);
            var alipay = new Commerce.AlipayMerchant(plugin, "QUICK_WAP_WAY");
            String orderNo = order(plugin, "reader", Map.of("productType", "membership", "productId", "monthly"))
                .path("orderNo").asText();
            // The trade is opened at the gateway but not marked paid, so the first notification
            // reports an unpaid trade.
            payWithAlipay(plugin, alipay, "reader", orderNo);

            // Unpaid at the gateway: its own (genuine) notification is taken but does not pay the order.
            assertThat(alipay.notifyCallback(plugin, orderNo)).isEqualTo("success");
            assertThat(Commerce.phase(plugin, "reader", orderNo)).isEqualTo("pending");
            alipay.gateway.markPaid(orderNo);
            // The genuine notification for the now-paid trade is kept. A copy with total_amount
            // changed to 0.01 must get failure and leave the order pending, so a notification
            // whose fields were altered is not acted on.
            Map<String, String> genuine = alipay.gateway.notification(orderNo);
            var tampered = new HashMap<>(genuine);
            tampered.put("total_amount", "0.01");
            assertThat(Commerce.AlipayMerchant.notifyCallback(plugin, tampered)).isEqualTo("failure");
            assertThat(Commerce.phase(plugin, "reader", orderNo)).isEqualTo("pending");

            // The untouched notification completes the order; the membership expiry read
            // afterwards is the baseline for the repeats below.
            assertThat(alipay.notifyCallback(plugin, orderNo)).isEqualTo("success");
            awaitPhase(plugin, "reader", orderNo, "completed");
            String expiry = get(plugin, "reader", UC + "membership").path("expireAt").asText();
            // Replaying the kept notification and a freshly built one both get success, yet
            // expireAt stays as read, so a repeated callback does not extend the membership again.
            assertThat(Commerce.AlipayMerchant.notifyCallback(plugin, genuine)).isEqualTo("success");
            assertThat(Commerce.AlipayMerchant.notifyCallback(plugin, alipay.gateway.notification(orderNo)))
                .isEqualTo("success");
            assertThat(get(plugin, "reader", UC + "membership").path("expireAt").asText()).isEqualTo(expiry);
            alipay.gateway.close();
        }
    }

    @Test
    void unpaidOrderExpiresAtTheSettingsDeadlineAndFreesItsCoupon() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            Commerce.signUp(plugin, "reader");
            Commerce.createPlan(plugin, "monthly", "20.00", 30);
            Commerce.createCoupon(plugin, "five", "fixed", "5", 1);
            post(plugin, "reader", UC + "coupons/five/claim", null);
            // Payment settings set the deadline to 5 minutes before the order is placed, so the
            // new order takes its expiry from the setting.
            Commerce.paymentSettings(plugin, Map.of("orderExpireMinutes", 5));

            String orderNo = order(plugin, "reader",
                Map.of("productType", "membership", "productId", "monthly", "couponName", "five")).path("orderNo").asText();
            Order order = stored(plugin, orderNo);
            // The stored expiredAt must fall between 4 minutes 55 seconds and 5 minutes after the
            // creation timestamp, which allows the two times to be taken up to 5 seconds apart.
            assertThat(Duration.between(order.getMetadata().getCreationTimestamp(), order.getSpec().getExpiredAt()))
                .isBetween(Duration.ofMinutes(5).minusSeconds(5), Duration.ofMinutes(5));
            assertThat(couponStates(plugin, "reader")).containsExactly("locked");

            // Five minutes on: the deadline has passed.
            order.getSpec().setExpiredAt(Instant.now().minusSeconds(1));
            // Writing a deadline already past straight into the store lets the expiry job act now
            // instead of after five real minutes.
            plugin.host.blockingClient().update(order);

            awaitPhase(plugin, "reader", orderNo, "expired");
            // Commerce.await repeats the read until it equals a single unused copy, because
            // freeing the coupon can be seen after the expired phase.
            assertThat(Commerce.await(() -> couponStates(plugin, "reader"), List.of("unused")::equals))
                .containsExactly("unused");
            // An expired order can no longer be paid, even from balance; the request gets 400.
            send(plugin, "reader", "POST", UC + "orders/" + orderNo + "/payments", Map.of("paymentMethod", "balance"),
                HttpStatus.BAD_REQUEST);
        }
    }

    @Test
    void hangingInitiationIsSettledFromTheGateway() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            Commerce.createPlan(plugin, "monthly", "20.00", 30);
            var alipay = new Commerce.AlipayMerchant(plugin, "FACE_TO_FACE_PAYMENT");
            Map<String, Object> request = Map.of("productType", "membership", "productId", "monthly");
            String unpaid = order(plugin, "reader", request).path("orderNo").asText();
            String paid = order(plugin, "reader", request).path("orderNo").asText();
            // Only the second order opens a trade at the gateway and is marked paid there; the
            // first has no trade at all.
            post(plugin, "reader", UC + "orders/" + paid + "/payments", Map.of("paymentMethod", "alipay"));
            alipay.gateway.markPaid(paid);

            // Both initiations stopped three minutes ago, before their answer was recorded.
            for (String orderNo : List.of(unpaid, paid)) {
                // Each stored order is rewritten to look like an Alipay initiation that stopped in
                // initiating 180 seconds ago, so its result is never recorded and the background
                // jobs must settle it.
                Order order = stored(plugin, orderNo);
                order.getSpec().setPaymentChannel("alipay");
                order.getSpec().setPaymentProviderId("alipay");
                order.getStatus().setPhase("initiating");
                order.getStatus().setPaymentInitiatedAt(Instant.now().minusSeconds(180));
                plugin.host.blockingClient().update(order);
            }

            // The order with no paid trade goes back to pending. The one paid at the gateway is
            // completed from the gateway's answer alone, and the membership becomes active.
            awaitPhase(plugin, "reader", unpaid, "pending");
            awaitPhase(plugin, "reader", paid, "completed");
            assertThat(get(plugin, "reader", UC + "membership").path("active").asBoolean()).isTrue();
            alipay.gateway.close();
        }
    }

    @Test
    void cancellingClosesTheGatewayTradeButNeverUndoesAPayment() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            Commerce.createPlan(plugin, "monthly", "20.00", 30);
            var alipay = new Commerce.AlipayMerchant(plugin, "FAST_INSTANT_TRADE_PAY");
            Map<String, Object> request = Map.of("productType", "membership", "productId", "monthly");
            String unpaid = order(plugin, "reader", request).path("orderNo").asText();
            String paid = order(plugin, "reader", request).path("orderNo").asText();
            // Both orders open Alipay trades, and only the second is then paid at the gateway.
            payWithAlipay(plugin, alipay, "reader", unpaid);
            payWithAlipay(plugin, alipay, "reader", paid);
            alipay.gateway.markPaid(paid);

            // Cancelling the unpaid order must close its gateway trade, so a later markPaid fails
            // with TRADE_CLOSED. The cancel on the paid order must still end completed, because a
            // payment is never undone by cancelling.
            Commerce.settle(plugin, "reader", UC + "orders/" + unpaid + "/cancel", null, unpaid, "cancelled");
            assertThatThrownBy(() -> alipay.gateway.markPaid(unpaid)).hasMessageContaining("TRADE_CLOSED");
            Commerce.settle(plugin, "reader", UC + "orders/" + paid + "/cancel", null, paid, "completed");

            // A cancel that stopped after claiming the order is finished by the reconciler.
            String stuck = order(plugin, "reader", request).path("orderNo").asText();
            payWithAlipay(plugin, alipay, "reader", stuck);
            // Setting the phase to cancelling directly leaves a cancel that claimed the order but
            // never finished. The jobs must carry it to cancelled and close its trade as well.
            Order order = stored(plugin, stuck);
            order.getStatus().setPhase("cancelling");
            plugin.host.blockingClient().update(order);
            awaitPhase(plugin, "reader", stuck, "cancelled");
            assertThatThrownBy(() -> alipay.gateway.markPaid(stuck)).hasMessageContaining("TRADE_CLOSED");
            alipay.gateway.close();
        }
    }

    @Test
    void refundOfWalletPaymentsReturnsTheFundsAndRevokesAccess() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            Commerce.signUp(plugin, "reader");
            Commerce.createCard(plugin, "CASH", "balance", "30.00");
            Commerce.createCard(plugin, "POINTS", "points", 500);
            post(plugin, "reader", UC + "wallet/recharge", Map.of("cardCode", "CASH"));
            post(plugin, "reader", UC + "wallet/recharge", Map.of("cardCode", "POINTS"));
            // With pointsToYuan at 10, the 12.50 post costs 125 points, so 500 minus 125 leaves
            // 375. The 8.00 post is paid from balance, so 30 minus 8 leaves 22.
            plugin.as("admin").put().uri(Commerce.CONSOLE + "featureconfigs/points/update")
                .bodyValue(Map.of("pointsToYuan", 10)).exchange().expectStatus().isOk();
            Commerce.publishPost(plugin, "by-balance", "By balance", "<p>x</p>");
            Commerce.sellPost(plugin, "by-balance", "8.00");
            Commerce.publishPost(plugin, "by-points", "By points", "<p>y</p>");
            Commerce.sellPost(plugin, "by-points", "12.50");
            JsonNode byBalance = order(plugin, "reader", Map.of("productType", "post", "productId", "by-balance"));
            JsonNode byPoints = order(plugin, "reader", Map.of("productType", "post", "productId", "by-points"));
            Commerce.payInternally(plugin, "reader", byBalance.path("orderNo").asText(), "balance");
            Commerce.payInternally(plugin, "reader", byPoints.path("orderNo").asText(), "points");
            JsonNode wallet = get(plugin, "reader", UC + "wallet");
            assertThat(wallet.at("/spec/balance").decimalValue()).isEqualByComparingTo("22");
            assertThat(wallet.at("/spec/points").asInt()).isEqualTo(375);

            // Both wallet-paid orders go to refunding. Once refunded, balance returns to 30 and
            // points to 500, access to both posts is gone and the purchases list is empty.
            refund(plugin, byBalance.path("name").asText());
            refund(plugin, byPoints.path("name").asText());

            awaitPhase(plugin, "reader", byBalance.path("orderNo").asText(), "refunded");
            awaitPhase(plugin, "reader", byPoints.path("orderNo").asText(), "refunded");
            wallet = get(plugin, "reader", UC + "wallet");
            assertThat(wallet.at("/spec/balance").decimalValue()).isEqualByComparingTo("30");
            assertThat(wallet.at("/spec/points").asInt()).isEqualTo(500);
            assertThat(canRead(plugin, "reader", "by-balance")).isFalse();
            assertThat(canRead(plugin, "reader", "by-points")).isFalse();
            assertThat(get(plugin, "reader", UC + "purchases").path("items")).isEmpty();
        }
    }

    @Test
    void alipayRefundGoesThroughTheGatewayAndEndsTheMembership() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            Commerce.createPlan(plugin, "monthly", "20.00", 30);
            // FACE_TO_FACE_PAYMENT orders are paid here without opening a payment page; the trade
            // is marked paid and then notified.
            var alipay = new Commerce.AlipayMerchant(plugin, "FACE_TO_FACE_PAYMENT");
            JsonNode order = order(plugin, "reader", Map.of("productType", "membership", "productId", "monthly"));
            String orderNo = order.path("orderNo").asText();
            post(plugin, "reader", UC + "orders/" + orderNo + "/payments", Map.of("paymentMethod", "alipay"));
            alipay.gateway.markPaid(orderNo);
            assertThat(alipay.notifyCallback(plugin, orderNo)).isEqualTo("success");
            awaitPhase(plugin, "reader", orderNo, "completed");

            // Refunding the gateway-paid order must go through the gateway, whose trade then reads
            // TRADE_CLOSED, and must end the membership so it is no longer active.
            refund(plugin, order.path("name").asText());

            awaitPhase(plugin, "reader", orderNo, "refunded");
            assertThat(get(plugin, "reader", UC + "membership").path("active").asBoolean()).isFalse();
            assertThat(alipay.gateway.notification(orderNo).get("trade_status")).isEqualTo("TRADE_CLOSED");
            alipay.gateway.close();
        }
    }
}
