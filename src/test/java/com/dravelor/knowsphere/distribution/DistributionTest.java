package com.dravelor.knowsphere.distribution;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.extension.UserWallet;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.PaymentService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.pro.extension.Distribution;
import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.extension.DistributorRelation;
import com.dravelor.knowsphere.pro.extension.Withdrawal;
import com.dravelor.knowsphere.pro.query.DistributorQuery;
import com.dravelor.knowsphere.pro.reconciler.DistributionReconciler;
import com.dravelor.knowsphere.pro.service.CommissionService;
import com.dravelor.knowsphere.pro.service.DistributorService;
import com.dravelor.knowsphere.pro.service.WithdrawalService;
import com.dravelor.knowsphere.pro.service.impl.DistributorServiceImpl;
import com.dravelor.knowsphere.pro.service.impl.WithdrawalServiceImpl;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpMethod;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.query.Queries;

/**
 * Distribution and withdrawals (Pro): the routes refuse in the base edition, so the jobs are
 * tried at the services the routes call after the edition gate.
 */
class DistributionTest {

    private static final String UC = "/apis/uc.api.knowsphere.dravelor.com/v1alpha1";
    private static final String API = "/apis/api.knowsphere.dravelor.com/v1alpha1";
    private static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1";
    private static final AtomicInteger SEQ = new AtomicInteger();

    private static PluginHost plugin;
    private static ReactiveExtensionClient client;
    private static DistributorService distributors;
    private static CommissionService commissions;
    private static WithdrawalService withdrawals;
    private static WalletService wallets;

    @BeforeAll
    static void start() {
        plugin = PluginHost.behindLicenceCheck();
        client = plugin.host.client();
        distributors = plugin.bean(DistributorService.class);
        commissions = plugin.bean(CommissionService.class);
        withdrawals = plugin.bean(WithdrawalService.class);
        wallets = plugin.bean(WalletService.class);
    }

    @AfterAll
    static void stop() {
        plugin.close();
    }

    @BeforeEach
    void defaultSettings() {
        settings(config -> { });
    }

    // ==================== the edition gate ====================

    @Test
    void everyDistributionRouteRefusesInBase() {
        record Route(HttpMethod method, String uri, String user) {}
        List<Route> routes = List.of(
            new Route(HttpMethod.POST, UC + "/distributors/-/apply", "alice"),
            new Route(HttpMethod.POST, UC + "/distribution/-/bind", "alice"),
            new Route(HttpMethod.GET, UC + "/distributors/-/profile", "alice"),
            new Route(HttpMethod.GET, UC + "/distributors/-/commissions", "alice"),
            new Route(HttpMethod.GET, UC + "/distributors/-/team", "alice"),
            new Route(HttpMethod.GET, UC + "/distributors/-/statistics", "alice"),
            new Route(HttpMethod.POST, UC + "/distributors/-/withdraw", "alice"),
            new Route(HttpMethod.GET, UC + "/distributors/-/withdrawals", "alice"),
            new Route(HttpMethod.GET, API + "/distribution/-/check?code=ABC", null),
            new Route(HttpMethod.GET, CONSOLE + "/distributors", "admin"),
            new Route(HttpMethod.POST, CONSOLE + "/distributors", "admin"),
            new Route(HttpMethod.PUT, CONSOLE + "/distributors/d1/approve", "admin"),
            new Route(HttpMethod.PUT, CONSOLE + "/distributors/d1/reject", "admin"),
            new Route(HttpMethod.PUT, CONSOLE + "/distributors/d1/disable", "admin"),
            new Route(HttpMethod.PUT, CONSOLE + "/distributors/d1/enable", "admin"),
            new Route(HttpMethod.DELETE, CONSOLE + "/distributors/d1", "admin"),
            new Route(HttpMethod.GET, CONSOLE + "/distributions", "admin"),
            new Route(HttpMethod.GET, CONSOLE + "/withdrawals", "admin"),
            new Route(HttpMethod.PUT, CONSOLE + "/withdrawals/w1/approve", "admin"),
            new Route(HttpMethod.PUT, CONSOLE + "/withdrawals/w1/reject", "admin"),
            new Route(HttpMethod.PUT, CONSOLE + "/withdrawals/w1/complete", "admin"),
            new Route(HttpMethod.GET, CONSOLE + "/distribution/-/statistics", "admin"));
        for (Route route : routes) {
            var http = route.user() == null ? plugin.http : plugin.as(route.user());
            var spec = http.method(route.method()).uri(route.uri());
            var response = route.method() == HttpMethod.GET || route.method() == HttpMethod.DELETE
                ? spec.exchange()
                : spec.bodyValue("{}").header("Content-Type", "application/json").exchange();
            response.expectStatus().isForbidden();
        }
        // The public settings answer that distribution is off rather than refusing.
        plugin.as("alice").get().uri(UC + "/distribution/-/settings").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.enabled").isEqualTo(false);
    }

