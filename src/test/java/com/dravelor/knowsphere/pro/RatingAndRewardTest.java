/*
 * Tests Pro ratings and comment rewards on one host, started behind the licence check once for the
 * whole class. The first test expects 403 from every user and console route. Public routes must
 * answer 200 with zero or empty results. The rest call ContentRatingService and
 * CommentRewardService directly. Rating needs a purchase, so boughtColumn builds a category, a
 * post and a column and buys it before anyone rates. Rewards need a Halo comment from ProFixtures
 * and an order paid through pay. Tests share the host, its store and the feature config, so each
 * uses its own category, users and comment names.
 */
package com.dravelor.knowsphere.pro;

import static com.dravelor.knowsphere.pro.ProFixtures.block;
import static com.dravelor.knowsphere.pro.ProFixtures.category;
import static com.dravelor.knowsphere.pro.ProFixtures.comment;
import static com.dravelor.knowsphere.pro.ProFixtures.pay;
import static com.dravelor.knowsphere.pro.ProFixtures.post;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.pro.extension.CommentReward;
import com.dravelor.knowsphere.pro.extension.ContentRating;
import com.dravelor.knowsphere.pro.service.CommentRewardService;
import com.dravelor.knowsphere.pro.service.ContentRatingService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.server.ResponseStatusException;

/**
 * Ratings and comment rewards are Pro: the user and console routes refuse in base and the public
 * ones answer zeros; the jobs are tried at the services the routes call after the gate.
 */
class RatingAndRewardTest {

    /**
     * Base paths of the user-centre, console and public route groups; the tests append resource
     * paths to them.
     */
    private static final String UC = "/apis/uc.api.knowsphere.dravelor.com/v1alpha1";
    private static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1";
    private static final String PUBLIC = "/apis/api.knowsphere.dravelor.com/v1alpha1";

    /**
     * Shared by all tests, so data and feature config written by one test remain for the next.
     */
    private static PluginHost plugin;
    private static ContentRatingService ratings;
    private static CommentRewardService rewards;

    @BeforeAll
    static void start() {
        plugin = PluginHost.behindLicenceCheck();
        // Both services come from the host, so the tests reach them without the route gate.
        ratings = plugin.bean(ContentRatingService.class);
        rewards = plugin.bean(CommentRewardService.class);
    }

    @AfterAll
    static void stop() {
        plugin.close();
    }

    /** A paid column over a category with one post, bought by the given users. */
    static String boughtColumn(PluginHost plugin, String category, String... buyers) {
        // The category and its single post are named after the category argument, so each caller
        // must pass a fresh name to avoid clashes in the shared store.
        category(plugin.host.blockingClient(), category);
        post(plugin.host.blockingClient(), category + "-1", 1, category);
        // Each listed buyer buys the column, which is what later allows that buyer to rate it.
        String column = ColumnTest.createColumn(plugin, category, "6");
        for (String buyer : buyers) {
            ColumnTest.buy(plugin, buyer, "column", column);
        }
        return column;
    }

    private static int status(Throwable error) {
        // Casts the failure to ResponseStatusException and returns its HTTP code. Any other
        // exception type fails the test with a ClassCastException.
        return ((ResponseStatusException) error).getStatusCode().value();
    }

    @Test
    void ratingAndRewardRoutesRefuseInBaseAndPublicOnesAnswerZeros() {
        // One user sends each user-centre route and admin sends each console route, all expecting
        // 403 in base mode.
        var user = plugin.as("wes");
        user.post().uri(UC + "/ratings").bodyValue(Map.of("contentType", "column", "contentName", "x", "rating", 5))
            .exchange().expectStatus().isForbidden();
        user.get().uri(UC + "/ratings/-/my?contentType=column&contentName=x").exchange().expectStatus().isForbidden();
        user.delete().uri(UC + "/ratings/-/my?contentType=column&contentName=x").exchange().expectStatus().isForbidden();
        user.post().uri(UC + "/comment-rewards").bodyValue(Map.of("commentName", "c", "amount", 5))
            .exchange().expectStatus().isForbidden();
        user.get().uri(UC + "/comment-rewards/-/my").exchange().expectStatus().isForbidden();
        var admin = plugin.as("admin");
        for (String path : List.of("/ratings", "/ratings/-/ranking", "/ratings/-/overview", "/ratings/-/config",
            "/comment-rewards", "/comment-rewards/-/stats", "/comment-rewards/-/top-comments",
            "/comment-rewards/-/config")) {
            admin.get().uri(CONSOLE + path).exchange().expectStatus().isForbidden();
        }
        admin.delete().uri(CONSOLE + "/ratings/r1").exchange().expectStatus().isForbidden();

        // The public routes are called without signing in and still succeed in base mode,
        // answering zero totals or empty arrays.
        plugin.http.get().uri(PUBLIC + "/ratings/-/stats?contentType=column&contentName=x").exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.totalCount").isEqualTo(0);
        plugin.http.get().uri(PUBLIC + "/ratings/-/top").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.length()").isEqualTo(0);
        plugin.http.get().uri(PUBLIC + "/ratings/-/reviews?contentType=column&contentName=x").exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.total").isEqualTo(0);
        plugin.http.get().uri(PUBLIC + "/comment-rewards/c1/stats").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.totalCount").isEqualTo(0);
        // The batch stats route takes the comment names in a POST body and answers an empty array
        // for a comment with no rewards.
        plugin.http.post().uri(PUBLIC + "/comment-rewards/-/stats").bodyValue(Map.of("commentNames", List.of("c1")))
            .exchange().expectStatus().isOk().expectBody().jsonPath("$.length()").isEqualTo(0);
    }

