/*
 * Exercises the points mall through its services, using one plugin host that every test in the
 * class shares. The host is started behind the licence check, so the HTTP routes are only probed
 * to show they answer 403. Products, stock and exchange orders are instead driven by calling
 * MallProductService, ExchangeOrderService and WalletService directly, and results are read back
 * through the same services. Helpers create products, addresses and users with a starting balance.
 * SEQ gives each user and listing tag a fresh suffix, so tests that share one store, and run in
 * any order, never count each other's data.
 */
package com.dravelor.knowsphere.mall;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.pro.extension.ExchangeOrder;
import com.dravelor.knowsphere.pro.extension.ExchangeOrder.OrderPhase;
import com.dravelor.knowsphere.pro.extension.MallProduct;
import com.dravelor.knowsphere.pro.extension.MallProduct.ProductType;
import com.dravelor.knowsphere.pro.service.ExchangeOrderService;
import com.dravelor.knowsphere.pro.service.MallProductService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * The points mall (Pro): the routes refuse in the base edition, so the jobs are tried at the
 * services the routes call after the edition gate.
 */
class PointsMallTest {

    private static final String UC = "/apis/uc.api.knowsphere.dravelor.com/v1alpha1";
    private static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1";
    /**
     * Shared counter behind unique user names and listing tags; the host and its store live for
     * the whole class, so without it a second "alice" or a reused tag would collide with earlier
     * data.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * Started once in start and closed once in stop; every test reads and writes the same
     * extension store through it.
     */
    private static PluginHost plugin;
    private static ReactiveExtensionClient client;
    private static MallProductService products;
    private static ExchangeOrderService orders;
    private static WalletService wallets;

    @BeforeAll
    static void start() {
        // The routes on this host refuse with 403, while the service beans fetched below are
        // called past that gate, as the class comment describes.
        plugin = PluginHost.behindLicenceCheck();
        client = plugin.host.client();
        products = plugin.bean(MallProductService.class);
        orders = plugin.bean(ExchangeOrderService.class);
        wallets = plugin.bean(WalletService.class);
    }

    @AfterAll
    static void stop() {
        plugin.close();
    }

    @Test
    void everyMallRouteRefusesInBase() {
        // Pairs each mall route with the caller: console routes run as admin, user-centre routes
        // as alice.
        record Route(HttpMethod method, String uri, String user) {}
        List<Route> routes = List.of(
            new Route(HttpMethod.GET, CONSOLE + "/products", "admin"),
            new Route(HttpMethod.POST, CONSOLE + "/products", "admin"),
            new Route(HttpMethod.GET, CONSOLE + "/products/p1", "admin"),
            new Route(HttpMethod.PUT, CONSOLE + "/products/p1", "admin"),
            new Route(HttpMethod.DELETE, CONSOLE + "/products/p1", "admin"),
            new Route(HttpMethod.PUT, CONSOLE + "/products/p1/stock", "admin"),
            new Route(HttpMethod.GET, CONSOLE + "/mall/-/statistics", "admin"),
            new Route(HttpMethod.GET, CONSOLE + "/exchange-orders", "admin"),
            new Route(HttpMethod.PUT, CONSOLE + "/exchange-orders/o1/ship", "admin"),
            new Route(HttpMethod.PUT, CONSOLE + "/exchange-orders/o1/complete", "admin"),
            new Route(HttpMethod.GET, CONSOLE + "/exchange-orders/-/statistics", "admin"),
            new Route(HttpMethod.GET, UC + "/products", "alice"),
            new Route(HttpMethod.GET, UC + "/products/p1", "alice"),
            new Route(HttpMethod.POST, UC + "/exchange-orders", "alice"),
            new Route(HttpMethod.GET, UC + "/exchange-orders", "alice"),
            new Route(HttpMethod.PUT, UC + "/exchange-orders/o1/confirm", "alice"));
        for (Route route : routes) {
            var spec = plugin.as(route.user()).method(route.method()).uri(route.uri());
            // GET and DELETE go out without a body, and every other method gets an empty JSON
            // object with a JSON content type, so each route is sent a well-formed request and the
            // only thing asserted is the 403.
            var response = route.method() == HttpMethod.GET || route.method() == HttpMethod.DELETE
                ? spec.exchange()
                : spec.bodyValue("{}").header("Content-Type", "application/json").exchange();
            response.expectStatus().isForbidden();
        }
    }