    // ==================== uc: apply, bind, profile, team, code check ====================

    @Test
    void applyingMakesAPendingDistributorWithItsOwnCode() {
        String alice = user("alice");
        Distributor applied = distributors.apply(
            new DistributorService.DistributorApplyRequest(alice, "I write", "Alice A", "a@x", null)).block();

        assertThat(applied.getStatus().getPhase()).isEqualTo("pending");
        assertThat(applied.getSpec().getLevel()).isEqualTo("normal");
        assertThat(applied.getSpec().getPromotionCode()).hasSize(8);
        assertThat(distributors.getByUsername(alice).block().getSpec().getRealName()).isEqualTo("Alice A");
        assertThatThrownBy(() -> distributors.apply(
            new DistributorService.DistributorApplyRequest(alice, null, null, null, null)).block())
            .isInstanceOf(DistributorServiceImpl.AlreadyDistributorException.class);

        settings(config -> config.setAutoApprove(true));
        String carol = user("carol");
        Distributor auto = distributors.apply(new DistributorService.DistributorApplyRequest(
            carol, null, null, null, applied.getSpec().getPromotionCode())).block();
        assertThat(auto.getStatus().getPhase()).isEqualTo("approved");
        // A code whose owner is still pending does not make a parent.
        assertThat(auto.getSpec().getParentUsername()).isNull();
    }

    @Test
    void bindingToACodeLinksTheBuyerAndCountsTheTeam() {
        Distributor parent = approved(user("parent"));
        settings(config -> config.setAutoApprove(true));
        String childName = user("child");
        Distributor child = distributors.apply(new DistributorService.DistributorApplyRequest(
            childName, null, null, null, parent.getSpec().getPromotionCode())).block();
        assertThat(child.getSpec().getParentUsername()).isEqualTo(parent.getSpec().getUsername());

        String buyer = user("buyer");
        DistributorRelation relation = distributors.bindRelation(
            buyer, child.getSpec().getPromotionCode(), "link", null, null).block();

        assertThat(relation.getSpec().getDistributorUsername()).isEqualTo(childName);
        assertThat(relation.getSpec().getParentDistributorUsername()).isEqualTo(parent.getSpec().getUsername());
        assertThat(distributors.getByUsername(childName).block().getStatus().getDirectCount()).isEqualTo(1);
        assertThat(distributors.getByUsername(parent.getSpec().getUsername()).block().getStatus().getTeamCount())
            .isEqualTo(1);
        // The team the uc route lists: relations by the promoter's username.
        List<DistributorRelation> team = client.listAll(DistributorRelation.class, ListOptions.builder()
            .fieldQuery(Queries.equal("spec.distributorUsername", childName)).build(), Sort.unsorted())
            .collectList().block();
        assertThat(team).extracting(r -> r.getSpec().getUsername()).containsExactly(buyer);

        assertThatThrownBy(() -> distributors.bindRelation(buyer, parent.getSpec().getPromotionCode(),
            null, null, null).block()).isInstanceOf(DistributorServiceImpl.AlreadyBoundException.class);
        assertThatThrownBy(() -> distributors.bindRelation(childName, child.getSpec().getPromotionCode(),
            null, null, null).block()).isInstanceOf(DistributorServiceImpl.CannotBindSelfException.class);
        assertThatThrownBy(() -> distributors.bindRelation(user("other"), "NOSUCH00", null, null, null).block())
            .isInstanceOf(DistributorServiceImpl.InvalidPromotionCodeException.class);
    }

