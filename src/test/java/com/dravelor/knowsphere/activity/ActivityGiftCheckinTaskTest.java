/*
 * Drives activity gift packages, daily check-in and Pro tasks against one host that the whole
 * class shares, started behind the licence check. Console and user-centre routes are called over
 * HTTP. Helpers at the end create users, coupons, orders, membership levels, past check-ins and
 * half-finished claim records straight through the host's extension client, and read wallets,
 * memberships and coupons back the same way. The host and its data outlive each test, so every
 * test picks its own usernames and gift names. Task routes refuse in base, so task behaviour is
 * driven through TaskService and TaskReconciler directly. Several tests also race the same claim
 * or check-in to show a reward is granted only once.
 */
package com.dravelor.knowsphere.activity;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.GiftClaimRecord;
import com.dravelor.knowsphere.core.extension.Membership;
import com.dravelor.knowsphere.core.extension.MembershipLevel;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.extension.UserCoupon;
import com.dravelor.knowsphere.core.extension.UserWallet;
import com.dravelor.knowsphere.core.extension.WalletTransaction;
import com.dravelor.knowsphere.core.service.ActivityGiftService;
import com.dravelor.knowsphere.core.service.CheckinService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.core.vo.GiftClaimResultVo;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.extension.Task;
import com.dravelor.knowsphere.pro.extension.UserTask;
import com.dravelor.knowsphere.pro.listener.TaskEventListener;
import com.dravelor.knowsphere.pro.reconciler.TaskReconciler;
import com.dravelor.knowsphere.pro.service.ColumnService;
import com.dravelor.knowsphere.pro.service.DistributorService;
import com.dravelor.knowsphere.pro.service.TaskService;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.core.ParameterizedTypeReference;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;

/**
 * Activity gifts, daily check-in and tasks, run behind the licence check. Tasks are Pro: their
 * routes refuse in base, and the jobs are then tried at the services the routes call.
 */
class ActivityGiftCheckinTaskTest {

