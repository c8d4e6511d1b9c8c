/*
 * Tests the Pro paid Q&A feature against one plugin host, started behind the licence check once
 * for the whole class. The first test sends every user-centre and console route and expects 403
 * from each. The remaining tests drive PaidQaService directly through the question's life: create,
 * pay, answer, watch, accept, edit and close. Revenue, access and phase are checked after each
 * paid step. All tests share the host and its store, so each uses its own users and titles.
 * askAndPay is package-visible and takes the host as an argument.
 */
package com.dravelor.knowsphere.pro;

import static com.dravelor.knowsphere.pro.ProFixtures.block;
import static com.dravelor.knowsphere.pro.ProFixtures.pay;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.query.QuestionQuery;
import com.dravelor.knowsphere.pro.service.PaidQaService;
import com.dravelor.knowsphere.pro.vo.QuestionVo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

/**
 * Paid Q&A is Pro: its routes refuse in base, and the jobs are tried at the service the routes
 * call after the gate.
 */
class PaidQaTest {

    /**
     * Base paths of the user-centre and console route groups; the forbidden checks append
     * sub-paths such as "/-/my" or "/q1/accept".
     */
    private static final String UC = "/apis/uc.api.knowsphere.dravelor.com/v1alpha1/paid-qa-questions";
    private static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1/paid-qa-questions";

    /**
     * Set once in start and closed in stop, so questions, orders and rules written by one test
     * stay visible to the tests after it.
     */
    private static PluginHost plugin;
    /**
     * The service bean fetched from the host, which the tests call without going through any HTTP
     * route.
     */
    private static PaidQaService qa;

    @BeforeAll
    static void start() {
        // The host comes up in base mode, where the class comment says the Pro routes refuse, so
        // the workflow tests use the bean instead.
        plugin = PluginHost.behindLicenceCheck();
        qa = plugin.bean(PaidQaService.class);
    }

    @AfterAll
    static void stop() {
        // Closes the shared host only after every test in the class has run.
        plugin.close();
    }

    /**
     * Builds a QuestionQuery the way a route would, from a GET request whose query string is
     * params, for example "status=closed&asker=uwe" in the close test.
     */
    static QuestionQuery query(String params) {
        return new QuestionQuery(MockServerWebExchange.from(MockServerHttpRequest.get("/?" + params)));
    }

    /** The ask route's work: the question, its watch rule and its ask order, then the payment. */
    static Question askAndPay(PluginHost plugin, String asker, String title) {
        // Looks the service up on the host passed in rather than on the static field, so the
        // helper works with any host.
        var qa = plugin.bean(PaidQaService.class);
        // Price 10 with watching on and a watch price of 2; the question is not paid until its ask
        // order is.
        var question = block(qa.createQuestion(asker, new PaidQaService.CreateQuestionRequest(
            title, "问题内容", new BigDecimal("10"), true, new BigDecimal("2"))));
        // The ask order is built from the question object and must be charged the question price,
        // 10.
        var order = block(qa.createAskOrder(question, asker));
        assertThat(order.getSpec().getAmount()).isEqualByComparingTo("10");
        // pay waits until the order completes, so the re-read below sees the phase and revenue
        // that completion wrote.
        pay(plugin, order.getSpec().getOrderNo());
        // Re-fetched by name because the object returned by createQuestion was taken before the
        // payment.
        return block(qa.getQuestion(question.getMetadata().getName()));
    }

    /**
     * Creates a watch order and keeps only its number, for checks where only the refusal matters.
     */
    private static String watchOrderNo(String question, String user) {
        return block(qa.createWatchOrder(question, user)).getSpec().getOrderNo();
    }

    @Test
    void everyPaidQaRouteRefusesInBase() {
        // One ordinary user sends each user-centre route, then admin sends each console route.
        // Every one must answer 403, even for question q1, which no test creates, so the refusal
        // does not depend on the question existing.
        var user = plugin.as("quinn");
        user.post().uri(UC).bodyValue(Map.of("title", "t", "content", "c", "price", 5))
            .exchange().expectStatus().isForbidden();
        for (String path : List.of("/-/my", "/-/watchable", "/q1")) {
            user.get().uri(UC + path).exchange().expectStatus().isForbidden();
        }
        for (String path : List.of("/q1/accept", "/q1", "/q1/close")) {
            user.put().uri(UC + path).bodyValue(Map.of()).exchange().expectStatus().isForbidden();
        }
        user.post().uri(UC + "/q1/watch").exchange().expectStatus().isForbidden();
        var admin = plugin.as("admin");
        admin.get().uri(CONSOLE).exchange().expectStatus().isForbidden();
        admin.get().uri(CONSOLE + "/q1").exchange().expectStatus().isForbidden();
        admin.put().uri(CONSOLE + "/q1/answer").bodyValue(Map.of("answer", "a"))
            .exchange().expectStatus().isForbidden();
        admin.put().uri(CONSOLE + "/q1/status").bodyValue(Map.of("phase", "closed"))
            .exchange().expectStatus().isForbidden();
    }