    @Test
    void theCodeCheckFindsOnlyDistributorsWhoMayPromote() {
        Distributor d = approved(user("promoter"));
        String code = d.getSpec().getPromotionCode();
        assertThat(distributors.getByPromotionCode(code).filter(Distributor::canPromote).block()).isNotNull();

        distributors.disable(d.getMetadata().getName()).block();
        assertThat(distributors.getByPromotionCode(code).filter(Distributor::canPromote).block()).isNull();
        assertThatThrownBy(() -> distributors.bindRelation(user("late"), code, null, null, null).block())
            .isInstanceOf(DistributorServiceImpl.InvalidPromotionCodeException.class);
    }

    // ==================== console: distributors ====================

    @Test
    void theConsoleCreatesListsAndMovesDistributorsThroughTheirPhases() {
        String senior = user("senior");
        Distributor created = distributors.createByAdmin(senior, "senior", "SEN" + SEQ.incrementAndGet()).block();
        assertThat(created.getStatus().getPhase()).isEqualTo("approved");
        assertThatThrownBy(() -> distributors.createByAdmin(senior, null, null).block())
            .isInstanceOf(DistributorServiceImpl.AlreadyDistributorException.class);

        var byLevel = new DistributorQuery(MockServerWebExchange.from(
            MockServerHttpRequest.get("/distributors?level=senior&keyword=" + senior).build()));
        assertThat(distributors.list(byLevel).collectList().block())
            .extracting(d -> d.getSpec().getUsername()).containsExactly(senior);
        assertThat(distributors.count(byLevel).block()).isEqualTo(1L);
        assertThat(distributors.count(DistributorService.InternalDistributorQuery.builder()
            .level("partner").keyword(senior).build()).block()).isZero();

        String name = distributors.apply(new DistributorService.DistributorApplyRequest(
            user("applicant"), null, null, null, null)).block().getMetadata().getName();
        assertThat(distributors.approve(name).block().getStatus().getPhase()).isEqualTo("approved");
        assertThat(distributors.disable(name).block().getStatus().getPhase()).isEqualTo("disabled");
        assertThat(distributors.enable(name).block().getStatus().getPhase()).isEqualTo("approved");
        assertThatThrownBy(() -> distributors.reject(name, "late").block())
            .isInstanceOf(IllegalStateException.class);
        distributors.delete(name).block();
        assertThat(client.fetch(Distributor.class, name).block()).isNull();
        assertThatThrownBy(() -> distributors.delete(name).block())
            .isInstanceOf(DistributorServiceImpl.DistributorNotFoundException.class);

        String rejected = distributors.apply(new DistributorService.DistributorApplyRequest(
            user("refused"), null, null, null, null)).block().getMetadata().getName();
        Distributor r = distributors.reject(rejected, "no content").block();
        assertThat(r.getStatus().getPhase()).isEqualTo("rejected");
        assertThat(r.getSpec().getRejectReason()).isEqualTo("no content");
        assertThat(distributors.count(DistributorService.InternalDistributorQuery.builder()
            .phase("rejected").keyword(r.getSpec().getUsername()).build()).block()).isEqualTo(1L);
    }

    // ==================== commission ====================

    @Test
    void anOrdersCompletionRecordsCommissionForBothLevelsOnce() {
        Chain chain = chain();
        Order order = completedOrder(chain.buyer, "200", "post", "p-" + SEQ.incrementAndGet());

        Distribution record = commissions.calculateCommission(order).block();

        assertThat(record.getStatus().getPhase()).isEqualTo("pending");
        assertThat(record.getSpec().getLevel1Username()).isEqualTo(chain.child);
        assertThat(record.getSpec().getLevel1Commission()).isEqualByComparingTo("20.00");
        assertThat(record.getSpec().getLevel2Username()).isEqualTo(chain.parent);
        assertThat(record.getSpec().getLevel2Commission()).isEqualByComparingTo("10.00");
        assertThat(commissions.calculateCommission(order).block().getMetadata().getName())
            .isEqualTo(record.getMetadata().getName());
        Distributor child = distributors.getByUsername(chain.child).block();
        assertThat(child.getStatus().getPendingCommission()).isEqualByComparingTo("20.00");
        assertThat(child.getStatus().getOrderCount()).isEqualTo(1);
    }

