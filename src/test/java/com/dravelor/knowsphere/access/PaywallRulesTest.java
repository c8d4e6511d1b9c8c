package com.dravelor.knowsphere.access;

import static com.dravelor.knowsphere.access.Fixtures.category;
import static com.dravelor.knowsphere.access.Fixtures.method;
import static com.dravelor.knowsphere.access.Fixtures.paid;
import static com.dravelor.knowsphere.access.Fixtures.password;
import static com.dravelor.knowsphere.access.Fixtures.post;
import static com.dravelor.knowsphere.access.Fixtures.rule;
import static org.assertj.core.api.Assertions.assertThat;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.handler.PaywallUtils;
import com.dravelor.knowsphere.core.security.AccessPasswordService;
import com.dravelor.knowsphere.core.security.PasswordAccessTokenService;
import com.dravelor.knowsphere.core.service.PaidContentBoundaryConflictException;
import com.dravelor.knowsphere.core.service.PaidContentBoundaryService;
import com.dravelor.knowsphere.core.vo.AccessCheckVo;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import run.halo.app.core.extension.content.Category;
import run.halo.app.extension.Metadata;

/** The rules the paywall rests on: cuts, password hashing, cookie expiry, boundary overlap. */
class PaywallRulesTest {

    static final String TEXT = "abcdefghij".repeat(10);

    @Test
    void markersCutBeforeTheirPlaceAndCloseOpenTags() {
        var result = new AccessCheckVo();
        assertThat(PaywallUtils.truncateContent("<div><p>one<!--more-->two</p></div>", result, true, 30))
            .isEqualTo("<div><p>one</p></div>");
        assertThat(PaywallUtils.truncateContent("<p>one</p><!-- paywall --><p>two</p><!--more-->", result, true, 30))
            .isEqualTo("<p>one</p>");
        // <ks-paywall> counts even where manual markers are off.
        assertThat(PaywallUtils.truncateContent("<p>one</p><ks-paywall></ks-paywall><p>two</p>", result, false, 30))
            .isEqualTo("<p>one</p>");
        // Manual markers off: the ratio decides.
        assertThat(PaywallUtils.truncateContent("<p>" + TEXT + "<!--more--></p>", result, false, 30))
            .isEqualTo("<p>" + TEXT.substring(0, 30) + "</p>");
        assertThat(PaywallUtils.removePaywallMarkers("<p>a</p><!--more--><ks-paywall x=\"1\"><!-- paywall -->"))
            .isEqualTo("<p>a</p>");
    }

    @Test
    void previewLengthWinsOverTheRatioAndTheRatioOverTheDefault() {
        var result = new AccessCheckVo();
        assertThat(PaywallUtils.truncateByRatio("<p>" + TEXT + "</p>", result, 0)).isEqualTo("<p>" + TEXT.substring(0, 20));
        result.setPreviewRatio(50);
        assertThat(PaywallUtils.truncateByRatio("<p>" + TEXT + "</p>", result, 30)).isEqualTo("<p>" + TEXT.substring(0, 50));
        result.setPreviewLength(5);
        assertThat(PaywallUtils.truncateByRatio("<p>" + TEXT + "</p>", result, 30)).isEqualTo("<p>abcde");
        result.setPreviewLength(null);
        result.setPreviewRatio(0);
        assertThat(PaywallUtils.truncateByRatio("<p>" + TEXT + "</p>", result, 30)).isEmpty();
        // A sentence end within reach is kept whole.
        assertThat(PaywallUtils.truncateHtmlByTextLength("Hello there. More", 3)).isEqualTo("Hello there.");
    }

