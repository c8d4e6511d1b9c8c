/*
 * Drives one run through a plugin host behind the licence check: an admin builds a paid drip
 * column, a buyer reads it under the progress policy, a paid question is asked, answered and
 * watched, a rating and a comment reward are recorded, and a guest comments past the captcha to
 * open a comment-gated post. Where a route is refused in base, the test checks that refusal and
 * then calls the bean the route reaches through plugin.bean, unwrapping each Mono with block.
 * Later stages reuse the column name, the users nina and oscar and the comment journey-comment, so
 * the stages must run in this order.
 */
package com.dravelor.knowsphere.pro;

import static com.dravelor.knowsphere.pro.ProFixtures.await;
import static com.dravelor.knowsphere.pro.ProFixtures.block;
import static com.dravelor.knowsphere.pro.ProFixtures.category;
import static com.dravelor.knowsphere.pro.ProFixtures.comment;
import static com.dravelor.knowsphere.pro.ProFixtures.pay;
import static com.dravelor.knowsphere.pro.ProFixtures.post;
import static org.assertj.core.api.Assertions.assertThat;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.UserDripState;
import com.dravelor.knowsphere.pro.service.ColumnProgressPolicy;
import com.dravelor.knowsphere.pro.service.ColumnService;
import com.dravelor.knowsphere.pro.service.CommentRewardService;
import com.dravelor.knowsphere.pro.service.ContentRatingService;
import com.dravelor.knowsphere.pro.service.PaidQaService;
import com.dravelor.knowsphere.pro.vo.ChapterVo;
import com.dravelor.knowsphere.pro.vo.QuestionVo;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import reactor.test.StepVerifier;

/**
 * Columns, paid Q&A, ratings and comments, tried as new users would on the served plugin behind the licence check.
 * Drip, paid Q&A, ratings and rewards are Pro: their routes refuse in base, so those steps are
 * taken at the services the routes call after the gate.
 */
class ColumnQaRatingCommentJourneyTest {

    /**
     * Prefix of the routes called as a named user through plugin.as; PUBLIC below is called
     * through the anonymous plugin.http client.
     */
    private static final String UC = "/apis/uc.api.knowsphere.dravelor.com/v1alpha1";
    private static final String PUBLIC = "/apis/api.knowsphere.dravelor.com/v1alpha1";