    /**
     * Route prefixes for the admin console and the signed-in user centre.
     */
    private static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1";
    private static final String UC = "/apis/uc.api.knowsphere.dravelor.com/v1alpha1";
    /**
     * Reads a response body as a plain JSON map. Used for the overview, whose activities are then
     * looked up by campaign name.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> JSON =
        new ParameterizedTypeReference<>() {};

    /**
     * Static but not final, so the journey test can swap in a fresh host. Every helper reads this
     * field, so the helpers always act on whichever host it currently points to.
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

    // ==================== console: gift packages ====================

    @Test
    void consoleListsCreatesReadsUpdatesAndArchivesGiftPackages() {
        var admin = plugin.as("admin");
        // The reserved newcomer gift is there without anyone creating it.
        admin.get().uri(CONSOLE + "/activity-gifts?keyword=新人").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.items[0].metadata.name").isEqualTo(ActivityGiftService.DEFAULT_ACTIVITY_NAME)
            .jsonPath("$.items[0].spec.reserved").isEqualTo(true);

        // createGift returns the name the server assigned. A gift created without distributionMode
        // comes back as manual.
        String name = createGift(Map.of("displayName", "Spring pack", "enabled", true,
            "giftItems", List.of(item("points", "20"))));
        admin.get().uri(CONSOLE + "/activity-gifts/" + name).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.spec.displayName").isEqualTo("Spring pack")
            .jsonPath("$.spec.distributionMode").isEqualTo("manual");
        // The PUT replaces the fields sent, here the display name and the points value.
        admin.put().uri(CONSOLE + "/activity-gifts/" + name)
            .bodyValue(Map.of("displayName", "Summer pack", "enabled", true,
                "giftItems", List.of(item("points", "30"))))
            .exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.spec.displayName").isEqualTo("Summer pack");
        // Archiving turns archived on and enabled off in one step.
        admin.post().uri(CONSOLE + "/activity-gifts/" + name + "/archive").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.spec.archived").isEqualTo(true)
            .jsonPath("$.spec.enabled").isEqualTo(false);
        // The archived filter lists only archived gifts, so the reserved gift, which is never
        // archived, is absent.
        admin.get().uri(CONSOLE + "/activity-gifts?status=archived").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.items[?(@.metadata.name == '" + name + "')]").exists()
            .jsonPath("$.items[?(@.metadata.name == 'newcomer-gift')]").doesNotExist();

        // Refusals: the reserved gift cannot be archived, an archived one not edited, an enabled
        // one needs an item.
        admin.post().uri(CONSOLE + "/activity-gifts/newcomer-gift/archive").exchange()
            .expectStatus().isBadRequest();
        admin.put().uri(CONSOLE + "/activity-gifts/" + name)
            .bodyValue(Map.of("displayName", "Again")).exchange()
            .expectStatus().isBadRequest();
        admin.post().uri(CONSOLE + "/activity-gifts")
            .bodyValue(Map.of("displayName", "Empty", "enabled", true)).exchange()
            .expectStatus().isBadRequest();
        // A user without console rights gets a 403 on the list.
        plugin.as("mallory").get().uri(CONSOLE + "/activity-gifts").exchange()
            .expectStatus().isForbidden();
    }

    @Test
    void consoleListsClaimRecordsWithFiltersAndCountsThem() {
        // Two gifts and three claims: ann claims both gifts and bob only the first, so the first
        // gift has two records.
        String first = createGift(Map.of("displayName", "Records A", "enabled", true,
            "giftItems", List.of(item("points", "5"))));
        String second = createGift(Map.of("displayName", "Records B", "enabled", true,
            "giftItems", List.of(item("points", "5"))));
        claim("rec-ann", first).expectStatus().isOk();
        claim("rec-bob", first).expectStatus().isOk();
        claim("rec-ann", second).expectStatus().isOk();

        var admin = plugin.as("admin");
        admin.get().uri(CONSOLE + "/activity-gifts/claims?campaignName=" + first).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.total").isEqualTo(2);
        // The username filter matches part of a name: rec-an picks up ann's two claims across both
        // gifts and none of bob's.
        admin.get().uri(CONSOLE + "/activity-gifts/claims?username=rec-an&status=claimed").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.items[0].spec.username").isEqualTo("rec-ann");
        // A start time an hour ahead excludes every claim just made, so the total is 0.
        admin.get().uri(CONSOLE + "/activity-gifts/claims?campaignName=" + first
                + "&startTime=" + Instant.now().plusSeconds(3600)).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.total").isEqualTo(0);
        // Both claims on the first gift were made just now, so the total, today and month counts
        // all equal 2.
        admin.get().uri(CONSOLE + "/activity-gifts/statistics?campaignName=" + first).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.totalClaims").isEqualTo(2)
            .jsonPath("$.todayClaims").isEqualTo(2)
            .jsonPath("$.monthClaims").isEqualTo(2);
    }

    // ==================== uc: gift packages ====================

    @Test
    void ucOverviewDistributesAutomaticGiftsAndListsOwnClaims() {
        // Reading the overview claims only the automatic gift. The manual one stays unclaimed but
        // eligible.
        String auto = createGift(Map.of("displayName", "Auto pack", "enabled", true,
            "distributionMode", "automatic", "giftItems", List.of(item("points", "7"))));
        String manual = createGift(Map.of("displayName", "Manual pack", "enabled", true,
            "giftItems", List.of(item("points", "9"))));
        var user = user("ov-user");

        var overview = user.get().uri(UC + "/activity-gifts/-/overview").exchange()
            .expectStatus().isOk()
            .expectBody(JSON).returnResult().getResponseBody();
        var activities = activities(overview);
        assertThat(activities.get(auto)).containsEntry("claimed", true);
        assertThat(activities.get(manual)).containsEntry("claimed", false)
            .containsEntry("eligible", true);
        // The automatic claim has paid its 7 points, which shows the grant itself happened and not
        // just the flag.
        assertThat(points("ov-user")).isEqualTo(7);

        // The user's own claim list holds only that one automatic claim.
        user.get().uri(UC + "/activity-gifts/-/claims").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].spec.campaignName").isEqualTo(auto)
            .jsonPath("$[0].status.phase").isEqualTo("claimed");
        // Without a signed-in user the overview answers 401.
        plugin.http.get().uri(UC + "/activity-gifts/-/overview").exchange()
            .expectStatus().isUnauthorized();
    }

    @Test
    void ucClaimGrantsPointsMembershipDaysAndCouponsOnce() {
        // The membership_days item needs a level to add days to. The helper creates one only if it
        // is missing.
        createMembershipLevel();
        String coupon = createCoupon();
        String gift = createGift(Map.of("displayName", "Full pack", "enabled", true,
            "giftItems", List.of(item("points", "50"), item("membership_days", "30"),
                item("coupon", coupon))));

        // One claim grants all three items at once: 50 points, 30 membership days and one coupon.
        claim("full-user", gift).expectStatus().isOk()
            .expectBody().jsonPath("$.phase").isEqualTo("claimed")
            .jsonPath("$.distributedItems.length()").isEqualTo(3);
        assertThat(points("full-user")).isEqualTo(50);
        Instant expireAt = membership("full-user").getSpec().getExpireAt();
        // Checked against 29 days rather than 30, so the seconds between the grant and this check
        // can't fail the assertion.
        assertThat(expireAt).isAfter(Instant.now().plus(Duration.ofDays(29)));
        assertThat(userCoupons("full-user")).hasSize(1);

        // A second claim is refused.
        claim("full-user", gift).expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message").isEqualTo("已领取过该活动礼包");

        // A claim whose completion was lost (left in claiming) grants nothing twice when resumed:
        // every item carries its own key.
        var service = plugin.bean(ActivityGiftService.class);
        // The user has exactly one record, the claim just made, so getFirst picks it.
        var record = service.listUserClaimRecords("full-user").block().getFirst();
        // Setting the phase back to claiming and saving it wakes the claim reconciler, and
        // eventually waits until the reconciler has set it to claimed again.
        record.getStatus().setPhase("claiming");
        plugin.host.blockingClient().update(record);
        eventually(() ->
            "claimed".equals(claimRecord(record.getMetadata().getName()).getStatus().getPhase()));
        // Reconciling a record that is already claimed gives an empty result. Points, membership
        // expiry and coupon count stay exactly as they were before the resume.
        assertThat(service.reconcileClaim(record.getMetadata().getName()).block()).isNull();
        assertThat(points("full-user")).isEqualTo(50);
        assertThat(membership("full-user").getSpec().getExpireAt()).isEqualTo(expireAt);
        assertThat(userCoupons("full-user")).hasSize(1);
    }

    @Test
    void newcomerGiftIsOnlyForUsersWithoutACompletedOrder() {
        // Editing the reserved newcomer gift keeps it reserved. Here it gets an 11-point item.
        plugin.as("admin").put().uri(CONSOLE + "/activity-gifts/newcomer-gift")
            .bodyValue(Map.of("displayName", "新人礼包", "enabled", true,
                "giftItems", List.of(item("points", "11"))))
            .exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.spec.reserved").isEqualTo(true);
        // One completed order is enough to make old-buyer ineligible.
        completedOrder("old-buyer");

        // The claim is refused with an eligibility message, and the overview agrees by showing
        // eligible false.
        claim("old-buyer", "newcomer-gift").expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message").isEqualTo("不符合领取条件");
        var overview = user("old-buyer").get().uri(UC + "/activity-gifts/-/overview")
            .exchange().expectBody(JSON).returnResult().getResponseBody();
        assertThat(activities(overview).get("newcomer-gift")).containsEntry("eligible", false);

        // newbie has no orders, so the claim succeeds and pays the 11 points.
        claim("newbie", "newcomer-gift").expectStatus().isOk();
        assertThat(points("newbie")).isEqualTo(11);
    }

    @Test
    void giftsOutsideTheirScheduleOrDisabledCannotBeClaimed() {
        // One instant anchors all the schedules, so the windows don't shift while the gifts are
        // being created.
        Instant now = Instant.now();
        String upcoming = createGift(Map.of("displayName", "Upcoming", "enabled", true,
            "scheduleMode", "range", "startTime", now.plusSeconds(3600).toString(),
            "endTime", now.plusSeconds(7200).toString(), "giftItems", List.of(item("points", "1"))));
        String ended = createGift(Map.of("displayName", "Ended", "enabled", true,
            "scheduleMode", "range", "startTime", now.minusSeconds(7200).toString(),
            "endTime", now.minusSeconds(3600).toString(), "giftItems", List.of(item("points", "1"))));
        String open = createGift(Map.of("displayName", "Open", "enabled", true,
            "scheduleMode", "range", "startTime", now.minusSeconds(60).toString(),
            "endTime", now.plusSeconds(3600).toString(), "giftItems", List.of(item("points", "1"))));
        String disabled = createGift(Map.of("displayName", "Off", "enabled", false,
            "giftItems", List.of(item("points", "1"))));

        // Each refusal has its own message: not yet started, already ended, not enabled. The gift
        // whose window contains now is the only one that pays.
        claim("sched-user", upcoming).expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message").isEqualTo("活动未开始");
        claim("sched-user", ended).expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message").isEqualTo("活动已结束");
        claim("sched-user", disabled).expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message").isEqualTo("活动未启用");
        claim("sched-user", open).expectStatus().isOk();
        // A range whose end comes before its start is refused at creation.
        plugin.as("admin").post().uri(CONSOLE + "/activity-gifts")
            .bodyValue(Map.of("displayName", "Backwards", "scheduleMode", "range",
                "startTime", now.plusSeconds(60).toString(), "endTime", now.toString()))
            .exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void giftClaimReconcilerFinishesClaimsLeftInClaiming() {
        // The record is created already in claiming, with no request behind it, so only the
        // reconciler can finish it.
        ensureUser("stuck-user");
        claimingRecord("gift-claim-interrupted", "stuck-user", Map.of("points", "13"));
        // Once the reconciler reports claimed, the 13 points from the item snapshot must be in the
        // wallet.
        eventually(() ->
            "claimed".equals(claimRecord("gift-claim-interrupted").getStatus().getPhase()));
        assertThat(points("stuck-user")).isEqualTo(13);
    }

    @Test
    void aClaimFinishedTwiceAtOnceGrantsPointsAndCouponOnce() {
        // One coupon serves all rounds. Each round uses a fresh user and record, and the coupon's
        // limit of one per user holds within each round.
        String coupon = createCoupon();
        var service = plugin.bean(ActivityGiftService.class);
        // Repeating the race 40 times gives the two finishers many chances to overlap.
        for (int round = 0; round < 40; round++) {
            String username = "racer-" + round;
            ensureUser(username);
            String record = "gift-claim-race-" + round;
            claimingRecord(record, username, Map.of("points", "5", "coupon", coupon));

            // The request and GiftClaimReconciler (which the create wakes too) finish it at once.
            var phases = reactor.core.publisher.Flux.range(0, 2).parallel(2)
                .runOn(reactor.core.scheduler.Schedulers.parallel())
                .flatMap(n -> service.reconcileClaim(record))
                .map(GiftClaimResultVo::getPhase)
                .sequential().collectList().block();
            // Both calls report claimed, yet the wallet holds 5 points, not 10, and the user holds
            // a single coupon.
            assertThat(phases).allMatch("claimed"::equals);
            assertThat(points(username)).isEqualTo(5);
            assertThat(userCoupons(username)).hasSize(1);
        }
    }

    // ==================== uc: check-in ====================

    @Test
    void checkinOnceADayCreditsPointsAndShowsInStatus() {
        // A new user has not checked in, has a streak of 0 and sees the configured 10 points per
        // check-in.
        var user = user("daily-user");
        user.get().uri(UC + "/checkin/status").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.todayChecked").isEqualTo(false)
            .jsonPath("$.consecutiveDays").isEqualTo(0)
            .jsonPath("$.checkinPoints").isEqualTo(10);

        // The first check-in pays 10 with no bonus at a streak of 1.
        user.post().uri(UC + "/checkin").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.points").isEqualTo(10)
            .jsonPath("$.consecutiveDays").isEqualTo(1)
            .jsonPath("$.bonus").isEqualTo(0);
        // A second check-in on the same day is refused, and the wallet stays at 10.
        user.post().uri(UC + "/checkin").exchange()
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message").isEqualTo("今日已签到");
        assertThat(points("daily-user")).isEqualTo(10);

        // checkedDays holds days of the month, and today's date is the first entry.
        user.get().uri(UC + "/checkin/status").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.todayChecked").isEqualTo(true)
            .jsonPath("$.consecutiveDays").isEqualTo(1)
            .jsonPath("$.checkedDays[0]").isEqualTo(LocalDate.now().getDayOfMonth());
    }

    @Test
    void checkinsSentAtOnceCreditTheDayOnce() {
        // Eight check-ins for one user run in parallel. The refusals arrive as
        // IllegalStateException and are dropped, so only the wallet total is checked: one day's 10
        // points.
        ensureUser("double-click-user");
        var checkins = plugin.bean(CheckinService.class);
        Flux.range(0, 8)
            .flatMap(i -> checkins.checkin("double-click-user").subscribeOn(Schedulers.parallel())
                .onErrorResume(IllegalStateException.class, e -> Mono.empty()))
            .blockLast();
        assertThat(points("double-click-user")).isEqualTo(10);
    }

    @Test
    void checkinStreakEarnsTheBonusAndABreakResetsIt() {
        // Past check-ins fall 1, 2 and 4 days before today. The gap 3 days back ends the streak,
        // so it counts 2.
        LocalDate today = LocalDate.now();
        pastCheckin("streak-user", today.minusDays(1));
        pastCheckin("streak-user", today.minusDays(2));
        pastCheckin("streak-user", today.minusDays(4));
        user("streak-user").get().uri(UC + "/checkin/status").exchange()
            .expectBody().jsonPath("$.consecutiveDays").isEqualTo(2);
        // Checking in today makes the streak 3, which adds a bonus of 5 to the base 10 and pays
        // 15.
        user("streak-user").post().uri(UC + "/checkin").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.consecutiveDays").isEqualTo(3)
            .jsonPath("$.bonus").isEqualTo(5)
            .jsonPath("$.points").isEqualTo(15);

        // broken-user last checked in two days ago. Yesterday is missing, so today starts again at
        // 1 with no bonus.
        pastCheckin("broken-user", today.minusDays(2));
        user("broken-user").post().uri(UC + "/checkin").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.consecutiveDays").isEqualTo(1)
            .jsonPath("$.bonus").isEqualTo(0);
    }

    @Test
    void checkinPublishesTheCheckinEvent() {
        // The listener is registered before both attempts. Only the successful check-in publishes
        // a UserCheckinEvent; the refused one publishes none.
        List<Object> seen = listenForEvents();
        user("event-user").post().uri(UC + "/checkin").exchange().expectStatus().isOk();
        user("event-user").post().uri(UC + "/checkin").exchange().expectStatus().isBadRequest();
        assertThat(seen).containsOnlyOnce(new TaskEventListener.UserCheckinEvent("event-user"));
    }

    @Test
    void readingProgressAndBindingAPromotionRelationPublishTheirEvents() {
        List<Object> seen = listenForEvents();
        // A column and an approved distributor with promotion code PROMO-EVENTS are written
        // straight to the store before the services are called.
        var column = new Column();
        column.setMetadata(new Metadata());
        column.getMetadata().setName("column-events");
        column.setSpec(new Column.ColumnSpec());
        column.getSpec().setDisplayName("Events");
        column.getSpec().setCategoryName("category-events");
        plugin.host.blockingClient().create(column);
        var distributor = new Distributor();
        distributor.setMetadata(new Metadata());
        distributor.getMetadata().setName("distributor-events");
        distributor.setSpec(new Distributor.DistributorSpec());
        distributor.getSpec().setUsername("promoter");
        distributor.getSpec().setPromotionCode("PROMO-EVENTS");
        distributor.setStatus(new Distributor.DistributorStatus());
        distributor.getStatus().setPhase("approved");
        distributor.getStatus().setDirectCount(0);
        distributor.getStatus().setTeamCount(0);
        plugin.host.blockingClient().create(distributor);

        // Reading post-1 in that column yields a UserReadEvent. Binding invitee with the
        // promoter's code yields a UserInviteEvent that names promoter as the inviter.
        plugin.bean(ColumnService.class).updateProgress("reader", "column-events", "post-1").block();
        plugin.bean(DistributorService.class)
            .bindRelation("invitee", "PROMO-EVENTS", null, null, null).block();
        assertThat(seen).contains(new TaskEventListener.UserReadEvent("reader", "post-1"),
            new TaskEventListener.UserInviteEvent("promoter", "invitee"));
    }

    // ==================== tasks (Pro) ====================

    @Test
    void taskRoutesRefuseInBase() {
        // Every task route answers 403 in base, whether console or user centre, read or write.
        var admin = plugin.as("admin");
        admin.get().uri(CONSOLE + "/tasks").exchange().expectStatus().isForbidden();
        admin.post().uri(CONSOLE + "/tasks").bodyValue(Map.of("displayName", "x")).exchange()
            .expectStatus().isForbidden();
        user("task-user").get().uri(UC + "/tasks").exchange().expectStatus().isForbidden();
        user("task-user").post().uri(UC + "/tasks/any/claim").exchange()
            .expectStatus().isForbidden();
    }

    @Test
    void consoleTaskServiceCreatesReadsListsUpdatesAndDeletes() {
        // Four tasks that differ in type, trigger and switch; only the last is disabled.
        var tasks = plugin.bean(TaskService.class);
        Task daily = tasks.createTask(task("Daily read", "daily", "read", 3, true)).block();
        tasks.createTask(task("Weekly read", "weekly", "read", 1, true)).block();
        tasks.createTask(task("Daily comment", "daily", "comment", 1, true)).block();
        tasks.createTask(task("Daily read off", "daily", "read", 1, false)).block();

        String name = daily.getMetadata().getName();
        // getTargetCount returns the target given at creation, 3.
        assertThat(tasks.getTask(name).block().getTargetCount()).isEqualTo(3);
        // enabled, type and trigger type apply together.
        assertThat(tasks.listTasks(new TaskService.TaskQuery("daily", "read", true, false))
            .map(t -> t.getSpec().getDisplayName()).collectList().block())
            .containsExactly("Daily read");
        // Asking for disabled daily tasks with no trigger filter returns only the one that is
        // switched off.
        assertThat(tasks.listTasks(new TaskService.TaskQuery("daily", null, false, false))
            .map(t -> t.getSpec().getDisplayName()).collectList().block())
            .containsExactly("Daily read off");

        // Only the fields that are not null change: the display name, the target of 5, the reward
        // value "20" and the switch, which goes to false.
        var update = new TaskService.TaskUpdateRequest("Daily read x5", null, null, null, 5,
            null, null, null, "20", null, null, false, null);
        Task updated = tasks.updateTask(name, update).block();
        assertThat(updated.getSpec().getDisplayName()).isEqualTo("Daily read x5");
        assertThat(updated.getTargetCount()).isEqualTo(5);
        assertThat(updated.getSpec().getEnabled()).isFalse();

        // After deletion getTask is empty, and deleting the now missing task throws
        // IllegalArgumentException.
        tasks.deleteTask(name).block();
        assertThat(tasks.getTask(name).block()).isNull();
        assertThatThrownBy(() -> tasks.deleteTask(name).block())
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void eventsAdvanceTheEnabledTasksOfTheirTriggerAndRewardsArePaidOnce() {
        var tasks = plugin.bean(TaskService.class);
        var reconciler = plugin.bean(TaskReconciler.class);
        // Three tasks from the task() helper, each paying 25 points: a checkin task with a target
        // of 2, a disabled checkin task and a comment task.
        String checkin = tasks.createTask(task("Check in twice", "daily", "checkin", 2, true))
            .block().getMetadata().getName();
        String off = tasks.createTask(task("Check in off", "daily", "checkin", 1, false))
            .block().getMetadata().getName();
        String comment = tasks.createTask(task("Comment once", "daily", "comment", 1, true))
            .block().getMetadata().getName();
        // Daily tasks are keyed by the ISO date, so this is the period key for looking their
        // records up.
        String period = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
        ensureUser("tasker");

        // In base the listener drops the event: no progress is recorded.
        plugin.host.context().publishEvent(new TaskEventListener.UserCheckinEvent("tasker"));
        // The lookup is delayed 300 ms, so a listener that did act would have had time to write a
        // record.
        assertThat(tasks.getUserTask("tasker", checkin, period)
            .delaySubscription(Duration.ofMillis(300)).block()).isNull();

        // Behind the edition gate: what the listener calls.
        assertThat(reconciler.onUserCheckin("tasker").block()).hasSize(1);
        // The one task that advanced is the enabled checkin task, now at 1 of 2, so claiming its
        // reward is refused.
        assertThat(tasks.getUserTask("tasker", checkin, period).block().getSpec())
            .extracting(UserTask.UserTaskSpec::getProgress, UserTask.UserTaskSpec::getStatus)
            .containsExactly(1, "in_progress");
        assertThatThrownBy(() -> tasks.claimReward("tasker", checkin).block())
            .hasMessage("任务未完成");
        // Two more check-ins follow. The first brings progress to 2 and completes the task; the
        // second leaves progress at 2. The disabled task and the comment task never get a record.
        reconciler.onUserCheckin("tasker").block();
        reconciler.onUserCheckin("tasker").block();
        assertThat(tasks.getUserTask("tasker", checkin, period).block().getSpec())
            .extracting(UserTask.UserTaskSpec::getProgress, UserTask.UserTaskSpec::getStatus)
            .containsExactly(2, "completed");
        assertThat(tasks.getUserTask("tasker", off, period).block()).isNull();
        assertThat(tasks.getUserTask("tasker", comment, period).block()).isNull();

        // Claiming pays 25 points once and a second claim is refused. The task's status then
        // counts one completion and one claim.
        var reward = tasks.claimReward("tasker", checkin).block();
        assertThat(reward.rewardType()).isEqualTo("points");
        assertThat(points("tasker")).isEqualTo(25);
        assertThatThrownBy(() -> tasks.claimReward("tasker", checkin).block())
            .hasMessage("奖励已领取");
        assertThat(tasks.getTask(checkin).block().getStatus())
            .extracting(Task.TaskStatus::getCompletedCount, Task.TaskStatus::getClaimedCount)
            .containsExactly(1, 1);

        // A claim left in claiming is finished by the reconciler, paying once per key.
        var record = tasks.getUserTask("tasker", checkin, period).block();
        // As with gift claims, pushing the record back to claiming lets the reconciler redo the
        // payout. The wallet still holds 25 afterwards.
        record.getSpec().setStatus("claiming");
        plugin.host.blockingClient().update(record);
        eventually(() ->
            "claimed".equals(tasks.getUserTask("tasker", checkin, period).block().getSpec().getStatus()));
        assertThat(points("tasker")).isEqualTo(25);
    }

    @Test
    void aTaskWhoseConditionNamesATargetAdvancesOnlyOnThatTarget() {
        var tasks = plugin.bean(TaskService.class);
        var reconciler = plugin.bean(TaskReconciler.class);
        // One condition names a post id, the other a product type. Reading post-b and buying a
        // post match neither, so no records exist after those events.
        String read = tasks.createTask(new TaskService.TaskCreateRequest("Read post A", null,
            "once", "read", 1, "post", "post-a", "points", "5", null, null, true, 0))
            .block().getMetadata().getName();
        String buy = tasks.createTask(new TaskService.TaskCreateRequest("Buy a membership", null,
            "once", "purchase", 1, "productType", "membership", "points", "5", null, null, true, 0))
            .block().getMetadata().getName();
        ensureUser("targeted");

        reconciler.onUserRead("targeted", "post-b").block();
        reconciler.onUserPurchase("targeted", "post").block();
        assertThat(tasks.getUserTask("targeted", read, "once").block()).isNull();
        assertThat(tasks.getUserTask("targeted", buy, "once").block()).isNull();
        // The matching events, reading post-a and buying a membership, create records at progress
        // 1.
        reconciler.onUserRead("targeted", "post-a").block();
        reconciler.onUserPurchase("targeted", "membership").block();
        assertThat(List.of(read, buy)).allSatisfy(task ->
            assertThat(tasks.getUserTask("targeted", task, "once").block().getSpec().getProgress()).isEqualTo(1));
    }

    @Test
    void taskRewardsOfCouponsAndMembershipDaysAreDispatched() {
        // Coupon and membership-day rewards need a coupon and a membership level to exist.
        createMembershipLevel();
        String coupon = createCoupon();
        var tasks = plugin.bean(TaskService.class);
        var reconciler = plugin.bean(TaskReconciler.class);
        String couponName = tasks.createTask(new TaskService.TaskCreateRequest("Share coupon", null,
            "once", "share", 1, null, null, "coupon", coupon, null, null, true, 0))
            .block().getMetadata().getName();
        String daysName = tasks.createTask(new TaskService.TaskCreateRequest("Invite days", null,
            "once", "invite", 1, null, null, "membership_days", "7", null, null, true, 0))
            .block().getMetadata().getName();

        ensureUser("rewardee");
        // The share and invite events complete the two once tasks, whose target is 1, so both
        // rewards can be claimed right away.
        reconciler.onUserShare("rewardee").block();
        reconciler.onUserInvite("rewardee", "friend").block();
        tasks.claimReward("rewardee", couponName).block();
        tasks.claimReward("rewardee", daysName).block();
        // The claims leave the user with one coupon and a membership that expires at least 6 days
        // out, from the 7-day reward.
        assertThat(userCoupons("rewardee")).hasSize(1);
        assertThat(membership("rewardee").getSpec().getExpireAt())
            .isAfter(Instant.now().plus(Duration.ofDays(6)));
    }

    @Test
    void userTasksAreKeyedByTheTaskPeriod() {
        var tasks = plugin.bean(TaskService.class);
        var reconciler = plugin.bean(TaskReconciler.class);
        // Expected period keys per task type: the ISO date for daily, the week-based year plus
        // "-W" and a two-digit week for weekly (week 5 gives "-W05"), year and month for monthly,
        // and the literal once for once. Week numbering follows the default locale.
        LocalDate now = LocalDate.now(ZoneId.systemDefault());
        WeekFields weeks = WeekFields.of(Locale.getDefault());
        Map<String, String> expected = Map.of(
            "daily", now.format(DateTimeFormatter.ISO_LOCAL_DATE),
            "weekly", now.get(weeks.weekBasedYear()) + "-W"
                + String.format("%02d", now.get(weeks.weekOfWeekBasedYear())),
            "monthly", now.format(DateTimeFormatter.ofPattern("yyyy-MM")),
            "once", "once");
        // One purchase-triggered task of each type with a target of 2, so a single purchase leaves
        // every one of them in progress.
        expected.keySet().forEach(type ->
            tasks.createTask(task("Purchase " + type, type, "purchase", 2, true)).block());

        // One purchase creates a record for each of the four tasks. Each record's key must match
        // its task's type and must find the record again.
        reconciler.onUserPurchase("period-user", "post").block();
        var records = tasks.getUserTasks("period-user").collectList().block();
        assertThat(records).hasSize(4);
        for (UserTask record : records) {
            String type = tasks.getTask(record.getSpec().getTaskName()).block().getSpec().getType();
            assertThat(record.getSpec().getPeriodKey()).isEqualTo(expected.get(type));
            assertThat(tasks.getUserTask("period-user", record.getSpec().getTaskName(),
                expected.get(type)).block()).isNotNull();
        }
    }

    // ==================== journey ====================

    @Test
    void adminGiftUserClaimsOnceChecksInOnceAndACheckinTaskPays() {
        // A fresh install, as a new user meets it.
        var shared = plugin;
        // try-with-resources closes the fresh host at the end. The finally block points the static
        // field back at the shared host for the remaining tests, whatever the outcome.
        try (var fresh = PluginHost.behindLicenceCheck()) {
            plugin = fresh;
            var admin = plugin.as("admin");
            // Every helper now acts on the fresh host, so this coupon and gift exist only there.
            String coupon = createCoupon();
            String gift = createGift(Map.of("displayName", "Welcome back", "enabled", true,
                "giftItems", List.of(item("points", "100"), item("coupon", coupon))));

            var user = user("newcomer-dana");
            var overview = user.get().uri(UC + "/activity-gifts/-/overview").exchange()
                .expectStatus().isOk().expectBody(JSON).returnResult().getResponseBody();
            // The new user sees the gift unclaimed and eligible. Claiming once succeeds and a
            // second claim is refused.
            assertThat(activities(overview).get(gift)).containsEntry("claimed", false)
                .containsEntry("eligible", true);
            user.post().uri(UC + "/activity-gifts/" + gift + "/claim").exchange()
                .expectStatus().isOk()
                .expectBody().jsonPath("$.phase").isEqualTo("claimed");
            user.post().uri(UC + "/activity-gifts/" + gift + "/claim").exchange()
                .expectStatus().isBadRequest();
            // The user-centre coupon list shows the granted coupon by name.
            user.get().uri(UC + "/coupons").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.length()").isEqualTo(1)
                .jsonPath("$[0].name").isEqualTo(coupon);

            user.post().uri(UC + "/checkin").exchange().expectStatus().isOk();
            user.post().uri(UC + "/checkin").exchange().expectStatus().isBadRequest();
            // 100 gift points plus 10 from the check-in make 110.
            user.get().uri(UC + "/wallet").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.spec.points").isEqualTo(110);

            // Tasks are Pro: the routes refuse in base ...
            admin.post().uri(CONSOLE + "/tasks").bodyValue(Map.of("displayName", "Check in"))
                .exchange().expectStatus().isForbidden();
            user.get().uri(UC + "/tasks").exchange().expectStatus().isForbidden();
            // ... and behind the gate the services they call do the job.
            var tasks = plugin.bean(TaskService.class);
            // A daily checkin task paying 30 points. After the check-in event the claim succeeds:
            // 110 + 30 = 140.
            String task = tasks.createTask(new TaskService.TaskCreateRequest("Check in today", null,
                "daily", "checkin", 1, null, null, "points", "30", null, null, true, 0))
                .block().getMetadata().getName();
            plugin.bean(TaskReconciler.class).onUserCheckin("newcomer-dana").block();
            assertThat(tasks.claimReward("newcomer-dana", task).block().success()).isTrue();
            assertThat(points("newcomer-dana")).isEqualTo(140);
        } finally {
            plugin = shared;
        }
    }

    // ==================== helpers ====================

    /** Waits up to ten seconds for a controller to reach the condition. */
    private static void eventually(java.util.function.BooleanSupplier condition) {
        // Polls every 50 ms. The first failed check after the deadline fails the test with the
        // message, and an interrupt is rethrown unchecked.
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            assertThat(System.nanoTime()).as("condition not reached in time").isLessThan(deadline);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The payloads of the events the plugin publishes from now on. */
    private static List<Object> listenForEvents() {
        // A thread-safe list, since events may be published from other threads. Spring wraps
        // events published as plain objects in PayloadApplicationEvent, and the listener records
        // only the payload. Each call adds a listener that stays on the shared context, but each
        // test reads only its own list.
        List<Object> seen = new CopyOnWriteArrayList<>();
        plugin.host.context().addApplicationListener(
            (ApplicationListener<PayloadApplicationEvent<Object>>) event -> seen.add(event.getPayload()));
        return seen;
    }

    /** A signed-in client for a Halo user, created on first use (wallets need the User). */
    private static org.springframework.test.web.reactive.server.WebTestClient user(String name) {
        ensureUser(name);
        return plugin.as(name);
    }

    /**
     * Creates the user only when the name is not yet taken, so tests can call this again and again
     * on the shared host. The email is the name at example.com.
     */
    private static void ensureUser(String name) {
        var client = plugin.host.blockingClient();
        if (client.fetch(User.class, name).isEmpty()) {
            var user = new User();
            user.setMetadata(new Metadata());
            user.getMetadata().setName(name);
            user.setSpec(new User.UserSpec());
            user.getSpec().setDisplayName(name);
            user.getSpec().setEmail(name + "@example.com");
            client.create(user);
        }
    }

    /**
     * One gift item in the shape the routes take: a reward type and its value as a string, for
     * example points "20" or a coupon name.
     */
    private static Map<String, String> item(String type, String value) {
        return Map.of("rewardType", type, "rewardValue", value);
    }

    /**
     * Posts as admin, expects 200 and returns metadata.name from the response, which is the name
     * the server assigned.
     */
    private static String createGift(Map<String, Object> body) {
        var created = plugin.as("admin").post().uri(CONSOLE + "/activity-gifts").bodyValue(body)
            .exchange()
            .expectStatus().isOk()
            .expectBody(JSON).returnResult().getResponseBody();
        return (String) ((Map<?, ?>) created.get("metadata")).get("name");
    }

    /**
     * Claims as the user, creating the user first if needed, and leaves the status checks to the
     * caller.
     */
    private static org.springframework.test.web.reactive.server.WebTestClient.ResponseSpec claim(
        String username, String gift) {
        return user(username).post().uri(UC + "/activity-gifts/" + gift + "/claim").exchange();
    }

    /**
     * Indexes the overview's activities by campaignName, so tests can look a gift up by its name.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> activities(Map<String, Object> overview) {
        var result = new java.util.HashMap<String, Map<String, Object>>();
        for (Object a : (List<Object>) overview.get("activities")) {
            var activity = (Map<String, Object>) a;
            result.put((String) activity.get("campaignName"), activity);
        }
        return result;
    }

    /**
     * A user without a wallet counts as 0 points.
     */
    private static int points(String username) {
        UserWallet wallet = plugin.bean(WalletService.class).getWallet(username).block();
        return wallet == null ? 0 : wallet.getSpec().getPoints();
    }

    /**
     * The first membership whose spec names the user; throws if there is none.
     */
    private static Membership membership(String username) {
        return plugin.host.blockingClient().listAll(Membership.class, ListOptions.builder().build(),
                null).stream()
            .filter(m -> username.equals(m.getSpec().getUsername()))
            .findFirst().orElseThrow();
    }

    /**
     * Lists every user coupon in the store and keeps those held by the user.
     */
    private static List<UserCoupon> userCoupons(String username) {
        return plugin.host.blockingClient().listAll(UserCoupon.class, ListOptions.builder().build(),
                null).stream()
            .filter(c -> username.equals(c.getSpec().getUsername()))
            .toList();
    }

    /** A claim record left in claiming, its item snapshot taken from reward type to value. */
    private static void claimingRecord(String name, String username, Map<String, String> items) {
        // The TreeMap sorts items by reward type, so coupon comes before points and item order is
        // fixed. Each item carries only its type and value, with the other fields left null. The
        // record is created already in claiming, and the claim reconciler finishes it.
        var record = new GiftClaimRecord();
        record.setMetadata(new Metadata());
        record.getMetadata().setName(name);
        var spec = new GiftClaimRecord.GiftClaimRecordSpec();
        spec.setUsername(username);
        spec.setCampaignName("some-campaign");
        spec.setClaimTime(Instant.now());
        spec.setDistributedItems(new java.util.TreeMap<>(items).entrySet().stream()
            .map(e -> new GiftClaimRecord.DistributedItem(e.getKey(), e.getValue(), null, null, null))
            .toList());
        record.setSpec(spec);
        record.getStatusOrDefault().setPhase("claiming");
        plugin.host.blockingClient().create(record);
    }

    /**
     * Throws if the record does not exist.
     */
    private static GiftClaimRecord claimRecord(String name) {
        return plugin.host.blockingClient().fetch(GiftClaimRecord.class, name).orElseThrow();
    }

    /**
     * Uses the fixed name level-basic, so on the shared host the level is created once and reused
     * afterwards.
     */
    private static void createMembershipLevel() {
        if (plugin.host.blockingClient().fetch(MembershipLevel.class, "level-basic").isPresent()) {
            return;
        }
        var level = new MembershipLevel();
        level.setMetadata(new Metadata());
        level.getMetadata().setName("level-basic");
        var spec = new MembershipLevel.MembershipLevelSpec();
        spec.setDisplayName("Basic");
        spec.setPriority(1);
        spec.setAccessScope("all");
        spec.setEnabled(true);
        level.setSpec(spec);
        plugin.host.blockingClient().create(level);
    }

    /**
     * A random eight-character suffix keeps coupon names unique across tests on the shared host.
     * The coupon is created through the generic extension route as a fixed-value coupon limited to
     * one per user.
     */
    private static String createCoupon() {
        String name = "coupon-" + java.util.UUID.randomUUID().toString().substring(0, 8);
        plugin.as("admin").post().uri("/apis/knowsphere.dravelor.com/v1alpha1/coupons")
            .bodyValue(Map.of(
                "apiVersion", "knowsphere.dravelor.com/v1alpha1",
                "kind", "Coupon",
                "metadata", Map.of("name", name),
                "spec", Map.of("displayName", "10 off", "type", "fixed", "value", 10,
                    "enabled", true, "perUserLimit", 1)))
            .exchange()
            .expectStatus().is2xxSuccessful();
        return name;
    }

    /**
     * A completed order with its completion time set, which is enough to make the user ineligible
     * for the newcomer gift.
     */
    private static void completedOrder(String username) {
        var order = new Order();
        order.setMetadata(new Metadata());
        order.getMetadata().setName("order-" + username);
        var spec = new Order.OrderSpec();
        spec.setOrderNo("NO-" + username);
        spec.setUsername(username);
        spec.setProductType("post");
        spec.setProductId("some-post");
        spec.setAmount(BigDecimal.ONE);
        order.setSpec(spec);
        var status = new Order.OrderStatus();
        status.setPhase("completed");
        status.setCompletedAt(Instant.now());
        order.setStatus(status);
        plugin.host.blockingClient().create(order);
    }

    /**
     * Writes a 10-point checkin wallet transaction at 9:00 local time on the given day. The streak
     * test builds past check-ins from these. generateName lets the store pick a unique name for
     * each one.
     */
    private static void pastCheckin(String username, LocalDate day) {
        var tx = new WalletTransaction();
        tx.setMetadata(new Metadata());
        tx.getMetadata().setGenerateName("tx-");
        var spec = new WalletTransaction.WalletTransactionSpec();
        spec.setUsername(username);
        spec.setType("checkin");
        spec.setAssetType("points");
        spec.setPoints(10);
        spec.setTransactionAt(day.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant());
        tx.setSpec(spec);
        plugin.host.blockingClient().create(tx);
    }

    /**
     * Defaults for tasks in these tests: no target condition and a reward of 25 points.
     */
    private static TaskService.TaskCreateRequest task(String name, String type, String trigger,
                                                     int target, boolean enabled) {
        return new TaskService.TaskCreateRequest(name, null, type, trigger, target, null, null,
            "points", "25", null, null, enabled, 0);
    }
}
