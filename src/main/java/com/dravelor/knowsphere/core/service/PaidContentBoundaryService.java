package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.vo.PaidContentBoundaryConflict;

import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface PaidContentBoundaryService {

    /**
     * Category checks take an accessType as well; post checks depend only on the unlock method.
     */
    Flux<PaidContentBoundaryConflict> findCategoryBoundaryConflicts(
            String categoryName,
            String unlockMethod,
            String accessType
    );

    Flux<PaidContentBoundaryConflict> findPostBoundaryConflicts(
            String postName,
            String unlockMethod
    );

    Mono<Void> requireCategoryBoundaryAvailable(
            String categoryName,
            String unlockMethod,
            String accessType
    );

    /**
     * Synchronous, unlike the other methods on this interface.
     */
    boolean isPaidBoundaryUnlockMethods(List<String> unlockMethods);
}
