/*
 * Drives one shop journey from start to finish against a host from PluginHost.behindLicenceCheck.
 * The admin first seeds a plan, a coupon, a recharge card and a paid post. One new user then
 * recharges, pays for a membership from wallet balance, buys the post through the Alipay merchant
 * helper's gateway and cancels an unpaid order. Every step is a request made as a named user
 * through the Commerce helpers, so the order of steps matters. The card must exist before the
 * recharge, the coupon must be claimed before an order names it, and the gateway must report the
 * trade paid before a notification can complete the order.
 */
package com.dravelor.knowsphere.commerce;

import static com.dravelor.knowsphere.commerce.Commerce.UC;
import static com.dravelor.knowsphere.commerce.Commerce.awaitPhase;
import static com.dravelor.knowsphere.commerce.Commerce.get;
import static com.dravelor.knowsphere.commerce.Commerce.post;
import static com.dravelor.knowsphere.commerce.Commerce.canRead;
import static com.dravelor.knowsphere.commerce.Commerce.send;
import static org.assertj.core.api.Assertions.assertThat;

import com.dravelor.knowsphere.PluginHost;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

/** The shop tried as a new user would, through the served host. */
class CommerceJourneyTest {

    @Test
    void adminSetsUpShopAndNewUserRedeemsBuysAndCancels() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // The admin creates a plan, a coupon and a recharge card, and sells a post.
            Commerce.createPlan(plugin, "plan-gold", "30.00", 30);
            Commerce.createCoupon(plugin, "save5", "fixed", "5", 1);
            Commerce.createCard(plugin, "CARD-100", "balance", "100.00");
            Commerce.publishPost(plugin, "deep-dive", "Deep dive", "<p>Free teaser.</p><p>The paid secret.</p>");
            Commerce.sellPost(plugin, "deep-dive", "12.50");
            var alipay = new Commerce.AlipayMerchant(plugin, "FAST_INSTANT_TRADE_PAY");

            // The new user signs up and redeems the card.
            Commerce.signUp(plugin, "newbie");
            // Redeeming the 100.00 balance card takes the new wallet to 100; the later checks for
            // 75 start from this amount.
            JsonNode wallet = post(plugin, "newbie", UC + "wallet/recharge", Map.of("cardCode", "CARD-100"));
            assertThat(wallet.at("/spec/balance").decimalValue()).isEqualByComparingTo("100");

            // ... claims the coupon and buys the plan with balance: 30 - 5 = 25.
            post(plugin, "newbie", UC + "coupons/save5/claim", null);
            // The plan costs 30.00 and the fixed coupon takes off 5, so the order's paidAmount is
            // 25 rather than the list price.
            JsonNode planOrder = post(plugin, "newbie", UC + "orders",
                Map.of("productType", "membership", "productId", "plan-gold", "couponName", "save5"));
            assertThat(planOrder.path("paidAmount").decimalValue()).isEqualByComparingTo("25");
            // Paying from balance takes the 25 from 100, leaving the 75 checked below, and makes
            // plan-gold the user's membership plan.
            Commerce.payInternally(plugin, "newbie", planOrder.path("orderNo").asText(), "balance");
            assertThat(get(plugin, "newbie", UC + "membership").path("planName").asText()).isEqualTo("plan-gold");
            assertThat(get(plugin, "newbie", UC + "wallet").at("/spec/balance").decimalValue())
                .isEqualByComparingTo("75");

            // ... buys the post with Alipay: unpaid until the buyer pays at the gateway.
            assertThat(canRead(plugin, "newbie", "deep-dive")).isFalse();
            // The post sold for 12.50 is ordered without a coupon; only its order number is kept,
            // to drive the payment and the status checks.
            String orderNo = post(plugin, "newbie", UC + "orders",
                Map.of("productType", "post", "productId", "deep-dive")).path("orderNo").asText();
            JsonNode payment = post(plugin, "newbie", UC + "orders/" + orderNo + "/payments",
                Map.of("paymentMethod", "alipay"));
            // Opening the payment page content at the gateway must show both the order number and
            // the amount, which appears there as 12.5.
            assertThat(alipay.gateway.openPaymentPage(payment.path("paymentPageContent").asText()))
                .contains(orderNo, "12.5");
            // While the gateway still waits for the buyer, the order stays pending with gateway
            // status WAIT_BUYER_PAY, and the post stays locked.
            JsonNode status = get(plugin, "newbie", UC + "payments/" + orderNo + "/status");
            assertThat(status.path("phase").asText()).isEqualTo("pending");
            assertThat(status.path("gatewayStatus").asText()).isEqualTo("WAIT_BUYER_PAY");
            assertThat(canRead(plugin, "newbie", "deep-dive")).isFalse();

            // Only after the gateway marks the trade paid does the notification answer success;
            // awaitPhase then waits for completed, because the read check below depends on that
            // phase.
            alipay.gateway.markPaid(orderNo);
            assertThat(alipay.notifyCallback(plugin, orderNo)).isEqualTo("success");
            awaitPhase(plugin, "newbie", orderNo, "completed");
            assertThat(canRead(plugin, "newbie", "deep-dive")).isTrue();
            // Access goes only to the buyer; another user still cannot read the post.
            assertThat(canRead(plugin, "stranger", "deep-dive")).isFalse();

            // ... cancels an unpaid order.
            String unpaid = post(plugin, "newbie", UC + "orders",
                Map.of("productType", "membership", "productId", "plan-gold")).path("orderNo").asText();
            // settle sends the cancel for the order that was never paid and expects the order to
            // end in cancelled.
            Commerce.settle(plugin, "newbie", UC + "orders/" + unpaid + "/cancel", null, unpaid, "cancelled");

            // An empty or unknown card code is refused.
            send(plugin, "newbie", "POST", UC + "wallet/recharge", Map.of("cardCode", ""), HttpStatus.BAD_REQUEST);
            // Both the empty code and the unknown code get 400, and the balance stays at 75, so a
            // refused recharge moves no money.
            send(plugin, "newbie", "POST", UC + "wallet/recharge", Map.of("cardCode", "NO-SUCH-CARD"),
                HttpStatus.BAD_REQUEST);
            assertThat(get(plugin, "newbie", UC + "wallet").at("/spec/balance").decimalValue())
                .isEqualByComparingTo("75");
            alipay.gateway.close();
        }
    }
}
