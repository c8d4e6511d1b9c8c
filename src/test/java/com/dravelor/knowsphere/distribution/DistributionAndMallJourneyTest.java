/*
 * Runs one end-to-end journey. Two users are created, and alice's apply route is shown to answer
 * 403; from then on the test calls the distributor, commission, withdrawal, wallet and mall
 * services directly. The settlement delay is set to zero first, so the commission can settle
 * inside the await window. The membership order must reach completed before its commission is
 * calculated. The withdrawal and points checks build on the balances left by earlier steps: 150
 * earned and 120 withdrawn, then 150 points with 100 spent.
 */
package com.dravelor.knowsphere.distribution;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.extension.MembershipLevel;
import com.dravelor.knowsphere.core.extension.MembershipPlan;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.payment.security.PaymentSecurityException;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.OrderService;
import com.dravelor.knowsphere.core.service.PaymentService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.core.vo.CreateOrderRequest;
import com.dravelor.knowsphere.pro.extension.Distribution;
import com.dravelor.knowsphere.pro.extension.ExchangeOrder;
import com.dravelor.knowsphere.pro.extension.MallProduct;
import com.dravelor.knowsphere.pro.service.CommissionService;
import com.dravelor.knowsphere.pro.service.DistributorService;
import com.dravelor.knowsphere.pro.service.ExchangeOrderService;
import com.dravelor.knowsphere.pro.service.MallProductService;
import com.dravelor.knowsphere.pro.service.WithdrawalService;
import com.dravelor.knowsphere.pro.service.impl.WithdrawalServiceImpl;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;

/**
 * Distribution and the points mall, tried as new users would behind the edition gate: the Pro routes refuse
 * in base, so each step after that goes to the service its route calls.
 */
class DistributionAndMallJourneyTest {

    /**
     * Base path of the uc API group; only the apply call below goes over HTTP.
     */
    private static final String UC = "/apis/uc.api.knowsphere.dravelor.com/v1alpha1";

