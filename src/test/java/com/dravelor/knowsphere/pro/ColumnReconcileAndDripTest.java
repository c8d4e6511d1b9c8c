/*
 * Exercises the column reconciler, the drip scheduler and the drip engine one call at a time on a
 * host with the plugin's schemes registered but no controllers running, so nothing is reconciled
 * unless a test calls reconcileColumn or scheduler.reconcile. Every test shares one host and
 * client, so each uses its own category and post names to keep the list filters apart. Helpers
 * write Column and UserAccess extensions directly through the client. The checks read back the
 * stored column and its annotations, the user's UserDripState and the notification Reasons.
 */
package com.dravelor.knowsphere.pro;

import static com.dravelor.knowsphere.pro.ProFixtures.await;
import static com.dravelor.knowsphere.pro.ProFixtures.category;
import static com.dravelor.knowsphere.pro.ProFixtures.post;
import static org.assertj.core.api.Assertions.assertThat;

import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.UserDripState;
import com.dravelor.knowsphere.pro.reconciler.ColumnReconciler;
import com.dravelor.knowsphere.pro.reconciler.DripScheduler;
import com.dravelor.knowsphere.pro.service.DripEngine;

import halo.standin.HaloHost;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.notification.Reason;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.controller.Reconciler;

/**
 * The column reconciler and the drip scheduler, one pass at a time: the plugin is loaded behind
 * the licence check without its controllers, so each pass is the test's call.
 */
class ColumnReconcileAndDripTest {

    /**
     * Annotation keys a reconcile pass writes on the column: the drip switch as that pass saw it,
     * and the chapter names as a comma-joined list.
     */
    private static final String LAST_DRIP = "knowsphere.dravelor.com/last-drip-enabled";
    private static final String LAST_SNAPSHOT = "knowsphere.dravelor.com/last-chapter-snapshot";

    /**
     * Shared by the whole class: start creates them once and stop closes the host after the last
     * test.
     */
    private static HaloHost host;
    private static ExtensionClient client;