    @Test
    void aBuyerRatesOnceAndUpdatesOnlyWhileUpdatesAreAllowed() {
        // Only xena bought this column; yann did not.
        String column = boughtColumn(plugin, "rate-up", "xena");
        var config = plugin.bean(FeatureConfigService.class);

        // The refusals carry distinct codes: 403 for a user who has not bought the column, 400 for
        // a rating of 6.
        assertThatThrownBy(() -> block(ratings.submitRating("yann", "column", column, 5, null)))
            .satisfies(e -> assertThat(status(e)).isEqualTo(403));
        assertThatThrownBy(() -> block(ratings.submitRating("xena", "column", column, 6, null)))
            .satisfies(e -> assertThat(status(e)).isEqualTo(400));
        // The comment is trimmed of surrounding spaces, and a new rating starts in review as
        // PENDING.
        var first = block(ratings.submitRating("xena", "column", column, 4, " 不错 "));
        assertThat(first.getSpec().getComment()).isEqualTo("不错");
        assertThat(first.getSpec().getReviewStatus()).isEqualTo(ContentRating.ReviewStatus.PENDING);
        // A second submission by the same user updates the existing rating, keeping its name,
        // instead of adding a new one.
        var second = block(ratings.submitRating("xena", "column", column, 2, null));
        assertThat(second.getMetadata().getName()).isEqualTo(first.getMetadata().getName());
        // The statistics count that rating once at its latest value: total 1 and average 2.0, not
        // (4 + 2) / 2 = 3.0.
        var stats = block(ratings.getStatistics("column", column)).getSpec();
        assertThat(stats.getTotalCount()).isEqualTo(1);
        assertThat(stats.getAverageRating()).isEqualTo(2.0);
        assertThat(stats.getPendingCount()).isZero();

        // With updates switched off in the shared config, a change answers 409. finally switches
        // updates back on even if the assertion fails, so later tests see the default.
        try {
            block(config.updateContentRatingConfig(new FeatureSettings.ContentRatingConfig(false)));
            assertThatThrownBy(() -> block(ratings.submitRating("xena", "column", column, 5, null)))
                .satisfies(e -> assertThat(status(e)).isEqualTo(409));
        } finally {
            block(config.updateContentRatingConfig(new FeatureSettings.ContentRatingConfig(true)));
        }

        // The refused update left the stored rating at 2; deleting it then drops the total back to
        // zero.
        assertThat(block(ratings.getUserRating("xena", "column", column)).getSpec().getRating()).isEqualTo(2);
        block(ratings.deleteUserRating("xena", "column", column));
        assertThat(block(ratings.getStatistics("column", column)).getSpec().getTotalCount()).isZero();
    }

    @Test
    void adminsReviewFeatureRankAndDeleteRatings() {
        // Three buyers rate the column 5, 3 and 4.
        String column = boughtColumn(plugin, "rate-admin", "abe", "bea", "cal");
        var a = block(ratings.submitRating("abe", "column", column, 5, "非常好"));
        var b = block(ratings.submitRating("bea", "column", column, 3, "一般"));
        var c = block(ratings.submitRating("cal", "column", column, 4, null));

        // Only a is approved and featured, so the public review list shows just its comment.
        block(ratings.reviewRating(a.getMetadata().getName(), ContentRating.ReviewStatus.APPROVED, "admin"));
        block(ratings.setFeatured(a.getMetadata().getName(), true));
        assertThat(block(ratings.listApprovedReviews("column", column, 1, 10)).getItems())
            .extracting(ContentRatingService.PublicRatingReview::comment).containsExactly("非常好");
        // b and c are rejected together in one batch call.
        block(ratings.batchUpdateRatings(List.of(b.getMetadata().getName(), c.getMetadata().getName()),
            ContentRatingService.RatingBatchAction.REJECT, "admin"));

        // The average covers all three ratings whatever their review state, (5 + 3 + 4) / 3 = 4.0,
        // whereas the approved rating alone would give 5.0.
        var stats = block(ratings.getStatistics("column", column)).getSpec();
        assertThat(stats.getAverageRating()).isEqualTo(4.0);
        assertThat(List.of(stats.getApprovedCount(), stats.getRejectedCount(), stats.getFeaturedCount()))
            .containsExactly(1, 1, 1);
        // A text filter matching b's comment finds only b.
        assertThat(block(ratings.listRatings(new ContentRatingService.ContentRatingQuery(
            "column", column, null, null, null, "一般", null, 1, 20))).getItems())
            .extracting(r -> r.getMetadata().getName()).containsExactly(b.getMetadata().getName());
        // Ranking and overview are checked loosely, with contains and at least 3, because other
        // tests in the class add ratings of their own.
        assertThat(block(ratings.listRanking(new ContentRatingService.RankingQuery("column", 3, 1, 10)))
            .getItems()).extracting(s -> s.getSpec().getContentName()).contains(column);
        assertThat(block(ratings.getManagementOverview()).totalRatings()).isGreaterThanOrEqualTo(3);

        // A single delete and a batch delete together remove all three ratings, leaving the total
        // at zero.
        block(ratings.deleteRating(c.getMetadata().getName()));
        block(ratings.batchDeleteRatings(List.of(a.getMetadata().getName(), b.getMetadata().getName())));
        assertThat(block(ratings.getStatistics("column", column)).getSpec().getTotalCount()).isZero();
    }