    @Test
    void anAskedQuestionIsPaidAnsweredWatchedAndAccepted() {
        // After askAndPay the question is paid. The ask price of 10 is split into 2 for the
        // platform and 8 for the answerer, which sum back to 10.
        var question = askAndPay(plugin, "quinn", "如何设计缓存");
        String name = question.getMetadata().getName();
        assertThat(question.getStatus().getPhase()).isEqualTo("paid");
        assertThat(question.getStatus().getPlatformRevenue()).isEqualByComparingTo("2");
        assertThat(question.getStatus().getAnswererRevenue()).isEqualByComparingTo("8");
        // The asker's listing must contain the question rather than equal it, because other tests
        // in the class add questions too.
        assertThat(block(qa.listQuestionsByAsker("quinn", query("page=1&size=10"))).getItems())
            .extracting(q -> q.getMetadata().getName()).contains(name);

        // Before any answer exists, both a watch order and acceptance are refused with the same
        // not-answered message.
        assertThatThrownBy(() -> block(qa.createWatchOrder(name, "rita")))
            .hasMessageContaining("尚未回答");
        assertThatThrownBy(() -> block(qa.acceptAnswer(name, "quinn"))).hasMessageContaining("尚未回答");
        // Recording the answer is what makes the question show up in the watchable listing just
        // below.
        block(qa.answerQuestion(name, new PaidQaService.AnswerQuestionRequest("用分层缓存", "admin")));
        assertThat(block(qa.listWatchableQuestions(query("page=1&size=10"))).getItems())
            .extracting(q -> q.getMetadata().getName()).contains(name);
        // An endTime long past leaves out the question answered moments ago, so the watchable
        // listing really filters by time.
        assertThat(block(qa.listWatchableQuestions(query("page=1&size=10&endTime=2000-01-01T00:00:00Z"))).getItems())
            .isEmpty();

        // Without access the detail leaves the answer out; a paid watch grants it.
        assertThat(block(qa.hasAccess("rita", name))).isFalse();
        // The watch order is charged the watch price set at creation, 2, not the ask price of 10.
        var watchOrder = block(qa.createWatchOrder(name, "rita"));
        assertThat(watchOrder.getSpec().getAmount()).isEqualByComparingTo("2");
        // Access for rita appears only after this payment completes, as the next assertion
        // confirms.
        pay(plugin, watchOrder.getSpec().getOrderNo());
        assertThat(block(qa.hasAccess("rita", name))).isTrue();
        var watched = block(qa.getQuestion(name));
        // The view built with the flag true carries the stored answer for a user who now holds
        // access.
        assertThat(QuestionVo.from(watched, true).getAnswer()).isEqualTo("用分层缓存");
        assertThat(watched.getStatus().getWatchCount()).isEqualTo(1);
        // Total revenue adds the ask and watch payments, 10 + 2 = 12, with exactly one watch
        // counted.
        assertThat(watched.getStatus().getTotalRevenue()).isEqualByComparingTo("12");
        // A second watch order by a user who already has access is refused.
        assertThatThrownBy(() -> block(qa.createWatchOrder(name, "rita"))).hasMessageContaining("已获得");

        // Only the asker may accept: rita holds access but is refused, then quinn moves the
        // question to accepted.
        assertThatThrownBy(() -> block(qa.acceptAnswer(name, "rita"))).hasMessageContaining("提问者");
        assertThat(block(qa.acceptAnswer(name, "quinn")).getStatus().getPhase()).isEqualTo("accepted");
        // Once the answer is accepted, the asker can no longer close the question.
        assertThatThrownBy(() -> block(qa.closeMyQuestion(name, "quinn"))).hasMessageContaining("采纳");
    }

    @Test
    void aQuestionAskedWithWatchingOffIsPaid() {
        // Watching off with a null watch price must still be accepted, and its ask order must pay
        // through to the paid phase.
        var question = block(qa.createQuestion("vera", new PaidQaService.CreateQuestionRequest(
            "只问不围观", "内容", new BigDecimal("6"), false, null)));

        pay(plugin, block(qa.createAskOrder(question, "vera")).getSpec().getOrderNo());

        assertThat(block(qa.getQuestion(question.getMetadata().getName())).getStatus().getPhase()).isEqualTo("paid");
    }