    @Test
    void columnsQuestionsRatingsRewardsAndTheCommentCaptcha() {
        // try-with-resources closes the host even when an assertion fails part way through.
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var client = plugin.host.blockingClient();

            // An admin makes a paid column over a category with three posts.
            category(client, "journey");
            post(client, "journey-1", 1, "journey");
            post(client, "journey-2", 2, "journey");
            post(client, "journey-3", 3, "journey");
            // createColumn returns only after the reconciler's first pass has annotated the
            // column, so the drip update below does not race that pass.
            String column = ColumnTest.createColumn(plugin, "journey", "29.90");
            // Behind the gate the admin switches drip release on (the console update's service).
            var drip = new Column.DripRule();
            drip.setMode("interval");
            drip.setIntervalDays(1);
            drip.setNotifyOnUnlock(true);
            var columns = plugin.bean(ColumnService.class);
            // All but the last two request fields are null; the final true and drip carry the
            // switch and the interval rule, which the console create could not set because base
            // drops the drip fields.
            block(columns.updateColumn(column, new ColumnService.ColumnCreateRequest(null, null, null, null,
                null, null, null, null, null, null, null, null, null, true, drip)));

            // A user buys it; the completed order starts her drip release.
            ColumnTest.buy(plugin, "nina", "column", column);
            // totalCount is 3, one per post in the category, even though drip leaves only one of
            // them open.
            plugin.as("nina").get().uri(UC + "/columns/-/purchased").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.items[0].name").isEqualTo(column)
                .jsonPath("$.items[0].totalCount").isEqualTo(3);
            // The drip state is not there yet when the payment returns, so the test polls until it
            // exists and then reads it once.
            await(() -> block(columns.getUserDripState("nina", column)) != null);
            UserDripState state = block(columns.getUserDripState("nina", column));
            // With no free chapter count set, only the first chapter is open at purchase.
            assertThat(state.getSpec().getUnlockedChapterNames()).containsExactly("journey-1");

            // Progress and drip status, behind the gate.
            plugin.as("nina").get().uri(UC + "/columns/" + column + "/drip-status").exchange()
                .expectStatus().isForbidden();
            var policy = plugin.bean(ColumnProgressPolicy.class);
            // Chapter one is readable, so the policy's Mono completes empty rather than erroring.
            StepVerifier.create(policy.requireReadableChapter("nina", column, "journey-1")).verifyComplete();
            // One of three chapters read is expected to give 33 percent.
            assertThat(block(columns.updateProgress("nina", column, "journey-1")).calculateProgressPercent())
                .isEqualTo(33);
            // Chapter two is still a day away from unlocking, so the policy fails with a
            // Violation.
            StepVerifier.create(policy.requireReadableChapter("nina", column, "journey-2"))
                .expectError(ColumnProgressPolicy.Violation.class).verify();
            // Statuses follow chapter order: the first chapter is unlocked and the other two are
            // locked.
            List<ChapterVo> chapters = block(columns.listChaptersWithDrip(column, "nina").collectList());
            assertThat(chapters).extracting(ChapterVo::dripStatus).containsExactly("unlocked", "locked", "locked");
            // Chapter two opens one intervalDays after the anchor, so anchor plus 1 day; chapter
            // three would be anchor plus 2.
            assertThat(chapters.get(1).unlockTime())
                .isEqualTo(state.getSpec().getSubscriptionAnchor().plus(Duration.ofDays(1)));

            // A user asks a paid question, it is answered, a second user watches it and reads
            // the answer.
            plugin.as("nina").post().uri(UC + "/paid-qa-questions")
                .bodyValue(Map.of("title", "t", "content", "c", "price", 10)).exchange().expectStatus().isForbidden();
            // The ask route refuses in base, so PaidQaTest.askAndPay creates and pays the question
            // and the service answers it directly.
            var qa = plugin.bean(PaidQaService.class);
            String question = PaidQaTest.askAndPay(plugin, "nina", "专栏第三章怎么读").getMetadata().getName();
            block(qa.answerQuestion(question, new PaidQaService.AnswerQuestionRequest("先读第二章", "admin")));
            // oscar neither asked nor paid, so he has no access until his watch order is paid;
            // paying that order number is the step that grants it.
            assertThat(block(qa.hasAccess("oscar", question))).isFalse();
            pay(plugin, block(qa.createWatchOrder(question, "oscar")).getSpec().getOrderNo());
            assertThat(block(qa.hasAccess("oscar", question))).isTrue();
            // Built with true as its second argument, the view exposes the stored answer text.
            assertThat(QuestionVo.from(block(qa.getQuestion(question)), true).getAnswer()).isEqualTo("先读第二章");

            // Ratings and a comment reward are recorded and their statistics answer.
            var ratings = plugin.bean(ContentRatingService.class);
            // A single five-star rating from nina gives an average of 5.0 over a count of 1.
            block(ratings.submitRating("nina", "column", column, 5, "值得一读"));
            var ratingStats = block(ratings.getStatistics("column", column)).getSpec();
            assertThat(ratingStats.getAverageRating()).isEqualTo(5.0);
            assertThat(ratingStats.getTotalCount()).isEqualTo(1);
            // The anonymous public stats route is expected to report totalCount 0 for this column
            // even though the service has recorded one rating.
            plugin.http.get().uri(PUBLIC + "/ratings/-/stats?contentType=column&contentName=" + column)
                .exchange().expectBody().jsonPath("$.totalCount").isEqualTo(0);

            // The comment by oscar on the first chapter is the one nina rewards below; its name
            // links the two steps.
            comment(client, "journey-comment", "oscar", "journey-1");
            var rewards = plugin.bean(CommentRewardService.class);
            // The presets are 2 and 5, with a further value of 10; the reward of 2 below uses one
            // of the presets.
            block(rewards.updateConfig(new CommentRewardService.RewardConfig(
                List.of(new BigDecimal("2"), new BigDecimal("5")), new BigDecimal("10"))));
            // The reward counts only once its order is paid, which is why the order number goes
            // straight to pay.
            pay(plugin, block(rewards.createRewardOrder("nina", "journey-comment", new BigDecimal("2")))
                .getSpec().getOrderNo());
            var rewardStats = block(rewards.getRewardStatistics("journey-comment")).getSpec();
            assertThat(rewardStats.getTotalCount()).isEqualTo(1);
            assertThat(rewardStats.getTotalAmount()).isEqualByComparingTo("2");
            // The commission on the single reward of 2 is expected to be 0.20, a tenth of it.
            assertThat(block(rewards.getStatsOverview()).totalCommission()).isEqualByComparingTo("0.20");

            // On a post that a comment unlocks, an anonymous comment without a captcha is refused;
            // with it, it is created and listed, and the guest's e-mail, sent as the paywall's
            // comment form sends it, opens the post.
            post(client, "journey-guest", 4);
            // The admin creates the access rule through the base extension route, targeting this
            // post with a single comment unlock method.
            plugin.as("admin").post().uri("/apis/knowsphere.dravelor.com/v1alpha1/accessrules")
                .bodyValue(Map.of("metadata", Map.of("name", "rule-journey-guest"), "spec", Map.of("targetType",
                    "post", "targetName", "journey-guest", "enabled", true,
                    "unlockMethods", List.of(Map.of("type", "comment")))))
                .exchange().expectStatus().isOk();
            // With this set, the comment below sent without a captcha is refused with 403, and the
            // refusal carries a captcha image in its body.
            CommentWidgetAndCaptchaTest.anonymousCaptcha(plugin, true);
            plugin.http.post().uri(CommentWidgetAndCaptchaTest.HALO_COMMENTS)
                .bodyValue(CommentWidgetAndCaptchaTest.commentRequest("journey-guest"))
                .exchange().expectStatus().isForbidden()
                .expectBody().jsonPath("$.captcha.imageBase64").isNotEmpty();
            // The retry sends the captcha id as the ks-comment-captcha cookie and its code as the
            // X-Captcha-Code header, and it is expected to be created already approved.
            var captcha = CommentWidgetAndCaptchaTest.captcha(plugin);
            plugin.http.post().uri(CommentWidgetAndCaptchaTest.HALO_COMMENTS)
                .cookie("ks-comment-captcha", captcha.id()).header("X-Captcha-Code", captcha.code())
                .bodyValue(CommentWidgetAndCaptchaTest.commentRequest("journey-guest"))
                .exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.spec.approved").isEqualTo(true);
            // Listing one page of 20 of the post's comments finds only the guest comment, owned by
            // the guest's e-mail, with no next page.
            plugin.http.get().uri(CommentWidgetAndCaptchaTest.HALO_COMMENTS
                    + "?group=content.halo.run&version=v1alpha1&kind=Post&name=journey-guest&page=1&size=20")
                .exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.items.length()").isEqualTo(1)
                .jsonPath("$.items[0].spec.owner.name").isEqualTo("guest@example.com")
                .jsonPath("$.hasNext").isEqualTo(false);
            // The comment-session route answers 204 and sets a cookie; the first cookie in the
            // response is taken as the session.
            var cookie = plugin.http.post().uri(PUBLIC + "/access/-/comment-session")
                .bodyValue(Map.of("type", "post", "name", "journey-guest", "email", "guest@example.com"))
                .exchange().expectStatus().isNoContent()
                .returnResult(Void.class).getResponseCookies().toSingleValueMap().values().iterator().next();
            // The same check fails without the cookie and passes with it, so the cookie alone
            // carries the unlock.
            String check = PUBLIC + "/access/-/check?type=post&name=journey-guest";
            plugin.http.get().uri(check).exchange().expectBody().jsonPath("$.hasAccess").isEqualTo(false);
            // mutate builds a client that sends the session cookie by default, leaving plugin.http
            // itself unchanged.
            plugin.http.mutate().defaultCookie(cookie.getName(), cookie.getValue()).build().get().uri(check)
                .exchange().expectBody().jsonPath("$.hasAccess").isEqualTo(true);
        }
    }
}