    @Test
    void theAdminsPaywallSettingsDecideTheCut() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            post(plugin.host.client(), "p1", "<p>" + TEXT + "<!--more-->" + TEXT + "</p>");
            rule(plugin.host.client(), "post", "p1", paid("1"));
            plugin.as("admin").put()
                .uri("/apis/console.api.knowsphere.dravelor.com/v1alpha1/featureconfigs/paywall/update")
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("allowManualMarker", false, "defaultPreviewRatio", 10))
                .exchange().expectStatus().isOk();

            String html = plugin.http.get().uri("/archives/p1").exchange()
                .expectBody(String.class).returnResult().getResponseBody();
            assertThat(html).contains("<p>" + TEXT.substring(0, 20) + "</p>").doesNotContain(TEXT.substring(0, 21));
        }
    }

    @Test
    void passwordsAreStoredHashedAndCheckedEitherWay() {
        var passwords = new AccessPasswordService();
        String hashed = passwords.encode("open-sesame");
        assertThat(hashed).startsWith("$ks-pbkdf2-sha256$210000$").isNotEqualTo(passwords.encode("open-sesame"));
        assertThat(passwords.matches("open-sesame", hashed)).isTrue();
        assertThat(passwords.matches("open-sesamE", hashed)).isFalse();
        assertThat(passwords.matches("open-sesame", "open-sesame")).isTrue();
        assertThat(passwords.matches("open-sesame", "$ks-pbkdf2-sha256$99$bad$bad")).isFalse();

        var rule = ruleWith(password("plain"), password(hashed), method("paid"));
        assertThat(passwords.upgradePlaintextPasswords(rule)).isTrue();
        assertThat(rule.getSpec().getUnlockMethods().get(1).getPassword()).isEqualTo(hashed);
        assertThat(passwords.matches("plain", rule)).isTrue();
        assertThat(passwords.upgradePlaintextPasswords(rule)).isFalse();
    }

    @Test
    void passwordCookiesExpireAndBindToTheirTargetAndRule() {
        var tokens = new PasswordAccessTokenService(new AccessPasswordService());
        var rule = ruleWith(password("secret"));
        rule.getMetadata().setVersion(3L);

        String token = tokens.issueToken(rule, "post", "p1", Duration.ofHours(1));
        assertThat(tokens.verifyToken(token, rule, "post", "p1")).isTrue();
        assertThat(tokens.verifyToken(token, rule, "post", "p2")).isFalse();
        assertThat(tokens.verifyToken(tokens.issueToken(rule, "post", "p1", Duration.ofSeconds(-1)), rule, "post", "p1"))
            .isFalse();
        rule.getSpec().getUnlockMethods().get(0).setPassword("changed");
        assertThat(tokens.verifyToken(token, rule, "post", "p1")).isFalse();

        var cookie = tokens.createCookie(rule, "post", "p1", null, true);
        assertThat(cookie.getMaxAge()).isEqualTo(Duration.ofDays(1));
        assertThat(cookie.getName()).isEqualTo(tokens.cookieName(" post", "p1 ")).startsWith("ks-pw-");
        assertThat(cookie.isSecure()).isTrue();
    }

    @Test
    void paidBoundariesMayNotOverlap() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var client = plugin.host.client();
            var boundaries = plugin.bean(PaidContentBoundaryService.class);
            category(client, "novels");
            var books = category(client, "books");
            books.getSpec().setChildren(List.of("novels"));
            client.update(books).block();
            post(client, "p1", "<p>x</p>", "novels");
            var booksRule = rule(client, "category", "books", method("membership"));

            assertThat(boundaries.findPostBoundaryConflicts("p1", null).collectList().block()).singleElement()
                .satisfies(c -> assertThat(c.conflictBoundaries().get(0).categoryName()).isEqualTo("books"));
            assertThat(boundaries.findCategoryBoundaryConflicts("novels", null, null).collectList().block())
                .extracting(c -> c.postName()).containsExactly(null, "p1");
            assertThat(boundaries.requireCategoryBoundaryAvailable("novels", null, null)
                .thenReturn("free").onErrorReturn(PaidContentBoundaryConflictException.class, "conflict")
                .block()).isEqualTo("conflict");
            assertThat(boundaries.findCategoryBoundaryConflicts("novels", null, booksRule.getMetadata().getName())
                .collectList().block()).isEmpty();
            assertThat(boundaries.findPostBoundaryConflicts("p1", booksRule.getMetadata().getName())
                .collectList().block()).isEmpty();
            // A flagged category is kept out of its parents' scopes, but still covers its own children.
            var flagged = client.fetch(Category.class, "books").block();
            flagged.getSpec().setPreventParentPostCascadeQuery(true);
            client.update(flagged).block();
            assertThat(boundaries.findPostBoundaryConflicts("p1", null).collectList().block()).singleElement()
                .satisfies(c -> assertThat(c.conflictBoundaries().get(0).categoryName()).isEqualTo("books"));
            // A second paid rule on the same category overlaps the first.
            var secondRule = rule(client, "category", "books", method("paid"));
            assertThat(boundaries.findCategoryBoundaryConflicts("books", null, secondRule.getMetadata().getName())
                .collectList().block()).first()
                .satisfies(c -> assertThat(c.conflictBoundaries().get(0).accessRuleName())
                    .isEqualTo(booksRule.getMetadata().getName()));
            assertThat(boundaries.isPaidBoundaryUnlockMethods(List.of("password", "login"))).isFalse();
            assertThat(boundaries.isPaidBoundaryUnlockMethods(List.of("login", "level"))).isTrue();
        }
    }

    private static AccessRule ruleWith(AccessRule.UnlockMethod... methods) {
        var rule = new AccessRule();
        rule.setMetadata(new Metadata());
        rule.getMetadata().setName("rule-1");
        var spec = new AccessRule.AccessRuleSpec();
        spec.setTargetType("post");
        spec.setTargetName("p1");
        spec.setUnlockMethods(List.of(methods));
        rule.setSpec(spec);
        return rule;
    }
}