    @Test
    void commissionsAndStatisticsShowADistributorsRecords() {
        Chain chain = chain();
        Distribution record = commissions.calculateCommission(
            completedOrder(chain.buyer, "50", "post", "p-" + SEQ.incrementAndGet())).block();

        var pending = CommissionService.DistributionQuery.builder().phase("pending").build();
        assertThat(commissions.listByDistributor(chain.child, pending).collectList().block())
            .extracting(d -> d.getMetadata().getName()).containsExactly(record.getMetadata().getName());
        assertThat(commissions.listByDistributor(chain.parent, null).collectList().block()).hasSize(1);
        assertThat(commissions.listByDistributor(chain.child,
            CommissionService.DistributionQuery.builder().phase("settled").build()).collectList().block())
            .isEmpty();

        var stats = commissions.getStatistics(chain.child).block();
        assertThat(stats.todayCommission()).isEqualByComparingTo("5.00");
        assertThat(stats.pendingCommission()).isEqualByComparingTo("5.00");
        assertThat(stats.directCount()).isEqualTo(1);
        assertThat(stats.orderCount()).isEqualTo(1);

        // The console list of every record, filtered by phase.
        assertThat(commissions.list(pending).collectList().block())
            .extracting(d -> d.getMetadata().getName()).contains(record.getMetadata().getName());
        assertThat(commissions.count(pending).block())
            .isEqualTo(commissions.list(pending).count().block());
        assertThat(commissions.list(CommissionService.DistributionQuery.builder()
            .phase("pending").page(1).size(1).build()).collectList().block()).hasSize(1);

        // The parent's own buyer makes it level 1 on a record between two where it is level 2;
        // pages run newest first across both levels.
        String ownBuyer = user("buyer");
        distributors.bindRelation(ownBuyer, distributors.getByUsername(chain.parent).block().getSpec()
            .getPromotionCode(), "link", null, null).block();
        Distribution own = commissions.calculateCommission(
            completedOrder(ownBuyer, "50", "post", "p-" + SEQ.incrementAndGet())).block();
        Distribution newest = commissions.calculateCommission(
            completedOrder(chain.buyer, "50", "post", "p-" + SEQ.incrementAndGet())).block();
        assertThat(commissions.listByDistributor(chain.parent, CommissionService.DistributionQuery.builder()
            .page(0).size(2).build()).collectList().block())
            .extracting(d -> d.getMetadata().getName())
            .containsExactly(newest.getMetadata().getName(), own.getMetadata().getName());
    }

    @Test
    void ratesAndExcludedProductsComeFromTheSettings() {
        settings(config -> {
            config.setLevel1Rate(new BigDecimal("25"));
            config.setLevel2Rate(new BigDecimal("0"));
            config.setExcludedProducts(List.of("post:excluded", "any-type-id"));
        });
        Chain chain = chain();

        assertThat(commissions.calculateCommission(completedOrder(chain.buyer, "80", "post", "excluded")).block())
            .isNull();
        assertThat(commissions.calculateCommission(completedOrder(chain.buyer, "80", "column", "any-type-id"))
            .block()).isNull();
        Distribution record = commissions.calculateCommission(
            completedOrder(chain.buyer, "80", "post", "included")).block();
        assertThat(record.getSpec().getLevel1Commission()).isEqualByComparingTo("20.00");
        assertThat(record.getSpec().getLevel2Commission()).isEqualByComparingTo("0");

        // No relation, no record.
        assertThat(commissions.calculateCommission(completedOrder(user("stranger"), "80", "post", "x")).block())
            .isNull();
    }

