/*
 * Checks what the plugin adds to rendered theme pages and to the template finder. Each test gets a
 * fresh host, seeds posts, pages, categories, tags, rules and Pro records through the extension
 * client, then renders pages as an anonymous or signed-in reader and reads the streamed body as
 * one string. Finder calls run through the as helper, which puts a signed-in user into the Reactor
 * context, because the finder answers for whoever is signed in there. The host is closed after
 * every test.
 */
package com.dravelor.knowsphere.access;

import static com.dravelor.knowsphere.access.Fixtures.category;
import static com.dravelor.knowsphere.access.Fixtures.method;
import static com.dravelor.knowsphere.access.Fixtures.paid;
import static com.dravelor.knowsphere.access.Fixtures.page;
import static com.dravelor.knowsphere.access.Fixtures.plan;
import static com.dravelor.knowsphere.access.Fixtures.post;
import static com.dravelor.knowsphere.access.Fixtures.rule;
import static com.dravelor.knowsphere.access.Fixtures.tag;
import static com.dravelor.knowsphere.access.Fixtures.user;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.finder.KnowSphereFinder;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.MembershipService;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.extension.DistributorRelation;
import com.dravelor.knowsphere.pro.extension.UserProgress;
import com.dravelor.knowsphere.pro.vo.TeamMemberVo;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.test.util.ReflectionTestUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/** The theme's part: content handlers, head processor, static assets and the finder. */
class PaywallThemeTest {

    /**
     * One paragraph on each side of the marker, so a cut page holds only the first sentence.
     */
    static final String CONTENT = "<p>Free opening.</p><!--more--><p>Paid secret.</p>";

    final PluginHost plugin = PluginHost.behindLicenceCheck();
    final ReactiveExtensionClient client = plugin.host.client();

    @AfterEach
    void close() {
        plugin.close();
    }

    @Test
    void paidPostsAreCutForReadersAndWholeForBuyers() {
        post(client, "p1", CONTENT);
        rule(client, "post", "p1", paid("9.90"));

        // An anonymous reader gets the page cut at the marker, with a ks-paywall element that
        // names the post and lists a paid method, and no logged-in flag.
        String reader = render(plugin.http.get().uri("/archives/p1"));
        assertThat(reader).contains("Free opening.").doesNotContain("Paid secret.")
            .contains("<ks-paywall unlock-methods=").contains("content-name=\"p1\"")
            .contains("&quot;type&quot;:&quot;paid&quot;").doesNotContain("logged-in=\"true\"");
        // A signed-in reader who has not bought the post still gets the paywall, now marked as
        // logged in.
        assertThat(render(plugin.as("bob").get().uri("/archives/p1"))).contains("logged-in=\"true\"");

        // Access is granted through the access service itself; alice then gets the whole body,
        // with both the marker and the paywall removed.
        plugin.bean(AccessService.class).grantAccess("alice", "post", "p1", "o1", "purchase", null).block();
        String buyer = render(plugin.as("alice").get().uri("/archives/p1"));
        assertThat(buyer).contains("Free opening.", "Paid secret.")
            .doesNotContain("<ks-paywall", "<!--more-->");
    }

    @Test
    void paidPagesAreCutForReadersAndWholeForBuyers() {
        page(client, "about", CONTENT);
        // Single pages use the target type singlePage, which the paywall element repeats as its
        // content-type attribute.
        rule(client, "singlePage", "about", paid("3"));

        assertThat(render(plugin.http.get().uri("/about")))
            .contains("Free opening.").doesNotContain("Paid secret.")
            .contains("content-type=\"singlePage\"");
        plugin.bean(AccessService.class).grantAccess("alice", "singlePage", "about", "o1", "purchase", null)
            .block();
        assertThat(render(plugin.as("alice").get().uri("/about")))
            .contains("Paid secret.").doesNotContain("<ks-paywall");
        // render does not check the status, so this asserts only that the post route returns no
        // content for a single page.
        assertThat(render(plugin.http.get().uri("/archives/about"))).isEmpty();
    }

    @Test
    void aScheduledPostShowsTheCountdown() {
        post(client, "p1", CONTENT);
        var scheduled = method("scheduled");
        // An unlock time far in the future keeps the post locked and renders a countdown to that
        // exact instant.
        scheduled.setScheduledAccessAt(Instant.parse("2999-01-01T00:00:00Z"));
        rule(client, "post", "p1", scheduled);

        assertThat(render(plugin.http.get().uri("/archives/p1")))
            .doesNotContain("Paid secret.")
            .contains("<ks-countdown target-time=\"2999-01-01T00:00:00Z\"");
    }

