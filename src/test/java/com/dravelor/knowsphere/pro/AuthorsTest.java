package com.dravelor.knowsphere.pro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.service.OrderService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.pro.extension.AuthorProfile;
import com.dravelor.knowsphere.pro.extension.AuthorRevenueRecord;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.ContentAuthorBinding;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.service.AuthorFacadeService;
import com.dravelor.knowsphere.pro.service.AuthorProfileService;
import com.dravelor.knowsphere.pro.service.AuthorRevenueAllocatorService;
import com.dravelor.knowsphere.pro.service.AuthorRevenueService;
import com.dravelor.knowsphere.pro.service.ContentAuthorBindingService;
import com.dravelor.knowsphere.pro.service.ExternalAuthorSettlementService;
import com.dravelor.knowsphere.pro.vo.AuthorBindingSaveRequest.AuthorBindingItem;
import com.dravelor.knowsphere.pro.vo.AuthorDisplayVo;
import com.dravelor.knowsphere.pro.vo.EffectiveAuthorBinding;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Sort;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.index.query.Queries;

/**
 * Authors and revenue (Pro, multi-author): each route refuses in the base edition; the jobs are
 * then driven at the services the routes call after the gate.
 */
class AuthorsTest {

    static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1";
    static final String UC = "/apis/uc.api.knowsphere.dravelor.com/v1alpha1";
    static final String PRO_REQUIRED = "此功能需要 Pro 版本";

    @Test
    void authorProfileConsoleRefusesInBaseAndTheServiceKeepsProfiles() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            plugin.as("admin").get().uri(CONSOLE + "/author-profiles").exchange()
                .expectStatus().isForbidden().expectBody().jsonPath("$.message").isEqualTo(PRO_REQUIRED);
            plugin.as("admin").post().uri(CONSOLE + "/author-profiles")
                .bodyValue(Map.of("spec", Map.of("displayName", "A", "authorType", "external"))).exchange()
                .expectStatus().isForbidden();

            var profiles = plugin.bean(AuthorProfileService.class);
            var alice = profiles.create(profile(" Alice ", "internal", "alice")).block();
            assertThat(alice.getSpec().getDisplayName()).isEqualTo("Alice");
            assertThat(alice.getSpec().getEnabled()).isTrue();

            var change = profile("Alice Liddell", "internal", "alice");
            profiles.update(alice.getMetadata().getName(), change).block();
            assertThat(profiles.get(alice.getMetadata().getName()).block().getSpec().getDisplayName())
                .isEqualTo("Alice Liddell");
            assertThat(profiles.getByUsername("alice").block().getMetadata().getName())
                .isEqualTo(alice.getMetadata().getName());
            assertThat(profiles.list().collectList().block()).hasSize(1);

            assertThatThrownBy(() -> profiles.create(profile("Other", "internal", "alice")).block())
                .isInstanceOf(IllegalStateException.class);
            assertThatThrownBy(() -> profiles.create(profile("NoUser", "internal", null)).block())
                .isInstanceOf(IllegalArgumentException.class);
            assertThatThrownBy(() -> profiles.create(profile("Ext", "external", "bob")).block())
                .isInstanceOf(IllegalArgumentException.class);

