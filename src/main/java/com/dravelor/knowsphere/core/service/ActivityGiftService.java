/*
 * Declares the contract for gift-package activities. It covers admin listing, creation, update and
 * archiving, claim-record queries and statistics, a user's overview and claim history, claiming by
 * a user, automatic distribution for one activity, and reconciling a single claim. The nested
 * records carry query and upsert inputs, and both query records normalize their paging when
 * constructed.
 */
package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.extension.GiftClaimRecord;
import com.dravelor.knowsphere.core.extension.GiftPackage;
import com.dravelor.knowsphere.core.vo.ClaimStatisticsVo;
import com.dravelor.knowsphere.core.vo.GiftClaimResultVo;
import com.dravelor.knowsphere.core.vo.UcActivityGiftOverviewVo;

import java.time.Instant;
import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;

public interface ActivityGiftService {

    /**
     * Interface constant, so every implementation and caller shares this one activity name string.
     */
    String DEFAULT_ACTIVITY_NAME = "newcomer-gift";

    Mono<GiftPackage> ensureDefaultActivity();

    Mono<ListResult<GiftPackage>> listActivities(ActivityQuery query);

    Mono<GiftPackage> getActivity(String activityName);

    Mono<GiftPackage> createActivity(ActivityUpsertRequest request);

    Mono<GiftPackage> updateActivity(String activityName, ActivityUpsertRequest request);

    Mono<GiftPackage> archiveActivity(String activityName);

    Mono<ListResult<GiftClaimRecord>> listClaimRecords(ClaimRecordQuery query);

    Mono<ClaimStatisticsVo> getClaimStatistics(String activityName);

    Mono<UcActivityGiftOverviewVo> getUserOverview(String username);

    Mono<List<GiftClaimRecord>> listUserClaimRecords(String username);

    Mono<GiftClaimResultVo> claimGift(String username, String campaignName);

    Mono<Void> autoDistribute(String activityName);

    Mono<GiftClaimResultVo> reconcileClaim(String claimId);

    record ActivityQuery(String keyword, String status, int page, int size) {
        /**
         * Compact constructor. A page below 1 becomes 1 and a size below 1 becomes 20, so new
         * ActivityQuery(null, null, 0, -5) yields page 1 and size 20. Sizes above 1 pass through
         * with no upper limit.
         */
        public ActivityQuery {
            if (page < 1) page = 1;
            if (size < 1) size = 20;
        }
    }

    /**
     * Enabled is a boxed Boolean rather than a primitive, so a request can leave it null. The
     * string, time and list fields can also be null.
     */
    record ActivityUpsertRequest(
            String displayName,
            String description,
            String cover,
            Boolean enabled,
            String distributionMode,
            String scheduleMode,
            Instant startTime,
            Instant endTime,
            List<GiftPackage.GiftItem> giftItems
    ) {
    }

    record ClaimRecordQuery(
            String campaignName,
            String status,
            String username,
            Instant startTime,
            Instant endTime,
            int page,
            int size
    ) {
        /**
         * Same clamping as ActivityQuery: page 0 becomes 1 and size 0 becomes 20. The filter
         * fields are kept exactly as passed, nulls included.
         */
        public ClaimRecordQuery {
            if (page < 1) page = 1;
            if (size < 1) size = 20;
        }
    }
}