    @Test
    void theHeadNamesTheAssetsAndTheHostServesThem() {
        post(client, "p1", "<p>free</p>");
        // A post with no rule still gets the head additions: the stylesheet, a deferred script
        // with a version query, and a global config object saying no one is signed in.
        String html = render(plugin.http.get().uri("/archives/p1"));
        String base = "/plugins/knowsphere/assets/static/";
        assertThat(html).contains("<link rel=\"stylesheet\" href=\"" + base + "know-sphere.css?version=1.0.0\"")
            .contains("<script src=\"" + base + "know-sphere.iife.js?version=1.0.0\" defer>")
            .contains("window.__KNOWSPHERE__").contains("loggedIn: false");

        // The script is fetched through the host's static path, which shows the assets are served
        // as well as linked.
        String script = asset(base + "know-sphere.iife.js?version=1.0.0");
        assertThat(script).contains("customElements.define('ks-paywall'")
            .contains("customElements.define('ks-countdown'")
            .contains("/access/-/verify-password");
        assertThat(asset(base + "know-sphere.css")).contains(".ks-paywall");
        // The Pro stylesheet refers to the base stylesheet instead of repeating it.
        assertThat(asset(base + "know-sphere-pro.css")).contains("know-sphere.css");
        // The Pro page loads only the Pro script, so it must carry everything the base one does.
        assertThat(asset(base + "know-sphere-pro.iife.js")).isEqualTo(script);
    }

    @Test
    void paidCategoryAndTagPagesGetTheRoutePaywallUntilBought() {
        category(client, "paid-cat");
        category(client, "free-cat");
        tag(client, "paid-tag");
        rule(client, "category", "paid-cat", paid("20"));
        rule(client, "tag", "paid-tag", paid("5"));

        // Category and tag pages have no body to cut, so an inline script builds a ks-paywall
        // element at runtime from the route type, target name and price.
        assertThat(render(plugin.http.get().uri("/categories/paid-cat")))
            .contains("id=\"ks-route-paywall-style\"", "const routeType = \"category\";",
                "const targetName = \"paid-cat\";", "\"price\":20", "document.createElement('ks-paywall')");
        assertThat(render(plugin.http.get().uri("/tags/paid-tag")))
            .contains("const routeType = \"tag\";", "const targetName = \"paid-tag\";", "\"price\":5");
        // A category with no rule keeps the normal assets and gets no route paywall.
        assertThat(render(plugin.http.get().uri("/categories/free-cat")))
            .contains("know-sphere.iife.js").doesNotContain("ks-route-paywall");
        plugin.bean(AccessService.class).grantAccess("alice", "category", "paid-cat", "o1", "purchase", null)
            .block();
        // After alice's purchase the route paywall is gone for her, while the assets stay.
        assertThat(render(plugin.as("alice").get().uri("/categories/paid-cat")))
            .contains("know-sphere.iife.js").doesNotContain("ks-route-paywall");
    }

    @Test
    void theFinderAnswersForTheSignedInReader() {
        var finder = plugin.bean(KnowSphereFinder.class);
        user(client, "bob");
        post(client, "p1", CONTENT);
        rule(client, "post", "p1", method("membership"));
        plan(client, "monthly", 1);
        plugin.bean(MembershipService.class).subscribe("bob", "monthly", "order-1").block();

        assertThat(finder.getPluginInfo().getJsUrl()).endsWith("know-sphere.iife.js?version=1.0.0");
        // The post's only unlock method is membership, so an anonymous check fails and bob's
        // passes through his subscription.
        assertThat(finder.checkAccess("post", "p1").block().isHasAccess()).isFalse();
        assertThat(as("bob", finder.checkAccess("post", "p1")).isHasAccess()).isTrue();
        // Without a signed-in user the finder returns an inactive status, not an error.
        assertThat(finder.getMembershipStatus().block().isActive()).isFalse();
        assertThat(as("bob", finder.getMembershipStatus()).getLevelName()).isEqualTo("level-monthly");
        assertThat(finder.listMembershipPlans().collectList().block()).singleElement()
            .satisfies(vo -> assertThat(vo.getName()).isEqualTo("monthly"));
        assertThat(as("bob", finder.getMyWallet()).getSpec().getUsername()).isEqualTo("bob");
        // bob's wallet is found by his username, while an anonymous call gets no wallet at all.
        assertThat(finder.getMyWallet().block()).isNull();
        // The subscription alone leaves bob with no orders, no coupons of his own and none
        // available for a post.
        assertThat(as("bob", finder.listMyOrders(null, null)).getTotal()).isZero();
        assertThat(as("bob", finder.listMyCoupons(null).collectList())).isEmpty();
        assertThat(as("bob", finder.listAvailableCoupons("post", BigDecimal.TEN).collectList())).isEmpty();
        plugin.bean(AccessService.class).grantAccess("bob", "post", "p1", "o2", "purchase", null).block();
        // A category Halo has not given a permalink yet still lists, with an empty link.
        category(client, "books");
        rule(client, "category", "books", paid("20"));
        plugin.bean(AccessService.class).grantAccess("bob", "category", "books", "o3", "purchase", null).block();
        // Each purchase is listed as product name and permalink; p1 has its archive link and books
        // has an empty one.
        assertThat(as("bob", finder.listMyPurchases(1, 10)).getItems())
            .extracting(vo -> vo.getProductName() + ":" + vo.getPermalink())
            .containsExactlyInAnyOrder("p1:/archives/p1", "books:");
        // Pro parts stay closed in base.
        assertThat(as("bob", finder.getDistributorProfile())).isNull();
        // The Pro team and task listings return empty in base, as the distributor profile returns
        // null.
        assertThat(as("bob", finder.getTeamMembers(10).collectList())).isEmpty();
        assertThat(as("bob", finder.getAvailableTasks().collectList())).isEmpty();
    }

