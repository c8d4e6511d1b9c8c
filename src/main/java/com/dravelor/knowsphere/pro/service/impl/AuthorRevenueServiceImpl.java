/*
 * Reads and writes author revenue records through the reactive extension client. Creation fills in
 * metadata, a generated name prefix and a creation time when they are missing. Lookups by revenue
 * key, order name or author profile name use exact field queries and return nothing for a blank
 * argument. Both lists put the newest records first.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.pro.extension.AuthorRevenueRecord;
import com.dravelor.knowsphere.pro.service.AuthorRevenueService;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 作者收益流水服务实现。
 */
@Service
@RequiredArgsConstructor
public class AuthorRevenueServiceImpl implements AuthorRevenueService {

    private final ReactiveExtensionClient client;

    /**
     * A missing spec is rejected, while missing metadata or creation time is filled in before the
     * record is stored.
     */
    @Override
    public Mono<AuthorRevenueRecord> create(AuthorRevenueRecord authorRevenueRecord) {
        if (authorRevenueRecord == null || authorRevenueRecord.getSpec() == null) {
            return Mono.error(new IllegalArgumentException("收益流水不能为空"));
        }
        if (authorRevenueRecord.getMetadata() == null) {
            authorRevenueRecord.setMetadata(new Metadata());
        }
        // When no fixed name is given, the generate-name prefix is always set to author-revenue-,
        // replacing any prefix the caller supplied.
        if (!StringUtils.hasText(authorRevenueRecord.getMetadata().getName())) {
            authorRevenueRecord.getMetadata().setGenerateName("author-revenue-");
        }
        if (authorRevenueRecord.getSpec().getCreatedAt() == null) {
            authorRevenueRecord.getSpec().setCreatedAt(Instant.now());
        }
        return client.create(authorRevenueRecord);
    }

    @Override
    public Mono<AuthorRevenueRecord> update(AuthorRevenueRecord authorRevenueRecord) {
        if (authorRevenueRecord == null || authorRevenueRecord.getSpec() == null) {
            return Mono.error(new IllegalArgumentException("收益流水不能为空"));
        }
        // Unlike create, no defaults are filled in, so the record must already carry the metadata
        // the client needs to update it.
        return client.update(authorRevenueRecord);
    }

    @Override
    public Mono<AuthorRevenueRecord> get(String name) {
        return client.fetch(AuthorRevenueRecord.class, name);
    }

    /**
     * Returns the first exact match from an unsorted listing; a blank key returns empty without
     * querying.
     */
    @Override
    public Mono<AuthorRevenueRecord> getByRevenueRecordKey(String revenueRecordKey) {
        if (!StringUtils.hasText(revenueRecordKey)) {
            return Mono.empty();
        }
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.revenueRecordKey", revenueRecordKey))
            .build();
        return client.listAll(AuthorRevenueRecord.class, options, Sort.unsorted())
            .next();
    }

    @Override
    public Flux<AuthorRevenueRecord> listByOrderName(String orderName) {
        if (!StringUtils.hasText(orderName)) {
            return Flux.empty();
        }
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.orderName", orderName))
            .build();
        // Sorted newest first by spec createdAt, with the metadata creation timestamp breaking
        // ties.
        return client.listAll(AuthorRevenueRecord.class, options, Sort.by(
            Sort.Order.desc("spec.createdAt"),
            Sort.Order.desc("metadata.creationTimestamp")
        ));
    }

    /**
     * Same ordering as listByOrderName; the platform share is stored under its own fixed profile
     * name, so it can be listed the same way.
     */
    @Override
    public Flux<AuthorRevenueRecord> listByAuthorProfileName(String authorProfileName) {
        if (!StringUtils.hasText(authorProfileName)) {
            return Flux.empty();
        }
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.authorProfileName", authorProfileName))
            .build();
        return client.listAll(AuthorRevenueRecord.class, options, Sort.by(
            Sort.Order.desc("spec.createdAt"),
            Sort.Order.desc("metadata.creationTimestamp")
        ));
    }
}
