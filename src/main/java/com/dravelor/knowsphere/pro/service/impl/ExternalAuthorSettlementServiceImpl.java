/*
 * Manages external author settlement documents through the reactive extension client. createDraft
 * builds a draft from a set of revenue record names. Before it does, assertRecordsAvailable checks
 * that each record exists, belongs to the author profile, is in the waiting_settlement phase and
 * is not referenced by any non-cancelled settlement. The draft's total is the sum of the records'
 * settle amounts. markSettled later moves a draft or processing settlement to settled, then sets
 * each referenced revenue record's phase to settled through AuthorRevenueService.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.pro.extension.AuthorRevenueRecord;
import com.dravelor.knowsphere.pro.extension.ExternalAuthorSettlement;
import com.dravelor.knowsphere.pro.service.AuthorRevenueService;
import com.dravelor.knowsphere.pro.service.ExternalAuthorSettlementService;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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

@Service
@RequiredArgsConstructor
public class ExternalAuthorSettlementServiceImpl implements ExternalAuthorSettlementService {

    /**
     * Reads and writes ExternalAuthorSettlement documents; revenue records are read and updated
     * only through authorRevenueService.
     */
    private final ReactiveExtensionClient client;
    private final AuthorRevenueService authorRevenueService;

    @Override
    public Mono<ExternalAuthorSettlement> get(String name) {
        return client.fetch(ExternalAuthorSettlement.class, name);
    }

    @Override
    public Flux<ExternalAuthorSettlement> listByAuthorProfileName(String authorProfileName) {
        // A null or blank profile name yields an empty stream, so the field query never runs
        // without a value.
        if (!StringUtils.hasText(authorProfileName)) {
            return Flux.empty();
        }
        var options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.authorProfileName", authorProfileName))
            .build();
        // Descending creation timestamp puts the newest settlement first.
        return client.listAll(ExternalAuthorSettlement.class, options,
            Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
    }

    @Override
    public Mono<ExternalAuthorSettlement> createDraft(String authorProfileName, List<String> recordNames, String operatorUsername, String remark) {
        if (!StringUtils.hasText(authorProfileName)) {
            return Mono.error(new IllegalArgumentException("作者档案不能为空"));
        }
        // A LinkedHashSet drops duplicate names but keeps the caller's order, e.g. [a, b, a]
        // becomes [a, b], so each record is counted once in the total and stored once. A null list
        // becomes an empty set and is rejected just below.
        Set<String> uniqueRecordNames = recordNames == null ? Set.of() : new LinkedHashSet<>(recordNames);
        if (uniqueRecordNames.isEmpty()) {
            return Mono.error(new IllegalArgumentException("结算记录不能为空"));
        }
        // collectList only emits once every record has passed the checks; the first failing record
        // errors the chain, so nothing is created.
        return assertRecordsAvailable(authorProfileName, uniqueRecordNames)
            .collectList()
            .flatMap(records -> {
                var settlement = new ExternalAuthorSettlement();
                settlement.setMetadata(new Metadata());
                settlement.getMetadata().setGenerateName("external-settlement-");

                var spec = new ExternalAuthorSettlement.ExternalAuthorSettlementSpec();
                spec.setAuthorProfileName(authorProfileName);
                spec.setRecordNames(List.copyOf(uniqueRecordNames));
                // The total starts from zero and adds each settle amount, e.g. 10.50 and 4.50 give
                // 15.00.
                spec.setTotalAmount(records.stream()
                    .map(record -> record.getSpec().getSettleAmount())
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
                spec.setPhase("draft");
                spec.setOperatorUsername(operatorUsername);
                spec.setRemark(remark);
                settlement.setSpec(spec);

                return client.create(settlement);
            });
    }

    @Override
    public Mono<ExternalAuthorSettlement> markSettled(String settlementName, String operatorUsername, String settlementNo, String remark) {
        if (!StringUtils.hasText(settlementNo)) {
            return Mono.error(new IllegalArgumentException("结算单号不能为空"));
        }
        // The settlement itself is updated first; the revenue records are marked settled only
        // after that update succeeds.
        return get(settlementName)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("结算单不存在: " + settlementName)))
            .flatMap(settlement -> {
                var spec = settlement.getSpec();
                if (spec == null) {
                    return Mono.error(new IllegalStateException("结算单数据异常"));
                }
                // Only the draft and processing phases may be settled. Any other phase, such as
                // settled or cancelled, is rejected, so a second call on the same settlement
                // fails.
                var phase = settlement.getPhaseOrDefault();
                if (!"draft".equals(phase)
                    && !"processing".equals(phase)) {
                    return Mono.error(new IllegalStateException("只有草稿或处理中结算单可以确认结算"));
                }

                spec.setPhase("settled");
                spec.setOperatorUsername(operatorUsername);
                spec.setSettlementNo(settlementNo);
                spec.setRemark(remark);
                spec.setSettledAt(Instant.now());

                // Records are fetched and updated one at a time with concatMap. Names that resolve
                // to nothing, and records without a spec, are skipped silently, and the updated
                // settlement is emitted at the end.
                return client.update(settlement)
                    .flatMap(updated -> Flux.fromIterable(spec.getRecordNames() != null ? spec.getRecordNames() : List.<String>of())
                        .concatMap(authorRevenueService::get)
                        .filter(record -> record.getSpec() != null)
                        .concatMap(record -> {
                            record.getSpec().setPhase("settled");
                            return authorRevenueService.update(record);
                        })
                        .then(Mono.just(updated)));
            });
    }

    /**
     * Fetches each name in order and errors on a missing record. It then checks spec presence,
     * author match and the waiting_settlement phase before calling ensureNotInActiveSettlement. It
     * emits the records that pass, which createDraft sums.
     */
    private Flux<AuthorRevenueRecord> assertRecordsAvailable(String authorProfileName, Set<String> recordNames) {
        return Flux.fromIterable(recordNames)
            .concatMap(recordName -> authorRevenueService.get(recordName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("收益流水不存在: " + recordName))))
            .flatMap(record -> {
                var spec = record.getSpec();
                if (spec == null) {
                    return Mono.error(new IllegalStateException("收益流水数据异常"));
                }
                if (!authorProfileName.equals(spec.getAuthorProfileName())) {
                    return Mono.error(new IllegalArgumentException("收益流水作者不匹配: " + record.getMetadata().getName()));
                }
                if (!"waiting_settlement".equals(record.getPhaseOrDefault())) {
                    return Mono.error(new IllegalStateException("收益流水不是待结算状态: " + record.getMetadata().getName()));
                }
                return ensureNotInActiveSettlement(record.getMetadata().getName())
                    .thenReturn(record);
            });
    }

    /**
     * Scans every settlement and errors on the first one that lists this record and is not
     * cancelled. A record held by a draft, processing or settled settlement therefore cannot be
     * drafted again. It completes empty when nothing matches.
     */
    private Mono<Void> ensureNotInActiveSettlement(String recordName) {
        return client.listAll(ExternalAuthorSettlement.class, ListOptions.builder().build(), Sort.unsorted())
            .filter(settlement -> settlement.getSpec() != null
                && settlement.getSpec().getRecordNames() != null
                && settlement.getSpec().getRecordNames().contains(recordName)
                && !"cancelled".equals(settlement.getPhaseOrDefault()))
            .next()
            .flatMap(existing -> Mono.error(new IllegalStateException("收益流水已被结算单引用: " + existing.getMetadata().getName())))
            .then();
    }
}
