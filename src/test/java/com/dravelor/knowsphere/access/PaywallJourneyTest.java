/*
 * Walks one end-to-end journey through the plugin's HTTP endpoints. An admin client creates rules,
 * a level and a plan through the CRUD API. Anonymous, member and non-member clients then load
 * rendered post pages and call the password check. The cookie returned by a correct password is
 * copied onto a new client to show it opens only that post. The helpers at the bottom build a rule
 * body, create a resource, fetch a page as a string and send a password check, all against one
 * host that try-with-resources closes.
 */
package com.dravelor.knowsphere.access;

import static com.dravelor.knowsphere.access.Fixtures.post;
import static org.assertj.core.api.Assertions.assertThat;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.service.MembershipService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseCookie;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * As a new user would try it: an admin puts a paid rule and a password rule
 * on two posts; an anonymous reader sees each cut with its paywall, a wrong password is refused and
 * the right one opens the post; a member with a plan reads a membership post; a base-edition admin
 * cannot switch on a Pro-only feature.
 */
class PaywallJourneyTest {

    /**
     * Three API groups are used: generic resource CRUD, the public API, and the console API that
     * the admin settings go through.
     */
    static final String CRUD = "/apis/knowsphere.dravelor.com/v1alpha1";
    static final String API = "/apis/api.knowsphere.dravelor.com/v1alpha1";
    static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1";
    /**
     * The <!--more--> marker splits the body into the sentence every reader sees and the one only
     * an unlocked reader sees, and the assertions look for each sentence.
     */
    static final String BODY = "<p>Everyone reads this.</p><!--more--><p>Only unlocked readers read this.</p>";

    @Test
    void paidPasswordAndMembershipPostsOpenOnlyToTheirReaders() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var admin = plugin.as("admin");
            post(plugin.host.client(), "paid-post", BODY);
            post(plugin.host.client(), "secret-post", BODY);
            post(plugin.host.client(), "members-post", BODY);

            // The admin puts the rules (and a plan) through the console's resources.
            create(admin, "accessrules", rule("paid-post", Map.of("type", "paid", "price", 9.9)));
            // The password is given in plain text here, and the verify calls below check readers
            // against it.
            create(admin, "accessrules", rule("secret-post", Map.of("type", "password", "password", "letmein")));
            create(admin, "accessrules", rule("members-post", Map.of("type", "membership")));
            // The level is created first because the plan below points to it by the levelName
            // "gold".
            create(admin, "membershiplevels", Map.of("metadata", Map.of("name", "gold"),
                "spec", Map.of("displayName", "Gold", "priority", 1, "enabled", true)));
            create(admin, "membershipplans", Map.of("metadata", Map.of("name", "gold-monthly"),
                "spec", Map.of("displayName", "Gold monthly", "levelName", "gold", "durationType", "month",
                    "duration", 30, "price", 30, "enabled", true)));

            // An anonymous reader sees each post cut, with its paywall.
            assertThat(page(plugin.http, "/archives/paid-post"))
                .contains("Everyone reads this.").doesNotContain("Only unlocked readers")
                .contains("<ks-paywall").contains("&quot;type&quot;:&quot;paid&quot;");
            // The paywall element carries its unlock methods as HTML-escaped JSON, which is why
            // the expected text contains &quot;.
            assertThat(page(plugin.http, "/archives/secret-post"))
                .contains("Everyone reads this.").doesNotContain("Only unlocked readers")
                .contains("<ks-paywall").contains("&quot;type&quot;:&quot;password&quot;");

            // A wrong password is refused; the right one opens the post.
            verify(plugin.http, "wrong").expectStatus().isForbidden();
            // A refused password must leave nothing that opens the post, so the page is still cut
            // afterwards.
            assertThat(page(plugin.http, "/archives/secret-post")).doesNotContain("Only unlocked readers");
            // The cookie name is asked of the token service rather than written out, so the test
            // follows whatever name that service gives this post.
            ResponseCookie cookie = verify(plugin.http, "letmein").expectStatus().isOk()
                .returnResult(Void.class).getResponseCookies().getFirst(cookieName(plugin));
            // mutate() builds a copy, so plugin.http stays anonymous and only this copy sends the
            // cookie.
            var unlocked = plugin.http.mutate().defaultCookie(cookie.getName(), cookie.getValue()).build();
            assertThat(page(unlocked, "/archives/secret-post"))
                .contains("Only unlocked readers").doesNotContain("<ks-paywall");
            // The cookie is bound to secret-post, so it must not open the paid post.
            assertThat(page(unlocked, "/archives/paid-post")).doesNotContain("Only unlocked readers");

            // A member with a plan reads the membership post; a reader without one does not.
            plugin.bean(MembershipService.class).subscribe("bob", "gold-monthly", "order-1").block();
            // The subscription is made through the service directly, and bob's client sees the
            // full body on the next request.
            assertThat(page(plugin.as("bob"), "/archives/members-post"))
                .contains("Only unlocked readers").doesNotContain("<ks-paywall");
            assertThat(page(plugin.as("carol"), "/archives/members-post"))
                .doesNotContain("Only unlocked readers").contains("&quot;type&quot;:&quot;membership&quot;");

            // A base-edition admin cannot switch on a Pro-only feature.
            admin.put().uri(CONSOLE + "/featuresettings/distribution/update")
                .contentType(MediaType.APPLICATION_JSON).bodyValue(Map.of("enabled", true))
                .exchange().expectStatus().isForbidden();
            // The edition endpoint reports the restriction as a status value in its JSON body.
            admin.get().uri(API + "/edition/distribution/features").exchange()
                .expectBody().jsonPath("$.status").isEqualTo("EDITION_RESTRICTED");
        }
    }

    /**
     * generateName lets the server choose a unique name for each rule, so the three rules created
     * from this helper do not clash.
     */
    private static Map<String, Object> rule(String post, Map<String, Object> method) {
        return Map.of("metadata", Map.of("generateName", "rule-"),
            "spec", Map.of("targetType", "post", "targetName", post, "enabled", true,
                "unlockMethods", List.of(method)));
    }

    private static void create(WebTestClient admin, String plural, Map<String, Object> body) {
        admin.post().uri(CRUD + "/" + plural).contentType(MediaType.APPLICATION_JSON).bodyValue(body)
            .exchange().expectStatus().isOk();
    }

    private static String page(WebTestClient http, String path) {
        return http.get().uri(path).exchange().expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
    }

    /**
     * Always checks secret-post; only the password varies between calls.
     */
    private static WebTestClient.ResponseSpec verify(WebTestClient http, String password) {
        return http.post().uri(API + "/access/-/verify-password")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("targetType", "post", "targetName", "secret-post", "password", password))
            .exchange();
    }

    private static String cookieName(PluginHost plugin) {
        return plugin.bean(com.dravelor.knowsphere.core.security.PasswordAccessTokenService.class)
            .cookieName("post", "secret-post");
    }
}