    // ==================== products ====================

    @Test
    void productsAreCreatedUpdatedAndDeleted() {
        // Creating with stock 5 also seeds status.remainingStock to 5, and the product is enabled
        // as requested.
        MallProduct created = product("Mug", ProductType.PHYSICAL, 100, 5, null, true);
        String name = created.getMetadata().getName();
        assertThat(created.getStatus().getRemainingStock()).isEqualTo(5);
        assertThat(created.getSpec().getEnabled()).isTrue();

        // Only the display name, points cost and stock slots are filled; stock goes from 5 to 8,
        // and the new remaining stock is read back through a fresh getProduct rather than from the
        // returned object.
        MallProduct updated = products.updateProduct(name, new MallProductService.ProductUpdateRequest(
            "Big mug", null, null, null, 120, 8, null, null, null, null, null, null, null, null)).block();
        assertThat(updated.getSpec().getDisplayName()).isEqualTo("Big mug");
        assertThat(updated.getSpec().getPointsCost()).isEqualTo(120);
        assertThat(products.getProduct(name).block().getStatus().getRemainingStock()).isEqualTo(8);
        // A points cost of 0 is refused on update, and the next assertion shows creation refuses
        // it too.
        assertThatThrownBy(() -> products.updateProduct(name, new MallProductService.ProductUpdateRequest(
            null, null, null, null, 0, null, null, null, null, null, null, null, null, null)).block())
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> product("Free", ProductType.PHYSICAL, 0, 1, null, true))
            .isInstanceOf(IllegalArgumentException.class);

        // After deletion getProduct completes empty, so block() yields null, and a second delete
        // of the same name throws instead of passing silently.
        products.deleteProduct(name).block();
        assertThat(products.getProduct(name).block()).isNull();
        assertThatThrownBy(() -> products.deleteProduct(name).block()).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void listingKeepsTheEnabledFilterWhenATypeIsGiven() {
        // The tag is passed as the query keyword so that only the three products made here match
        // in the shared store.
        String tag = "tag" + SEQ.incrementAndGet();
        MallProduct shown = product(tag + " shown", ProductType.VIRTUAL, 10, 3, null, true);
        MallProduct hidden = product(tag + " hidden", ProductType.VIRTUAL, 10, 3, null, false);
        // Physical and enabled but with stock 0, so it is the only one of the three that should be
        // flagged out of stock.
        MallProduct physical = product(tag + " physical", ProductType.PHYSICAL, 10, 0, null, true);

        // What a user's listing asks for: enabled products, here of one type.
        assertThat(names(new MallProductService.ProductQuery(ProductType.VIRTUAL, true, tag, null, null)))
            .containsExactly(shown.getMetadata().getName());
        // With no type, enabled=false returns only the disabled product, so the enabled filter
        // works on its own as well as together with a type.
        assertThat(names(new MallProductService.ProductQuery(null, false, tag, null, null)))
            .containsExactly(hidden.getMetadata().getName());
        // The statistics count over the unfiltered listing, disabled and sold-out products included.
        List<MallProduct> all = products.listProducts(
            new MallProductService.ProductQuery(null, null, tag, null, null)).collectList().block();
        // Type and enabled both null means no filter, so all three come back, including the
        // disabled and the sold-out one.
        assertThat(all).hasSize(3);
        // getStatusOrDefault is used so a product without a status would still be filtered instead
        // of throwing.
        assertThat(all).filteredOn(p -> p.getStatusOrDefault().getOutOfStock())
            .extracting(p -> p.getMetadata().getName()).containsExactly(physical.getMetadata().getName());
    }