    @Test
    void aPaidRewardOnAnotherReadersCommentIsRecordedWithItsCommission() {
        // dan owns the comment, on a post in its own category, so eva is a different reader and
        // may reward it.
        var client = plugin.host.blockingClient();
        category(client, "reward");
        post(client, "reward-post", 1, "reward");
        comment(client, "reward-comment", "dan", "reward-post");
        // A config whose second value is 120 is refused with 400. The accepted config allows
        // amounts 1 and 5 with a second value of 10.
        assertThatThrownBy(() -> block(rewards.updateConfig(new CommentRewardService.RewardConfig(
            List.of(new BigDecimal("1")), new BigDecimal("120")))))
            .satisfies(e -> assertThat(status(e)).isEqualTo(400));
        block(rewards.updateConfig(new CommentRewardService.RewardConfig(
            List.of(new BigDecimal("1"), new BigDecimal("5")), new BigDecimal("10"))));

        // Order creation refuses, in turn, an amount outside the allowed list (3), a reward from
        // the comment's own owner, and a comment that does not exist (404).
        assertThatThrownBy(() -> block(rewards.createRewardOrder("eva", "reward-comment", new BigDecimal("3"))))
            .satisfies(e -> assertThat(status(e)).isEqualTo(400));
        assertThatThrownBy(() -> block(rewards.createRewardOrder("dan", "reward-comment", new BigDecimal("5"))))
            .satisfies(e -> assertThat(status(e)).isEqualTo(400));
        assertThatThrownBy(() -> block(rewards.createRewardOrder("eva", "no-such-comment", new BigDecimal("5"))))
            .satisfies(e -> assertThat(status(e)).isEqualTo(404));
        // 5.00 is accepted as the allowed 5, so amounts are matched by value, not by scale.
        var order = block(rewards.createRewardOrder("eva", "reward-comment", new BigDecimal("5.00")));
        assertThat(order.getSpec().getProductType()).isEqualTo("comment-reward");
        // The reward is recorded, and appears in the lists below, only after this payment
        // completes.
        pay(plugin, order.getSpec().getOrderNo());

        var reward = block(rewards.listMyRewards("eva", null, 1, 10)).getItems();
        assertThat(reward).hasSize(1);
        assertThat(reward.getFirst().commentOwner()).isEqualTo("dan");
        // Reads the stored CommentReward straight from the client to check amounts the user
        // listing does not expose here.
        CommentReward stored = client.list(CommentReward.class,
            r -> "reward-comment".equals(r.getSpec().getCommentName()), null).getFirst();
        // With the configured 10, the commission on 5.00 is 5.00 × 10 / 100 = 0.50, and dan nets
        // 5.00 − 0.50 = 4.50.
        assertThat(stored.getSpec().getCommissionAmount()).isEqualByComparingTo("0.50");
        assertThat(stored.getSpec().getNetAmount()).isEqualByComparingTo("4.50");
        // Per-comment statistics count one reward totalling 5, and the batch form returns one
        // entry for the one name asked.
        var stats = block(rewards.getRewardStatistics("reward-comment")).getSpec();
        assertThat(stats.getTotalCount()).isEqualTo(1);
        assertThat(stats.getTotalAmount()).isEqualByComparingTo("5");
        assertThat(block(rewards.batchGetRewardStatistics(List.of("reward-comment")).collectList()))
            .hasSize(1);

        assertThat(block(rewards.listRewards(new CommentRewardService.RewardQuery(
            null, "dan", null, null, null, 1, 20))).getTotal()).isEqualTo(1);
        // Page 0 with size 0 still returns the reward, so zero paging values do not produce an
        // empty page.
        assertThat(block(rewards.listMyRewards("eva", null, 0, 0)).getItems()).hasSize(1);
        assertThat(block(rewards.getTopRewardedComments(1, 10)).getItems())
            .extracting(s -> s.getSpec().getCommentName()).contains("reward-comment");
        // The overview's total commission equals this reward's 0.50, which holds only while no
        // other test in the class pays a reward.
        assertThat(block(rewards.getStatsOverview()).totalCommission()).isEqualByComparingTo("0.50");
    }
}