    @Test
    void aRefundCancelsThePendingCommission() {
        Chain chain = chain();
        Order order = completedOrder(chain.buyer, "100", "post", "p-" + SEQ.incrementAndGet());
        Distribution record = commissions.calculateCommission(order).block();

        // The order reconciler drives the same refund once the order is refunding, so this call
        // may lose the race on the order's version; the refund goes on either way.
        plugin.bean(PaymentService.class).refundOrder(order.getMetadata().getName())
            .onErrorResume(OptimisticLockingFailureException.class, e -> Mono.empty())
            .block();

        await().atMost(Duration.ofSeconds(10)).until(() -> "cancelled".equals(phaseOf(record)));
        assertThat(distributors.getByUsername(chain.child).block().getStatus().getPendingCommission())
            .isEqualByComparingTo("0");
        assertThat(distributors.getByUsername(chain.parent).block().getStatus().getPendingCommission())
            .isEqualByComparingTo("0");
        assertThat(commissions.getStatistics(chain.child).block().todayCommission()).isEqualByComparingTo("0");
    }

    @Test
    void theReconcilerSettlesToTheWalletOnlyAfterTheDelay() {
        Chain early = chain();
        Distribution waiting = commissions.calculateCommission(
            completedOrder(early.buyer, "100", "post", "p-" + SEQ.incrementAndGet())).block();
        Reconciler.Result result = plugin.bean(DistributionReconciler.class)
            .reconcile(new Reconciler.Request(waiting.getMetadata().getName()));
        assertThat(result.reEnqueue()).isTrue();
        assertThat(result.retryAfter()).isGreaterThan(Duration.ofDays(6));
        assertThat(phaseOf(waiting)).isEqualTo("pending");

        settings(config -> config.setSettlementDelayDays(0));
        Chain chain = chain();
        Distribution due = commissions.calculateCommission(
            completedOrder(chain.buyer, "60", "post", "p-" + SEQ.incrementAndGet())).block();
        await().atMost(Duration.ofSeconds(10)).until(() -> "settled".equals(phaseOf(due)));

        assertThat(wallet(chain.child).getSpec().getBalance()).isEqualByComparingTo("6.00");
        assertThat(wallet(chain.parent).getSpec().getBalance()).isEqualByComparingTo("3.00");
        Distributor child = distributors.getByUsername(chain.child).block();
        assertThat(child.getStatus().getTotalCommission()).isEqualByComparingTo("6.00");
        assertThat(child.getStatus().getPendingCommission()).isEqualByComparingTo("0");
    }

    @Test
    void aSettlementRetriedAfterAFailurePaysEachLevelOnce() {
        // The upper level has no user account yet, so its credit fails after the first level's.
        Distributor ghost = approved("ghost-" + SEQ.incrementAndGet());
        String child = user("lvl1");
        String childName = distributors.apply(new DistributorService.DistributorApplyRequest(
            child, null, null, null, ghost.getSpec().getPromotionCode())).block().getMetadata().getName();
        Distributor promoter = distributors.approve(childName).block();
        String buyer = user("buyer");
        distributors.bindRelation(buyer, promoter.getSpec().getPromotionCode(), null, null, null).block();
        String name = commissions.calculateCommission(
            completedOrder(buyer, "100", "post", "p-" + SEQ.incrementAndGet())).block().getMetadata().getName();

        assertThatThrownBy(() -> commissions.settleCommission(name).block()).isInstanceOf(RuntimeException.class);
        assertThat(wallet(child).getSpec().getBalance()).isEqualByComparingTo("10.00");

        createUser(ghost.getSpec().getUsername());
        commissions.settleCommission(name).block();
        assertThat(wallet(child).getSpec().getBalance()).isEqualByComparingTo("10.00");
        assertThat(wallet(ghost.getSpec().getUsername()).getSpec().getBalance()).isEqualByComparingTo("5.00");
    }

    @Test
    void theDailySweepIsGatedAndItsSettlementPaysOnce() {
        Chain chain = chain();
        Distribution record = commissions.calculateCommission(
            completedOrder(chain.buyer, "100", "post", "p-" + SEQ.incrementAndGet())).block();
        String name = record.getMetadata().getName();

        plugin.bean(DistributionReconciler.class).settleCommissions();
        assertThat(phaseOf(record)).isEqualTo("pending");

        // Behind the gate the sweep lists the records older than the delay and settles each.
        assertThat(commissions.listPendingSettlements(7).map(d -> d.getMetadata().getName())
            .collectList().block()).doesNotContain(name);
        assertThat(commissions.listPendingSettlements(0).map(d -> d.getMetadata().getName())
            .collectList().block()).contains(name);
        commissions.settleCommission(name).block();
        assertThat(phaseOf(record)).isEqualTo("settled");
        assertThatThrownBy(() -> commissions.settleCommission(name).block())
            .isInstanceOf(IllegalStateException.class);
        assertThat(wallet(chain.child).getSpec().getBalance()).isEqualByComparingTo("10.00");
    }