    @Test
    void aColumnDetailMarksTheChaptersReadInThatColumn() {
        category(client, "course");
        category(client, "elsewhere");
        post(client, "p1", "<p>one</p>", "course");
        column("a-other", "elsewhere");
        column("course-column", "course");
        // The progress record lists p1 as read by bob in course-column only.
        var progress = new UserProgress();
        progress.setMetadata(new Metadata());
        progress.getMetadata().setGenerateName("progress-");
        var spec = new UserProgress.UserProgressSpec();
        spec.setUsername("bob");
        spec.setColumnName("course-column");
        spec.setReadPostNames(List.of("p1"));
        progress.setSpec(spec);
        client.create(progress).block();

        var finder = plugin.bean(KnowSphereFinder.class);
        // p1 is the only post in course, so the column has one chapter, and it is read because its
        // name is in bob's progress for this column.
        var detail = as("bob", finder.getColumnDetail("course-column"));
        assertThat(detail.chapters()).singleElement()
            .satisfies(chapter -> assertThat(chapter.isRead()).isTrue());
        // A tag that no chapter carries gives an empty list.
        assertThat(as("bob", finder.listChaptersByTag("course-column", "none").collectList())).isEmpty();
    }

    @Test
    void theTeamListFindsIndirectMembersThroughSubDistributors() {
        // alice is at the top and bob is under her; dave is tied to alice directly, and carol is
        // tied to bob with alice as parent.
        distributor("alice", null);
        distributor("bob", "alice");
        relation("dave", "alice", null);
        relation("carol", "bob", "alice");

        // Distribution is Pro: the finder refuses in base, so the listing behind its gate is
        // called directly.
        var finder = plugin.bean(KnowSphereFinder.class);
        // The public method is gated by edition, so in base the team is empty even though
        // relations exist.
        assertThat(as("alice", finder.getTeamMembers(10).collectList())).isEmpty();
        // The private listing behind that gate is called by reflection with a limit of 10.
        Flux<TeamMemberVo> team = ReflectionTestUtils.invokeMethod(
            (Object) finder, "listTeamMembersByDistributor", "alice", 10);
        // carol is reached through bob, so she is indirect, and she is expected last, after both
        // direct members.
        assertThat(team.collectList().block())
            .extracting(TeamMemberVo::username, TeamMemberVo::level)
            .containsExactlyInAnyOrder(tuple("bob", "direct"), tuple("dave", "direct"), tuple("carol", "indirect"))
            .last().isEqualTo(tuple("carol", "indirect"));
    }

    private void distributor(String username, String parent) {
        var distributor = new Distributor();
        distributor.setMetadata(new Metadata());
        distributor.getMetadata().setName("distributor-" + username);
        var spec = new Distributor.DistributorSpec();
        spec.setUsername(username);
        spec.setPromotionCode("code-" + username);
        spec.setParentUsername(parent);
        distributor.setSpec(spec);
        client.create(distributor).block();
        // A distributor with a parent also gets a relation to that parent, which makes bob a
        // direct member of alice's team.
        if (parent != null) {
            relation(username, parent, null);
        }
    }

    private void relation(String username, String distributor, String parent) {
        var relation = DistributorRelation.create(username, distributor, parent, "link");
        // generateName gives each relation its own name, so one distributor can have several.
        relation.getMetadata().setGenerateName("relation-");
        client.create(relation).block();
    }

    private void column(String name, String category) {
        var column = new Column();
        column.setMetadata(new Metadata());
        column.getMetadata().setName(name);
        var spec = new Column.ColumnSpec();
        spec.setDisplayName(name);
        spec.setCategoryName(category);
        spec.setEnabled(true);
        column.setSpec(spec);
        client.create(column).block();
    }

    /**
     * Writes an authenticated token for the username into this pipeline's Reactor context, so the
     * finder sees that user while other calls stay anonymous.
     */
    private static <T> T as(String username, Mono<T> mono) {
        return mono.contextWrite(ReactiveSecurityContextHolder.withAuthentication(
            UsernamePasswordAuthenticationToken.authenticated(username, null, List.of()))).block();
    }

    /**
     * The body arrives as a stream of chunks that are joined into one string; the status is not
     * checked, so callers assert on the text alone.
     */
    private String render(org.springframework.test.web.reactive.server.WebTestClient.RequestHeadersSpec<?> request) {
        var body = request.exchange().returnResult(String.class).getResponseBody();
        return String.join("", Flux.from(body).collectList().block());
    }

    /**
     * Unlike render, this requires 200 OK, so an asset that is not served fails the test.
     */
    private String asset(String path) {
        return plugin.http.get().uri(path).exchange()
            .expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
    }
}
