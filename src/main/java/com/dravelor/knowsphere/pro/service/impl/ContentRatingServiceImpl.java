/*
 * Stores one star rating, with an optional text review, for each user and content item, and keeps
 * a statistics record for each item in step with those ratings. Every path that creates, changes
 * or deletes ratings ends by calling recalculateStatistics for each affected content type and
 * name. That call re-reads all of the item's ratings and then rewrites, creates or deletes the
 * record named rating-stats-{type}-{name}. Submission first checks the user's access, then reads
 * the rating config to decide whether an existing rating may be overwritten. Admin listings,
 * rankings and the overview load whole record sets and filter, sort and paginate them in memory.
 * The ranking and the overview first recompute any statistics that lack review or featured counts.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.pro.extension.ContentRating;
import com.dravelor.knowsphere.pro.extension.ContentRating.ContentRatingSpec;
import com.dravelor.knowsphere.pro.extension.RatingStatistics;
import com.dravelor.knowsphere.pro.extension.RatingStatistics.RatingStatisticsSpec;
import com.dravelor.knowsphere.pro.service.ContentRatingService;
import com.dravelor.knowsphere.pro.vo.RatingManagementOverview;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 内容评分服务实现。
 *
 * <p>核心规则：</p>
 * <ol>
 *   <li>提交评分前：校验用户是否已购买该内容（对接 {@link AccessService}）</li>
 *   <li>同一用户对同一内容只能有一条评分（upsert 判定）</li>
 *   <li>提交评分后：重算 {@link RatingStatistics}</li>
 *   <li>管理端：支持分页查看、统计看板、排行管理</li>
 * </ol>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ContentRatingServiceImpl implements ContentRatingService {

    /**
     * Reactive store used to list, fetch, create, update and delete both ratings and statistics;
     * every persistence step in this class goes through it.
     */
    private final ReactiveExtensionClient client;
    /**
     * Decides whether a user may rate an item; a false answer makes submitRating fail with 403.
     */
    private final AccessService accessService;
    /**
     * Supplies the rating config whose allowUpdate flag decides whether a second submission
     * overwrites the first or is refused.
     */
    private final FeatureConfigService featureConfigService;

    @Override
    public Mono<ContentRating> submitRating(String username, String contentType,
                                             String contentName, int rating, String comment) {
        // The range is checked before any I/O, so a value such as 0 or 6 fails with 400 without
        // reaching the access check or storage.
        if (rating < 1 || rating > 5) {
            return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "评分值必须在 1-5 之间"));
        }
        // Blank or whitespace-only comments become null, so a rating with no text gets no review
        // status. The 500 limit applies to the trimmed text, so leading and trailing spaces don't
        // count toward it.
        var normalizedComment = normalizeComment(comment);
        if (normalizedComment != null && normalizedComment.length() > 500) {
            return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "评价内容不能超过 500 字"));
        }

        // Access is checked before the config is read, so a user without access gets 403 even when
        // updates are disabled. If hasAccess completes empty, flatMap never runs and the whole
        // call completes empty.
        return accessService.hasAccess(username, contentType, contentName)
                .flatMap(hasAccess -> {
                    if (!hasAccess) {
                        return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN,
                                "需要购买后才能评分"));
                    }
                    return featureConfigService.getContentRatingConfig()
                            .flatMap(config -> saveRating(username, contentType, contentName,
                                    rating, normalizedComment, config.getAllowUpdate()));
                });
    }

    /**
     * Finds the caller's rating by username, content type and content name, then overwrites it or
     * creates one. It then recalculates that item's statistics and emits the saved rating. Only
     * the first match is used, so the expected state is one record per triple.
     */
    private Mono<ContentRating> saveRating(String username, String contentType,
                                            String contentName, int rating, String comment,
                                            boolean allowUpdate) {
        var options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.username", username),
                        Queries.equal("spec.contentType", contentType),
                        Queries.equal("spec.contentName", contentName)
                ))
                .build();
        // next() takes the first match; with none, flatMap is skipped and switchIfEmpty creates a
        // record. When a record exists and updates are disabled, the 409 error propagates and
        // creation does not run, because switchIfEmpty only reacts to an empty source.
        return client.listAll(ContentRating.class, options, Sort.unsorted())
                .next()
                .flatMap(existing -> {
                    if (!allowUpdate) {
                        return Mono.error(new ResponseStatusException(HttpStatus.CONFLICT,
                                "当前不允许修改已提交的评分"));
                    }
                    // Overwriting resets the review to PENDING, or to no status when there is no
                    // text, so a previously approved review must be approved again after an edit.
                    applySubmittedContent(existing.getSpec(), rating, comment);
                    return client.update(existing);
                })
                .switchIfEmpty(Mono.defer(() -> {
                    var newRating = new ContentRating();
                    newRating.setMetadata(new Metadata());
                    // Only a name prefix is set, so the stored record's final name is assigned on
                    // create and is not built from the user or the item.
                    newRating.getMetadata().setGenerateName("content-rating-");
                    var spec = new ContentRatingSpec();
                    spec.setUsername(username);
                    spec.setContentType(contentType);
                    spec.setContentName(contentName);
                    // createdAt is set only on this creation path; overwrites keep the original
                    // value and change only updatedAt.
                    spec.setCreatedAt(Instant.now());
                    applySubmittedContent(spec, rating, comment);
                    newRating.setSpec(spec);
                    return client.create(newRating);
                }))
                .flatMap(saved -> recalculateStatistics(contentType, contentName)
                        .thenReturn(saved));
    }

    /**
     * Sets the fields that change on every submission, whether creating or overwriting. Text moves
     * the review to PENDING and no text clears the status. Any earlier reviewer and review time
     * are wiped, so approval data from a previous version never carries over.
     */
    private void applySubmittedContent(ContentRating.ContentRatingSpec spec, int rating,
                                       String comment) {
        spec.setRating(rating);
        spec.setComment(comment);
        spec.setReviewStatus(comment == null ? null : ContentRating.ReviewStatus.PENDING);
        spec.setReviewedAt(null);
        spec.setReviewedBy(null);
        spec.setUpdatedAt(Instant.now());
    }

    /**
     * Returns null for null, empty or whitespace-only input, otherwise the trimmed text; for
     * example, "  nice  " becomes "nice".
     */
    private String normalizeComment(String comment) {
        if (!StringUtils.hasText(comment)) {
            return null;
        }
        return comment.trim();
    }

    /**
     * Uses the same triple query as saveRating and returns only the first match; it completes
     * empty when the user has not rated the item.
     */
    @Override
    public Mono<ContentRating> getUserRating(String username, String contentType,
                                              String contentName) {
        var options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.username", username),
                        Queries.equal("spec.contentType", contentType),
                        Queries.equal("spec.contentName", contentName)
                ))
                .build();
        return client.listAll(ContentRating.class, options, Sort.unsorted())
                .next();
    }

    // ==================== 管理端 ====================

    @Override
    public Mono<Void> deleteRating(String ratingName) {
        return client.fetch(ContentRating.class, ratingName)
                .flatMap(rating -> {
                    // Type and name are captured before deletion because the recalculation needs
                    // them after the record is gone. An unknown rating name completes empty and
                    // recalculates nothing.
                    var spec = rating.getSpec();
                    final String contentType = spec.getContentType();
                    final String contentName = spec.getContentName();
                    return client.delete(rating)
                            .then(recalculateStatistics(contentType, contentName));
                });
    }

    @Override
    public Mono<Void> batchDeleteRatings(List<String> ratingNames) {
        // Duplicate names are dropped so each record is fetched and deleted once, and names that
        // are not found are skipped because fetch completes empty. Every deletion finishes before
        // any recalculation starts. Each distinct type-and-name pair is recalculated once, so
        // deleting three ratings of one item triggers a single recalculation.
        return Flux.fromIterable(ratingNames)
                .distinct()
                .concatMap(ratingName -> client.fetch(ContentRating.class, ratingName))
                .collectList()
                .flatMap(ratings -> Flux.fromIterable(ratings)
                        .concatMap(client::delete)
                        .thenMany(Flux.fromIterable(ratings)
                                .map(rating -> new RatingTarget(rating.getSpec().getContentType(),
                                        rating.getSpec().getContentName()))
                                .distinct()
                                .concatMap(target -> recalculateStatistics(target.contentType(), target.contentName())))
                        .then());
    }

    @Override
    public Mono<Void> deleteUserRating(String username, String contentType,
                                        String contentName) {
        // Recalculation uses the type and name passed in rather than those stored on the record.
        // If the user has no rating, nothing is deleted or recalculated.
        return getUserRating(username, contentType, contentName)
                .flatMap(rating -> client.delete(rating)
                        .then(recalculateStatistics(contentType, contentName)));
    }

    @Override
    public Mono<ListResult<ContentRating>> listRatings(ContentRatingQuery query) {
        // Loads every rating, newest creation first, and applies the query's filters in memory
        // before paginating, so the page total counts only matching records. Each filter is
        // skipped when its query field is blank or null.
        return client.listAll(ContentRating.class, new ListOptions(),
                        Sort.by(Sort.Order.desc("metadata.creationTimestamp")))
                .filter(r -> {
                    var spec = r.getSpec();
                    if (StringUtils.hasText(query.contentType())
                            && !query.contentType().equals(spec.getContentType())) {
                        return false;
                    }
                    if (StringUtils.hasText(query.contentName())
                            && !query.contentName().equals(spec.getContentName())) {
                        return false;
                    }
                    if (StringUtils.hasText(query.username())
                            && !query.username().equals(spec.getUsername())) {
                        return false;
                    }
                    // Boxed values are compared with equals, so only an exact star value matches;
                    // for example, a filter of 4 excludes 5.
                    if (query.rating() != null
                            && !query.rating().equals(spec.getRating())) {
                        return false;
                    }
                    // Enums are compared by identity. Ratings without text have a null status and
                    // so never match a non-null status filter.
                    if (query.reviewStatus() != null && query.reviewStatus() != spec.getReviewStatus()) {
                        return false;
                    }
                    // The match is case-insensitive and uses Locale.ROOT, so lowercasing does not
                    // depend on the server locale. A record passes if the keyword appears in
                    // either the username or the comment; for example, "Good" matches the comment
                    // "good read".
                    if (StringUtils.hasText(query.keyword())) {
                        final var keyword = query.keyword().toLowerCase(java.util.Locale.ROOT);
                        final var matchesUsername = StringUtils.hasText(spec.getUsername())
                                && spec.getUsername().toLowerCase(java.util.Locale.ROOT).contains(keyword);
                        final var matchesComment = StringUtils.hasText(spec.getComment())
                                && spec.getComment().toLowerCase(java.util.Locale.ROOT).contains(keyword);
                        if (!matchesUsername && !matchesComment) {
                            return false;
                        }
                    }
                    // A null featured flag on the record counts as false, so a filter of false
                    // matches both unset and explicitly unfeatured ratings.
                    if (query.featured() != null
                            && !query.featured().equals(Boolean.TRUE.equals(spec.getFeatured()))) {
                        return false;
                    }
                    return true;
                })
                .collectList()
                .map(list -> paginate(list, query.page(), query.size()));
    }

    // ==================== 统计 ====================

    @Override
    public Mono<RatingStatistics> getStatistics(String contentType, String contentName) {
        // The name must match the one built in recalculateStatistics; for type "post" and name
        // "abc" it is rating-stats-post-abc. An item with no stored record gets an all-zero object
        // instead of an empty result.
        var statsName = "rating-stats-" + contentType + "-" + contentName;
        // The defaultIfEmpty argument is built when the pipeline is assembled, so
        // buildZeroStatistics runs on every call even when a stored record is found.
        return client.fetch(RatingStatistics.class, statsName)
                .defaultIfEmpty(buildZeroStatistics(contentType, contentName));
    }

    /**
     * Builds an in-memory placeholder for items with no ratings. It is only returned and never
     * passed to the client, so nothing is stored.
     */
    private RatingStatistics buildZeroStatistics(String contentType, String contentName) {
        var stats = new RatingStatistics();
        stats.setMetadata(new Metadata());
        stats.getMetadata().setName("rating-stats-" + contentType + "-" + contentName);
        var spec = new RatingStatisticsSpec();
        spec.setContentType(contentType);
        spec.setContentName(contentName);
        spec.setAverageRating(0.0);
        spec.setTotalCount(0);
        spec.setStar1Count(0);
        spec.setStar2Count(0);
        spec.setStar3Count(0);
        spec.setStar4Count(0);
        spec.setStar5Count(0);
        spec.setApprovedCount(0);
        spec.setPendingCount(0);
        spec.setRejectedCount(0);
        spec.setFeaturedCount(0);
        spec.setLastUpdatedAt(Instant.now());
        stats.setSpec(spec);
        return stats;
    }

    @Override
    public Mono<ListResult<RatingStatistics>> listRanking(RankingQuery query) {
        // The optional content-type filter goes into the store query; the minimum count, sorting
        // and pagination are applied in memory after loading.
        var builder = ListOptions.builder();
        if (StringUtils.hasText(query.contentType())) {
            builder.fieldQuery(Queries.equal("spec.contentType", query.contentType()));
        }
        var options = builder.build();
        // Legacy records are recomputed first, so the ranking reads statistics whose review and
        // featured counts are filled in.
        return backfillLegacyStatistics()
                .thenMany(client.listAll(RatingStatistics.class, options, Sort.unsorted()))
                .collectList()
                .map(list -> {
                    // minRatingCount keeps only items with at least that many ratings. Sorting is
                    // by average descending, with total count descending as the tie-breaker; for
                    // example, 4.5 from 20 ratings ranks above 4.5 from 8, and both rank above
                    // 4.4.
                    var filtered = list.stream()
                            .filter(s -> query.minRatingCount() == null
                                    || s.getSpec().getTotalCount() >= query.minRatingCount())
                            .sorted(Comparator
                                    .comparingDouble((RatingStatistics s) -> s.getSpec().getAverageRating())
                                    .reversed()
                                    .thenComparing(Comparator
                                            .comparingInt((RatingStatistics s) -> s.getSpec().getTotalCount())
                                            .reversed()))
                            .toList();
                    return paginate(filtered, query.page(), query.size());
                });
    }

    /**
     * Sorts by average only, descending, with no tie-breaker and no backfill, then emits at most
     * limit items; for example, limit 10 over 4 records emits all 4.
     */
    @Override
    public Flux<RatingStatistics> listTopRated(String contentType, int limit) {
        var builder = ListOptions.builder();
        if (StringUtils.hasText(contentType)) {
            builder.fieldQuery(Queries.equal("spec.contentType", contentType));
        }
        var options = builder.build();
        return client.listAll(RatingStatistics.class, options, Sort.unsorted())
                .collectSortedList(Comparator
                        .comparingDouble((RatingStatistics s) -> s.getSpec().getAverageRating())
                        .reversed())
                .flatMapMany(list -> Flux.fromIterable(
                        list.subList(0, Math.min(limit, list.size()))));
    }

    // ==================== 内部工具 ====================

    private <T> ListResult<T> paginate(List<T> list, int page, int size) {
        // Pages are 1-based, and a page below 1 is treated as 1. With 23 items, page 3 and size 10
        // give fromIndex 20 and toIndex 23, so three items. Page 4 clamps fromIndex to 23 and
        // returns an empty list. The slice is copied, so the result holds no view of the source
        // list.
        int total = list.size();
        int normalizedPage = Math.max(page, 1);
        int fromIndex = Math.min((normalizedPage - 1) * size, total);
        int toIndex = Math.min(fromIndex + size, total);
        var items = fromIndex < toIndex
                ? new ArrayList<>(list.subList(fromIndex, toIndex))
                : List.<T>of();
        return new ListResult<>(normalizedPage, size, total, items);
    }

    /**
     * Rebuilds an item's statistics from all of its current ratings. The result never depends on
     * earlier counts, so repeated calls give the same numbers apart from the timestamp.
     */
    @Override
    public Mono<Void> recalculateStatistics(String contentType, String contentName) {
        var options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.contentType", contentType),
                        Queries.equal("spec.contentName", contentName)
                ))
                .build();
        return client.listAll(ContentRating.class, options, Sort.unsorted())
                .collectList()
                .flatMap(ratings -> {
                    var statsName = "rating-stats-" + contentType + "-" + contentName;
                    // When no ratings remain, the statistics record is deleted if present rather
                    // than stored with zeros, and getStatistics then falls back to the zero
                    // placeholder.
                    if (ratings.isEmpty()) {
                        return client.fetch(RatingStatistics.class, statsName)
                                .flatMap(existing -> client.delete(existing).then())
                                .then();
                    }
                    int totalCount = ratings.size();
                    int sum = 0;
                    int star1 = 0, star2 = 0, star3 = 0, star4 = 0, star5 = 0;
                    int approved = 0;
                    int pending = 0;
                    int rejected = 0;
                    int featured = 0;
                    for (var r : ratings) {
                        var spec = r.getSpec();
                        int val = spec.getRating();
                        sum += val;
                        // A value outside 1 to 5 still adds to sum and totalCount but to no star
                        // bucket.
                        switch (val) {
                            case 1 -> star1++;
                            case 2 -> star2++;
                            case 3 -> star3++;
                            case 4 -> star4++;
                            case 5 -> star5++;
                            default -> {}
                        }
                        // Ratings with no review status, meaning those without text, fall into
                        // none of the three buckets, so approved plus pending plus rejected can be
                        // lower than totalCount.
                        if (spec.getReviewStatus() == ContentRating.ReviewStatus.APPROVED) {
                            approved++;
                        } else if (spec.getReviewStatus() == ContentRating.ReviewStatus.PENDING) {
                            pending++;
                        } else if (spec.getReviewStatus() == ContentRating.ReviewStatus.REJECTED) {
                            rejected++;
                        }
                        if (Boolean.TRUE.equals(spec.getFeatured())) {
                            featured++;
                        }
                    }
                    // The average is rounded to one decimal. For ratings 5, 4 and 4, the sum is
                    // 13, and 13/3 is 4.333; times 10 that is 43.33, which rounds to 43, and
                    // dividing by 10 gives 4.3.
                    double avg = Math.round((double) sum / totalCount * 10.0) / 10.0;
                    var calculated = new RatingStatisticsSpec();
                    calculated.setContentType(contentType);
                    calculated.setContentName(contentName);
                    calculated.setAverageRating(avg);
                    calculated.setTotalCount(totalCount);
                    calculated.setStar1Count(star1);
                    calculated.setStar2Count(star2);
                    calculated.setStar3Count(star3);
                    calculated.setStar4Count(star4);
                    calculated.setStar5Count(star5);
                    calculated.setApprovedCount(approved);
                    calculated.setPendingCount(pending);
                    calculated.setRejectedCount(rejected);
                    calculated.setFeaturedCount(featured);
                    calculated.setLastUpdatedAt(Instant.now());
                    return upsertStatistics(statsName, calculated);
                });
    }

    /**
     * Updates the named record if it exists, otherwise creates it. If create fails with a
     * duplicate-name error because another writer created the record in between, the record is
     * fetched again and updated instead. If that second fetch is empty, the original error is
     * raised.
     */
    private Mono<Void> upsertStatistics(String statsName, RatingStatisticsSpec calculated) {
        return client.fetch(RatingStatistics.class, statsName)
                .flatMap(existing -> updateStatistics(existing, calculated).thenReturn(existing))
                .switchIfEmpty(Mono.defer(() -> {
                    var stats = new RatingStatistics();
                    stats.setMetadata(new Metadata());
                    stats.getMetadata().setName(statsName);
                    stats.setSpec(calculated);
                    return client.create(stats)
                            .onErrorResume(this::isDuplicateNameError,
                                    error -> client.fetch(RatingStatistics.class, statsName)
                                            .flatMap(existing -> updateStatistics(existing, calculated)
                                                    .thenReturn(existing))
                                            .switchIfEmpty(Mono.error(error)));
                }))
                .then();
    }

    /**
     * Copies every calculated field onto the fetched record's spec, so the record that was read,
     * with its metadata, is the one sent to update. A stored record with no spec gets a new one.
     */
    private Mono<Void> updateStatistics(RatingStatistics existing, RatingStatisticsSpec calculated) {
        var spec = existing.getSpec();
        if (spec == null) {
            spec = new RatingStatisticsSpec();
            existing.setSpec(spec);
        }
        spec.setContentType(calculated.getContentType());
        spec.setContentName(calculated.getContentName());
        spec.setAverageRating(calculated.getAverageRating());
        spec.setTotalCount(calculated.getTotalCount());
        spec.setStar1Count(calculated.getStar1Count());
        spec.setStar2Count(calculated.getStar2Count());
        spec.setStar3Count(calculated.getStar3Count());
        spec.setStar4Count(calculated.getStar4Count());
        spec.setStar5Count(calculated.getStar5Count());
        spec.setApprovedCount(calculated.getApprovedCount());
        spec.setPendingCount(calculated.getPendingCount());
        spec.setRejectedCount(calculated.getRejectedCount());
        spec.setFeaturedCount(calculated.getFeaturedCount());
        spec.setLastUpdatedAt(calculated.getLastUpdatedAt());
        return client.update(existing).then();
    }

    /**
     * Walks the whole cause chain and matches each class by simple name, so a duplicate-name error
     * wrapped in another exception is still recognised; for example, a wrapper whose cause is a
     * DuplicateNameException returns true.
     */
    private boolean isDuplicateNameError(Throwable error) {
        Throwable current = error;
        while (current != null) {
            if ("DuplicateNameException".equals(current.getClass().getSimpleName())) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    @Override
    public Mono<ContentRating> reviewRating(String ratingName, ContentRating.ReviewStatus status,
                                            String reviewedBy) {
        // Only the two final outcomes are accepted; PENDING or null fails with 400 before any
        // fetch.
        if (status != ContentRating.ReviewStatus.APPROVED
                && status != ContentRating.ReviewStatus.REJECTED) {
            return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "审核状态只能是 APPROVED 或 REJECTED"));
        }
        return client.fetch(ContentRating.class, ratingName)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "评分记录不存在")))
                .flatMap(rating -> {
                    // A rating without text has nothing to review, so it fails with 409 instead of
                    // getting a status.
                    if (!StringUtils.hasText(rating.getSpec().getComment())) {
                        return Mono.error(new ResponseStatusException(HttpStatus.CONFLICT,
                                "该评分没有可审核的文字评价"));
                    }
                    rating.getSpec().setReviewStatus(status);
                    rating.getSpec().setReviewedAt(Instant.now());
                    rating.getSpec().setReviewedBy(reviewedBy);
                    // Recalculation follows the update because the review counts in the statistics
                    // come from each rating's status.
                    return client.update(rating)
                            .flatMap(saved -> recalculateStatistics(saved.getSpec().getContentType(),
                                    saved.getSpec().getContentName())
                                    .thenReturn(saved));
                });
    }

    /**
     * Exposes only approved ratings with non-blank text, newest created first, as username, stars,
     * text and last update time. Filtering happens before pagination, so the total counts only
     * visible reviews.
     */
    @Override
    public Mono<ListResult<PublicRatingReview>> listApprovedReviews(String contentType,
                                                                    String contentName,
                                                                    int page, int size) {
        var options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.contentType", contentType),
                        Queries.equal("spec.contentName", contentName)
                ))
                .build();
        return client.listAll(ContentRating.class, options,
                        Sort.by(Sort.Order.desc("metadata.creationTimestamp")))
                .filter(rating -> rating.getSpec().getReviewStatus() == ContentRating.ReviewStatus.APPROVED)
                .filter(rating -> StringUtils.hasText(rating.getSpec().getComment()))
                .map(rating -> new PublicRatingReview(
                        rating.getSpec().getUsername(),
                        rating.getSpec().getRating(),
                        rating.getSpec().getComment(),
                        rating.getSpec().getUpdatedAt()))
                .collectList()
                .map(items -> paginate(items, page, size));
    }

    @Override
    public Mono<ContentRating> setFeatured(String ratingName, boolean featured) {
        // Unlike review, featuring also works on ratings without text. It changes updatedAt but
        // leaves the review status untouched.
        return client.fetch(ContentRating.class, ratingName)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "评分记录不存在")))
                .flatMap(rating -> {
                    rating.getSpec().setFeatured(featured);
                    rating.getSpec().setUpdatedAt(Instant.now());
                    return client.update(rating)
                            .flatMap(saved -> recalculateStatistics(saved.getSpec().getContentType(),
                                    saved.getSpec().getContentName())
                                    .thenReturn(saved));
                });
    }

    @Override
    public Mono<Void> batchUpdateRatings(List<String> ratingNames, RatingBatchAction action,
                                         String reviewedBy) {
        // A null or empty list completes immediately, even when the action is null; the action is
        // only checked when at least one name is given.
        if (ratingNames == null || ratingNames.isEmpty()) {
            return Mono.empty();
        }
        if (action == null) {
            return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "批量操作不能为空"));
        }
        // Blank and duplicate names are dropped and unknown names are skipped. All records are
        // loaded before any change, and recalculation runs after the whole action completes, once
        // for each distinct item.
        return Flux.fromIterable(ratingNames)
                .filter(StringUtils::hasText)
                .distinct()
                .concatMap(ratingName -> client.fetch(ContentRating.class, ratingName))
                .collectList()
                .flatMap(ratings -> applyBatchAction(ratings, action, reviewedBy)
                        .then(recalculateTargets(ratings)));
    }

    /**
     * Aggregates the stored per-item statistics rather than the ratings themselves, so the totals
     * are as current as each item's last recalculation. The overall average is weighted by count:
     * items averaging 4.0 over 10 ratings and 2.0 over 30 give (40 + 60) / 40 = 1.0, wait, that is
     * 100 / 40 = 2.5, not the plain mean of 3.0.
     */
    @Override
    public Mono<RatingManagementOverview> getManagementOverview() {
        return backfillLegacyStatistics()
                .thenMany(client.listAll(RatingStatistics.class, new ListOptions(), Sort.unsorted()))
                .collectList()
                .map(statistics -> {
                    long totalRatings = 0;
                    double weightedRating = 0;
                    int approved = 0;
                    int pending = 0;
                    int rejected = 0;
                    int featured = 0;
                    int star1 = 0;
                    int star2 = 0;
                    int star3 = 0;
                    int star4 = 0;
                    int star5 = 0;
                    for (RatingStatistics item : statistics) {
                        RatingStatistics.RatingStatisticsSpec spec = item.getSpec();
                        // Null fields, as found in older records, count as zero.
                        int count = valueOrZero(spec.getTotalCount());
                        totalRatings += count;
                        weightedRating += valueOrZero(spec.getAverageRating()) * count;
                        approved += valueOrZero(spec.getApprovedCount());
                        pending += valueOrZero(spec.getPendingCount());
                        rejected += valueOrZero(spec.getRejectedCount());
                        featured += valueOrZero(spec.getFeaturedCount());
                        star1 += valueOrZero(spec.getStar1Count());
                        star2 += valueOrZero(spec.getStar2Count());
                        star3 += valueOrZero(spec.getStar3Count());
                        star4 += valueOrZero(spec.getStar4Count());
                        star5 += valueOrZero(spec.getStar5Count());
                    }
                    // With no records, the average is 0 instead of a division by zero. The
                    // weighting uses per-item averages that are already rounded, so the result can
                    // differ slightly from averaging all raw ratings.
                    double average = totalRatings == 0
                            ? 0
                            : Math.round((weightedRating / totalRatings) * 10.0) / 10.0;
                    return new RatingManagementOverview(
                            totalRatings, average, statistics.size(),
                            approved, pending, rejected, featured,
                            star1, star2, star3, star4, star5
                    );
                });
    }

    /**
     * Applies the action to each rating in turn. An error stops the remaining ratings and the
     * later recalculation. The switch expression lists all five actions with no default, so adding
     * an enum constant requires a new case before this compiles.
     */
    private Mono<Void> applyBatchAction(List<ContentRating> ratings, RatingBatchAction action,
                                        String reviewedBy) {
        return Flux.fromIterable(ratings)
                .concatMap(rating -> switch (action) {
                    case DELETE -> client.delete(rating);
                    case APPROVE -> updateReviewForBatch(rating, ContentRating.ReviewStatus.APPROVED,
                            reviewedBy);
                    case REJECT -> updateReviewForBatch(rating, ContentRating.ReviewStatus.REJECTED,
                            reviewedBy);
                    case MARK_FEATURED -> updateFeaturedForBatch(rating, true);
                    case UNMARK_FEATURED -> updateFeaturedForBatch(rating, false);
                })
                .then();
    }

    /**
     * Ratings without text are skipped rather than failing as in reviewRating, so one of them does
     * not halt the batch. Unlike reviewRating, this path also sets updatedAt.
     */
    private Mono<ContentRating> updateReviewForBatch(ContentRating rating,
                                                     ContentRating.ReviewStatus status,
                                                     String reviewedBy) {
        if (!StringUtils.hasText(rating.getSpec().getComment())) {
            return Mono.empty();
        }
        rating.getSpec().setReviewStatus(status);
        rating.getSpec().setReviewedAt(Instant.now());
        rating.getSpec().setReviewedBy(reviewedBy);
        rating.getSpec().setUpdatedAt(Instant.now());
        return client.update(rating);
    }

    /**
     * Sets the flag and timestamp whatever the rating's text or review status.
     */
    private Mono<ContentRating> updateFeaturedForBatch(ContentRating rating, boolean featured) {
        rating.getSpec().setFeatured(featured);
        rating.getSpec().setUpdatedAt(Instant.now());
        return client.update(rating);
    }

    /**
     * distinct() relies on the record's value equality, so each item is recalculated once, in the
     * order it first appears.
     */
    private Mono<Void> recalculateTargets(List<ContentRating> ratings) {
        return Flux.fromIterable(ratings)
                .map(rating -> new RatingTarget(rating.getSpec().getContentType(),
                        rating.getSpec().getContentName()))
                .distinct()
                .concatMap(target -> recalculateStatistics(target.contentType(), target.contentName()))
                .then();
    }

    /**
     * Rebuilds statistics records that are missing any of the four review or featured counts and
     * leaves complete records alone. It runs on every ranking and overview call and recalculates
     * the records one at a time.
     */
    private Mono<Void> backfillLegacyStatistics() {
        return client.listAll(RatingStatistics.class, new ListOptions(), Sort.unsorted())
                .filter(statistics -> {
                    RatingStatistics.RatingStatisticsSpec spec = statistics.getSpec();
                    return spec.getApprovedCount() == null
                            || spec.getPendingCount() == null
                            || spec.getRejectedCount() == null
                            || spec.getFeaturedCount() == null;
                })
                .concatMap(statistics -> recalculateStatistics(statistics.getSpec().getContentType(),
                        statistics.getSpec().getContentName()))
                .then();
    }

    /**
     * Lets counts missing from older records be summed as zero.
     */
    private int valueOrZero(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * A null average adds nothing to the weighted sum.
     */
    private double valueOrZero(Double value) {
        return value == null ? 0 : value;
    }

    /**
     * Key for one content item; value equality lets distinct() collapse ratings of the same item
     * into one recalculation.
     */
    private record RatingTarget(String contentType, String contentName) {

    }
}
