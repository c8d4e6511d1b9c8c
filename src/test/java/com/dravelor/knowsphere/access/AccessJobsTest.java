/*
 * Integration tests of the access feature, driven over HTTP and through AccessService. Each test
 * gets its own PluginHost with controllers running, closed after the test, so rules and grants
 * never carry over. Data is created with Fixtures on the host's client. Tests call the access and
 * paywall endpoints through the check and verify helpers, or call the service directly. Where a
 * reconciler must act, they poll with Awaitility for its effect.
 */
package com.dravelor.knowsphere.access;

import static com.dravelor.knowsphere.access.Fixtures.category;
import static com.dravelor.knowsphere.access.Fixtures.method;
import static com.dravelor.knowsphere.access.Fixtures.paid;
import static com.dravelor.knowsphere.access.Fixtures.password;
import static com.dravelor.knowsphere.access.Fixtures.post;
import static com.dravelor.knowsphere.access.Fixtures.rule;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.core.service.AccessService;

import halo.standin.HaloHost;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseCookie;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.core.extension.content.Comment;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;

/** The public access API and the AccessService other areas call. */
class AccessJobsTest {

    static final String API = "/apis/api.knowsphere.dravelor.com/v1alpha1";

    /**
     * JUnit creates a new instance per test method by default, so these fields start a fresh host
     * for every test.
     */
    final PluginHost plugin = PluginHost.behindLicenceCheck();
    final ReactiveExtensionClient client = plugin.host.client();
    final AccessService accessService = plugin.bean(AccessService.class);

    @AfterEach
    void close() {
        plugin.close();
    }

    @Test
    void accessCheckDeniesAReaderAndGrantsTheBuyer() {
        post(client, "p1", "<p>text</p>");
        rule(client, "post", "p1", paid("9.90"));

        // An anonymous request is denied by the paid rule. The response lists the unlock method,
        // with 9.90 read back as the JSON number 9.9, and names p1 as the purchase target.
        check(plugin.http, "p1")
            .jsonPath("$.hasAccess").isEqualTo(false)
            .jsonPath("$.unlockMethods[0].type").isEqualTo("paid")
            .jsonPath("$.unlockMethods[0].price").isEqualTo(9.9)
            .jsonPath("$.purchaseTargetName").isEqualTo("p1");

        // Grants access the way a completed purchase would, through the service instead of HTTP.
        accessService.grantAccess("alice", "post", "p1", "order-1", "purchase", null).block();
        check(plugin.as("alice"), "p1")
            .jsonPath("$.hasAccess").isEqualTo(true)
            .jsonPath("$.grantedBy").isEqualTo("paid");
        // A grant belongs to one user, so bob is still denied for the same post.
        check(plugin.as("bob"), "p1").jsonPath("$.hasAccess").isEqualTo(false);
    }

    @Test
    void targetPreviewsSummariseThePostAndItsCategory() {
        category(client, "books");
        post(client, "p1", "<p>one</p>", "books");
        post(client, "p2", "<p>two</p>", "books");

        // Both preview paths must give the same answer: the post, its category as context, and the
        // category's other posts, which here is only p2.
        for (String path : List.of("/access/-/target-preview", "/paywall/-/target-preview")) {
            plugin.http.get().uri(API + path + "?type=post&name=p1").exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.target.name").isEqualTo("p1")
                .jsonPath("$.context.name").isEqualTo("books")
                .jsonPath("$.relatedPosts[0].name").isEqualTo("p2")
                .jsonPath("$.relatedPosts.length()").isEqualTo(1);
        }
        plugin.http.get().uri(API + "/paywall/-/target-preview?type=post&name=missing").exchange()
            .expectStatus().isNotFound();
    }

