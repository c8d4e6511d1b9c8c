package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.vo.PaidContentBoundaryConflict;

import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface PaidContentBoundaryService {

    /**
     * Category checks can leave out a column as well as an access rule; post checks leave out only
     * an access rule.
     */
    Flux<PaidContentBoundaryConflict> findCategoryBoundaryConflicts(
            String categoryName,
            String excludeColumnName,
            String excludeAccessRuleName
    );

    Flux<PaidContentBoundaryConflict> findPostBoundaryConflicts(
            String postName,
            String excludeAccessRuleName
    );

    Mono<Void> requireCategoryBoundaryAvailable(
            String categoryName,
            String excludeColumnName,
            String excludeAccessRuleName
    );

    /**
     * Synchronous, unlike the other methods on this interface.
     */
    boolean isPaidBoundaryUnlockMethods(List<String> unlockMethods);
}
