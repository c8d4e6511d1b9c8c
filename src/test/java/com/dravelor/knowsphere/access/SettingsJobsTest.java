/*
 * Exercises the edition, feature-switch, feature-config and user-dashboard routes over HTTP, each
 * test on its own host started behind the licence check. Anonymous calls go through plugin.http
 * and signed-in ones through plugin.as(name). Stored state is read back either over the same
 * routes or straight from the host's extension client. The host runs in the base edition, so Pro
 * features show as restricted everywhere: in edition info, in the console list and in the
 * user-centre list.
 */
package com.dravelor.knowsphere.access;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.FeatureSettings;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.util.DigestUtils;

/** Edition info, the console feature settings and configs, the uc preference and feature list. */
class SettingsJobsTest {

    /**
     * The three route groups: public edition lookups, admin console routes and per-user centre
     * routes.
     */
    static final String API = "/apis/api.knowsphere.dravelor.com/v1alpha1";
    static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1";
    static final String UC = "/apis/uc.api.knowsphere.dravelor.com/v1alpha1";

    /**
     * A field initialiser, so JUnit's default of one instance per test method gives each test a
     * fresh host. close() stops it after each test, so switches turned off in one test cannot leak
     * into the next.
     */
    final PluginHost plugin = PluginHost.behindLicenceCheck();

    @AfterEach
    void close() {
        plugin.close();
    }

    @Test
    void editionInfoFeatureStatusesAndUpgradeInfo() {
        // In base, the edition summary lists content-paywall among its features and leaves out the
        // Pro feature distribution.
        plugin.http.get().uri(API + "/edition").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.edition").isEqualTo("base")
            .jsonPath("$.pro").isEqualTo(false)
            .jsonPath("$.features[?(@ == 'content-paywall')]").exists()
            .jsonPath("$.features[?(@ == 'distribution')]").doesNotExist();
        // The per-feature status list keeps a Pro feature but marks it EDITION_RESTRICTED rather
        // than omitting it.
        plugin.http.get().uri(API + "/edition/-/features").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.edition").isEqualTo("base")
            .jsonPath("$.features[?(@.feature == 'distribution')].status").isEqualTo("EDITION_RESTRICTED")
            .jsonPath("$.features[?(@.feature == 'content-paywall')].status").isEqualTo("AVAILABLE");
        // Asking about a single Pro feature by id reports it unavailable and offers an upgrade
        // link.
        plugin.http.get().uri(API + "/edition/paid-qa/features").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.available").isEqualTo(false)
            .jsonPath("$.upgradeUrl").exists();
        // From base, the upgrade target is pro.
        plugin.http.get().uri(API + "/edition/-/upgrade").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.canUpgrade").isEqualTo(true)
            .jsonPath("$.targetEdition").isEqualTo("pro");
    }

    @Test
    void anAdminListsAndSwitchesFeaturesButNotProOnesInBase() {
        var admin = plugin.as("admin");
        // The console list carries the edition and each feature's switch. For a Pro feature it
        // also gives the reason it can't be used, here edition. core is the first group.
        admin.get().uri(CONSOLE + "/featuresettings").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.edition").isEqualTo("base")
            .jsonPath("$.features[?(@.id == 'coupon-basic')].enabled").isEqualTo(true)
            .jsonPath("$.features[?(@.id == 'distribution')].unavailableReason").isEqualTo("edition")
            .jsonPath("$.groups[0].id").isEqualTo("core");

        // One switch goes through the single route and two through the batch route. The edition
        // lookup afterwards reports coupon-basic as ADMIN_DISABLED, which is an admin's choice and
        // not an edition limit.
        admin.put().uri(CONSOLE + "/featuresettings/coupon-basic/update")
            .contentType(MediaType.APPLICATION_JSON).bodyValue(Map.of("enabled", false))
            .exchange().expectStatus().isOk();
        admin.put().uri(CONSOLE + "/featuresettings/batch/update")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("settings", Map.of("points-basic", false, "stats-basic", false)))
            .exchange().expectStatus().isOk();
        admin.get().uri(API + "/edition/coupon-basic/features").exchange()
            .expectBody().jsonPath("$.status").isEqualTo("ADMIN_DISABLED");
        // All switches are stored in one FeatureSettings extension named feature-settings. An
        // entry the admin never touched, membership-basic, still reads true.
        var settings = plugin.host.client().fetch(FeatureSettings.class, "feature-settings").block();
        assertThat(settings.getSpec().getEnabledFeatures())
            .containsEntry("coupon-basic", false)
            .containsEntry("points-basic", false)
            .containsEntry("stats-basic", false)
            .containsEntry("membership-basic", true);

