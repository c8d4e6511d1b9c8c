/*
 * Immutable records giving one post's name, title and current category, with its conflicting
 * boundaries.
 */
package com.dravelor.knowsphere.core.vo;

import java.util.List;

public record PaidContentBoundaryConflict(
        String postName,
        String postTitle,
        String currentCategoryName,
        List<PaidContentBoundaryConflict.PaidContentBoundary> conflictBoundaries
) {

    /**
     * One boundary: a type string plus names and display names of a category, column and access
     * rule.
     */
    public record PaidContentBoundary(
            String boundaryType,
            String categoryName,
            String categoryDisplayName,
            String columnName,
            String columnDisplayName,
            String accessRuleName,
            String accessRuleDisplayName
    ) {
    }
}