    @Test
    void stockIsAdjustedButNeverBelowZero() {
        // Starts with stock 5 and remaining stock 5.
        String name = product("Pen", ProductType.PHYSICAL, 10, 5, null, true).getMetadata().getName();

        // A delta of +3 moves both the configured stock and the remaining stock from 5 to 8.
        MallProduct more = products.adjustStock(name, 3, "restock").block();
        assertThat(more.getStatus().getRemainingStock()).isEqualTo(8);
        assertThat(more.getSpec().getStock()).isEqualTo(8);
        // A delta of −9 from 8 would leave −1, so it is refused and the stock stays at 8.
        assertThatThrownBy(() -> products.adjustStock(name, -9, "too many").block())
            .isInstanceOf(IllegalArgumentException.class);
        // A delta of −8 reaches exactly 0, which is allowed; the product is then flagged out of
        // stock and checkStock reports false.
        assertThat(products.adjustStock(name, -8, "clear").block().getStatus().getOutOfStock()).isTrue();
        assertThat(products.checkStock(name).block()).isFalse();
    }

    // ==================== exchange orders ====================

    @Test
    void aPhysicalExchangeDebitsPointsOnceShipsAndIsReceived() {
        // Alice holds 500 points; the notebook costs 200 and has 2 in stock.
        String alice = userWithPoints("alice", 500);
        String product = product("Notebook", ProductType.PHYSICAL, 200, 2, null, true).getMetadata().getName();

        // A physical exchange with an address goes straight to PENDING_SHIPMENT and records the
        // 200 points spent.
        ExchangeOrder order = orders.createExchange(alice, exchange(product, address())).block();
        String name = order.getMetadata().getName();
        assertThat(order.getStatus().getPhase()).isEqualTo(OrderPhase.PENDING_SHIPMENT);
        assertThat(order.getSpec().getPointsSpent()).isEqualTo(200);
        // Driving the order again, as the reconciler does, debits nothing more.
        orders.reconcile(name).block();
        // 500 − 200 = 300 even after the extra reconcile, and stock went from 2 to 1, so both
        // steps ran exactly once.
        assertThat(points(alice)).isEqualTo(300);
        assertThat(products.getProduct(product).block().getStatus().getRemainingStock()).isEqualTo(1);
        assertThat(orders.listUserOrders(alice).map(o -> o.getMetadata().getName()).collectList().block())
            .containsExactly(name);

        // Shipping stores the carrier and tracking number and moves the order to SHIPPED; a second
        // shipment of an order already shipped is refused.
        ExchangeOrder shipped = orders.shipOrder(name,
            new ExchangeOrderService.ShipmentInfo("SF", "SF123")).block();
        assertThat(shipped.getStatus().getPhase()).isEqualTo(OrderPhase.SHIPPED);
        assertThat(shipped.getSpec().getTrackingNumber()).isEqualTo("SF123");
        assertThatThrownBy(() -> orders.shipOrder(name, new ExchangeOrderService.ShipmentInfo("SF", "x")).block())
            .isInstanceOf(IllegalArgumentException.class);
        // A different user, created with no points, cannot confirm receipt of alice's order.
        assertThatThrownBy(() -> orders.confirmReceipt(userWithPoints("mallory", 0), name).block())
            .isInstanceOf(IllegalArgumentException.class);

        // Only the owner's confirmation completes the order and stamps completedAt.
        ExchangeOrder received = orders.confirmReceipt(alice, name).block();
        assertThat(received.getStatus().getPhase()).isEqualTo(OrderPhase.COMPLETED);
        assertThat(received.getStatus().getCompletedAt()).isNotNull();
    }

    @Test
    void theConsoleListsCompletesAndCountsOrders() {
        // Bob can afford both orders: 1000 points against two exchanges at 100 each.
        String bob = userWithPoints("bob", 1000);
        String product = product("Cap", ProductType.PHYSICAL, 100, 5, null, true).getMetadata().getName();
        String first = orders.createExchange(bob, exchange(product, address())).block().getMetadata().getName();
        String second = orders.createExchange(bob, exchange(product, address())).block().getMetadata().getName();

        // Filters by phase, product type and user together; both orders match all three.
        var waiting = ExchangeOrderService.OrderQuery.builder()
            .phase(OrderPhase.PENDING_SHIPMENT).productType(ProductType.PHYSICAL).username(bob).build();
        // Newest first: the second order is listed before the first.
        assertThat(orders.listOrders(waiting).map(o -> o.getMetadata().getName()).collectList().block())
            .containsExactly(second, first);

        // The console may complete an order straight from PENDING_SHIPMENT without shipping it
        // first.
        assertThat(orders.completeOrder(first).block().getStatus().getPhase()).isEqualTo(OrderPhase.COMPLETED);
        // The statistics count over the unfiltered listing.
        List<ExchangeOrder> all = orders.listOrders(ExchangeOrderService.OrderQuery.builder().build())
            .filter(o -> bob.equals(o.getSpec().getUsername())).collectList().block();
        assertThat(all).extracting(o -> o.getStatus().getPhase())
            .containsExactlyInAnyOrder(OrderPhase.COMPLETED, OrderPhase.PENDING_SHIPMENT);
        // Each order keeps its own pointsSpent of 100, including the completed one.
        assertThat(all).extracting(o -> o.getSpec().getPointsSpent()).containsExactly(100, 100);
    }