    // ==================== withdrawals ====================

    @Test
    void aWithdrawalReservesTheBalanceAndCompletes() {
        String d = funded(approved(user("earner")), "300");

        Withdrawal w = withdrawals.apply(request(d, "120")).block();
        assertThat(w.getStatus().getPhase()).isEqualTo("pending");
        assertThat(wallet(d).getSpec().getBalance()).isEqualByComparingTo("180");
        assertThat(wallet(d).getSpec().getReservedBalance()).isEqualByComparingTo("120");
        assertThat(withdrawals.listByUser(d).collectList().block()).hasSize(1);

        String name = w.getMetadata().getName();
        assertThat(withdrawals.approve(name).block().getStatus().getPhase()).isEqualTo("approved");
        assertThatThrownBy(() -> withdrawals.complete(name, " ").block())
            .isInstanceOf(IllegalArgumentException.class);
        Withdrawal done = withdrawals.complete(name, "TX-1").block();
        assertThat(done.getStatus().getPhase()).isEqualTo("completed");
        assertThat(wallet(d).getSpec().getReservedBalance()).isEqualByComparingTo("0");
        assertThat(wallet(d).getSpec().getBalance()).isEqualByComparingTo("180");
        assertThat(distributors.getByUsername(d).block().getStatus().getWithdrawnAmount())
            .isEqualByComparingTo("120");
        assertThatThrownBy(() -> withdrawals.complete(name, "TX-2").block())
            .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void aRejectedWithdrawalGivesTheReserveBack() {
        String d = funded(approved(user("rejected")), "150");
        String name = withdrawals.apply(request(d, "150")).block().getMetadata().getName();

        Withdrawal rejected = withdrawals.reject(name, "wrong account").block();

        assertThat(rejected.getStatus().getPhase()).isEqualTo("rejected");
        assertThat(rejected.getStatus().getRejectReason()).isEqualTo("wrong account");
        assertThat(wallet(d).getSpec().getBalance()).isEqualByComparingTo("150");
        assertThat(wallet(d).getSpec().getReservedBalance()).isEqualByComparingTo("0");
        var query = WithdrawalService.WithdrawalQuery.builder().phase("rejected").username(d).build();
        assertThat(withdrawals.list(query).collectList().block()).hasSize(1);
        assertThat(withdrawals.count(query).block()).isEqualTo(1L);
        assertThatThrownBy(() -> withdrawals.approve(name).block()).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void minimumAmountReservedBalanceAndApprovalAreRequired() {
        settings(config -> config.setMinWithdrawAmount(new BigDecimal("50")));
        String d = funded(approved(user("small")), "80");

        assertThatThrownBy(() -> withdrawals.apply(request(d, "49.99")).block())
            .isInstanceOf(WithdrawalServiceImpl.BelowMinWithdrawException.class);
        assertThatThrownBy(() -> withdrawals.apply(request(d, "81")).block())
            .isInstanceOf(WithdrawalServiceImpl.InsufficientBalanceException.class);
        assertThat(withdrawals.listByUser(d).map(w -> w.getStatus().getPhase()).collectList().block())
            .containsExactly("failed");
        withdrawals.apply(request(d, "50")).block();
        // What is reserved cannot be withdrawn again.
        assertThatThrownBy(() -> withdrawals.apply(request(d, "50")).block())
            .isInstanceOf(WithdrawalServiceImpl.InsufficientBalanceException.class);

        String pending = distributors.apply(new DistributorService.DistributorApplyRequest(
            user("notyet"), null, null, null, null)).block().getSpec().getUsername();
        funded(distributors.getByUsername(pending).block(), "100");
        assertThatThrownBy(() -> withdrawals.apply(request(pending, "60")).block())
            .isInstanceOf(WithdrawalServiceImpl.NotDistributorException.class);
    }

    @Test
    void aWithdrawalLeftReservingIsResumedByItsReconciler() {
        String d = funded(approved(user("stuck")), "200");
        Withdrawal w = new Withdrawal();
        w.setMetadata(new Metadata());
        w.getMetadata().setGenerateName("withdrawal-");
        w.setSpec(new Withdrawal.WithdrawalSpec());
        w.getSpec().setUsername(d);
        w.getSpec().setAmount(new BigDecimal("130"));
        w.getSpec().setWithdrawMethod("alipay");
        w.getSpec().setAccountInfo("acct");
        w.setStatus(new Withdrawal.WithdrawalStatus());
        w.getStatus().setPhase("reserving");
        String name = client.create(w).block().getMetadata().getName();

        await().atMost(Duration.ofSeconds(10)).until(() ->
            "pending".equals(client.fetch(Withdrawal.class, name).block().getStatus().getPhase()));
        assertThat(wallet(d).getSpec().getReservedBalance()).isEqualByComparingTo("130");
        assertThat(wallet(d).getSpec().getBalance()).isEqualByComparingTo("70");
    }

    // ==================== helpers ====================

    /** A promoter with a parent promoter and a buyer bound to the promoter's code. */
    private record Chain(String parent, String child, String buyer) {}

    private static Chain chain() {
        Distributor parent = approved(user("lvl2"));
        String child = user("lvl1");
        String name = distributors.apply(new DistributorService.DistributorApplyRequest(
            child, null, null, null, parent.getSpec().getPromotionCode())).block().getMetadata().getName();
        Distributor childDistributor = distributors.approve(name).block();
        String buyer = user("buyer");
        distributors.bindRelation(buyer, childDistributor.getSpec().getPromotionCode(), "link", null, null).block();
        return new Chain(parent.getSpec().getUsername(), child, buyer);
    }

    static String user(String prefix) {
        return createUser(prefix + "-" + SEQ.incrementAndGet());
    }

    private static String createUser(String name) {
        User user = new User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName(name);
        user.setSpec(new User.UserSpec());
        user.getSpec().setDisplayName(name);
        user.getSpec().setEmail(name + "@example.com");
        plugin.host.blockingClient().create(user);
        return name;
    }

    private static Distributor approved(String username) {
        return distributors.createByAdmin(username, null, null).block();
    }

    private static String funded(Distributor distributor, String amount) {
        String username = distributor.getSpec().getUsername();
        wallets.rechargeBalance(username, new BigDecimal(amount), "top up").block();
        return username;
    }

    private static WithdrawalService.WithdrawRequest request(String username, String amount) {
        return new WithdrawalService.WithdrawRequest(username, new BigDecimal(amount), "alipay", "acct", null);
    }

    private static Order completedOrder(String buyer, String amount, String productType, String productId) {
        Order order = new Order();
        order.setMetadata(new Metadata());
        order.getMetadata().setGenerateName("order-");
        order.setSpec(new Order.OrderSpec());
        order.getSpec().setOrderNo("KS" + System.nanoTime());
        order.getSpec().setUsername(buyer);
        order.getSpec().setProductType(productType);
        order.getSpec().setProductId(productId);
        order.getSpec().setProductTitle("Product " + productId);
        order.getSpec().setAmount(new BigDecimal(amount));
        order.getSpec().setPaidAmount(new BigDecimal(amount));
        order.getSpec().setPaymentChannel("free");
        order.setStatus(new Order.OrderStatus());
        order.getStatus().setPhase("completed");
        return client.create(order).block();
    }

    private static String phaseOf(Distribution distribution) {
        return client.fetch(Distribution.class, distribution.getMetadata().getName()).block()
            .getStatus().getPhase();
    }

    private static UserWallet wallet(String username) {
        return wallets.getOrCreateWallet(username).block();
    }

    private static void settings(Consumer<FeatureSettings.DistributionConfig> change) {
        var config = new FeatureSettings.DistributionConfig();
        change.accept(config);
        plugin.bean(FeatureConfigService.class).updateDistributionConfig(config).block();
    }
}
