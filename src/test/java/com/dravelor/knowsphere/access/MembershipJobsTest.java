/*
 * Exercises the membership service the way the order flow drives it, and the reconciler that
 * rewrites membership status in the background. Each test gets a fresh plugin host and takes both
 * the extension client and the service bean from it. The first test runs subscribe, repeat, renew,
 * extend and revoke in order on one member. The second writes memberships directly, waits for the
 * reconciler to update them, then renews a lapsed one through the service.
 */
package com.dravelor.knowsphere.access;

import static com.dravelor.knowsphere.access.Fixtures.plan;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.awaitility.Awaitility.await;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.Membership;
import com.dravelor.knowsphere.core.service.MembershipService;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/** MembershipService as the order flow calls it, and the membership reconciler. */
class MembershipJobsTest {

    final PluginHost plugin = PluginHost.behindLicenceCheck();
    final ReactiveExtensionClient client = plugin.host.client();
    /**
     * The service comes from the same host as the client, so a membership the service creates can
     * be fetched through the client by name.
     */
    final MembershipService memberships = plugin.bean(MembershipService.class);

    /**
     * Runs after every test; JUnit builds a new instance per test, so each test starts a new host
     * and this closes it.
     */
    @AfterEach
    void close() {
        plugin.close();
    }

    @Test
    void subscribeRenewExtendAndRevokeByOrder() {
        plan(client, "monthly", 1);
        Instant now = Instant.now();

        var first = memberships.subscribe("bob", "monthly", "order-1").block();
        assertThat(first.isActive()).isTrue();
        assertThat(first.getSpec().getLevelName()).isEqualTo("level-monthly");
        // A monthly plan is expected to give 30 days from the call; the minute of slack covers the
        // time between reading now and the subscribe call.
        assertThat(first.getSpec().getExpireAt()).isCloseTo(now.plus(30, ChronoUnit.DAYS), within(1, ChronoUnit.MINUTES));
        // The same order again changes nothing.
        assertThat(memberships.subscribe("bob", "monthly", "order-1").block().getSpec().getExpireAt())
            .isEqualTo(first.getSpec().getExpireAt());

        // A second order for a still-active member reuses the same membership record and adds 30
        // days to the old expiry, not to now.
        var renewed = memberships.subscribe("bob", "monthly", "order-2").block();
        assertThat(renewed.getMetadata().getName()).isEqualTo(first.getMetadata().getName());
        assertThat(renewed.getSpec().getExpireAt()).isEqualTo(first.getSpec().getExpireAt().plus(30, ChronoUnit.DAYS));
        var extended = memberships.extendMembership("bob", 10).block();
        assertThat(extended.getSpec().getExpireAt()).isEqualTo(renewed.getSpec().getExpireAt().plus(10, ChronoUnit.DAYS));

        // Revoking only the renewal order is expected to cancel the whole membership, not just
        // take back its 30 days, so the status turns inactive and the phase becomes cancelled.
        memberships.revokeByOrder("order-2").block();
        assertThat(memberships.getMembershipStatus("bob").block().isActive()).isFalse();
        assertThat(client.fetch(Membership.class, first.getMetadata().getName()).block()
            .getStatus().getPhase()).isEqualTo("cancelled");
    }

    @Test
    void theReconcilerCountsRemainingDaysAndExpiresAndALapsedMemberRenewsFromNow() {
        plan(client, "monthly", 1);
        // Ten days less one minute is expected to read as 10 remaining days, so the reconciler
        // counts a part day as a whole one.
        membership("ten-days", "carol", Instant.now().plus(10, ChronoUnit.DAYS).minusSeconds(60));
        membership("lapsed", "dave", Instant.now().minusSeconds(1));
        // A null expiry means a membership without end, which the reconciler reports as -1
        // remaining days.
        membership("forever", "erin", null);

        // The reconciler runs on its own, so all three statuses are polled together for up to ten
        // seconds until each shows its expected value.
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> {
            assertThat(fetch("ten-days").getStatus().getRemainingDays()).isEqualTo(10);
            assertThat(fetch("lapsed").getStatus().getPhase()).isEqualTo("expired");
            assertThat(fetch("forever").getStatus().getRemainingDays()).isEqualTo(-1);
        });
        assertThat(fetch("ten-days").getStatus().getPhase()).isEqualTo("active");
        assertThat(memberships.getMembershipStatus("dave").block().isActive()).isFalse();

        // Dave's membership has lapsed, so renewal reuses the record named "lapsed" but counts 30
        // days from now rather than from the old expiry.
        var renewed = memberships.subscribe("dave", "monthly", "order-1").block();
        assertThat(renewed.getMetadata().getName()).isEqualTo("lapsed");
        assertThat(renewed.isActive()).isTrue();
        assertThat(renewed.getSpec().getExpireAt())
            .isCloseTo(Instant.now().plus(30, ChronoUnit.DAYS), within(1, ChronoUnit.MINUTES));
    }

    private Membership fetch(String name) {
        return client.fetch(Membership.class, name).block();
    }

    /**
     * Writes a membership through the client, bypassing the service: it started five days ago and
     * is marked active, so only the reconciler changes its phase and remaining days.
     */
    private void membership(String name, String username, Instant expireAt) {
        var membership = new Membership();
        membership.setMetadata(new Metadata());
        membership.getMetadata().setName(name);
        var spec = new Membership.MembershipSpec();
        spec.setUsername(username);
        spec.setLevelName("level-monthly");
        spec.setLevelPriority(1);
        spec.setStartAt(Instant.now().minus(5, ChronoUnit.DAYS));
        spec.setExpireAt(expireAt);
        membership.setSpec(spec);
        membership.getStatusOrDefault().setPhase("active");
        client.create(membership).block();
    }
}