            profiles.delete(alice.getMetadata().getName()).block();
            assertThat(profiles.get(alice.getMetadata().getName()).block()).isNull();
        }
    }

    @Test
    void bindingRoutesAnswerTheGatesRefusalEvenForABlankOrUnknownTarget() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var admin = plugin.as("admin");
            admin.get().uri(CONSOLE + "/author-bindings").exchange().expectStatus().isForbidden();
            admin.get().uri(CONSOLE + "/author-bindings/-/detail?targetType=column&targetName=").exchange()
                .expectStatus().isForbidden().expectBody().jsonPath("$.message").isEqualTo(PRO_REQUIRED);
            admin.get().uri(CONSOLE + "/author-bindings/-/detail?targetType=video&targetName=x").exchange()
                .expectStatus().isForbidden();
            admin.put().uri(CONSOLE + "/author-bindings/column/%20").bodyValue(Map.of("items", List.of()))
                .exchange().expectStatus().isForbidden().expectBody().jsonPath("$.message").isEqualTo(PRO_REQUIRED);
            admin.delete().uri(CONSOLE + "/author-bindings/video/x").exchange()
                .expectStatus().isForbidden().expectBody().jsonPath("$.message").isEqualTo(PRO_REQUIRED);
        }
    }

    @Test
    void bindingsAreListedShownReplacedAndDeleted() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var authors = Authors.setUp(plugin);
            var bindings = plugin.bean(ContentAuthorBindingService.class);

            assertThat(bindings.listBindings("column", authors.column).collectList().block())
                .extracting(b -> b.getSpec().getAuthorProfileName(), b -> b.getSpec().getRole())
                .containsExactly(
                    org.assertj.core.groups.Tuple.tuple(authors.internal, "primary"),
                    org.assertj.core.groups.Tuple.tuple(authors.external, "coauthor"));
            // the editor detail: effective bindings carry the profiles' display names
            assertThat(bindings.listEffectiveBindings("column", authors.column).block())
                .extracting(EffectiveAuthorBinding::displayName, b -> money(b.revenueRatio()))
                .containsExactly(
                    org.assertj.core.groups.Tuple.tuple("Alice", "60.00"),
                    org.assertj.core.groups.Tuple.tuple("Ext Writer", "40.00"));
            assertThat(column(plugin, authors.column).getSpec().getAuthorUsername()).isEqualTo("alice");

            bindings.saveBindings("column", authors.column,
                List.of(item(authors.external, "primary", "100"))).block();
            assertThat(bindings.listBindings("column", authors.column).collectList().block())
                .singleElement().satisfies(b -> assertThat(b.getSpec().getAuthorProfileName()).isEqualTo(authors.external));
            // an external primary leaves the column's author field empty
            assertThat(column(plugin, authors.column).getSpec().getAuthorUsername()).isNull();

            bindings.deleteBindings("column", authors.column).block();
            assertThat(bindings.listBindings("column", authors.column).collectList().block()).isEmpty();
            assertThat(bindings.listEffectiveBindings("column", authors.column).block()).isEmpty();
        }
    }

    @Test
    void bindingRatiosAndTheSinglePrimaryAreEnforced() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var authors = Authors.setUp(plugin);
            var bindings = plugin.bean(ContentAuthorBindingService.class);
            String col = authors.column;

            assertThatThrownBy(() -> bindings.saveBindings("column", col, List.of(
                item(authors.internal, "primary", "60"), item(authors.external, "coauthor", "50"))).block())
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("100");
            assertThatThrownBy(() -> bindings.saveBindings("column", col, List.of(
                item(authors.internal, "coauthor", "60"), item(authors.external, "coauthor", "40"))).block())
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("主作者");
            assertThatThrownBy(() -> bindings.saveBindings("column", col, List.of(
                item(authors.internal, "primary", "60"), item(authors.external, "primary", "40"))).block())
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("主作者");
            assertThatThrownBy(() -> bindings.saveBindings("column", col, List.of(
                item(authors.internal, "primary", "0"))).block())
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("大于 0");
            assertThatThrownBy(() -> bindings.saveBindings("column", col, List.of(
                item(authors.internal, "primary", "60"), item(authors.internal, "coauthor", "40"))).block())
                .isInstanceOf(IllegalArgumentException.class);
            // a question's primary answers it, so it must be an internal author
            var question = question(plugin, "q-1", null);
            assertThatThrownBy(() -> bindings.saveBindings("question", question, List.of(
                item(authors.external, "primary", "100"))).block())
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("内部作者");
            // the rejected saves wrote nothing
            assertThat(bindings.listBindings("column", col).collectList().block()).hasSize(2);
            // a total below 100 is allowed; the platform keeps the rest
            assertThat(bindings.saveBindings("column", col, List.of(item(authors.internal, "primary", "70"))).block())
                .hasSize(1);
        }
    }

    @Test
    void aCompletedColumnOrderSplitsRevenueAndCreditsTheInternalAuthor() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var authors = Authors.setUp(plugin);
            Order order = paidColumnOrder(plugin, authors.column, "buyer", "100.00");

            var records = plugin.bean(AuthorRevenueAllocatorService.class).allocateForOrder(order).block();

            assertThat(records).extracting(r -> r.getSpec().getRecipientType(), r -> money(r.getSpec().getSettleAmount()),
                    r -> r.getSpec().getPhase())
                .containsExactlyInAnyOrder(
                    org.assertj.core.groups.Tuple.tuple("internal", "60.00", "wallet_credited"),
                    org.assertj.core.groups.Tuple.tuple("external", "40.00", "waiting_settlement"));
            assertThat(balance(plugin, "alice")).isEqualByComparingTo("60.00");

            // a repeated run (as when completion is re-driven) neither adds rows nor credits twice
            plugin.bean(AuthorRevenueAllocatorService.class).allocateForOrder(order).block();
            assertThat(plugin.bean(AuthorRevenueService.class).listByOrderName(order.getMetadata().getName())
                .collectList().block()).hasSize(2);
            assertThat(balance(plugin, "alice")).isEqualByComparingTo("60.00");
        }
    }

    @Test
    void authorSharesRoundDownAndThePlatformRowTakesTheRest() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var authors = Authors.setUp(plugin);
            plugin.bean(ContentAuthorBindingService.class).saveBindings("column", authors.column, List.of(
                item(authors.internal, "primary", "33.33"), item(authors.external, "coauthor", "33.33"))).block();
            Order order = paidColumnOrder(plugin, authors.column, "buyer", "10.00");

            var records = plugin.bean(AuthorRevenueAllocatorService.class).allocateForOrder(order).block();

            assertThat(records).extracting(r -> r.getSpec().getAuthorProfileName(), r -> money(r.getSpec().getSettleAmount()),
                    r -> money(r.getSpec().getRevenueRatio()))
                .containsExactly(
                    org.assertj.core.groups.Tuple.tuple(authors.internal, "3.33", "33.33"),
                    org.assertj.core.groups.Tuple.tuple(authors.external, "3.33", "33.33"),
                    org.assertj.core.groups.Tuple.tuple("__platform__", "3.34", "33.34"));
            assertThat(records.get(2).getSpec().getRecipientType()).isEqualTo("platform");
            assertThat(records.get(2).getSpec().getPhase()).isEqualTo("settled");
            assertThat(balance(plugin, "alice")).isEqualByComparingTo("3.33");

            // an order for content without bindings leaves everything to the platform
            var bare = columnWithoutAuthors(plugin, "bare");
            var platformOnly = plugin.bean(AuthorRevenueAllocatorService.class)
                .allocateForOrder(paidColumnOrder(plugin, bare, "buyer", "5.00")).block();
            assertThat(platformOnly).singleElement().satisfies(r -> {
                assertThat(r.getSpec().getRecipientType()).isEqualTo("platform");
                assertThat(r.getSpec().getSettleAmount()).isEqualByComparingTo("5.00");
            });
        }
    }

    @Test
    void revenueRecordsRouteRefusesInBaseAndTheRecordsAreReadByOrderAndAuthor() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            plugin.as("admin").get().uri(CONSOLE + "/author-revenues").exchange().expectStatus().isForbidden();
            plugin.as("admin").get().uri(CONSOLE + "/author-revenues/x").exchange().expectStatus().isForbidden();

            var authors = Authors.setUp(plugin);
            Order order = paidColumnOrder(plugin, authors.column, "buyer", "20.00");
            plugin.bean(AuthorRevenueAllocatorService.class).allocateForOrder(order).block();
            var revenues = plugin.bean(AuthorRevenueService.class);

            var byOrder = revenues.listByOrderName(order.getMetadata().getName()).collectList().block();
            assertThat(byOrder).hasSize(2);
            var external = revenues.listByAuthorProfileName(authors.external).collectList().block();
            assertThat(external).singleElement().satisfies(r -> {
                assertThat(r.getSpec().getSettleAmount()).isEqualByComparingTo("8.00");
                assertThat(r.getSpec().getSnapshotAuthorDisplayName()).isEqualTo("Ext Writer");
            });
            assertThat(revenues.get(external.get(0).getMetadata().getName()).block()).isNotNull();
        }
    }

    @Test
    void externalSettlementsAreDraftedListedAndSettled() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var admin = plugin.as("admin");
            admin.get().uri(CONSOLE + "/external-author-settlements").exchange().expectStatus().isForbidden();
            admin.post().uri(CONSOLE + "/external-author-settlements")
                .bodyValue(Map.of("authorProfileName", "x", "recordNames", List.of("r"))).exchange()
                .expectStatus().isForbidden();
            admin.put().uri(CONSOLE + "/external-author-settlements/x/settle")
                .bodyValue(Map.of("settlementNo", "S-1")).exchange().expectStatus().isForbidden();

            var authors = Authors.setUp(plugin);
            var allocator = plugin.bean(AuthorRevenueAllocatorService.class);
            allocator.allocateForOrder(paidColumnOrder(plugin, authors.column, "buyer", "10.00")).block();
            allocator.allocateForOrder(paidColumnOrder(plugin, authors.column, "buyer2", "5.00")).block();
            var revenues = plugin.bean(AuthorRevenueService.class);
            List<String> external = revenues.listByAuthorProfileName(authors.external)
                .map(r -> r.getMetadata().getName()).collectList().block();
            String internal = revenues.listByAuthorProfileName(authors.internal).blockFirst().getMetadata().getName();
            var settlements = plugin.bean(ExternalAuthorSettlementService.class);

            var draft = settlements.createDraft(authors.external, external, "admin", "May").block();
            assertThat(draft.getSpec().getPhase()).isEqualTo("draft");
            assertThat(draft.getSpec().getTotalAmount()).isEqualByComparingTo("6.00");
            assertThat(settlements.listByAuthorProfileName(authors.external).collectList().block()).hasSize(1);

            // a record already in a settlement, or one that is not waiting for settlement, is refused
            assertThatThrownBy(() -> settlements.createDraft(authors.external, external.subList(0, 1), "admin", null).block())
                .isInstanceOf(IllegalStateException.class);
            assertThatThrownBy(() -> settlements.createDraft(authors.internal, List.of(internal), "admin", null).block())
                .isInstanceOf(IllegalStateException.class);

            var settled = settlements.markSettled(draft.getMetadata().getName(), "admin", "BANK-1", "paid").block();
            assertThat(settled.getSpec().getPhase()).isEqualTo("settled");
            assertThat(settled.getSpec().getSettlementNo()).isEqualTo("BANK-1");
            assertThat(revenues.listByAuthorProfileName(authors.external).map(AuthorRevenueRecord::getPhaseOrDefault)
                .collectList().block()).containsOnly("settled");
            assertThatThrownBy(() -> settlements.markSettled(draft.getMetadata().getName(), "admin", "BANK-2", null).block())
                .isInstanceOf(IllegalStateException.class);
        }
    }

    @Test
    void ucAuthorRoutesRefuseInBaseAndTheOwnProfileContentsAndRevenuesAreFound() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var alice = plugin.as("alice");
            alice.get().uri(UC + "/author-profile/-/mine").exchange().expectStatus().isForbidden();
            alice.get().uri(UC + "/author-contents/-/mine").exchange().expectStatus().isForbidden();
            alice.get().uri(UC + "/author-revenues/-/mine").exchange().expectStatus().isForbidden();

            var authors = Authors.setUp(plugin);
            plugin.bean(AuthorRevenueAllocatorService.class)
                .allocateForOrder(paidColumnOrder(plugin, authors.column, "buyer", "10.00")).block();

            var mine = plugin.bean(AuthorProfileService.class).getByUsername("alice").block();
            assertThat(mine.getMetadata().getName()).isEqualTo(authors.internal);
            var contents = plugin.host.client().listAll(ContentAuthorBinding.class, ListOptions.builder()
                .fieldQuery(Queries.equal("spec.authorProfileName", mine.getMetadata().getName())).build(),
                Sort.unsorted()).collectList().block();
            assertThat(contents).singleElement()
                .satisfies(b -> assertThat(b.getSpec().getTargetName()).isEqualTo(authors.column));
            assertThat(plugin.bean(AuthorRevenueService.class).listByAuthorProfileName(mine.getMetadata().getName())
                .collectList().block()).singleElement()
                .satisfies(r -> assertThat(r.getSpec().getSettleAmount()).isEqualByComparingTo("6.00"));
            assertThat(plugin.bean(AuthorProfileService.class).getByUsername("nobody").block()).isNull();
        }
    }

    @Test
    void columnsAndQuestionsShowTheirAuthors() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var authors = Authors.setUp(plugin);
            var facade = plugin.bean(AuthorFacadeService.class);

            assertThat(facade.listAuthors(column(plugin, authors.column)).block())
                .extracting(AuthorDisplayVo::displayName, AuthorDisplayVo::primary, AuthorDisplayVo::virtualBinding)
                .containsExactly(
                    org.assertj.core.groups.Tuple.tuple("Alice", true, false),
                    org.assertj.core.groups.Tuple.tuple("Ext Writer", false, false));

            // without bindings a question shows its answerer, named as the Halo user is
            user(plugin, "carol", "Carol C.");
            var q = plugin.host.client().fetch(Question.class, question(plugin, "q-2", "carol")).block();
            assertThat(facade.listAuthors(q).block()).singleElement().satisfies(a -> {
                assertThat(a.displayName()).isEqualTo("Carol C.");
                assertThat(a.username()).isEqualTo("carol");
                assertThat(a.virtualBinding()).isTrue();
                assertThat(a.primary()).isTrue();
            });
            var unanswered = plugin.host.client().fetch(Question.class, question(plugin, "q-3", null)).block();
            assertThat(facade.listAuthors(unanswered).block()).isEmpty();
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** Two profiles (internal alice, external writer) bound to one column with 60/40 shares. */
    record Authors(String internal, String external, String column) {
        static Authors setUp(PluginHost plugin) {
            user(plugin, "alice", "Alice A.");
            var profiles = plugin.bean(AuthorProfileService.class);
            String internal = profiles.create(profile("Alice", "internal", "alice")).block().getMetadata().getName();
            String external = profiles.create(profile("Ext Writer", "external", null)).block().getMetadata().getName();
            String column = columnWithoutAuthors(plugin, "java-course");
            plugin.bean(ContentAuthorBindingService.class).saveBindings("column", column, List.of(
                item(internal, "primary", "60"), item(external, "coauthor", "40"))).block();
            return new Authors(internal, external, column);
        }
    }

    static AuthorProfile profile(String displayName, String type, String username) {
        var profile = new AuthorProfile();
        var spec = new AuthorProfile.AuthorProfileSpec();
        spec.setDisplayName(displayName);
        spec.setAuthorType(type);
        spec.setUsername(username);
        profile.setSpec(spec);
        return profile;
    }

    static AuthorBindingItem item(String profileName, String role, String ratio) {
        var item = new AuthorBindingItem();
        item.setAuthorProfileName(profileName);
        item.setRole(role);
        item.setParticipatesInRevenue(true);
        item.setRevenueRatio(new BigDecimal(ratio));
        return item;
    }

    static void user(PluginHost plugin, String name, String displayName) {
        var user = new User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName(name);
        user.setSpec(new User.UserSpec());
        user.getSpec().setDisplayName(displayName);
        user.getSpec().setEmail(name + "@example.com");
        plugin.host.blockingClient().create(user);
    }

    static String columnWithoutAuthors(PluginHost plugin, String name) {
        var column = new Column();
        column.setMetadata(new Metadata());
        column.getMetadata().setName(name);
        column.setSpec(new Column.ColumnSpec());
        column.getSpec().setDisplayName("Column " + name);
        column.getSpec().setPrice(new BigDecimal("100.00"));
        plugin.host.client().create(column).block();
        // the column reconciler archives a column without a category; let it write first so the
        // binding saves that follow do not race it
        for (int i = 0; i < 100 && !"archived".equals(column(plugin, name).getStatusOrDefault().getPhase()); i++) {
            sleep(50);
        }
        return name;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static Column column(PluginHost plugin, String name) {
        return plugin.host.client().fetch(Column.class, name).block();
    }

    static String question(PluginHost plugin, String name, String answerer) {
        var question = new Question();
        question.setMetadata(new Metadata());
        question.getMetadata().setName(name);
        question.setSpec(new Question.QuestionSpec());
        question.getSpec().setTitle("Question " + name);
        question.getSpec().setAsker("dave");
        question.getSpec().setAnswerer(answerer);
        return plugin.host.client().create(question).block().getMetadata().getName();
    }

    /** A pending column order that the test's own call marks paid, as a payment callback would. */
    static Order paidColumnOrder(PluginHost plugin, String column, String buyer, String amount) {
        var order = new Order();
        order.setMetadata(new Metadata());
        order.getMetadata().setGenerateName("order-");
        var spec = new Order.OrderSpec();
        spec.setOrderNo("NO-" + buyer + "-" + column + "-" + amount);
        spec.setUsername(buyer);
        spec.setProductType("column");
        spec.setProductId(column);
        spec.setProductTitle("Column " + column);
        spec.setAmount(new BigDecimal(amount));
        spec.setPaidAmount(new BigDecimal(amount));
        order.setSpec(spec);
        order.setStatus(new Order.OrderStatus());
        order.getStatus().setPhase("pending");
        plugin.host.client().create(order).block();
        return plugin.bean(OrderService.class).markAsPaid(spec.getOrderNo(), "TRADE-" + spec.getOrderNo(), "alipay")
            .block();
    }

    /** Stored amounts come back at any scale; compare them as two-place text. */
    static String money(BigDecimal value) {
        return value.setScale(2, java.math.RoundingMode.UNNECESSARY).toPlainString();
    }

    static BigDecimal balance(PluginHost plugin, String username) {
        return plugin.bean(WalletService.class).getWallet(username).block().getSpec().getBalance();
    }
}
