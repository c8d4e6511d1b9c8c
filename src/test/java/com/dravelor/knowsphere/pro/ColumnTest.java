/*
 * Tests columns on one served host shared by the class: the console create, read, update, reorder
 * and delete routes, the refusal of a second column on a category, a buyer's purchased list and
 * progress, the progress policy's reasons, and the public listing of enabled columns and their
 * chapters. createColumn and buy are package-level helpers that the journey test reuses with its
 * own host. Pro-only routes are checked as forbidden, and their behaviour is then exercised
 * through the ColumnService and ColumnProgressPolicy beans.
 */
package com.dravelor.knowsphere.pro;

import static com.dravelor.knowsphere.pro.ProFixtures.block;
import static com.dravelor.knowsphere.pro.ProFixtures.category;
import static com.dravelor.knowsphere.pro.ProFixtures.pay;
import static com.dravelor.knowsphere.pro.ProFixtures.post;
import static org.assertj.core.api.Assertions.assertThat;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.service.ColumnProgressPolicy;
import com.dravelor.knowsphere.pro.service.ColumnService;
import com.dravelor.knowsphere.pro.vo.ChapterVo;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import reactor.test.StepVerifier;

/** Columns on the served host: console, user centre and public routes, and the drip rules. */
class ColumnTest {

    /**
     * Route prefixes: CONSOLE for admin calls through plugin.as("admin"), UC for named users, and
     * PUBLIC for the anonymous plugin.http.
     */
    private static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1";
    private static final String UC = "/apis/uc.api.knowsphere.dravelor.com/v1alpha1";
    private static final String PUBLIC = "/apis/api.knowsphere.dravelor.com/v1alpha1";

    /**
     * One host serves every test, so each test uses its own category names to keep its data
     * separate.
     */
    private static PluginHost plugin;

    @BeforeAll
    static void start() {
        plugin = PluginHost.behindLicenceCheck();
    }

    @AfterAll
    static void stop() {
        plugin.close();
    }

    /**
     * Creates the column through the console route, always requesting interval drip, and returns
     * its generated name. In base those drip fields are dropped, as the CRUD test checks.
     */
    static String createColumn(PluginHost plugin, String category, String price) {
        JsonNode column = plugin.as("admin").post().uri(CONSOLE + "/columns")
            .bodyValue(Map.of("displayName", "专栏 " + category, "categoryName", category,
                "price", new BigDecimal(price), "enabled", true,
                "dripEnabled", true, "dripRule", Map.of("mode", "interval", "intervalDays", 1)))
            .exchange()
            .expectStatus().isOk()
            .expectBody(JsonNode.class).returnResult().getResponseBody();
        // The generated name is read through the JSON pointer /metadata/name of the returned
        // extension.
        String name = column.at("/metadata/name").asText();
        // The reconciler's first pass records the drip switch; later admin writes wait for it, as
        // an admin's next save would otherwise race the pass.
        ProFixtures.await(() -> plugin.host.blockingClient().fetch(Column.class, name)
            .map(c -> c.getMetadata().getAnnotations() != null
                && c.getMetadata().getAnnotations().containsKey("knowsphere.dravelor.com/last-drip-enabled"))
            .orElse(false));
        return name;
    }

    /**
     * Places an order as the user for the product and pays it, returning the order number; effects
     * that follow payment may still need polling by the caller.
     */
    static String buy(PluginHost plugin, String user, String productType, String productId) {
        JsonNode order = plugin.as(user).post().uri(UC + "/orders")
            .bodyValue(Map.of("productType", productType, "productId", productId))
            .exchange()
            .expectStatus().isOk()
            .expectBody(JsonNode.class).returnResult().getResponseBody();
        String orderNo = order.get("orderNo").asText();
        pay(plugin, orderNo);
        return orderNo;
    }

    /**
     * Returns the chapter names in the order ColumnService lists them.
     */
    private List<String> chapterNames(String column) {
        return block(plugin.bean(ColumnService.class).listChapters(column).map(ChapterVo::name).collectList());
    }

