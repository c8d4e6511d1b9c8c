/*
 * Declares reactive storage operations for author revenue records: create, update, lookup by name
 * or by revenue record key, and streamed listings filtered by order name or author profile name.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.AuthorRevenueRecord;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface AuthorRevenueService {

    Mono<AuthorRevenueRecord> create(AuthorRevenueRecord record);

    Mono<AuthorRevenueRecord> update(AuthorRevenueRecord record);

    Mono<AuthorRevenueRecord> get(String name);

    Mono<AuthorRevenueRecord> getByRevenueRecordKey(String revenueRecordKey);

    Flux<AuthorRevenueRecord> listByOrderName(String orderName);

    Flux<AuthorRevenueRecord> listByAuthorProfileName(String profileName);
}
