/*
 * Runs daily check-in for the points feature. Check-in history is rebuilt on each call from the
 * user's wallet transactions of type checkin in points, reduced to local dates in the server's
 * zone. checkin refuses a second check-in the same day, derives the streak from the days before
 * today, and awards base plus bonus points through WalletService. It then publishes a task event.
 * Both entry points fail when the points-basic gate is not fully enabled. An in-memory set keeps
 * one user from running two check-ins at once within this instance.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.extension.WalletTransaction;
import com.dravelor.knowsphere.core.service.CheckinService;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.core.vo.CheckinResultVo;
import com.dravelor.knowsphere.core.vo.CheckinStatusVo;
import com.dravelor.knowsphere.pro.listener.TaskEventListener;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 每日签到服务实现。
 */
@Service
@RequiredArgsConstructor
public class CheckinServiceImpl implements CheckinService {

    /**
     * The server's default zone decides where each day starts, both for "today" and for converting
     * transaction timestamps.
     */
    private static final ZoneId ZONE_ID = ZoneId.systemDefault();

    private final ReactiveExtensionClient client;
    private final FeatureGate featureGate;
    private final FeatureConfigService featureConfigService;
    private final WalletService walletService;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Users whose checkin is currently being processed, so that one user cannot check in twice at once.
     */
    private final Set<String> checkinsInProgress = ConcurrentHashMap.newKeySet();

    @Override
    public Mono<CheckinStatusVo> getStatus(String username) {
        return ensurePointsEnabled()
            .then(loadCheckinDates(username))
            .zipWith(featureConfigService.getPointsConfig())
            .map(tuple -> buildStatus(tuple.getT1(), tuple.getT2()));
    }

    /**
     * Mono.defer makes the in-progress claim at subscription time rather than when checkin is
     * called. A concurrent second call gets an error before doFinally is attached, so it does not
     * release the first call's claim. The first call releases it on success, error or
     * cancellation.
     */
    @Override
    public Mono<CheckinResultVo> checkin(String username) {
        return Mono.defer(() -> {
            if (!checkinsInProgress.add(username)) {
                return Mono.<CheckinResultVo>error(new IllegalStateException("签到处理中"));
            }
            return ensurePointsEnabled()
            .then(loadCheckinDates(username))
            .flatMap(checkinDates -> {
                var today = LocalDate.now(ZONE_ID);
                if (checkinDates.contains(today)) {
                    return Mono.error(new IllegalStateException("今日已签到"));
                }
                // Counts back from yesterday: with check-ins on the two previous days,
                // streakBeforeToday is 2 and today becomes day 3.
                var streakBeforeToday = calculateConsecutiveDays(checkinDates, today.minusDays(1));
                var consecutiveDays = streakBeforeToday + 1;
                return featureConfigService.getPointsConfig()
                    .flatMap(config -> performCheckin(username, config, consecutiveDays));
            })
            // 签到成功后发布签到事件，驱动签到类任务进度
            .doOnNext(result -> eventPublisher.publishEvent(new TaskEventListener.UserCheckinEvent(username)))
            .doFinally(signal -> checkinsInProgress.remove(username));
        });
    }

    /**
     * Completes empty when the gate reports true, and errors for false or null.
     */
    private Mono<Void> ensurePointsEnabled() {
        return featureGate.isFullyEnabled("points-basic")
            .flatMap(enabled -> Boolean.TRUE.equals(enabled)
                ? Mono.empty()
                : Mono.error(new IllegalStateException("积分系统未启用")));
    }

    private Mono<CheckinResultVo> performCheckin(
        String username,
        FeatureSettings.PointsConfig config,
        int consecutiveDays
    ) {
        // Negative settings are clamped to 0, and the bonus is flat, not scaled with the streak.
        // With checkinPoints 5 and continuousBonus 2, a 3-day streak awards 7 points and a first
        // day awards 5.
        var bonus = consecutiveDays > 1 ? Math.max(config.getContinuousBonus(), 0) : 0;
        var points = Math.max(config.getCheckinPoints(), 0) + bonus;
        var remark = consecutiveDays > 1
            ? "每日签到（连续" + consecutiveDays + "天）"
            : "每日签到";
        // The event published by checkin is only sent after this call emits its result.
        return walletService.addPoints(username, points, "checkin", remark)
            .thenReturn(CheckinResultVo.builder()
                .points(points)
                .consecutiveDays(consecutiveDays)
                .bonus(bonus)
                .build());
    }

    /**
     * The set collapses several check-in transactions on one local day into a single date.
     */
    private Mono<Set<LocalDate>> loadCheckinDates(String username) {
        var options = ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.username", username),
                Queries.equal("spec.type", "checkin"),
                Queries.equal("spec.assetType", "points")
            ))
            .build();
        return client.listAll(WalletTransaction.class, options, null)
            .map(WalletTransaction::getSpec)
            .map(WalletTransaction.WalletTransactionSpec::getTransactionAt)
            .map(this::toLocalDate)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private CheckinStatusVo buildStatus(
        Set<LocalDate> checkinDates,
        FeatureSettings.PointsConfig config
    ) {
        var today = LocalDate.now(ZONE_ID);
        // Before today's check-in the streak is measured through yesterday, so an unbroken run is
        // not shown as 0 in the morning.
        var streakAnchor = checkinDates.contains(today) ? today : today.minusDays(1);
        // Only days in the current calendar month are listed, as sorted day-of-month numbers.
        var checkedDays = checkinDates.stream()
            .filter(date -> date.getYear() == today.getYear() && date.getMonthValue() == today.getMonthValue())
            .map(LocalDate::getDayOfMonth)
            .sorted()
            .toList();
        return CheckinStatusVo.builder()
            .todayChecked(checkinDates.contains(today))
            .consecutiveDays(calculateConsecutiveDays(checkinDates, streakAnchor))
            .checkinPoints(Math.max(config.getCheckinPoints(), 0))
            .continuousBonus(Math.max(config.getContinuousBonus(), 0))
            .checkedDays(checkedDays)
            .build();
    }

    /**
     * Counts back day by day until the first gap. For dates 10, 11 and 12 with anchor 12 the
     * result is 3, and an anchor that is not in the set gives 0.
     */
    private int calculateConsecutiveDays(Set<LocalDate> dates, LocalDate anchor) {
        if (anchor == null || !dates.contains(anchor)) {
            return 0;
        }
        var count = 0;
        var cursor = anchor;
        while (dates.contains(cursor)) {
            count++;
            cursor = cursor.minusDays(1);
        }
        return count;
    }

    private LocalDate toLocalDate(Instant instant) {
        return instant.atZone(ZONE_ID).toLocalDate();
    }
}