    @Test
    void aVirtualExchangeDeliversItsRewardAtOnce() {
        // Carol starts with 300; the virtual bonus costs 100 and, once its reward fields are saved
        // through the client, pays back 40 points.
        String carol = userWithPoints("carol", 300);
        MallProduct bonus = product("Bonus", ProductType.VIRTUAL, 100, 3, null, true);
        bonus.getSpec().setRewardType(MallProduct.RewardType.POINTS);
        bonus.getSpec().setRewardValue("40");
        client.update(bonus).block();

        // A virtual exchange is accepted with no shipping address.
        ExchangeOrder order = orders.createExchange(carol, exchange(bonus.getMetadata().getName(), null)).block();

        // Delivery happens inside createExchange: the order is already COMPLETED and the balance
        // is 300 − 100 + 40 = 240.
        assertThat(order.getStatus().getPhase()).isEqualTo(OrderPhase.COMPLETED);
        assertThat(points(carol)).isEqualTo(240);
    }

    @Test
    void exchangesNeedPointsStockAnAddressAndRespectTheLimit() {
        // Dave has 150 points; the pin costs 100, has 1 in stock and a per-user limit of 1.
        String dave = userWithPoints("dave", 150);
        String product = product("Pin", ProductType.PHYSICAL, 100, 1, 1, true).getMetadata().getName();

        // A user holding 99 points, one short of the cost, is refused; each refusal below is told
        // apart by a fragment of its message.
        assertThatThrownBy(() -> orders.createExchange(userWithPoints("poor", 99), exchange(product, address()))
            .block()).isInstanceOf(IllegalArgumentException.class).hasMessageContaining("积分不足");
        // A physical product needs a shipping address, so a null address is refused.
        assertThatThrownBy(() -> orders.createExchange(dave, exchange(product, null)).block())
            .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("收货地址");
        // This exchange succeeds: dave goes from 150 to 50 points and the stock goes from 1 to 0.
        orders.createExchange(dave, exchange(product, address())).block();
        // Topping up to 550 makes sure the later refusals cannot come from a lack of points.
        wallets.addPoints(dave, 500, "gift", "more").block();
        // With stock at 0 the next attempt is refused as sold out.
        assertThatThrownBy(() -> orders.createExchange(dave, exchange(product, address())).block())
            .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("商品已兑完");
        // After restocking, stock is no longer the obstacle, so the refusal now comes from the
        // limit of 1, which dave has already used.
        products.adjustStock(product, 5, "restock").block();
        assertThatThrownBy(() -> orders.createExchange(dave, exchange(product, address())).block())
            .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("已达兑换上限");
        // A disabled product is refused even though it has stock and is cheap.
        String hidden = product("Hidden", ProductType.PHYSICAL, 10, 5, null, false).getMetadata().getName();
        assertThatThrownBy(() -> orders.createExchange(dave, exchange(hidden, address())).block())
            .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("下架");

        // 150 − 100 + 500 = 550, and dave has one order: none of the refused attempts debited
        // points or left an order behind.
        assertThat(points(dave)).isEqualTo(550);
        assertThat(orders.listUserOrders(dave).count().block()).isEqualTo(1L);
    }

