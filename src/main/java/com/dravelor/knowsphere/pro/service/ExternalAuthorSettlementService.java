package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.ExternalAuthorSettlement;

import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A draft groups order numbers for one author profile and period; markSettled records the payment
 * number, operator and remark.
 */
public interface ExternalAuthorSettlementService {

    Mono<ExternalAuthorSettlement> get(String name);

    Flux<ExternalAuthorSettlement> listByAuthorProfileName(String authorProfileName);

    Mono<ExternalAuthorSettlement> createDraft(String authorProfileName, List<String> orderNos, String periodStart, String periodEnd);

    Mono<ExternalAuthorSettlement> markSettled(String name, String paymentNo, String operator, String remark);
}
