/*
 * Manages gift activities and the per-user records of claiming them, both kept as stored
 * extensions through a reactive extension client, and hands out each reward through the wallet,
 * membership and coupon services. The admin side lists, creates, edits and archives activities,
 * validating specs before they are written. The user side builds a status overview and runs
 * claims. A claim checks availability, then any prior claim, then eligibility. It then gets or
 * creates a deterministically named record in the claiming phase, distributes that record's items
 * one by one and writes the final phase. Activity reads pass through ensureDefaultActivity first,
 * so the reserved default activity exists before any listing or fetch.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.GiftClaimRecord;
import com.dravelor.knowsphere.core.extension.GiftClaimRecord.DistributedItem;
import com.dravelor.knowsphere.core.extension.GiftPackage;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.gift.ActivityGiftAudiencePolicy;
import com.dravelor.knowsphere.core.gift.GiftClaimSnapshotFactory;
import com.dravelor.knowsphere.core.gift.GiftSchedulePolicy;
import com.dravelor.knowsphere.core.service.ActivityGiftService;
import com.dravelor.knowsphere.core.service.CouponService;
import com.dravelor.knowsphere.core.service.MembershipService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.core.vo.ActivityGiftStatusVo;
import com.dravelor.knowsphere.core.vo.ClaimStatisticsVo;
import com.dravelor.knowsphere.core.vo.GiftClaimResultVo;
import com.dravelor.knowsphere.core.vo.UcActivityGiftOverviewVo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * Holds no state of its own beyond the injected collaborators; every activity, claim and phase
 * lives in stored extensions, so concurrent requests coordinate only through record names and
 * version checks.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ActivityGiftServiceImpl implements ActivityGiftService {

    /**
     * Fixed name of the reserved default activity; createActivity uses random UUID names, so only
     * this activity has a name known in advance.
     */
    private static final String ACTIVITY_NAME = "newcomer-gift";
    /**
     * validate accepts only this mode and AUTOMATIC; toSpec falls back to this one when the
     * request gives no mode.
     */
    private static final String MANUAL = "manual";
    /**
     * autoDistribute acts only on activities in this mode.
     */
    private static final String AUTOMATIC = "automatic";
    private static final String SCHEDULE_MODE_ALWAYS = "always";
    /**
     * Only a record in this phase is distributed, by claimAndDistribute or reconcileClaim; it also
     * marks a claim left unfinished.
     */
    private static final String STATUS_CLAIMING = "claiming";
    private static final String STATUS_CLAIMED = "claimed";
    private static final String STATUS_PARTIAL = "partial";
    /**
     * A failed record counts as unclaimed everywhere, so the user may claim again and
     * getOrCreateClaimRecord resets it.
     */
    private static final String STATUS_FAILED = "failed";
    private static final String RECORD_REMARK = "活动礼包";
    /**
     * Prefix of the deterministic claim record names built by claimRecordName.
     */
    private static final String CLAIM_PREFIX = "gift-claim-";

    private final ReactiveExtensionClient client;
    private final WalletService walletService;
    private final CouponService couponService;
    private final MembershipService membershipService;

    @Override
    public Mono<GiftPackage> ensureDefaultActivity() {
        // Fetches the default, and creates it only when absent; Mono.defer keeps the default from
        // being built when the fetch finds it. If a concurrent request created it first, the
        // DuplicateKeyException is answered by fetching the winner, and the original error is
        // rethrown only if that fetch also finds nothing.
        return client.fetch(GiftPackage.class, ACTIVITY_NAME)
                .switchIfEmpty(Mono.defer(() -> client.create(defaultActivity())
                        .onErrorResume(DuplicateKeyException.class, error -> client.fetch(GiftPackage.class, ACTIVITY_NAME)
                                .switchIfEmpty(Mono.error(error)))));
    }

    @Override
    public Mono<ListResult<GiftPackage>> listActivities(ActivityQuery query) {
        // All activities are listed newest first, then filtered and paged in memory, so total and
        // page contents reflect the keyword and status filter.
        Sort sort = Sort.by(Sort.Order.desc("metadata.creationTimestamp"));
        return ensureDefaultActivity()
                .thenMany(client.listAll(GiftPackage.class, ListOptions.builder().build(), sort))
                .filter(activityMatches(query))
                .collectList()
                .map(items -> page(items, query.page(), query.size()));
    }

    @Override
    public Mono<GiftPackage> getActivity(String name) {
        // Ensuring the default first lets a fetch of the reserved name succeed on an empty store;
        // any other missing name ends in IllegalArgumentException.
        return ensureDefaultActivity()
                .then(client.fetch(GiftPackage.class, name))
                .switchIfEmpty(Mono.error(new IllegalArgumentException("活动不存在")));
    }

    @Override
    public Mono<GiftPackage> createActivity(ActivityUpsertRequest request) {
        GiftPackage activity = new GiftPackage();
        Metadata metadata = new Metadata();
        // A random UUID name keeps created activities from ever taking the reserved name, and
        // toSpec with false, false means a new activity is never reserved or archived.
        metadata.setName("activity-gift-" + UUID.randomUUID());
        activity.setMetadata(metadata);
        activity.setSpec(toSpec(request, false, false));
        // validate runs while the argument is built, so a bad request throws from this method
        // directly instead of failing inside the returned Mono.
        return client.create(validate(activity));
    }

    @Override
    public Mono<GiftPackage> updateActivity(String name, ActivityUpsertRequest request) {
        return getActivity(name).flatMap(activity -> {
            // toSpec rebuilds the whole spec from the request, so the stored reserved flag is
            // carried over; without it an edit would clear the flag and make the default
            // archivable.
            boolean reserved = Boolean.TRUE.equals(activity.getSpec().getReserved());
            boolean archived = Boolean.TRUE.equals(activity.getSpec().getArchived());
            if (archived) {
                return Mono.error(new IllegalArgumentException("已归档活动不可编辑"));
            }
            activity.setSpec(toSpec(request, reserved, false));
            // Here validate runs inside the flatMap mapper, so Reactor turns a thrown validation
            // error into an error signal.
            return client.update(validate(activity));
        });
    }

    @Override
    public Mono<GiftPackage> archiveActivity(String name) {
        return getActivity(name).flatMap(activity -> {
            // The reserved default can only be disabled; archiving also sets enabled to false so
            // an archived activity is never available or listed to users.
            if (Boolean.TRUE.equals(activity.getSpec().getReserved())) {
                return Mono.error(new IllegalArgumentException("系统预留活动不可归档，可将其停用"));
            }
            activity.getSpec().setArchived(true);
            activity.getSpec().setEnabled(false);
            // No validate call here, so only the two flags change and an activity with an
            // otherwise invalid spec can still be archived.
            return client.update(activity);
        });
    }

    @Override
    public Mono<ListResult<GiftClaimRecord>> listClaimRecords(ClaimRecordQuery query) {
        ListOptions.ListOptionsBuilder options = ListOptions.builder();
        // Each filter is optional and skipped when blank; campaign and phase match exactly, while
        // username matches any substring.
        if (StringUtils.hasText(query.campaignName())) {
            options.andQuery(Queries.equal("spec.campaignName", query.campaignName()));
        }
        if (StringUtils.hasText(query.status())) {
            options.andQuery(Queries.equal("status.phase", query.status()));
        }
        if (StringUtils.hasText(query.username())) {
            options.andQuery(Queries.contains("spec.username", query.username()));
        }
        Sort sort = Sort.by(Sort.Order.desc("spec.claimTime"));
        // The time range is applied in memory after the store query, and withinClaimRange drops
        // records without a claim time even when no range is given.
        return client.listAll(GiftClaimRecord.class, options.build(), sort)
                .filter(record -> withinClaimRange(record, query.startTime(), query.endTime()))
                .collectList()
                .map(items -> page(items, query.page(), query.size()));
    }

    @Override
    public Mono<ClaimStatisticsVo> getClaimStatistics(String campaignName) {
        ListOptions.ListOptionsBuilder options = ListOptions.builder();
        if (StringUtils.hasText(campaignName)) {
            options.andQuery(Queries.equal("spec.campaignName", campaignName));
        }
        // No sort is needed for counting; records in every phase are counted, and a blank campaign
        // name counts records of all campaigns.
        return client.listAll(GiftClaimRecord.class, options.build(), null)
                .collectList()
                .map(this::toStatistics);
    }

    @Override
    public Mono<UcActivityGiftOverviewVo> getUserOverview(String username) {
        // Automatic gifts are granted first so they already show as claimed; any failure is logged
        // and swallowed so the overview is still returned.
        return autoDistribute(username)
                .onErrorResume(error -> {
                    log.warn("自动发放活动礼包失败，继续返回 UC 概览: username={}", username, error);
                    return Mono.empty();
                })
                .then(Mono.zip(listUserStatuses(username), listUserClaims(username)))
                .map(tuple -> {
                    List<ActivityGiftStatusVo> activities = tuple.getT1();
                    // Counts activities the user could claim right now. Example: one claimed, one
                    // eligible but not started, one eligible and active gives 1.
                    long pendingCount = activities.stream()
                            .filter(status -> status.isEligible()
                                    && !status.isClaimed()
                                    && ("active".equals(status.getTimeStatus())
                                    || "always_valid".equals(status.getTimeStatus())))
                            .count();
                    return UcActivityGiftOverviewVo.builder()
                            .activities(activities)
                            .claimRecords(tuple.getT2())
                            .pendingCount(pendingCount)
                            .build();
                });
    }

    @Override
    public Mono<List<GiftClaimRecord>> listUserClaimRecords(String username) {
        return listUserClaims(username);
    }

    @Override
    public Mono<GiftClaimResultVo> claimGift(String username, String campaignName) {
        // Order of checks: existence (getActivity), availability, prior claim, eligibility, then
        // distribution; every refusal is an IllegalStateException, which autoDistribute silently
        // skips.
        return getActivity(campaignName)
                .flatMap(activity -> {
                    if (!GiftSchedulePolicy.isAvailable(activity)) {
                        return Mono.error(new IllegalStateException(unavailableReason(activity)));
                    }
                    // A failed prior claim reads as not claimed here, so the user gets another
                    // attempt on the same record.
                    return hasClaimedGift(username, campaignName)
                            .flatMap(claimed -> Boolean.TRUE.equals(claimed)
                                    ? Mono.error(new IllegalStateException("已领取过该活动礼包"))
                                    : isEligibleForActivity(username, activity)
                                    .flatMap(eligible -> Boolean.TRUE.equals(eligible) ? claimAndDistribute(username, activity) :
                                            Mono.error(new IllegalStateException("不符合领取条件"))));
                });
    }

    @Override
    public Mono<Void> autoDistribute(String username) {
        // concatMap claims one activity at a time in listing order. Refusals such as already
        // claimed, not eligible or empty rewards are dropped without logging, while any other
        // error is logged and skipped, so one activity never blocks the rest.
        return listAllActivities()
                .filter(GiftSchedulePolicy::isAvailable)
                .filter(activity -> AUTOMATIC.equals(activity.getSpec().getDistributionMode()))
                .concatMap(activity -> claimGift(username, activity.getMetadata().getName())
                        .onErrorResume(IllegalStateException.class, error -> Mono.empty())
                        .onErrorResume(error -> {
                            log.warn("自动发放活动失败: username={}, activity={}",
                                    username, activity.getMetadata().getName(), error);
                            return Mono.empty();
                        }))
                .then();
    }

    @Override
    public Mono<GiftClaimResultVo> reconcileClaim(String claimRecordName) {
        // Only a record still in the claiming phase is redistributed; a missing or finished record
        // gives an empty Mono. The operation keys come from the record name and item index, so a
        // rerun hands the reward services the same keys as the first attempt.
        return client.fetch(GiftClaimRecord.class, claimRecordName)
                .filter(record -> STATUS_CLAIMING.equals(record.getStatusOrDefault().getPhase()))
                .flatMap(record -> distributeGifts(record.getSpec().getUsername(), record));
    }

    private Mono<List<ActivityGiftStatusVo>> listUserStatuses(String username) {
        // The new-user flag and the user's claims are fetched in parallel, and both must complete
        // before statuses are built.
        return Mono.zip(isNewUser(username), listUserClaims(username))
                .flatMap(tuple -> {
                    boolean newUser = tuple.getT1();
                    // Keyed by campaign; the merge function keeps the first record, which is the
                    // newest given the claim-time-descending order, and avoids toMap's exception
                    // on a duplicate key.
                    Map<String, GiftClaimRecord> claims = tuple.getT2().stream()
                            .collect(Collectors.toMap(
                                    record -> record.getSpec().getCampaignName(),
                                    record -> record,
                                    (left, right) -> left));
                    // Archived and disabled activities are hidden. The sort puts unclaimed before
                    // claimed because false orders before true, then earlier start times first,
                    // with missing start times at the top.
                    return listAllActivities()
                            .filter(activity -> !Boolean.TRUE.equals(activity.getSpec().getArchived()))
                            .filter(activity -> Boolean.TRUE.equals(activity.getSpec().getEnabled()))
                            .map(activity -> toStatus(activity, claims.get(activity.getMetadata().getName()), newUser))
                            .sort(Comparator.comparing(ActivityGiftStatusVo::isClaimed)
                                    .thenComparing(ActivityGiftStatusVo::getStartTime,
                                            Comparator.nullsFirst(Comparator.naturalOrder())))
                            .collectList();
                });
    }

    private Mono<List<GiftClaimRecord>> listUserClaims(String username) {
        // Exact username match, newest claim first; this order is what the merge in
        // listUserStatuses relies on.
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.username", username))
                .build();
        return client.listAll(GiftClaimRecord.class, options,
                        Sort.by(Sort.Order.desc("spec.claimTime")))
                .collectList();
    }

    private Flux<GiftPackage> listAllActivities() {
        // Unsorted listing, used where order does not matter or is imposed later.
        return ensureDefaultActivity()
                .thenMany(client.listAll(GiftPackage.class, ListOptions.builder().build(), null));
    }

    private Mono<Boolean> isNewUser(String username) {
        // A user is new when no Order with phase completed exists for them; a page of size 1 is
        // enough because only the total is read, and a total of 0 gives true.
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.username", username),
                        Queries.equal("status.phase", "completed")))
                .build();
        return client.listBy(Order.class, options, PageRequestImpl.ofSize(1))
                .map(result -> result.getTotal() == 0);
    }

    private Mono<Boolean> isEligibleForActivity(String username, GiftPackage activity) {
        // Activities whose policy does not require new users are open to everyone, which saves the
        // order query.
        if (!ActivityGiftAudiencePolicy.requiresNewUser(activity)) {
            return Mono.just(true);
        }
        return isNewUser(username);
    }

    private Mono<Boolean> hasClaimedGift(String username, String campaignName) {
        // A record in any phase but failed counts as claimed, including claiming and partial, so a
        // partially granted gift cannot be claimed again.
        return findClaimRecord(username, campaignName)
                .map(record -> !STATUS_FAILED.equals(record.getStatusOrDefault().getPhase()))
                .defaultIfEmpty(false);
    }

    private Mono<GiftClaimRecord> findClaimRecord(String username, String campaignName) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.username", username),
                        Queries.equal("spec.campaignName", campaignName)))
                .build();
        // Looks up by fields rather than by the deterministic name and takes the first item of a
        // one-item page.
        return client.listBy(GiftClaimRecord.class, options, PageRequestImpl.ofSize(1))
                .flatMap(result -> result.getItems().isEmpty()
                        ? Mono.empty()
                        : Mono.just(result.getItems().getFirst()));
    }

    private Mono<GiftClaimResultVo> claimAndDistribute(String username, GiftPackage activity) {
        // A record that already exists in the claiming phase, for example after an interrupted
        // run, resumes distribution; any other phase means a concurrent claim finished first.
        return getOrCreateClaimRecord(username, activity)
                .flatMap(record -> {
                    if (!STATUS_CLAIMING.equals(record.getStatusOrDefault().getPhase())) {
                        return Mono.error(new IllegalStateException("已领取过该活动礼包"));
                    }
                    return distributeGifts(username, record);
                });
    }

    private Mono<GiftClaimRecord> getOrCreateClaimRecord(String username, GiftPackage activity) {
        String campaignName = activity.getMetadata().getName();
        // Every claim by the same user for the same activity resolves to this one name, so
        // concurrent claims contend for one record.
        String recordName = claimRecordName(username, campaignName);
        return client.fetch(GiftClaimRecord.class, recordName)
                .flatMap(record -> {
                    // A failed record is reset to claiming with a new claim time and cleared
                    // completion data. Its stored item list is reused rather than taken again from
                    // the current activity.
                    if (!STATUS_FAILED.equals(record.getStatusOrDefault().getPhase())) {
                        return Mono.just(record);
                    }
                    record.getSpec().setClaimTime(Instant.now());
                    record.getStatusOrDefault().setPhase(STATUS_CLAIMING);
                    record.getStatusOrDefault().setCompletedAt(null);
                    record.getStatusOrDefault().setFailedItems(null);
                    return client.update(record);
                })
                .switchIfEmpty(Mono.defer(() -> {
                    // No record exists yet; applyCampaignSnapshot fills the rest of the spec from
                    // the activity. distributeGifts reads the item list from the record, not the
                    // activity, so later edits to the activity do not change this claim.
                    GiftClaimRecord record = new GiftClaimRecord();
                    Metadata metadata = new Metadata();
                    metadata.setName(recordName);
                    record.setMetadata(metadata);
                    GiftClaimRecord.GiftClaimRecordSpec spec = new GiftClaimRecord.GiftClaimRecordSpec();
                    spec.setUsername(username);
                    spec.setClaimTime(Instant.now());
                    record.setSpec(spec);
                    applyCampaignSnapshot(record, activity);
                    record.getStatusOrDefault().setPhase(STATUS_CLAIMING);
                    // If a concurrent claim created the record first, the existing one is fetched;
                    // the phase check in claimAndDistribute then decides whether to proceed.
                    return client.create(record)
                            .onErrorResume(DuplicateKeyException.class,
                                    error -> client.fetch(GiftClaimRecord.class, recordName)
                                            .switchIfEmpty(Mono.error(error)));
                }));
    }

    private void applyCampaignSnapshot(GiftClaimRecord record, GiftPackage activity) {
        GiftClaimSnapshotFactory.apply(record, activity);
    }

    private Mono<GiftClaimResultVo> distributeGifts(String username, GiftClaimRecord record) {
        // An empty item list fails as IllegalStateException and leaves the record in the claiming
        // phase.
        List<DistributedItem> snapshot = record.getSpec().getDistributedItems();
        if (snapshot == null || snapshot.isEmpty()) {
            return Mono.error(new IllegalStateException("活动权益为空"));
        }
        // Iterating over indexes gives each item its position in the operation key. Example: the
        // third item of record gift-claim-X gets activity-gift:gift-claim-X:2. concatMap grants
        // the items in list order, one after another.
        return Flux.range(0, snapshot.size())
                .concatMap(index -> {
                    DistributedItem item = snapshot.get(index);
                    String operationKey = "activity-gift:" + record.getMetadata().getName() + ":" + index;
                    // Each item's failure becomes an unsuccessful DistributedItem carrying the
                    // error message, so one failed reward does not stop the rest and the result
                    // list keeps the snapshot's size and order.
                    return distributeItem(username, item, operationKey)
                            .thenReturn(new DistributedItem(item.getRewardType(), item.getRewardValue(),
                                    true, null, item.getDescription()))
                            .onErrorResume(error -> {
                                log.error("发放活动权益失败: username={}, type={}, value={}",
                                        username, item.getRewardType(), item.getRewardValue(), error);
                                return Mono.just(new DistributedItem(item.getRewardType(), item.getRewardValue(),
                                        false, error.getMessage(), item.getDescription()));
                            });
                })
                .collectList()
                .flatMap(items -> completeClaimRecord(record.getMetadata().getName(), items));
    }

    private Mono<Void> distributeItem(String username, DistributedItem item, String operationKey) {
        // Dispatches on reward type; points and membership days are parsed as positive integers
        // while the Mono is being built, and the operation key is passed through to each service.
        return switch (item.getRewardType()) {
            case "points" -> walletService
                    .addPoints(username, parsePositiveInt(item.getRewardValue(), "积分值"),
                            "gift", RECORD_REMARK, operationKey)
                    .then();
            case "membership_days" -> membershipService
                    .extendMembership(username, parsePositiveInt(item.getRewardValue(), "会员天数"), operationKey)
                    .then();
            // The coupon reward value is passed unchanged as the coupon to claim.
            case "coupon" -> couponService.claimCoupon(item.getRewardValue(), username, operationKey).then();
            // An unknown type surfaces as an error, which distributeGifts records as a failed
            // item.
            default -> Mono.error(new IllegalArgumentException("未知的奖励类型: " + item.getRewardType()));
        };
    }

    private Mono<GiftClaimResultVo> completeClaimRecord(String name, List<DistributedItem> items) {
        boolean allSuccess = items.stream().allMatch(item -> Boolean.TRUE.equals(item.getSuccess()));
        boolean anySuccess = items.stream().anyMatch(item -> Boolean.TRUE.equals(item.getSuccess()));
        // All items succeeded gives claimed, some gives partial and none gives failed. Example:
        // three items with two successes gives partial.
        String phase = allSuccess ? STATUS_CLAIMED : anySuccess ? STATUS_PARTIAL : STATUS_FAILED;
        // The record is fetched again by name so the update is applied to its latest stored
        // version rather than the copy read before distribution. GiftClaimReconciler may finish
        // the same claim at the same time (same keys, same result), so a version conflict reads
        // it again and retries.
        return Mono.defer(() -> client.fetch(GiftClaimRecord.class, name)
                .switchIfEmpty(Mono.error(new IllegalStateException("活动礼包领取记录不存在")))
                .flatMap(record -> {
                    record.getSpec().setDistributedItems(items);
                    GiftClaimRecord.GiftClaimRecordStatus status = record.getStatusOrDefault();
                    status.setPhase(phase);
                    status.setCompletedAt(Instant.now());
                    // Failed items are stored as type:value strings, for example points:100.
                    status.setFailedItems(items.stream()
                            .filter(item -> !Boolean.TRUE.equals(item.getSuccess()))
                            .map(item -> item.getRewardType() + ":" + item.getRewardValue())
                            .toList());
                    return client.update(record);
                }))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(40))
                        .filter(OptimisticLockingFailureException.class::isInstance))
                .thenReturn(GiftClaimResultVo.builder()
                        .success(anySuccess)
                        .phase(phase)
                        .message(allSuccess ? "领取成功" : anySuccess ? "部分领取成功" : "领取失败")
                        .distributedItems(items)
                        .build());
    }

    private ActivityGiftStatusVo toStatus(GiftPackage activity, GiftClaimRecord claim, boolean newUser) {
        GiftPackage.GiftPackageSpec spec = activity.getSpec();
        // A failed claim is shown as not claimed, matching hasClaimedGift; claim time and phase
        // are still shown for it.
        boolean claimed = claim != null && !STATUS_FAILED.equals(claim.getStatusOrDefault().getPhase());
        return ActivityGiftStatusVo.builder()
                .campaignName(activity.getMetadata().getName())
                .displayName(spec.getDisplayName())
                .description(spec.getDescription())
                .cover(spec.getCover())
                .timeStatus(GiftSchedulePolicy.timeStatus(activity))
                .startTime(spec.getStartTime())
                .endTime(spec.getEndTime())
                .distributionMode(spec.getDistributionMode())
                .giftItems(spec.getGiftItems())
                .eligible(ActivityGiftAudiencePolicy.isEligible(activity, newUser, claimed))
                .claimed(claimed)
                .claimTime(claim == null ? null : claim.getSpec().getClaimTime())
                .claimPhase(claim == null ? null : claim.getStatusOrDefault().getPhase())
                .build();
    }

    /**
     * Normalizes the spec in place and throws IllegalArgumentException on the first broken rule.
     * Display name is required and trimmed, a missing description becomes empty, and the mode must
     * be manual or automatic. Missing items become an empty list, which is allowed only while the
     * activity is disabled. The schedule policy checks times last.
     */
    private GiftPackage validate(GiftPackage activity) {
        GiftPackage.GiftPackageSpec spec = activity.getSpec();
        if (!StringUtils.hasText(spec.getDisplayName())) {
            throw new IllegalArgumentException("活动名称不能为空");
        }
        spec.setDisplayName(spec.getDisplayName().trim());
        spec.setDescription(Optional.ofNullable(spec.getDescription()).orElse("").trim());
        if (!MANUAL.equals(spec.getDistributionMode()) && !AUTOMATIC.equals(spec.getDistributionMode())) {
            throw new IllegalArgumentException("无效的发放模式");
        }
        if (spec.getGiftItems() == null) {
            spec.setGiftItems(List.of());
        }
        if (Boolean.TRUE.equals(spec.getEnabled()) && spec.getGiftItems().isEmpty()) {
            throw new IllegalArgumentException("启用活动前请至少添加一项活动权益");
        }
        spec.getGiftItems().forEach(this::validateGiftItem);
        GiftSchedulePolicy.normalizeAndValidate(activity);
        return activity;
    }

    private void validateGiftItem(GiftPackage.GiftItem item) {
        // Null items and blank type or value are rejected. Points and membership days must parse
        // as positive integers, and any non-blank coupon value passes.
        if (item == null || !StringUtils.hasText(item.getRewardType()) || !StringUtils.hasText(item.getRewardValue())) {
            throw new IllegalArgumentException("活动权益类型和值不能为空");
        }
        switch (item.getRewardType()) {
            case "points" -> parsePositiveInt(item.getRewardValue(), "积分值");
            case "membership_days" -> parsePositiveInt(item.getRewardValue(), "会员天数");
            case "coupon" -> {
                // 优惠券无需数值校验
            }
            default -> throw new IllegalArgumentException("未知的奖励类型: " + item.getRewardType());
        }
    }

    /**
     * Builds a fresh spec from the request, so unsent fields reset rather than keep stored values.
     * A missing enabled becomes false, the mode falls back to manual and the schedule mode to
     * always, and a blank cover becomes null.
     */
    private GiftPackage.GiftPackageSpec toSpec(ActivityUpsertRequest request, boolean reserved, boolean archived) {
        GiftPackage.GiftPackageSpec spec = new GiftPackage.GiftPackageSpec();
        spec.setDisplayName(request.displayName());
        spec.setDescription(request.description());
        spec.setCover(StringUtils.hasText(request.cover()) ? request.cover().trim() : null);
        spec.setEnabled(Boolean.TRUE.equals(request.enabled()));
        spec.setDistributionMode(Optional.ofNullable(request.distributionMode()).orElse(MANUAL));
        spec.setScheduleMode(Optional.ofNullable(request.scheduleMode()).orElse(SCHEDULE_MODE_ALWAYS));
        spec.setStartTime(request.startTime());
        spec.setEndTime(request.endTime());
        spec.setGiftItems(Optional.ofNullable(request.giftItems()).orElse(List.of()));
        spec.setReserved(reserved);
        spec.setArchived(archived);
        return spec;
    }

    /**
     * Disabled with no items, which passes the rule that only enabled activities need items.
     */
    private GiftPackage defaultActivity() {
        GiftPackage activity = new GiftPackage();
        Metadata metadata = new Metadata();
        metadata.setName(ACTIVITY_NAME);
        activity.setMetadata(metadata);
        GiftPackage.GiftPackageSpec spec = new GiftPackage.GiftPackageSpec();
        spec.setDisplayName("新人礼包");
        spec.setDescription("欢迎加入，领取新人专属知识权益");
        spec.setEnabled(false);
        spec.setDistributionMode(MANUAL);
        spec.setScheduleMode(SCHEDULE_MODE_ALWAYS);
        spec.setGiftItems(List.of());
        spec.setReserved(true);
        spec.setArchived(false);
        activity.setSpec(spec);
        return activity;
    }

    /**
     * The keyword matches the display name as a case-insensitive substring, using Locale.ROOT for
     * locale-independent lowercasing. An unknown status value matches every activity, and
     * "disabled" excludes archived ones, which archiveActivity also disables.
     */
    private Predicate<GiftPackage> activityMatches(ActivityQuery query) {
        return activity -> {
            GiftPackage.GiftPackageSpec spec = activity.getSpec();
            if (StringUtils.hasText(query.keyword())) {
                String keyword = query.keyword().trim().toLowerCase(Locale.ROOT);
                String name = Optional.ofNullable(spec.getDisplayName()).orElse("").toLowerCase(Locale.ROOT);
                if (!name.contains(keyword)) {
                    return false;
                }
            }
            if (!StringUtils.hasText(query.status())) {
                return true;
            }
            return switch (query.status()) {
                case "active" -> GiftSchedulePolicy.isAvailable(activity);
                case "disabled" -> !Boolean.TRUE.equals(spec.getArchived()) && !Boolean.TRUE.equals(spec.getEnabled());
                case "upcoming" -> "not_started".equals(GiftSchedulePolicy.timeStatus(activity));
                case "ended" -> "ended".equals(GiftSchedulePolicy.timeStatus(activity));
                case "archived" -> Boolean.TRUE.equals(spec.getArchived());
                default -> true;
            };
        };
    }

    /**
     * Both bounds are inclusive and a null bound is open. Example: start 10:00 keeps a claim at
     * exactly 10:00.
     */
    private boolean withinClaimRange(GiftClaimRecord record, Instant start, Instant end) {
        Instant claimTime = record.getSpec().getClaimTime();
        return claimTime != null
                && (start == null || !claimTime.isBefore(start))
                && (end == null || !claimTime.isAfter(end));
    }

    /**
     * Reached only when the activity is unavailable: archived is reported before disabled,
     * otherwise the schedule decides between not started and ended.
     */
    private String unavailableReason(GiftPackage activity) {
        if (Boolean.TRUE.equals(activity.getSpec().getArchived())) {
            return "活动已归档";
        }
        if (!Boolean.TRUE.equals(activity.getSpec().getEnabled())) {
            return "活动未启用";
        }
        return "not_started".equals(GiftSchedulePolicy.timeStatus(activity))
                ? "活动未开始" : "活动已结束";
    }

    /**
     * Dates use the system time zone and the default locale's week rules. Comparing week-based
     * year and week number keeps days around New Year in the right week. The total counts every
     * record, while the period counts skip those without a claim time.
     */
    private ClaimStatisticsVo toStatistics(List<GiftClaimRecord> records) {
        LocalDate today = LocalDate.now();
        WeekFields weekFields = WeekFields.of(Locale.getDefault());
        long todayClaims = 0;
        long weekClaims = 0;
        long monthClaims = 0;
        for (GiftClaimRecord record : records) {
            Instant instant = record.getSpec().getClaimTime();
            if (instant == null) {
                continue;
            }
            LocalDate date = instant.atZone(ZoneId.systemDefault()).toLocalDate();
            if (date.equals(today)) {
                todayClaims++;
            }
            if (date.get(weekFields.weekBasedYear()) == today.get(weekFields.weekBasedYear())
                    && date.get(weekFields.weekOfWeekBasedYear()) == today.get(weekFields.weekOfWeekBasedYear())) {
                weekClaims++;
            }
            if (date.getYear() == today.getYear() && date.getMonthValue() == today.getMonthValue()) {
                monthClaims++;
            }
        }
        return ClaimStatisticsVo.builder()
                .totalClaims(records.size())
                .todayClaims(todayClaims)
                .weekClaims(weekClaims)
                .monthClaims(monthClaims)
                .build();
    }

    /**
     * Zero and negative values are rethrown as NumberFormatException so they share the message of
     * unparsable input. Example: "12" gives 12, while "0", "-3", "abc" and null all fail.
     */
    private int parsePositiveInt(String value, String fieldName) {
        try {
            int parsed = Integer.parseInt(value);
            if (parsed <= 0) {
                throw new NumberFormatException();
            }
            return parsed;
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException(fieldName + "必须为正整数");
        }
    }

    // 同一用户同一活动始终得到同一记录名，防止重复领取
    private String claimRecordName(String username, String campaignName) {
        // nameUUIDFromBytes hashes "username/campaignName" into a name-based UUID, so the same
        // pair always gives the same name.
        return CLAIM_PREFIX + UUID.nameUUIDFromBytes(
                (username + "/" + campaignName).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pages are 1-based and from is clamped to the total, so a page past the end is empty.
     * Example: 25 items, page 3, size 10 gives items 20 to 24. The slice is copied so the result
     * does not keep a view of the full list.
     */
    private static <T> ListResult<T> page(List<T> items, int page, int size) {
        int total = items.size();
        int from = Math.min((page - 1) * size, total);
        int to = Math.min(from + size, total);
        return new ListResult<>(page, size, total, new ArrayList<>(items.subList(from, to)));
    }
}