    @Test
    void theReconcilerRedrivesAnOrderLeftProcessing() {
        // Erin starts with 400 points; the bag costs 150 and has 3 in stock.
        String erin = userWithPoints("erin", 400);
        MallProduct product = product("Bag", ProductType.PHYSICAL, 150, 3, null, true);
        // The order is built by hand in PROCESSING with all three progress flags false, as if
        // creation had stopped before reserving stock or debiting points. It is stored through the
        // client, so no service method advances it.
        ExchangeOrder order = new ExchangeOrder();
        order.setMetadata(new Metadata());
        order.getMetadata().setGenerateName("exchangeorder-");
        order.setSpec(new ExchangeOrder.ExchangeOrderSpec());
        order.getSpec().setOrderNo("EX" + System.nanoTime());
        order.getSpec().setUsername(erin);
        order.getSpec().setProductName(product.getMetadata().getName());
        order.getSpec().setProductType(ProductType.PHYSICAL);
        order.getSpec().setPointsSpent(150);
        order.getSpec().setShippingAddress(address());
        order.setStatus(new ExchangeOrder.ExchangeOrderStatus());
        order.getStatus().setPhase(OrderPhase.PROCESSING);
        order.getStatus().setStockReserved(false);
        order.getStatus().setPointsDebited(false);
        order.getStatus().setRewardDelivered(false);
        String name = client.create(order).block().getMetadata().getName();

        // Only the reconciler can move this order on, asynchronously, so the test polls for up to
        // 10 seconds until it reaches PENDING_SHIPMENT.
        await().atMost(Duration.ofSeconds(10)).until(() -> client.fetch(ExchangeOrder.class, name).block()
            .getStatus().getPhase() == OrderPhase.PENDING_SHIPMENT);
        // 400 − 150 = 250 and stock goes from 3 to 2: the reconciler both reserved stock and
        // debited points for the order.
        assertThat(points(erin)).isEqualTo(250);
        assertThat(products.getProduct(product.getMetadata().getName()).block()
            .getStatus().getRemainingStock()).isEqualTo(2);
    }

    // ==================== helpers ====================

    private static MallProduct product(String displayName, ProductType type, int pointsCost, int stock,
                                       Integer exchangeLimit, boolean enabled) {
        // The description is derived from the display name; the remaining slots are fixed to 0 or
        // null, and the call blocks so callers get the stored product.
        return products.createProduct(new MallProductService.ProductCreateRequest(displayName, "about "
            + displayName, null, type, pointsCost, stock, exchangeLimit, enabled, 0, null, null, null, null,
            null)).block();
    }

    private static List<String> names(MallProductService.ProductQuery query) {
        // Collects only names, so assertions can compare them with containsExactly.
        return products.listProducts(query).map(p -> p.getMetadata().getName()).collectList().block();
    }

    private static ExchangeOrderService.ExchangeRequest exchange(String product,
                                                                 ExchangeOrder.ShippingAddress address) {
        return new ExchangeOrderService.ExchangeRequest(product, address);
    }

    /**
     * One fixed, complete address used for every physical exchange.
     */
    private static ExchangeOrder.ShippingAddress address() {
        var address = new ExchangeOrder.ShippingAddress();
        address.setRecipientName("Ann");
        address.setPhone("13800000000");
        address.setProvince("Zhejiang");
        address.setCity("Hangzhou");
        address.setDistrict("Xihu");
        address.setAddress("1 Lake Road");
        return address;
    }

    /**
     * The user gets a unique name, is created through the blocking client, and then gets a wallet
     * before any points are added. A balance of 0 skips addPoints entirely, which leaves an empty
     * but existing wallet.
     */
    private static String userWithPoints(String prefix, int points) {
        String name = prefix + "-" + SEQ.incrementAndGet();
        User user = new User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName(name);
        user.setSpec(new User.UserSpec());
        user.getSpec().setDisplayName(name);
        user.getSpec().setEmail(name + "@example.com");
        plugin.host.blockingClient().create(user);
        wallets.getOrCreateWallet(name).block();
        if (points > 0) {
            wallets.addPoints(name, points, "gift", "start").block();
        }
        return name;
    }

    private static int points(String username) {
        // Reads the balance from the wallet spec, which is where the mall debits and credits land.
        return wallets.getWallet(username).block().getSpec().getPoints();
    }
}
