package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.ExternalAuthorSettlement;

import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A draft groups revenue records of one author profile; markSettled records the operator,
 * settlement number and remark.
 */
public interface ExternalAuthorSettlementService {

    Mono<ExternalAuthorSettlement> get(String name);

    Flux<ExternalAuthorSettlement> listByAuthorProfileName(String authorProfileName);

    Mono<ExternalAuthorSettlement> createDraft(String authorProfileName, List<String> recordNames, String operatorUsername, String remark);

    Mono<ExternalAuthorSettlement> markSettled(String name, String operatorUsername, String settlementNo, String remark);
}
