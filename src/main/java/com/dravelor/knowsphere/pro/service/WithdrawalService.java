/*
 * Reactive contract for user withdrawals. apply creates a withdrawal from a WithdrawRequest.
 * approve, reject (with a remark) and complete (with a transaction number) then act on it by name,
 * and reconcile takes only the name. list and count take the same WithdrawalQuery, so a page and
 * its total can share one set of filters.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.Withdrawal;

import java.math.BigDecimal;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface WithdrawalService {

    Mono<Withdrawal> apply(WithdrawRequest request);

    Mono<Withdrawal> approve(String withdrawalName);

    Mono<Withdrawal> reject(String withdrawalName, String remark);

    Mono<Withdrawal> complete(String withdrawalName, String transactionNo);

    Mono<Withdrawal> reconcile(String withdrawalName);

    /**
     * Filters only by username, so it carries no paging, unlike list with a WithdrawalQuery.
     */
    Flux<Withdrawal> listByUser(String username);

    Flux<Withdrawal> list(WithdrawalQuery query);

    Mono<Long> count(WithdrawalQuery query);

    /**
     * amount is a BigDecimal. The account details are a single free-form string, interpreted
     * together with withdrawMethod.
     */
    record WithdrawRequest(
        String username,
        BigDecimal amount,
        String withdrawMethod,
        String accountInfo,
        String remark
    ) {}

    /**
     * phase is a plain string, not an enum. page and size are boxed and may be null.
     */
    record WithdrawalQuery(
        String phase,
        String username,
        Integer page,
        Integer size
    ) {
        public static WithdrawalQueryBuilder builder() {
            return new WithdrawalQueryBuilder();
        }

        /**
         * Mutable builder whose setters return the builder for chaining. Fields never set stay
         * null. Each build() creates a new WithdrawalQuery from the current values.
         */
        public static class WithdrawalQueryBuilder {
            private String phase;
            private String username;
            private Integer page;
            private Integer size;

            public WithdrawalQueryBuilder phase(String phase) {
                this.phase = phase;
                return this;
            }

            public WithdrawalQueryBuilder username(String username) {
                this.username = username;
                return this;
            }

            public WithdrawalQueryBuilder page(Integer page) {
                this.page = page;
                return this;
            }

            public WithdrawalQueryBuilder size(Integer size) {
                this.size = size;
                return this;
            }

            public WithdrawalQuery build() {
                return new WithdrawalQuery(phase, username, page, size);
            }
        }
    }
}