    @Test
    void anApprovedGuestCommentEarnsTheCommentCookie() {
        post(client, "p1", "<p>text</p>");
        rule(client, "post", "p1", method("comment"));
        guestComment("p1", "guest@example.com", true);
        // The pending comment is stored too, so the test can show that only an approved comment
        // counts.
        guestComment("p1", "pending@example.com", false);

        // The address has surrounding spaces and different case, yet it still matches the approved
        // guest's comment.
        var cookie = plugin.http.post().uri(API + "/access/-/comment-session")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("type", "post", "name", "p1", "email", " Guest@Example.com "))
            .exchange()
            .expectStatus().isNoContent()
            .returnResult(Void.class).getResponseCookies().toSingleValueMap().values().iterator().next();
        assertThat(cookie.getName()).startsWith("ks-cv-");

        check(plugin.http.mutate().defaultCookie(cookie.getName(), cookie.getValue()).build(), "p1")
            .jsonPath("$.hasAccess").isEqualTo(true)
            .jsonPath("$.grantedBy").isEqualTo("comment");
        // Without the cookie the same request is denied, so the cookie alone carries the grant.
        check(plugin.http, "p1").jsonPath("$.hasAccess").isEqualTo(false);
        plugin.http.post().uri(API + "/access/-/comment-session")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("type", "post", "name", "p1", "email", "pending@example.com"))
            .exchange()
            .expectStatus().isForbidden();
    }

    @Test
    void aVerifiedPasswordCookieIsHonouredByTheAccessCheck() {
        post(client, "p1", "<p>text</p>");
        var pw = password("open-sesame");
        // validDays becomes the cookie lifetime, checked below as a Max-Age of 7 days.
        pw.setValidDays(7);
        rule(client, "post", "p1", pw);

        verify("p1", "wrong").expectStatus().isForbidden()
            .expectHeader().doesNotExist("Set-Cookie");
        ResponseCookie cookie = verify("p1", "open-sesame").expectStatus().isOk()
            .returnResult(Void.class).getResponseCookies().toSingleValueMap().values().iterator().next();
        assertThat(cookie.getName()).startsWith("ks-pw-");
        assertThat(cookie.getMaxAge()).isEqualTo(Duration.ofDays(7));
        assertThat(cookie.isHttpOnly()).isTrue();

        check(plugin.http.mutate().defaultCookie(cookie.getName(), cookie.getValue()).build(), "p1")
            .jsonPath("$.hasAccess").isEqualTo(true)
            .jsonPath("$.grantedBy").isEqualTo("password");
        check(plugin.http, "p1").jsonPath("$.hasAccess").isEqualTo(false);
    }

    @Test
    void aGrantCanBeRevokedByItsOrderAndBoughtAgainAfterItLapses() {
        post(client, "p1", "<p>text</p>");
        rule(client, "post", "p1", paid("5"));

        // A 30-day grant tied to order-1; revoking by that order name then removes access while
        // time is still left.
        accessService.grantAccess("alice", "post", "p1", "order-1", "purchase", 30).block();
        assertThat(accessService.hasAccess("alice", "post", "p1").block()).isTrue();
        accessService.revokeAccess("order-1").block();
        assertThat(accessService.hasAccess("alice", "post", "p1").block()).isFalse();

        var granted = accessService.grantAccess("alice", "post", "p1", "order-2", "purchase", 30).block();
        // Moving expireAt into the past and saving makes the grant lapse without any waiting.
        granted.getSpec().setExpireAt(Instant.now().minusSeconds(1));
        client.update(granted).block();
        assertThat(accessService.hasAccess("alice", "post", "p1").block()).isFalse();

        // Buying again after the lapse reuses the single UserAccess record. The record now points
        // at order-3 and has no expiry, and the list below holds one entry.
        var renewed = accessService.grantAccess("alice", "post", "p1", "order-3", "purchase", null).block();
        assertThat(renewed.getSpec().getOrderName()).isEqualTo("order-3");
        assertThat(renewed.getSpec().getExpireAt()).isNull();
        assertThat(accessService.hasAccess("alice", "post", "p1").block()).isTrue();
        assertThat(client.listAll(UserAccess.class, null, null).collectList().block()).hasSize(1);
    }

    @Test
    void overlappingPaidBoundariesAnswer409UntilTheReconcilerDisablesOne() {
        // Without controllers the two rules stay live, so the check meets the overlap.
        try (HaloHost host = HaloHost.load().registerPluginSchemes().serve(0)) {
            // A separate client is needed because plugin.http is bound to the other host.
            var http = WebTestClient.bindToServer().baseUrl("http://localhost:" + host.port()).build();
            category(host.client(), "books");
            post(host.client(), "p1", "<p>text</p>", "books");
            rule(host.client(), "category", "books", paid("20"));
            rule(host.client(), "post", "p1", paid("5"));

            // Paid rules on both the category and the post answer 409 with code
            // PAID_BOUNDARY_OVERLAP instead of an access result.
            http.get().uri(API + "/access/-/check?type=post&name=p1").exchange()
                .expectStatus().isEqualTo(409)
                .expectBody().jsonPath("$.code").isEqualTo("PAID_BOUNDARY_OVERLAP");
        }

        // The same data on the controller-backed host, where a reconciler is expected to resolve
        // the overlap.
        category(client, "books");
        post(client, "p1", "<p>text</p>", "books");
        rule(client, "category", "books", paid("20"));
        rule(client, "post", "p1", paid("5"));
        // Waits up to 10 seconds until exactly one rule is disabled with reason
        // PaidBoundaryOverlap.
        await().atMost(Duration.ofSeconds(10)).until(() -> client.listAll(AccessRule.class, null, null)
            .filter(r -> r.getStatus() != null && "PaidBoundaryOverlap".equals(r.getStatus().getReason()))
            .filter(r -> Boolean.FALSE.equals(r.getSpec().getEnabled()))
            .count().block() == 1);
        // The paid rule left enabled still guards p1, so an anonymous reader is now simply denied.
        check(plugin.http, "p1").jsonPath("$.hasAccess").isEqualTo(false);
    }

    @Test
    void plaintextPasswordsAreHashedByTheReconcilerAndStillOpen() {
        post(client, "p1", "<p>text</p>");
        var created = rule(client, "post", "p1", password("open-sesame"));

        // Polls until the stored password carries the hashed prefix.
        await().atMost(Duration.ofSeconds(10)).until(() -> client.fetch(AccessRule.class,
                created.getMetadata().getName()).block()
            .getSpec().getUnlockMethods().get(0).getPassword().startsWith("$ks-pbkdf2-sha256$"));
        // After hashing, the wrong password still gets 403 and the right one 200.
        verify("p1", "wrong").expectStatus().isForbidden();
        verify("p1", "open-sesame").expectStatus().isOk();
    }

    /**
     * Asserts 200 and returns the body for jsonPath chains. The caller's client decides whether
     * the request is anonymous, signed in or carrying a cookie.
     */
    private WebTestClient.BodyContentSpec check(WebTestClient http, String post) {
        return http.get().uri(API + "/access/-/check?type=post&name=" + post).exchange()
            .expectStatus().isOk()
            .expectBody();
    }

    /**
     * Returns the response without asserting anything, so each test checks the status it expects.
     */
    private WebTestClient.ResponseSpec verify(String post, String password) {
        return plugin.http.post().uri(API + "/access/-/verify-password")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("targetType", "post", "targetName", post, "password", password))
            .exchange();
    }

    /**
     * Stores a comment owned by an email address instead of a user, attached to the Post with the
     * given name.
     */
    private void guestComment(String post, String email, boolean approved) {
        var comment = new Comment();
        comment.setMetadata(new Metadata());
        comment.getMetadata().setGenerateName("comment-");
        var spec = new Comment.CommentSpec();
        spec.setSubjectRef(Ref.of(post, run.halo.app.extension.GroupVersionKind.fromAPIVersionAndKind(
            "content.halo.run/v1alpha1", "Post")));
        var owner = new Comment.CommentOwner();
        owner.setKind(Comment.CommentOwner.KIND_EMAIL);
        owner.setName(email);
        owner.setDisplayName("Guest");
        spec.setOwner(owner);
        spec.setRaw("hi");
        spec.setContent("hi");
        spec.setApproved(approved);
        comment.setSpec(spec);
        client.create(comment).block();
    }
}