    @Test
    void consoleCreatesReadsUpdatesReordersAndDeletesAColumn() {
        var client = plugin.host.blockingClient();
        category(client, "c-crud");
        // The posts' order values are 3, 1 and 2, so the chapter list reads b, c, a before any
        // reorder.
        post(client, "c-crud-a", 3, "c-crud");
        post(client, "c-crud-b", 1, "c-crud");
        post(client, "c-crud-c", 2, "c-crud");

        String name = createColumn(plugin, "c-crud", "9.90");
        // In base the drip fields of the request are dropped; the paid column gets its rule.
        Column stored = client.fetch(Column.class, name).orElseThrow();
        assertThat(stored.getSpec().getDripEnabled()).isFalse();
        // Creating the paid column also creates exactly one AccessRule targeting its category;
        // deleting the column removes that rule again.
        assertThat(client.list(AccessRule.class, r -> "c-crud".equals(r.getSpec().getTargetName()), null))
            .hasSize(1);

        var admin = plugin.as("admin");
        admin.get().uri(CONSOLE + "/columns?keyword=c-crud").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.total").isEqualTo(1).jsonPath("$.items[0].name").isEqualTo(name);
        // The update sends only displayName; the detail then shows the new name together with the
        // category's display name.
        admin.put().uri(CONSOLE + "/columns/" + name).bodyValue(Map.of("displayName", "新名字"))
            .exchange().expectStatus().isOk();
        admin.get().uri(CONSOLE + "/columns/" + name).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.displayName").isEqualTo("新名字")
            .jsonPath("$.categoryDisplayName").isEqualTo("分类 c-crud");

        admin.get().uri(CONSOLE + "/columns/" + name + "/chapters").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.total").isEqualTo(3)
            .jsonPath("$.items[*].name").isEqualTo(List.of("c-crud-b", "c-crud-c", "c-crud-a"));
        // Giving only c-crud-a priority 0 moves it first, while b and c keep their order.
        admin.put().uri(CONSOLE + "/columns/" + name + "/chapter-reorder")
            .bodyValue(Map.of("items", List.of(Map.of("postName", "c-crud-a", "priority", 0))))
            .exchange().expectStatus().isOk();
        assertThat(chapterNames(name)).containsExactly("c-crud-a", "c-crud-b", "c-crud-c");

        // The drip preview is Pro: the route refuses in base.
        admin.get().uri(CONSOLE + "/columns/" + name + "/drip-preview").exchange()
            .expectStatus().isForbidden();

        // After deletion the detail route answers 404.
        admin.delete().uri(CONSOLE + "/columns/" + name).exchange().expectStatus().isOk();
        admin.get().uri(CONSOLE + "/columns/" + name).exchange().expectStatus().isNotFound();
        assertThat(client.list(AccessRule.class, r -> "c-crud".equals(r.getSpec().getTargetName()), null))
            .isEmpty();
    }

    @Test
    void aSecondColumnOnTheSameCategoryIsRefused() {
        category(plugin.host.blockingClient(), "c-dup");
        createColumn(plugin, "c-dup", "5");
        // The refusal happens while the first column exists, and it comes with a 400 and the code
        // CATEGORY_ALREADY_LINKED.
        plugin.as("admin").post().uri(CONSOLE + "/columns")
            .bodyValue(Map.of("displayName", "重复", "categoryName", "c-dup", "price", 3))
            .exchange()
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.code").isEqualTo("CATEGORY_ALREADY_LINKED");
    }

    @Test
    void aBuyerSeesThePurchasedColumnAndRecordsProgressBehindTheGate() {
        var client = plugin.host.blockingClient();
        category(client, "c-uc");
        post(client, "c-uc-1", 1, "c-uc");
        post(client, "c-uc-2", 2, "c-uc");
        String name = createColumn(plugin, "c-uc", "19.90");

        buy(plugin, "ursula", "column", name);

        plugin.as("ursula").get().uri(UC + "/columns/-/purchased").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].name").isEqualTo(name);
        // Progress and drip status are Pro: the routes refuse in base.
        plugin.as("ursula").put().uri(UC + "/columns/" + name + "/progress")
            .bodyValue(Map.of("postName", "c-uc-2")).exchange().expectStatus().isForbidden();
        plugin.as("ursula").get().uri(UC + "/columns/" + name + "/drip-status").exchange()
            .expectStatus().isForbidden();