    @Test
    void aDistributorEarnsAndWithdrawsAndABuyerExchangesPoints() {
        // Try-with-resources closes the host when the journey ends, whether it passes or fails.
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var distributors = plugin.bean(DistributorService.class);
            var commissions = plugin.bean(CommissionService.class);
            var withdrawals = plugin.bean(WithdrawalService.class);
            var wallets = plugin.bean(WalletService.class);
            var client = plugin.host.client();
            // alice and bob exist as host users before any service call names them.
            user(plugin, "alice");
            user(plugin, "bob");
            // The gated route answers 403 in the base edition, which is why every later step goes
            // to a service bean.
            plugin.as("alice").post().uri(UC + "/distributors/-/apply")
                .header("Content-Type", "application/json").bodyValue("{}")
                .exchange().expectStatus().isForbidden();

            // The admin settles commission without delay (an ordinary setting).
            var config = new FeatureSettings.DistributionConfig();
            config.setSettlementDelayDays(0);
            // Blocking here puts the zero-day delay in place before the commission record exists,
            // so the reconciler settles it at once. Under the default delay (over six days, as
            // DistributionTest shows) the settled await below would time out.
            plugin.bean(FeatureConfigService.class).updateDistributionConfig(config).block();

            // alice becomes a distributor; bob binds to her code.
            String applied = distributors.apply(new DistributorService.DistributorApplyRequest(
                "alice", "I write", "Alice", "alice@example.com", null)).block().getMetadata().getName();
            // Approval turns alice's pending application into a distributor whose code can take a
            // binding; bob's relation then names her as the distributor.
            String code = distributors.approve(applied).block().getSpec().getPromotionCode();
            assertThat(distributors.bindRelation("bob", code, "link", null, null).block()
                .getSpec().getDistributorUsername()).isEqualTo("alice");

            // bob buys a membership with his balance.
            membershipPlan(plugin, "1500");
            var request = new CreateOrderRequest();
            request.setProductType("membership");
            request.setProductId("vip-month");
            // The order names the "vip-month" plan that membershipPlan just stored; it is created
            // before bob's wallet is topped up.
            Order order = plugin.bean(OrderService.class).createOrder(request, "bob").block();
            wallets.rechargeBalance("bob", new BigDecimal("1500"), "top up").block();
            // The order reconciler may complete the same payment first; the purchase goes on.
            plugin.bean(PaymentService.class).payWithBalance(order.getSpec().getOrderNo(), "bob")
                .onErrorResume(PaymentSecurityException.class, e -> Mono.empty())
                .block();
            // The phase is read afresh from the store on each poll, because the order reconciler
            // may be the one that completes it.
            String orderName = order.getMetadata().getName();
            await().atMost(Duration.ofSeconds(10)).until(() -> "completed".equals(
                client.fetch(Order.class, orderName).block().getStatus().getPhase()));

            // The completed order's commission is recorded and settles to alice's wallet.
            Distribution record = commissions.calculateCommission(
                client.fetch(Order.class, orderName).block()).block();
            assertThat(record.getSpec().getLevel1Username()).isEqualTo("alice");
            // With the default rates, 10% of the 1500 paid gives 150.00 for the first level.
            assertThat(record.getSpec().getLevel1Commission()).isEqualByComparingTo("150.00");
            await().atMost(Duration.ofSeconds(10)).until(() -> "settled".equals(
                client.fetch(Distribution.class, record.getMetadata().getName()).block().getStatus().getPhase()));
            // alice held nothing before, so her balance is exactly the settled commission.
            assertThat(wallets.getWallet("alice").block().getSpec().getBalance()).isEqualByComparingTo("150.00");

            // Below the minimum (100) is refused; above it is approved and completed.
            assertThatThrownBy(() -> withdrawals.apply(withdraw("99")).block())
                .isInstanceOf(WithdrawalServiceImpl.BelowMinWithdrawException.class);
            String withdrawal = withdrawals.apply(withdraw("120")).block().getMetadata().getName();
            withdrawals.approve(withdrawal).block();
            assertThat(withdrawals.complete(withdrawal, "ALIPAY-0001").block().getStatus().getPhase())
                .isEqualTo("completed");
            // 150.00 minus the 120 withdrawn leaves 30.00 once the withdrawal completes.
            assertThat(wallets.getWallet("alice").block().getSpec().getBalance()).isEqualByComparingTo("30.00");
            assertThat(distributors.getByUsername("alice").block().getStatus().getWithdrawnAmount())
                .isEqualByComparingTo("120");

            // bob exchanges points for a product and confirms receipt; too few points are refused.
            var mall = plugin.bean(ExchangeOrderService.class);
            // The Notebook costs 100 points, which is why bob's 150 points fall to 50 after one
            // exchange.
            String product = plugin.bean(MallProductService.class).createProduct(
                new MallProductService.ProductCreateRequest("Notebook", null, null,
                    MallProduct.ProductType.PHYSICAL, 100, 10, null, true, 0, null, null, null, null, null))
                .block().getMetadata().getName();
            // 150 points are enough for one exchange of 100 but not for a second.
            wallets.addPoints("bob", 150, "gift", "welcome").block();
            ExchangeOrder exchange = mall.createExchange("bob",
                new ExchangeOrderService.ExchangeRequest(product, address())).block();
            // Shipping precedes confirmReceipt, taking the exchange from created through shipped
            // to COMPLETED.
            mall.shipOrder(exchange.getMetadata().getName(),
                new ExchangeOrderService.ShipmentInfo("SF", "SF0001")).block();
            assertThat(mall.confirmReceipt("bob", exchange.getMetadata().getName()).block()
                .getStatus().getPhase()).isEqualTo(ExchangeOrder.OrderPhase.COMPLETED);
            assertThat(wallets.getWallet("bob").block().getSpec().getPoints()).isEqualTo(50);
            // The second exchange needs 100 points while only 50 remain, so it is refused with the
            // message checked below.
            assertThatThrownBy(() -> mall.createExchange("bob",
                new ExchangeOrderService.ExchangeRequest(product, address())).block())
                .hasMessageContaining("积分不足");
            // The refused exchange leaves the balance untouched, so no points are taken for a
            // failed attempt.
            assertThat(wallets.getWallet("bob").block().getSpec().getPoints()).isEqualTo(50);
        }
    }

    /**
     * Every withdrawal here is alice's, by alipay, differing only in amount.
     */
    private static WithdrawalService.WithdrawRequest withdraw(String amount) {
        return new WithdrawalService.WithdrawRequest("alice", new BigDecimal(amount), "alipay",
            "alice@alipay", null);
    }

    /**
     * Stores a host User under the exact name given, through the blocking client, so the user
     * exists before the next step runs.
     */
    private static void user(PluginHost plugin, String name) {
        User user = new User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName(name);
        user.setSpec(new User.UserSpec());
        user.getSpec().setDisplayName(name);
        user.getSpec().setEmail(name + "@example.com");
        plugin.host.blockingClient().create(user);
    }

    /**
     * The level "vip" is stored before the plan "vip-month" that refers to it by levelName; the
     * plan is enabled and priced from the argument.
     */
    private static void membershipPlan(PluginHost plugin, String price) {
        var level = new MembershipLevel();
        level.setMetadata(new Metadata());
        level.getMetadata().setName("vip");
        level.setSpec(new MembershipLevel.MembershipLevelSpec());
        level.getSpec().setDisplayName("VIP");
        level.getSpec().setPriority(1);
        plugin.host.blockingClient().create(level);
        var plan = new MembershipPlan();
        plan.setMetadata(new Metadata());
        plan.getMetadata().setName("vip-month");
        plan.setSpec(new MembershipPlan.MembershipPlanSpec());
        plan.getSpec().setDisplayName("VIP month");
        plan.getSpec().setLevelName("vip");
        plan.getSpec().setDurationType("month");
        plan.getSpec().setDuration(30);
        plan.getSpec().setPrice(new BigDecimal(price));
        plan.getSpec().setEnabled(true);
        plugin.host.blockingClient().create(plan);
    }

    /**
     * One shipping address, rebuilt for each exchange request, including the refused second one.
     */
    private static ExchangeOrder.ShippingAddress address() {
        var address = new ExchangeOrder.ShippingAddress();
        address.setRecipientName("Bob");
        address.setPhone("13800000000");
        address.setProvince("Zhejiang");
        address.setCity("Hangzhou");
        address.setDistrict("Xihu");
        address.setAddress("1 Lake Road");
        return address;
    }
}
