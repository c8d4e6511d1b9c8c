/*
 * Reactive contract for paid questions. An asker creates a priced question, and orders are made
 * for asking (createAskOrder) or, when watching is allowed, for watching at watchPrice
 * (createWatchOrder). markPaidByOrder takes a paid Order and recordWatchPayment takes a question
 * name and an amount. Answering, accepting, closing and editing act on a question by name. The
 * list methods return Halo's ListResult paging wrapper.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.query.QuestionQuery;

import java.math.BigDecimal;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;

public interface PaidQaService {

    Mono<Question> createQuestion(String username, CreateQuestionRequest request);

    Mono<Question> answerQuestion(String name, AnswerQuestionRequest request);

    Mono<Question> acceptAnswer(String name, String username);

    /**
     * Takes a reason but no user, whereas closeMyQuestion takes the username of the one closing.
     */
    Mono<Question> closeQuestion(String name, String reason);

    Mono<Question> markPaidByOrder(Order order);

    Mono<Question> recordWatchPayment(String name, BigDecimal amount);

    Mono<Order> createAskOrder(Question question, String username);

    Mono<Order> createWatchOrder(String name, String username);

    Mono<ListResult<Question>> listQuestions(QuestionQuery query);

    Mono<ListResult<Question>> listQuestionsByAsker(String username, QuestionQuery query);

    Mono<ListResult<Question>> listWatchableQuestions(QuestionQuery query);

    Mono<Question> getQuestion(String name);

    Mono<Boolean> hasAccess(String username, String questionName);

    Mono<Question> updateQuestion(String name, String username, UpdateQuestionRequest request);

    Mono<Question> closeMyQuestion(String name, String username);

    /**
     * Prices are BigDecimal, and allowWatch is a boxed Boolean that may be null.
     */
    record CreateQuestionRequest(
        String title,
        String content,
        BigDecimal price,
        Boolean allowWatch,
        BigDecimal watchPrice
    ) {}

    record UpdateQuestionRequest(
        String title,
        String content,
        BigDecimal price,
        Boolean allowWatch,
        BigDecimal watchPrice
    ) {}

    /**
     * The answerer is passed in the request rather than as a separate argument.
     */
    record AnswerQuestionRequest(
        String answer,
        String answerer
    ) {}

    record StatusUpdateRequest(
        String phase,
        String reason
    ) {}
}