    @BeforeAll
    static void start() {
        host = HaloHost.load().registerPluginSchemes();
        client = host.blockingClient();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Builds an interval rule with one free chapter; days sets the gap between unlocks, and notify
     * decides whether an unlock raises a notification Reason.
     */
    private static Column.DripRule interval(int days, boolean notify) {
        var rule = new Column.DripRule();
        rule.setMode("interval");
        rule.setFreeChapterCount(1);
        rule.setIntervalDays(days);
        rule.setNotifyOnUnlock(notify);
        return rule;
    }

    /**
     * Creates an enabled column under a generated name, then finds it again by category, because
     * the name is only known after create; this relies on each test giving a category at most one
     * column. A null price stays null, and dripEnabled follows whether a rule is given.
     */
    private static String column(String category, String price, Column.DripRule drip) {
        var column = new Column();
        var metadata = new Metadata();
        metadata.setGenerateName("column-");
        column.setMetadata(metadata);
        var spec = new Column.ColumnSpec();
        spec.setDisplayName("专栏 " + category);
        spec.setCategoryName(category);
        spec.setPrice(price == null ? null : new BigDecimal(price));
        spec.setEnabled(true);
        spec.setDripEnabled(drip != null);
        spec.setDripRule(drip);
        column.setSpec(spec);
        column.getStatusOrDefault();
        client.create(column);
        return client.list(Column.class, c -> category.equals(c.getSpec().getCategoryName()), null)
            .getFirst().getMetadata().getName();
    }

    /**
     * Stores a purchase-type UserAccess for the column with a chosen effectiveAt; the backfill
     * test expects that instant to become the drip anchor. userTargetKey is built from the same
     * user, type and column.
     */
    private static void subscriber(String user, String column, Instant since) {
        var access = new UserAccess();
        var metadata = new Metadata();
        metadata.setGenerateName("ua-");
        access.setMetadata(metadata);
        var spec = new UserAccess.UserAccessSpec();
        spec.setUsername(user);
        spec.setTargetType("column");
        spec.setTargetName(column);
        spec.setUserTargetKey(UserAccess.buildUserTargetKey(user, "column", column));
        spec.setAcquireType("purchase");
        spec.setEffectiveAt(since);
        access.setSpec(spec);
        client.create(access);
    }

    private static Column stored(String name) {
        return client.fetch(Column.class, name).orElseThrow();
    }

    /**
     * Returns the first drip state for the user and column, or empty until one has been written.
     */
    private static Optional<UserDripState> dripState(String user, String column) {
        return client.list(UserDripState.class, s -> user.equals(s.getSpec().getUsername())
            && column.equals(s.getSpec().getColumnName()), null).stream().findFirst();
    }

    /**
     * Runs one reconcile pass on the reconciler bean directly and returns its requeue decision.
     */
    private static Reconciler.Result reconcileColumn(String name) {
        return host.context().getBean(ColumnReconciler.class).reconcile(new Reconciler.Request(name));
    }

    /**
     * Fetches, changes and updates the column, so each edit is made to the stored version.
     */
    private static void update(String name, java.util.function.Consumer<Column> change) {
        var column = stored(name);
        change.accept(column);
        client.update(column);
    }

    @Test
    void onePassWritesTheStatisticsTheDripSwitchAndTheChapterSnapshot() {
        category(client, "r-one");
        post(client, "r-one-1", 1, "r-one");
        post(client, "r-one-2", 2, "r-one");
        String name = column("r-one", "5", interval(1, false));
        subscriber("sam", name, Instant.now());

        // sam's access is stored before this pass, so the subscriber count below includes it.
        var result = reconcileColumn(name);

        assertThat(result).isEqualTo(Reconciler.Result.requeue(Duration.ofHours(1)));
        var column = stored(name);
        // Two posts in the category give an articleCount of 2, and sam's access gives a
        // subscriberCount of 1; the snapshot lists both chapter names in order, joined by commas.
        assertThat(column.getStatus().getArticleCount()).isEqualTo(2);
        assertThat(column.getStatus().getSubscriberCount()).isEqualTo(1);
        assertThat(column.getMetadata().getAnnotations())
            .containsEntry(LAST_DRIP, "true")
            .containsEntry(LAST_SNAPSHOT, "r-one-1,r-one-2");
    }

    @Test
    void aColumnWhoseCategoryIsGoneIsArchived() {
        var category = category(client, "r-gone");
        // A free column without drip; its category is deleted before the column's first pass.
        String name = column("r-gone", null, null);
        client.delete(client.fetch(Category.class, category.getMetadata().getName()).orElseThrow());

        // With its category missing, the pass archives the column and asks not to be retried.
        assertThat(reconcileColumn(name)).isEqualTo(Reconciler.Result.doNotRetry());
        assertThat(stored(name).getStatus().getPhase()).isEqualTo("archived");
    }

    @Test
    void aPaidColumnOverlappingAnotherPaidBoundaryIsDisabledUntilItIsFree() {
        category(client, "r-a");
        category(client, "r-b");
        // One post in both categories places it inside two paid columns, priced 5 and 7, so their
        // paid boundaries overlap.
        post(client, "r-ab", 1, "r-a", "r-b");
        String a = column("r-a", "5", null);
        column("r-b", "7", null);

        // Only column a is reconciled: it is disabled with the reason and its conflicts recorded,
        // and the pass asks not to be retried.
        assertThat(reconcileColumn(a)).isEqualTo(Reconciler.Result.doNotRetry());
        var column = stored(a);
        assertThat(column.getSpec().getEnabled()).isFalse();
        assertThat(column.getStatus().getReason()).isEqualTo("PaidBoundaryOverlap");
        assertThat(column.getStatus().getBoundaryConflicts()).isNotEmpty();

        // The pass its own update triggers keeps the overlap on record; once free, it is cleared.
        reconcileColumn(a);
        assertThat(stored(a).getStatus().getReason()).isEqualTo("PaidBoundaryOverlap");
        // A price of BigDecimal.ZERO, rather than null, is what frees the column here.
        update(a, c -> c.getSpec().setPrice(BigDecimal.ZERO));
        reconcileColumn(a);
        assertThat(stored(a).getStatus().getReason()).isNull();
    }

    @Test
    void switchingDripOnBackfillsBuyersAndSwitchingItOffUnlocksEveryChapter() {
        category(client, "r-drip");
        post(client, "r-drip-1", 1, "r-drip");
        post(client, "r-drip-2", 2, "r-drip");
        post(client, "r-drip-3", 3, "r-drip");
        // Drip is off at creation, and tina's purchase dates from an hour ago.
        String name = column("r-drip", "5", null);
        Instant bought = Instant.now().minus(Duration.ofHours(1));
        subscriber("tina", name, bought);
        reconcileColumn(name);
        // The first pass records the switch as false, so a later pass can see it turn on.
        assertThat(stored(name).getMetadata().getAnnotations()).containsEntry(LAST_DRIP, "false");

        update(name, c -> {
            c.getSpec().setDripEnabled(true);
            c.getSpec().setDripRule(interval(1, false));
        });
        // This pass backfills existing buyers; tina's state appears after the call returns, so the
        // test polls for it.
        reconcileColumn(name);
        await(() -> dripState("tina", name).isPresent());
        var state = dripState("tina", name).orElseThrow().getSpec();
        assertThat(state.getUnlockedChapterNames()).containsExactly("r-drip-1");
        // The anchor is the access effectiveAt, not the time of the pass, so the next unlock is
        // one interval after the purchase: an hour ago plus a day.
        assertThat(state.getSubscriptionAnchor()).isEqualTo(bought);
        assertThat(state.getNextUnlockTime()).isEqualTo(bought.plus(Duration.ofDays(1)));

        // Switching drip off is expected to open all three chapters and clear the next unlock
        // time.
        update(name, c -> c.getSpec().setDripEnabled(false));
        reconcileColumn(name);
        await(() -> dripState("tina", name).orElseThrow().getSpec().getUnlockedChapterNames().size() == 3);
        assertThat(dripState("tina", name).orElseThrow().getSpec().getNextUnlockTime()).isNull();
    }

    @Test
    void aChapterAddedToADripColumnReachesItsReaders() {
        category(client, "r-chg");
        post(client, "r-chg-1", 1, "r-chg");
        String name = column("r-chg", "5", interval(1, false));
        var scheduler = host.context().getBean(DripScheduler.class);
        // uma's anchor is five days back with a one-day interval, so any chapter added later is
        // already due.
        ProFixtures.block(scheduler.initUserDripState("uma", name, Instant.now().minus(Duration.ofDays(5))));
        // This pass records the one-chapter snapshot before the second post exists.
        reconcileColumn(name);

        // The second post changes the chapter list; the next pass is expected to update the
        // snapshot and let uma's state gain the new chapter.
        post(client, "r-chg-2", 2, "r-chg");
        reconcileColumn(name);

        await(() -> dripState("uma", name).orElseThrow().getSpec().getUnlockedChapterNames()
            .contains("r-chg-2"));
        assertThat(stored(name).getMetadata().getAnnotations())
            .containsEntry(LAST_SNAPSHOT, "r-chg-1,r-chg-2");
    }

    @Test
    void theSchedulerUnlocksDueChaptersAndNotifiesTheReader() {
        category(client, "r-sched");
        post(client, "r-sched-1", 1, "r-sched");
        post(client, "r-sched-2", 2, "r-sched");
        post(client, "r-sched-3", 3, "r-sched");
        String name = column("r-sched", "5", interval(1, true));
        // 36 hours in with a one-day interval: chapter 2 was due at 24 hours and chapter 3 falls
        // due at 48.
        Instant anchor = Instant.now().minus(Duration.ofHours(36));
        var scheduler = host.context().getBean(DripScheduler.class);
        // initUserDripState opens only the free chapter even though chapter 2 is past due; the
        // scheduler pass below releases it.
        var created = ProFixtures.block(scheduler.initUserDripState("vera", name, anchor));
        assertThat(created.getSpec().getUnlockedChapterNames()).containsExactly("r-sched-1");

        // The scheduler reconciles by the name of the drip state, not the column.
        var result = scheduler.reconcile(new Reconciler.Request(created.getMetadata().getName()));

        var state = dripState("vera", name).orElseThrow().getSpec();
        assertThat(state.getUnlockedChapterNames()).containsExactly("r-sched-1", "r-sched-2");
        // The next unlock is chapter 3 at the anchor plus two days, 12 hours from now, yet the
        // pass asks to be requeued within an hour.
        assertThat(state.getNextUnlockTime()).isEqualTo(anchor.plus(Duration.ofDays(2)));
        assertThat(result.reEnqueue()).isTrue();
        assertThat(result.retryAfter()).isLessThanOrEqualTo(Duration.ofHours(1));
        // Because notify is true, the unlock raises a Reason authored by the reader, carrying the
        // chapter title, the column display name and the username.
        await(() -> !reasons("vera").isEmpty());
        var reason = reasons("vera").getFirst().getSpec();
        assertThat(reason.getReasonType()).isEqualTo("drip-chapter-unlocked");
        assertThat(Map.copyOf(reason.getAttributes())).containsEntry("chapterTitle", "文章 r-sched-2")
            .containsEntry("columnDisplayName", "专栏 r-sched")
            .containsEntry("username", "vera");
    }

    /**
     * Returns the notification reasons whose author is the given user.
     */
    private static List<Reason> reasons(String user) {
        return client.list(Reason.class, r -> user.equals(r.getSpec().getAuthor()), null);
    }

    @Test
    void dripUnlocksByIntervalFromTheStartChapterOrByAFixedSchedule() {
        // The engine is called here with a rule and an anchor directly; no column or state is
        // stored.
        var engine = host.context().getBean(DripEngine.class);
        Instant anchor = Instant.parse("2025-01-01T00:00:00Z");

        var every2Days = interval(2, false);
        // Chapter 1 is free, so it has no unlock time; chapter 3 with a 2-day interval opens
        // (3-1)*2 = 4 days after the anchor.
        assertThat(engine.computeUnlockTime(every2Days, 1, anchor)).isNull();
        assertThat(engine.computeUnlockTime(every2Days, 3, anchor)).isEqualTo(anchor.plus(Duration.ofDays(4)));
        // The preview for three chapters gives 0, 2 and 4 days, following the same arithmetic.
        assertThat(engine.computeSchedulePreview(every2Days, 3))
            .extracting(DripEngine.DripPreviewItem::unlockDaysAfterSubscription).containsExactly(0, 2, 4);
        var fromChapter3 = interval(3, false);
        // With startChapterIndex 3, chapter 3 has no unlock time; chapter 5 is two steps past it,
        // so 2*3 = 6 days.
        fromChapter3.setStartChapterIndex(3);
        assertThat(engine.computeUnlockTime(fromChapter3, 3, anchor)).isNull();
        assertThat(engine.computeUnlockTime(fromChapter3, 5, anchor)).isEqualTo(anchor.plus(Duration.ofDays(6)));

        var fixed = new Column.DripRule();
        fixed.setMode("fixed");
        fixed.setFreeChapterCount(1);
        // Fixed mode: chapter 2 opens at day 5 and chapter 4 at day 1; chapter 3 has no entry and
        // is expected to be unlocked.
        fixed.setSchedule(List.of(item(2, 5), item(4, 1)));
        Instant day2 = anchor.plus(Duration.ofDays(2));
        // On day 2, chapter 2 is still locked and reports its day-5 time; chapter 4's day 1 has
        // already passed.
        assertThat(engine.getChapterStatus(fixed, 2, anchor, day2).status()).isEqualTo("locked");
        assertThat(engine.getChapterStatus(fixed, 2, anchor, day2).unlockTime())
            .isEqualTo(anchor.plus(Duration.ofDays(5)));
        assertThat(engine.getChapterStatus(fixed, 3, anchor, day2).status()).isEqualTo("unlocked");
        assertThat(engine.getChapterStatus(fixed, 4, anchor, day2).status()).isEqualTo("unlocked");
        // From index 1, the next unlock up to chapter 4 is chapter 2 at day 5; from index 4 of 4
        // there is none, so the result is null.
        assertThat(engine.computeNextUnlockTime(fixed, 1, 4, anchor)).isEqualTo(anchor.plus(Duration.ofDays(5)));
        assertThat(engine.computeNextUnlockTime(fixed, 4, 4, anchor)).isNull();
    }

    /**
     * Builds one fixed-schedule entry: the chapter index and the number of days after subscription
     * at which it opens.
     */
    private static Column.DripRule.FixedScheduleItem item(int chapter, int days) {
        var item = new Column.DripRule.FixedScheduleItem();
        item.setChapterIndex(chapter);
        item.setUnlockDaysAfterSubscription(days);
        return item;
    }
}