    @Test
    void editingKeepsTheWatchRuleInStepWithTheQuestion() {
        // Created with watching off, so no access rule exists for the question yet.
        var question = block(qa.createQuestion("sara", new PaidQaService.CreateQuestionRequest(
            "不许围观的问题", "内容", new BigDecimal("8"), false, null)));
        String name = question.getMetadata().getName();
        assertThat(rule(name)).isNull();

        // An edit by anyone other than the asker is refused, even one that only changes the title.
        assertThatThrownBy(() -> block(qa.updateQuestion(name, "rita",
            new PaidQaService.UpdateQuestionRequest("改", null, null, null, null))))
            .hasMessageContaining("提问者");
        // Turning watching on at price 3 brings the rule into being. The next edit changes the
        // title and moves the watch price to 4.
        block(qa.updateQuestion(name, "sara",
            new PaidQaService.UpdateQuestionRequest(null, null, null, true, new BigDecimal("3"))));
        block(qa.updateQuestion(name, "sara",
            new PaidQaService.UpdateQuestionRequest("改过的标题", null, null, null, new BigDecimal("4"))));
        // The rule's first unlock method carries the latest watch price, 4, not the 3 set first.
        assertThat(rule(name).getSpec().getUnlockMethods().getFirst().getPrice()).isEqualByComparingTo("4");

        block(qa.answerQuestion(name, new PaidQaService.AnswerQuestionRequest("答案", "admin")));
        // A watch order placed after the answer is charged 4, taken from the edited question.
        assertThat(block(qa.createWatchOrder(name, "tom")).getSpec().getAmount()).isEqualByComparingTo("4");
        // After the answer, the asker's edits are refused.
        assertThatThrownBy(() -> block(qa.updateQuestion(name, "sara",
            new PaidQaService.UpdateQuestionRequest("再改", null, null, null, null))))
            .hasMessageContaining("不允许编辑");
    }

    @Test
    void switchingWatchingOffStopsWatchOrders() {
        // Watching is on but no watch price is given; the assertion below shows it then takes the
        // ask price, 8.
        var question = block(qa.createQuestion("sara", new PaidQaService.CreateQuestionRequest(
            "先允许后关闭", "内容", new BigDecimal("8"), true, null)));
        String name = question.getMetadata().getName();
        assertThat(question.getSpec().getWatchPrice()).isEqualByComparingTo("8");

        block(qa.updateQuestion(name, "sara",
            new PaidQaService.UpdateQuestionRequest(null, null, null, false, null)));

        // Switching watching off keeps the rule but disables it. After an answer, a watch order is
        // refused as not supported.
        assertThat(rule(name).getSpec().getEnabled()).isFalse();
        block(qa.answerQuestion(name, new PaidQaService.AnswerQuestionRequest("答案", "admin")));
        assertThatThrownBy(() -> watchOrderNo(name, "tom")).hasMessageContaining("不支持围观");
    }

    @Test
    void questionsAreClosedByTheAskerOrTheAdmin() {
        // Both questions belong to uwe: the asker closes one, the admin closes the other with a
        // reason. The closed listing for uwe therefore counts exactly 2.
        var mine = block(qa.createQuestion("uwe", new PaidQaService.CreateQuestionRequest(
            "我要关闭", "内容", new BigDecimal("1"), true, null)));
        assertThat(block(qa.closeMyQuestion(mine.getMetadata().getName(), "uwe")).getStatus().getPhase())
            .isEqualTo("closed");
        // Closing a question that is already closed is refused rather than ignored.
        assertThatThrownBy(() -> block(qa.closeMyQuestion(mine.getMetadata().getName(), "uwe")))
            .hasMessageContaining("已关闭");

        var other = block(qa.createQuestion("uwe", new PaidQaService.CreateQuestionRequest(
            "管理员关闭", "内容", new BigDecimal("1"), true, null)));
        assertThat(block(qa.closeQuestion(other.getMetadata().getName(), "违规")).getStatus().getPhase())
            .isEqualTo("closed");
        // The count is exact, so no other test in this class may leave a closed question asked by
        // uwe.
        assertThat(block(qa.listQuestions(query("status=closed&asker=uwe"))).getTotal()).isEqualTo(2);
    }

    /**
     * Lists all access rules with a filter on target type "question" and this question's name.
     * Returns the first match, or null when watching has never been turned on for it.
     */
    private static AccessRule rule(String question) {
        return plugin.host.blockingClient().list(AccessRule.class,
            r -> "question".equals(r.getSpec().getTargetType()) && question.equals(r.getSpec().getTargetName()),
            null).stream().findFirst().orElse(null);
    }
}