        // An unknown feature id is a 404. A batch that tries to enable a Pro feature in base is a
        // 403, and a non-admin user gets a 403 on the console list.
        admin.put().uri(CONSOLE + "/featuresettings/nothing/update")
            .contentType(MediaType.APPLICATION_JSON).bodyValue(Map.of("enabled", true))
            .exchange().expectStatus().isNotFound();
        admin.put().uri(CONSOLE + "/featuresettings/batch/update")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("settings", Map.of("distribution", true)))
            .exchange().expectStatus().isForbidden();
        plugin.as("bob").get().uri(CONSOLE + "/featuresettings").exchange().expectStatus().isForbidden();
    }

    @Test
    void anAdminReadsAndUpdatesEachFeatureConfig() {
        var admin = plugin.as("admin");
        // Each config gets a partial body of one or two fields, which the loop updates and then
        // reads back.
        Map<String, Map<String, Object>> updates = Map.of(
            "points", Map.of("checkinPoints", 7),
            "distribution", Map.of("level1Rate", 0.2),
            "paywall", Map.of("defaultPreviewRatio", 40, "paywallTextPaid", "Buy it"),
            "payment", Map.of("orderExpireMinutes", 15, "callbackDomain", "https://shop.example"),
            "paid-qa", Map.of("platformRate", 0.1),
            "comment-badge", Map.of("enabled", true));
        updates.forEach((config, body) -> {
            admin.put().uri(CONSOLE + "/featureconfigs/" + config + "/update")
                .contentType(MediaType.APPLICATION_JSON).bodyValue(body)
                .exchange().expectStatus().isOk();
            var read = admin.get().uri(CONSOLE + "/featureconfigs/" + config).exchange()
                .expectStatus().isOk().expectBody();
            // Every field sent must read back exactly as sent, so a value that is dropped or
            // converted fails at once.
            body.forEach((field, value) -> read.jsonPath("$." + field).isEqualTo(value));
        });

        // The combined view keys configs in camel case, so paid-qa is read as paidQa and
        // comment-badge as commentBadge.
        admin.get().uri(CONSOLE + "/featureconfigs/-/all").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.points.checkinPoints").isEqualTo(7)
            .jsonPath("$.paywall.defaultPreviewRatio").isEqualTo(40)
            .jsonPath("$.paidQa.platformRate").isEqualTo(0.1)
            .jsonPath("$.commentBadge.enabled").isEqualTo(true);
        // When no callback domain is stored, the default is built from the host's own port.
        admin.get().uri(CONSOLE + "/featureconfigs/payment/default-callback-domain").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.value").isEqualTo("http://localhost:" + plugin.host.port());
        admin.get().uri(CONSOLE + "/featureconfigs/comment-badge/hash?email= Guest@Example.com").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.hash")
            .isEqualTo(DigestUtils.md5DigestAsHex("guest@example.com".getBytes()));
        // An empty email is refused rather than hashed.
        admin.get().uri(CONSOLE + "/featureconfigs/comment-badge/hash?email=").exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void aSignedInUserKeepsADashboardPreferenceAndReadsTheFeatureList() {
        var bob = plugin.as("bob");
        // A user with no stored preference gets an empty entry order, not a 404.
        bob.get().uri(UC + "/dashboard-preference").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.ucEntryOrder.length()").isEqualTo(0);
        // The stored order drops blanks and repeats and keeps first positions: ["orders", "",
        // "wallet", "orders"] reads back as ["orders", "wallet"].
        bob.put().uri(UC + "/dashboard-preference")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("ucEntryOrder", new String[] {"orders", "", "wallet", "orders"},
                "displayPreferences", Map.of("theme", "dark")))
            .exchange().expectStatus().isOk();
        // A second PUT that carries only consoleModuleOrder is merged into the stored preference,
        // so the entry order and theme from the first PUT survive.
        bob.put().uri(UC + "/dashboard-preference")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("consoleModuleOrder", new String[] {"stats"}))
            .exchange().expectStatus().isOk();
        bob.get().uri(UC + "/dashboard-preference").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.ucEntryOrder[0]").isEqualTo("orders")
            .jsonPath("$.ucEntryOrder[1]").isEqualTo("wallet")
            .jsonPath("$.ucEntryOrder.length()").isEqualTo(2)
            .jsonPath("$.consoleModuleOrder[0]").isEqualTo("stats")
            .jsonPath("$.displayPreferences.theme").isEqualTo("dark");
        // Preferences are per user: carol still sees an empty order after bob's changes.
        plugin.as("carol").get().uri(UC + "/dashboard-preference").exchange()
            .expectBody().jsonPath("$.ucEntryOrder.length()").isEqualTo(0);

        // The user-centre list reports availability per feature and reports that the host is not
        // Pro.
        bob.get().uri(UC + "/featuresettings").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.features[?(@.id == 'content-paywall')].available").isEqualTo(true)
            .jsonPath("$.pro").isEqualTo(false);
        // Without a signed-in user the preference route answers 401.
        plugin.http.get().uri(UC + "/dashboard-preference").exchange().expectStatus().isUnauthorized();
    }
}