        // Behind the gate: the services the progress route calls.
        var policy = plugin.bean(ColumnProgressPolicy.class);
        var columns = plugin.bean(ColumnService.class);
        // Drip is off in base, so chapter 2 passes the policy even though it is not the first
        // chapter.
        block(policy.requireReadableChapter("ursula", name, "c-uc-2"));
        var progress = block(columns.updateProgress("ursula", name, "c-uc-2"));
        assertThat(progress.getSpec().getReadPostNames()).containsExactly("c-uc-2");
        // One of two chapters read gives 50 percent; the purchased list reports the same percent
        // and c-uc-2 as the last post read.
        assertThat(progress.calculateProgressPercent()).isEqualTo(50);
        plugin.as("ursula").get().uri(UC + "/columns/-/purchased").exchange()
            .expectBody().jsonPath("$.items[0].progressPercent").isEqualTo(50)
            .jsonPath("$.items[0].lastReadPostName").isEqualTo("c-uc-2");
    }

    @Test
    void progressIsRecordedOnlyForReadableChaptersOfAPurchasedColumn() {
        var client = plugin.host.blockingClient();
        category(client, "c-rule");
        category(client, "c-other");
        post(client, "c-rule-1", 1, "c-rule");
        post(client, "c-rule-2", 2, "c-rule");
        // c-rule-later is scheduled two days ahead, so it belongs to the category but is not yet
        // readable.
        post(client, "c-rule-later", 3, Instant.now().plus(Duration.ofDays(2)), "c-rule");
        post(client, "c-other-1", 1, "c-other");
        String name = createColumn(plugin, "c-rule", "9");
        var policy = plugin.bean(ColumnProgressPolicy.class);

        // Before buying, every chapter gives ACCESS_REQUIRED; after buying, a post from another
        // category gives CHAPTER_NOT_FOUND, and the future post gives CHAPTER_UNAVAILABLE.
        assertViolation(policy.requireReadableChapter("victor", name, "c-rule-1"),
            ColumnProgressPolicy.Reason.ACCESS_REQUIRED);
        buy(plugin, "victor", "column", name);
        assertViolation(policy.requireReadableChapter("victor", name, "c-other-1"),
            ColumnProgressPolicy.Reason.CHAPTER_NOT_FOUND);
        assertViolation(policy.requireReadableChapter("victor", name, "c-rule-later"),
            ColumnProgressPolicy.Reason.CHAPTER_UNAVAILABLE);

        // Drip on (behind the gate, the service the console update calls): chapter 1 is free,
        // chapter 2 unlocks a day after the purchase.
        var rule = new Column.DripRule();
        rule.setMode("interval");
        rule.setIntervalDays(1);
        block(plugin.bean(ColumnService.class).updateColumn(name, new ColumnService.ColumnCreateRequest(
            null, null, null, null, null, null, null, null, null, null, null, null, null, true, rule)));
        // Chapter 2 opens a day after the purchase, so it is CHAPTER_LOCKED now, while free
        // chapter 1 still passes.
        assertViolation(policy.requireReadableChapter("victor", name, "c-rule-2"),
            ColumnProgressPolicy.Reason.CHAPTER_LOCKED);
        StepVerifier.create(policy.requireReadableChapter("victor", name, "c-rule-1")).verifyComplete();
    }

    /**
     * Expects the Mono to fail with a Violation carrying exactly this reason; completing, or
     * failing with any other error, fails the test.
     */
    private static void assertViolation(reactor.core.publisher.Mono<Void> check,
        ColumnProgressPolicy.Reason reason) {
        StepVerifier.create(check)
            .expectErrorSatisfies(e -> assertThat(e).isInstanceOfSatisfying(
                ColumnProgressPolicy.Violation.class, v -> assertThat(v.getReason()).isEqualTo(reason)))
            .verify();
    }

    @Test
    void readersSeeEnabledColumnsAndTheirPublishedOrComingChapters() {
        var client = plugin.host.blockingClient();
        category(client, "c-pub");
        category(client, "c-off");
        post(client, "c-pub-1", 1, "c-pub");
        // c-pub-soon publishes tomorrow, and the draft is unpublished after creation, so readers
        // get only the first two as chapters.
        post(client, "c-pub-soon", 2, Instant.now().plus(Duration.ofDays(1)), "c-pub");
        var draft = post(client, "c-pub-draft", 3, "c-pub");
        draft.getSpec().setPublish(false);
        client.update(draft);
        // Both columns are free; off is then disabled through the console.
        String name = createColumn(plugin, "c-pub", "0");
        String off = createColumn(plugin, "c-off", "0");
        plugin.as("admin").put().uri(CONSOLE + "/columns/" + off).bodyValue(Map.of("enabled", false))
            .exchange().expectStatus().isOk();

        // The public list shows the enabled column and hides the disabled one, whose detail also
        // answers 404.
        plugin.http.get().uri(PUBLIC + "/columns").exchange().expectStatus().isOk()
            .expectBody()
            .jsonPath("$.items[?(@.name == '" + name + "')]").exists()
            .jsonPath("$.items[?(@.name == '" + off + "')]").doesNotExist();
        plugin.http.get().uri(PUBLIC + "/columns/" + name).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.categoryName").isEqualTo("c-pub");
        plugin.http.get().uri(PUBLIC + "/columns/" + off).exchange().expectStatus().isNotFound();
        // There are two chapters: the published one first, then the scheduled one marked
        // isPendingUnlock; the draft is left out.
        plugin.http.get().uri(PUBLIC + "/columns/" + name + "/chapters").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.items[0].name").isEqualTo("c-pub-1")
            .jsonPath("$.items[1].isPendingUnlock").isEqualTo(true);
    }
}
