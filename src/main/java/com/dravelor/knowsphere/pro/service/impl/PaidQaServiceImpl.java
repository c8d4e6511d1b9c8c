/*
 * Manages paid questions as Halo extensions through a reactive client. A question is created in
 * pending_payment and moves to paid when its asker's order is settled, then to answered, accepted
 * or closed, while other users pay to watch answered ones. Ask and watch orders are reused when
 * the same user already has a pending order for the question. Settled orders come back through
 * markPaidByOrder, which splits each amount into platform and answerer revenue at the configured
 * rate. An access rule keyed by target type "question" and the question name carries the watch
 * price and follows the question's watch settings.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.OrderService;
import com.dravelor.knowsphere.core.vo.CreateOrderRequest;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.query.QuestionQuery;
import com.dravelor.knowsphere.pro.service.PaidQaService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 付费问答业务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PaidQaServiceImpl implements PaidQaService {

    /**
     * Platform share as a percentage, so 20 means 20 percent. It is used when no paid-QA config is
     * returned or when the rate passed to normalizeRate is null.
     */
    private static final BigDecimal DEFAULT_PLATFORM_RATE = BigDecimal.valueOf(20);
    /**
     * Produces the 14-digit local timestamp that forms the middle of every order number built by
     * generateOrderNo.
     */
    private static final DateTimeFormatter ORDER_NO_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Question, AccessRule and ask-order Order extensions are read and written directly through
     * this client. Only watch orders go through orderService.
     */
    private final ReactiveExtensionClient client;
    private final OrderService orderService;
    private final AccessService accessService;
    /**
     * Supplies the platform rate that decides how each payment is split in applyRevenue.
     */
    private final FeatureConfigService featureConfigService;

    @Override
    public Mono<Question> createQuestion(String username, CreateQuestionRequest request) {
        // All validation happens before anything is persisted, so a rejected request leaves
        // neither a question nor an access rule behind.
        if (!StringUtils.hasText(request.title())) {
            return Mono.error(new IllegalArgumentException("问题标题不能为空"));
        }
        if (!StringUtils.hasText(request.content())) {
            return Mono.error(new IllegalArgumentException("问题内容不能为空"));
        }
        // The price must be strictly positive: null, zero and negative prices are all rejected.
        if (request.price() == null || request.price().compareTo(BigDecimal.ZERO) <= 0) {
            return Mono.error(new IllegalArgumentException("价格必须大于 0"));
        }

        // A null allowWatch counts as true, so watching stays on unless the request explicitly
        // turns it off.
        boolean allowWatch = request.allowWatch() == null || request.allowWatch();
        BigDecimal watchPrice = request.watchPrice();
        // Example: price 10 with watchPrice null or 0 gives a watch price of 10. With allowWatch
        // false, any watch price in the request is dropped.
        if (allowWatch) {
            if (watchPrice == null || watchPrice.compareTo(BigDecimal.ZERO) <= 0) {
                watchPrice = request.price();
            }
        } else {
            watchPrice = null;
        }

        // 创建问题
        Question question = new Question();
        question.setMetadata(new Metadata());
        // The server appends a unique suffix to this prefix, so the final name exists only after
        // create. That is why the access rule is built from the created object.
        question.getMetadata().setGenerateName("question-");

        Question.QuestionSpec spec = new Question.QuestionSpec();
        spec.setTitle(request.title());
        spec.setContent(request.content());
        spec.setPrice(request.price());
        spec.setWatchPrice(watchPrice);
        spec.setAllowWatch(allowWatch);
        spec.setAsker(username);
        // askedAt, not the creation timestamp, is the value that matchTimeRange filters on.
        spec.setAskedAt(java.time.Instant.now());
        question.setSpec(spec);

        Question.QuestionStatus status = new Question.QuestionStatus();
        // New questions start unpaid, and markPaidByOrder only advances a question from exactly
        // this phase.
        status.setPhase("pending_payment");
        // Counters start at explicit zeros, so later revenue and watch updates add to real values.
        status.setWatchCount(0);
        status.setTotalRevenue(BigDecimal.ZERO);
        status.setPlatformRevenue(BigDecimal.ZERO);
        status.setAnswererRevenue(BigDecimal.ZERO);
        question.setStatus(status);

        return client.create(question)
                .flatMap(created -> {
                    // The rule can only be made once the generated name is known. If rule creation
                    // fails, the returned Mono errors even though the question is already stored.
                    if (Boolean.TRUE.equals(created.getSpec().getAllowWatch())) {
                        return createOrUpdateQuestionAccessRule(created, created.getSpec().getWatchPrice())
                                .thenReturn(created);
                    }
                    return Mono.just(created);
                });
    }

    @Override
    public Mono<Question> answerQuestion(String name, AnswerQuestionRequest request) {
        if (!StringUtils.hasText(request.answer())) {
            return Mono.error(new IllegalArgumentException("回答内容不能为空"));
        }

        // Any existing question moves to answered whatever its current phase. The answerer is
        // replaced only when the request names one.
        return client.fetch(Question.class, name)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("问题不存在: " + name)))
                .flatMap(question -> {
                    Question.QuestionSpec spec = question.getSpec();
                    spec.setAnswer(request.answer());
                    if (StringUtils.hasText(request.answerer())) {
                        spec.setAnswerer(request.answerer());
                    }

                    // getStatusOrDefault covers a question stored without a status. Setting the
                    // status back ensures the defaulted object is the one saved.
                    Question.QuestionStatus status = question.getStatusOrDefault();
                    status.setPhase("answered");
                    status.setAnsweredAt(java.time.Instant.now());
                    question.setStatus(status);

                    return client.update(question);
                });
    }

    @Override
    public Mono<Question> acceptAnswer(String name, String username) {
        return client.fetch(Question.class, name)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("问题不存在: " + name)))
                .flatMap(question -> {
                    // The asker check runs first, so a non-asker gets the ownership error even on
                    // an unanswered question. Accepting twice fails because the phase is then
                    // accepted, not answered.
                    if (!username.equals(question.getSpec().getAsker())) {
                        return Mono.error(new IllegalStateException("只有提问者可以采纳回答"));
                    }
                    if (!"answered".equals(question.getStatusOrDefault().getPhase())) {
                        return Mono.error(new IllegalStateException("问题尚未回答，无法采纳"));
                    }

                    Question.QuestionStatus status = question.getStatusOrDefault();
                    status.setPhase("accepted");
                    status.setAcceptedAt(java.time.Instant.now());
                    question.setStatus(status);

                    return client.update(question);
                });
    }

    @Override
    public Mono<Question> closeQuestion(String name, String reason) {
        // Unlike closeMyQuestion, this applies no ownership or phase check and closes a question
        // from any phase.
        return client.fetch(Question.class, name)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("问题不存在: " + name)))
                .flatMap(question -> {
                    Question.QuestionStatus status = question.getStatusOrDefault();
                    status.setPhase("closed");
                    question.setStatus(status);
                    return client.update(question);
                });
    }

    @Override
    public Mono<Question> markPaidByOrder(Order order) {
        // A missing order or spec completes empty instead of erroring, so the caller simply
        // receives no question.
        if (order == null || order.getSpec() == null) {
            return Mono.empty();
        }
        String questionName = order.getSpec().getProductId();
        String username = order.getSpec().getUsername();
        // paidAmount wins over amount. If both are null, applyRevenue adds nothing, but the phase
        // still changes.
        BigDecimal amount = order.getSpec().getPaidAmount() != null
                ? order.getSpec().getPaidAmount()
                : order.getSpec().getAmount();

        // There is no switchIfEmpty here, so an order for an unknown question name completes
        // empty.
        return client.fetch(Question.class, questionName)
                .flatMap(question -> {
                    if (question.getSpec() == null) {
                        return Mono.just(question);
                    }
                    // The order's user decides the path. The asker's order pays for the question,
                    // and any other user's order counts as one watch payment.
                    if (username.equals(question.getSpec().getAsker())) {
                        // A repeated notification for a question that is no longer pending_payment
                        // returns it unchanged, so the asker's payment is never counted twice.
                        if (!"pending_payment".equals(question.getStatusOrDefault().getPhase())) {
                            return Mono.just(question);
                        }
                        return getPlatformRate()
                                .flatMap(rate -> {
                                    Question.QuestionStatus status = question.getStatusOrDefault();
                                    status.setPhase("paid");
                                    status.setPaidAt(java.time.Instant.now());
                                    applyRevenue(status, amount, rate);
                                    question.setStatus(status);
                                    return client.update(question);
                                });
                    }
                    // The question is fetched again by name inside recordWatchPayment rather than
                    // reusing the instance already loaded.
                    return recordWatchPayment(questionName, amount);
                });
    }

    @Override
    public Mono<Question> recordWatchPayment(String questionName, BigDecimal amount) {
        // Every call adds one watcher and the full amount, whatever the question's phase. A
        // missing question is an error here, not an empty result.
        return client.fetch(Question.class, questionName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("问题不存在: " + questionName)))
                .flatMap(question -> getPlatformRate()
                        .flatMap(rate -> {
                    Question.QuestionStatus status = question.getStatusOrDefault();
                    // A null count is treated as 0, so the first recorded watch sets it to 1.
                    Integer count = status.getWatchCount() != null ? status.getWatchCount() : 0;
                    status.setWatchCount(count + 1);

                    // Example: with totals at zero, a watch payment of 5 at rate 20 leaves total
                    // 5, platform 1.0000 and answerer 4.0000.
                    applyRevenue(status, amount, rate);
                            question.setStatus(status);
                            return client.update(question);
                        }));
    }

    @Override
    public Mono<Order> createAskOrder(Question question, String username) {
        // A question without metadata or spec is reported as not existing rather than failing
        // later on its name or price.
        if (question == null || question.getMetadata() == null || question.getSpec() == null) {
            return Mono.error(new IllegalArgumentException("问题不存在"));
        }
        // The user's pending order for this question is reused, so repeated requests do not pile
        // up orders. Because of the defer, a new order is built only when none is found.
        return findPendingOrder(question.getMetadata().getName(), username)
                .switchIfEmpty(Mono.defer(() -> createQuestionOrder(question, username,
                        question.getSpec().getPrice())));
    }

    @Override
    public Mono<Order> createWatchOrder(String questionName, String username) {
        return client.fetch(Question.class, questionName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("问题不存在: " + questionName)))
                .flatMap(question -> {
                    // Watching needs both allowWatch true and a phase of answered or accepted.
                    // Paid or pending questions cannot be watched yet.
                    if (!Boolean.TRUE.equals(question.getSpec().getAllowWatch())) {
                        return Mono.error(new IllegalStateException("该问题不支持围观"));
                    }
                    if (!"answered".equals(question.getStatusOrDefault().getPhase())
                            && !"accepted".equals(question.getStatusOrDefault().getPhase())) {
                        return Mono.error(new IllegalStateException("问题尚未回答，无法围观"));
                    }

                    // The asker, the answerer and anyone already granted access get an error
                    // instead of a new order.
                    return hasAccess(username, questionName)
                            .flatMap(has -> {
                                if (has) {
                                    return Mono.error(new IllegalStateException("已获得围观权限"));
                                }

                                return findPendingOrder(questionName, username)
                                        .switchIfEmpty(Mono.defer(() -> {
                                            // Unlike ask orders, the watch order is created
                                            // through orderService with only the product type, id
                                            // and title set on the request.
                                            CreateOrderRequest request = new CreateOrderRequest();
                                            request.setProductType("question");
                                            request.setProductId(question.getMetadata().getName());
                                            request.setProductTitle(question.getSpec().getTitle());
                                            return orderService.createOrder(request, username);
                                        }));
                            });
                });
    }

    @Override
    public Mono<ListResult<Question>> listQuestions(QuestionQuery query) {
        // A null query falls back to empty options, which list every question.
        ListOptions options = query != null ? query.toListOptions() : ListOptions.builder().build();
        return listQuestionsInternal(options, query);
    }

    @Override
    public Mono<ListResult<Question>> listQuestionsByAsker(String username, QuestionQuery query) {
        // The asker condition is ANDed onto whatever filters the query already builds.
        ListOptions.ListOptionsBuilder builder = ListOptions.builder(query != null ? query.toListOptions() : ListOptions.builder().build())
                .andQuery(Queries.equal("spec.asker", username));
        return listQuestionsInternal(builder.build(), query);
    }

    @Override
    public Mono<ListResult<Question>> listWatchableQuestions(QuestionQuery query) {
        // The phase filter runs in the store. allowWatch and the time range are checked in memory
        // afterwards, so every match is loaded before pagination.
        ListOptions.ListOptionsBuilder builder = ListOptions.builder(query != null ? query.toListOptions() : ListOptions.builder().build())
                .andQuery(Queries.or(
                        Queries.equal("status.phase", "answered"),
                        Queries.equal("status.phase", "accepted")
                ));
        Instant startTime = query != null ? query.getStartTime() : null;
        Instant endTime = query != null ? query.getEndTime() : null;

        // Sorted newest first by creation timestamp, and the order survives into the in-memory
        // page.
        return client.listAll(Question.class, builder.build(), Sort.by(Sort.Order.desc("metadata.creationTimestamp")))
                .filter(question -> question.getSpec() != null
                        && Boolean.TRUE.equals(question.getSpec().getAllowWatch()))
                .filter(question -> startTime == null && endTime == null
                        || matchTimeRange(question, startTime, endTime))
                .collectList()
                .map(list -> paginate(list, query != null ? query.getPage() : 0, query != null ? query.getSize() : 20));
    }

    @Override
    public Mono<Question> getQuestion(String name) {
        // Completes empty for an unknown name rather than erroring.
        return client.fetch(Question.class, name);
    }

    @Override
    public Mono<Boolean> hasAccess(String username, String questionName) {
        // An unknown question yields false through defaultIfEmpty. The asker and answerer
        // short-circuit to true without asking accessService.
        return client.fetch(Question.class, questionName)
                .map(question -> {
                    Question.QuestionSpec spec = question.getSpec();
                    if (spec == null) {
                        return false;
                    }
                    return username.equals(spec.getAsker()) || username.equals(spec.getAnswerer());
                })
                .flatMap(isOwner -> {
                    if (isOwner) {
                        return Mono.just(true);
                    }
                    return accessService.hasAccess(username, "question", questionName);
                })
                .defaultIfEmpty(false);
    }

    @Override
    public Mono<Question> updateQuestion(String name, String username, UpdateQuestionRequest request) {
        return client.fetch(Question.class, name)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("问题不存在: " + name)))
                .flatMap(question -> {
                    // Only the asker may edit, and this check comes before the phase check.
                    if (!username.equals(question.getSpec().getAsker())) {
                        return Mono.error(new IllegalStateException("只有提问者可以编辑问题"));
                    }

                    // 已回答/已采纳/已关闭的问题不允许编辑
                    String phase = question.getStatusOrDefault().getPhase();
                    // Only questions still in pending_payment, paid, or any other phase not listed
                    // here can be edited.
                    if ("answered".equals(phase) || "accepted".equals(phase) || "closed".equals(phase)) {
                        return Mono.error(new IllegalStateException("当前状态不允许编辑"));
                    }

                    Question.QuestionSpec spec = question.getSpec();
                    // Blank text and non-positive prices are ignored, leaving those fields
                    // unchanged. The only way to clear the watch price is to switch watching off.
                    if (request.title() != null && !request.title().isBlank()) {
                        spec.setTitle(request.title());
                    }
                    if (request.content() != null && !request.content().isBlank()) {
                        spec.setContent(request.content());
                    }
                    if (request.price() != null && request.price().compareTo(BigDecimal.ZERO) > 0) {
                        spec.setPrice(request.price());
                    }
                    if (request.allowWatch() != null) {
                        spec.setAllowWatch(request.allowWatch());
                    }
                    if (request.watchPrice() != null && request.watchPrice().compareTo(BigDecimal.ZERO) > 0) {
                        spec.setWatchPrice(request.watchPrice());
                    }
                    // 与 createQuestion 一致：允许围观时围观价缺省为问题价格，不允许时清空
                    boolean allowWatch = Boolean.TRUE.equals(spec.getAllowWatch());
                    // Example: turning watching off clears the watch price. Turning it on later
                    // with no stored watch price makes it equal to the current price.
                    if (!allowWatch) {
                        spec.setWatchPrice(null);
                    } else if (spec.getWatchPrice() == null) {
                        spec.setWatchPrice(spec.getPrice());
                    }

                    // The watch rule prices watch orders, so it follows the question: it is
                    // created or repriced while watching is allowed and disabled otherwise.
                    return client.update(question)
                            .flatMap(updated -> (allowWatch
                                    ? createOrUpdateQuestionAccessRule(updated, updated.getSpec().getWatchPrice())
                                    : disableQuestionAccessRule(name))
                                    .thenReturn(updated));
                });
    }

    /**
     * Rules already disabled are skipped to avoid a pointless update, and a null enabled counts as
     * enabled. If no rule exists, this completes empty.
     */
    private Mono<AccessRule> disableQuestionAccessRule(String questionName) {
        return getAccessRuleByTarget("question", questionName)
                .filter(rule -> !Boolean.FALSE.equals(rule.getSpec().getEnabled()))
                .flatMap(rule -> {
                    rule.getSpec().setEnabled(false);
                    return client.update(rule);
                });
    }

    @Override
    public Mono<Question> closeMyQuestion(String name, String username) {
        return client.fetch(Question.class, name)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("问题不存在: " + name)))
                .flatMap(question -> {
                    if (!username.equals(question.getSpec().getAsker())) {
                        return Mono.error(new IllegalStateException("只有提问者可以关闭问题"));
                    }

                    // Closed and accepted questions are refused, but an answered question can
                    // still be closed by its asker.
                    String phase = question.getStatusOrDefault().getPhase();
                    if ("closed".equals(phase)) {
                        return Mono.error(new IllegalStateException("问题已关闭"));
                    }
                    if ("accepted".equals(phase)) {
                        return Mono.error(new IllegalStateException("已采纳的问题不能关闭"));
                    }

                    Question.QuestionStatus status = question.getStatusOrDefault();
                    status.setPhase("closed");
                    question.setStatus(status);

                    return client.update(question);
                });
    }

    /**
     * Both bounds are inclusive: an askedAt equal to start or end passes, and a null bound leaves
     * that side open.
     */
    private boolean matchTimeRange(Question question, Instant start, Instant end) {
        if (question.getSpec() == null || question.getSpec().getAskedAt() == null) {
            return false;
        }
        Instant askedAt = question.getSpec().getAskedAt();
        if (start != null && askedAt.isBefore(start)) {
            return false;
        }
        if (end != null && askedAt.isAfter(end)) {
            return false;
        }
        return true;
    }

    private ListResult<Question> paginate(List<Question> list, int page, int size) {
        // Pages count from 1 as in Halo's paged lists (listBy above); size 0 gives every item.
        return new ListResult<>(page, size, list.size(), ListResult.subList(list, page, size));
    }

    /**
     * Adds one payment to the running totals. Example: amount 9.99 at rate 20 adds 9.99 to the
     * total, 1.9980 to the platform and 7.9920 to the answerer.
     */
    private void applyRevenue(Question.QuestionStatus status, BigDecimal amount, BigDecimal platformRate) {
        // A null amount leaves every total untouched, so no partial update is ever written.
        if (amount == null || status == null) {
            return;
        }
        BigDecimal total = status.getTotalRevenue() != null ? status.getTotalRevenue() : BigDecimal.ZERO;
        BigDecimal platform = status.getPlatformRevenue() != null ? status.getPlatformRevenue() : BigDecimal.ZERO;
        BigDecimal answerer = status.getAnswererRevenue() != null ? status.getAnswererRevenue() : BigDecimal.ZERO;

        BigDecimal rate = normalizeRate(platformRate);
        // The platform share is rounded HALF_UP to four decimals. The answerer gets the remainder,
        // so the two increments always sum exactly to the amount.
        BigDecimal platformAdd = amount.multiply(rate)
                .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        BigDecimal answererAdd = amount.subtract(platformAdd);

        status.setTotalRevenue(total.add(amount));
        status.setPlatformRevenue(platform.add(platformAdd));
        status.setAnswererRevenue(answerer.add(answererAdd));
    }

    /**
     * A single paid unlock method replaces whatever methods the rule had before.
     */
    private Mono<AccessRule> createOrUpdateQuestionAccessRule(Question question, BigDecimal price) {
        String questionName = question.getMetadata().getName();
        AccessRule.UnlockMethod paidMethod = new AccessRule.UnlockMethod();
        paidMethod.setType("paid");
        paidMethod.setPrice(price);
        paidMethod.setValidDays(0);

        return getAccessRuleByTarget("question", questionName)
                .flatMap(existing -> {
                    // An existing rule is overwritten and re-enabled, so a rule disabled by
                    // updateQuestion comes back when watching is turned on again.
                    existing.getSpec().setUnlockMethods(List.of(paidMethod));
                    existing.getSpec().setTargetDisplayName(question.getSpec().getTitle());
                    existing.getSpec().setEnabled(true);
                    return client.update(existing);
                })
                .switchIfEmpty(Mono.defer(() -> {
                    AccessRule rule = new AccessRule();
                    rule.setMetadata(new Metadata());
                    // The server completes the name. Lookups always go by targetType and
                    // targetName, never by this name.
                    rule.getMetadata().setGenerateName("rule-question-");

                    AccessRule.AccessRuleSpec spec = new AccessRule.AccessRuleSpec();
                    spec.setTargetType("question");
                    spec.setTargetName(questionName);
                    spec.setTargetDisplayName(question.getSpec().getTitle());
                    spec.setPreviewRatio(0);
                    spec.setEnabled(true);
                    spec.setUnlockMethods(List.of(paidMethod));

                    rule.setSpec(spec);
                    return client.create(rule);
                }));
    }

    private Mono<AccessRule> getAccessRuleByTarget(String targetType, String targetName) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.targetType", targetType),
                        Queries.equal("spec.targetName", targetName)
                ))
                .build();
        // Only the first match is used. The sort is unsorted, so which rule is touched when
        // several share a target is not fixed.
        return client.listAll(AccessRule.class, options, Sort.unsorted())
                .next();
    }

    private Mono<BigDecimal> getPlatformRate() {
        // Falls back to the 20 percent default when no paid-QA config is returned. Out-of-range
        // values are clamped later in normalizeRate.
        return featureConfigService.getPaidQaConfig()
                .map(config -> config.getPlatformRate())
                .defaultIfEmpty(DEFAULT_PLATFORM_RATE);
    }

    /**
     * Clamps the rate to the range 0 to 100. For example, -5 becomes 0, 120 becomes 100, and null
     * becomes 20.
     */
    private BigDecimal normalizeRate(BigDecimal rate) {
        if (rate == null) {
            return DEFAULT_PLATFORM_RATE;
        }
        if (rate.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }
        if (rate.compareTo(BigDecimal.valueOf(100)) > 0) {
            return BigDecimal.valueOf(100);
        }
        return rate;
    }

    /**
     * Only orders in phase pending match, so once an order is paid or has left pending, a fresh
     * order is created next time.
     */
    private Mono<Order> findPendingOrder(String questionName, String username) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.productType", "question"),
                        Queries.equal("spec.productId", questionName),
                        Queries.equal("spec.username", username),
                        Queries.equal("status.phase", "pending")
                ))
                .build();
        // Returns the first matching order, or empty when none matches.
        return client.listAll(Order.class, options, Sort.unsorted())
                .next();
    }

    /**
     * Both amount and paidAmount are set to the price with no discount. markPaidByOrder later
     * reads paidAmount back as the revenue.
     */
    private Mono<Order> createQuestionOrder(Question question, String username, BigDecimal price) {
        Order order = new Order();
        order.setMetadata(new Metadata());
        order.getMetadata().setGenerateName("order-");

        Order.OrderSpec orderSpec = new Order.OrderSpec();
        orderSpec.setOrderNo(generateOrderNo());
        orderSpec.setUsername(username);
        orderSpec.setProductType("question");
        orderSpec.setProductId(question.getMetadata().getName());
        orderSpec.setProductTitle(question.getSpec().getTitle());
        orderSpec.setAmount(price);
        orderSpec.setPaidAmount(price);
        orderSpec.setDiscountAmount(BigDecimal.ZERO);
        // 30 × 60 = 1800 seconds, so the order expires half an hour after creation.
        orderSpec.setExpiredAt(java.time.Instant.now().plusSeconds(30 * 60L));
        order.setSpec(orderSpec);

        Order.OrderStatus status = new Order.OrderStatus();
        status.setPhase("pending");
        order.setStatus(status);

        return client.create(order);
    }

    private String generateOrderNo() {
        // A fixed zone keeps the timestamp independent of the server's default time zone.
        String timestamp = LocalDateTime.now(ZoneId.of("Asia/Shanghai"))
                .format(ORDER_NO_FORMATTER);
        // The upper bound is exclusive, so the suffix runs from 1000 to 9998 and always has four
        // digits. That makes every number 20 characters long.
        int random = ThreadLocalRandom.current().nextInt(1000, 9999);
        return "KS" + timestamp + random;
    }

    private Mono<ListResult<Question>> listQuestionsInternal(ListOptions options, QuestionQuery query) {
        // With any time bound, filtering and pagination happen in memory on the sorted full list.
        // Otherwise the store pages the results itself.
        if (query != null && (query.getStartTime() != null || query.getEndTime() != null)) {
            return client.listAll(Question.class, options, Sort.by(Sort.Order.desc("metadata.creationTimestamp")))
                    .filter(question -> matchTimeRange(question, query.getStartTime(), query.getEndTime()))
                    .collectList()
                    .map(list -> paginate(list, query.getPage(), query.getSize()));
        }

        // A null query passes a null page request straight to listBy.
        PageRequest pageRequest = query != null ? query.toPageRequest() : null;
        return client.listBy(Question.class, options, pageRequest);
    }

}
