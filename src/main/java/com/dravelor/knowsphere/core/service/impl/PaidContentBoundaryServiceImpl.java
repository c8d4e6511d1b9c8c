/*
 * Finds where paid access boundaries would overlap, so that a new or edited boundary can be
 * rejected. A paid boundary is a priced column or an access rule whose unlock methods include a
 * paid type. A category check pairs the category's scope with every active boundary and reports
 * boundaries whose own scope meets that scope. It then reports each non-deleted post in that
 * scope, with the boundaries covering its categories plus its direct post rules. A post check
 * climbs from the post's categories to their ancestors and matches boundaries by category name.
 * Every read goes through the reactive extension client and the category tree service, and nothing
 * is kept between calls.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.service.CategoryTreeService;
import com.dravelor.knowsphere.core.service.PaidContentBoundaryConflictException;
import com.dravelor.knowsphere.core.service.PaidContentBoundaryService;
import com.dravelor.knowsphere.core.vo.PaidContentBoundaryConflict;
import com.dravelor.knowsphere.pro.extension.Column;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

@Service
@RequiredArgsConstructor
public class PaidContentBoundaryServiceImpl implements PaidContentBoundaryService {

    /**
     * Unlock method types that make a rule a paid boundary. A rule counts if any one of its types
     * is here, e.g. ["free", "level"] counts while ["free"] does not.
     */
    private static final Set<String> PAID_BOUNDARY_METHOD_TYPES = Set.of("paid", "membership", "level");

    private final ReactiveExtensionClient client;
    private final CategoryTreeService categoryTreeService;

    /**
     * The exclude names let the caller leave out the column or rule being saved, so it is not
     * reported against itself. Which one has text also decides the same-category filter below.
     */
    @Override
    public Flux<PaidContentBoundaryConflict> findCategoryBoundaryConflicts(String categoryName,
                                                                          String excludeColumnName,
                                                                          String excludeAccessRuleName) {
        if (!StringUtils.hasText(categoryName)) {
            return Flux.empty();
        }
        // A paid column and the category rule it keeps on its own category are one boundary, so
        // on this exact category a column check drops rules and a rule check drops columns. A
        // second boundary of the same kind on the category is still reported.
        return Mono.zip(categoryTreeService.cascadingCategoryScope(categoryName),
                        paidBoundaries(excludeColumnName, excludeAccessRuleName)
                                .filter(boundary -> !categoryName.equals(boundary.categoryName())
                                        || ("column".equals(boundary.boundaryType())
                                        == StringUtils.hasText(excludeColumnName)))
                                .collectList())
                .flatMapMany(tuple -> {
                    // Mono.zip emits only when both sources emit, so a scope Mono that completes
                    // empty ends the result with no conflicts. The boundary list always emits,
                    // possibly empty.
                    var currentScope = tuple.getT1();
                    var boundaries = tuple.getT2();
                    // Example of the same-category filter: saving column c1 on category X passes
                    // excludeColumnName c1, so c1 is already gone upstream. Another column on X
                    // stays, since column == true. A paid category rule on X is dropped, and a
                    // boundary on any other category stays whatever its type.
                    if (currentScope.isEmpty()) {
                        return Flux.empty();
                    }
                    Flux<Post> posts = listPostsByCategories(currentScope).cache();
                    // concatWith emits every structural conflict before any post conflict, and
                    // only subscribes to the post listing once the structural part completes.
                    return findStructuralBoundaryConflicts(categoryName, currentScope, boundaries)
                            .concatWith(posts
                            .flatMap(post -> buildPostConflict(categoryName, post, boundaries, excludeAccessRuleName)));
                });
    }

    /**
     * Unlike the category check, no column is excluded, direct post rules are not gathered, and
     * every matching boundary is folded into one conflict whose category name is null.
     */
    @Override
    public Flux<PaidContentBoundaryConflict> findPostBoundaryConflicts(String postName,
                                                                      String excludeAccessRuleName) {
        if (!StringUtils.hasText(postName)) {
            return Flux.empty();
        }
        // A missing post makes fetch complete empty, so no conflict is emitted.
        return client.fetch(Post.class, postName)
                .flatMapMany(post -> postCoveringCategoryNames(post)
                        .flatMapMany(coveringCategories -> {
                            if (coveringCategories.isEmpty()) {
                                return Flux.empty();
                            }
                            var coveringSet = new HashSet<>(coveringCategories);
                            return paidBoundaries(null, excludeAccessRuleName)
                                    .filter(boundary -> coveringSet.contains(boundary.categoryName()))
                                    .collectList()
                                    .flatMapMany(boundaries -> {
                                        // A post with covering categories but no boundary on any
                                        // of them is not a conflict.
                                        if (boundaries.isEmpty()) {
                                            return Flux.empty();
                                        }
                                        return Flux.just(new PaidContentBoundaryConflict(
                                                post.getMetadata().getName(),
                                                post.getSpec() != null ? post.getSpec().getTitle() : null,
                                                null,
                                                boundaries));
                                    });
                        }));
    }

    /**
     * For each boundary, looks up that boundary's own category scope and reports it when the scope
     * shares at least one name with the checked scope. For example, a boundary scope [P, X]
     * against a checked scope [X, Y] shares X. Each hit is a separate conflict with no post name
     * or title, and flatMap does not keep the boundary order.
     */
    private Flux<PaidContentBoundaryConflict> findStructuralBoundaryConflicts(
            String categoryName,
            List<String> currentScope,
            List<PaidContentBoundaryConflict.PaidContentBoundary> boundaries) {
        var currentScopeSet = new HashSet<>(currentScope);
        return Flux.fromIterable(boundaries)
                .flatMap(boundary -> categoryTreeService.cascadingCategoryScope(boundary.categoryName())
                        .filter(boundaryScope -> boundaryScope.stream().anyMatch(currentScopeSet::contains))
                        .map(boundaryScope -> new PaidContentBoundaryConflict(
                                null,
                                null,
                                categoryName,
                                List.of(boundary))));
    }

    /**
     * Collects the whole conflict stream before deciding, then completes empty when there is none.
     * Otherwise it fails with the full list attached to the exception.
     */
    @Override
    public Mono<Void> requireCategoryBoundaryAvailable(String categoryName,
                                                       String excludeColumnName,
                                                       String excludeAccessRuleName) {
        return findCategoryBoundaryConflicts(categoryName, excludeColumnName, excludeAccessRuleName)
                .collectList()
                .flatMap(conflicts -> conflicts.isEmpty()
                        ? Mono.empty()
                        : Mono.error(new PaidContentBoundaryConflictException(categoryName, conflicts)));
    }

    @Override
    public boolean isPaidBoundaryUnlockMethods(List<String> unlockMethodTypes) {
        // A null list and an empty list both give false.
        return unlockMethodTypes != null && unlockMethodTypes.stream().anyMatch(PAID_BOUNDARY_METHOD_TYPES::contains);
    }

    /**
     * Merge subscribes to both listings at once, so columns and rules may arrive interleaved.
     * Callers filter by field and collect, never relying on order.
     */
    private Flux<PaidContentBoundaryConflict.PaidContentBoundary> paidBoundaries(String excludeColumnName,
                                                                                 String excludeAccessRuleName) {
        return Flux.merge(columnBoundaries(excludeColumnName), categoryRuleBoundaries(excludeAccessRuleName));
    }

    /**
     * A column passes only if it has a spec, is not explicitly disabled (a null enabled flag
     * passes), has a price above zero, and lacks the PaidBoundaryOverlap status reason. It must
     * also not be the excluded column and must name a category. The display name lookup always
     * emits, so each passing column yields exactly one boundary.
     */
    private Flux<PaidContentBoundaryConflict.PaidContentBoundary> columnBoundaries(String excludeColumnName) {
        return client.listAll(Column.class, ListOptions.builder().build(), Sort.unsorted())
                .filter(column -> column.getSpec() != null)
                .filter(column -> !Boolean.FALSE.equals(column.getSpec().getEnabled()))
                .filter(this::isPaidColumnBoundary)
                .filter(column -> column.getStatus() == null || !"PaidBoundaryOverlap".equals(column.getStatus().getReason()))
                .filter(column -> !StringUtils.hasText(excludeColumnName)
                        || !excludeColumnName.equals(column.getMetadata().getName()))
                .filter(column -> StringUtils.hasText(column.getSpec().getCategoryName()))
                .flatMap(column -> categoryDisplayName(column.getSpec().getCategoryName())
                        .map(categoryDisplayName -> new PaidContentBoundaryConflict.PaidContentBoundary(
                                "column",
                                column.getSpec().getCategoryName(),
                                categoryDisplayName,
                                column.getMetadata().getName(),
                                column.getSpec().getDisplayName(),
                                null,
                                null)));
    }

    /**
     * Keeps enabled, non-invalid rules that target a named category and carry a paid unlock type.
     * A null enabled flag or null status passes, while a null unlock method list becomes empty and
     * so fails the paid check.
     */
    private Flux<PaidContentBoundaryConflict.PaidContentBoundary> categoryRuleBoundaries(
            String excludeAccessRuleName) {
        return client.listAll(AccessRule.class, ListOptions.builder().build(), Sort.unsorted())
                .filter(rule -> rule.getSpec() != null)
                .filter(rule -> !StringUtils.hasText(excludeAccessRuleName)
                        || !excludeAccessRuleName.equals(rule.getMetadata().getName()))
                .filter(rule -> !Boolean.FALSE.equals(rule.getSpec().getEnabled()))
                .filter(rule -> rule.getStatus() == null || !"invalid".equals(rule.getStatus().getPhase()))
                .filter(rule -> "category".equals(rule.getSpec().getTargetType()))
                .filter(rule -> StringUtils.hasText(rule.getSpec().getTargetName()))
                .filter(rule -> isPaidBoundaryUnlockMethods(rule.getSpec().getUnlockMethods() == null
                        ? List.of()
                        : rule.getSpec().getUnlockMethods().stream()
                        .map(AccessRule.UnlockMethod::getType)
                        .toList()))
                .flatMap(rule -> categoryDisplayName(rule.getSpec().getTargetName())
                        .map(categoryDisplayName -> new PaidContentBoundaryConflict.PaidContentBoundary(
                                "category",
                                rule.getSpec().getTargetName(),
                                categoryDisplayName,
                                null,
                                null,
                                rule.getMetadata().getName(),
                                rule.getSpec().getTargetDisplayName())));
    }

    /**
     * Lists every post and filters in memory. A post is kept if it has a spec, is not flagged
     * deleted, and has at least one category in the given names.
     */
    private Flux<Post> listPostsByCategories(Collection<String> categoryNames) {
        if (categoryNames == null || categoryNames.isEmpty()) {
            return Flux.empty();
        }
        ListOptions options = ListOptions.builder().build();
        return client.listAll(Post.class, options, Sort.unsorted())
                .filter(post -> post.getSpec() != null
                        && !Boolean.TRUE.equals(post.getSpec().getDeleted())
                        && post.getSpec().getCategories() != null
                        && post.getSpec().getCategories().stream().anyMatch(categoryNames::contains));
    }

    /**
     * Posts without categories yield nothing. Category boundaries come before direct post rules in
     * the list. The conflict carries the checked category name even when the matching boundary
     * sits on a different category.
     */
    private Mono<PaidContentBoundaryConflict> buildPostConflict(
            String categoryName,
            Post post,
            List<PaidContentBoundaryConflict.PaidContentBoundary> boundaries,
            String excludeAccessRuleName) {
        var categories = post.getSpec() != null ? post.getSpec().getCategories() : null;
        if (categories == null || categories.isEmpty()) {
            return Mono.empty();
        }
        return matchingCategoryBoundaries(post, boundaries)
                .concatWith(directPostRuleBoundaries(post, excludeAccessRuleName))
                .collectList()
                .flatMap(conflictBoundaries -> {
                    // A post in scope that no boundary reaches is left out rather than reported
                    // with an empty list.
                    if (conflictBoundaries.isEmpty()) {
                        return Mono.empty();
                    }
                    var title = post.getSpec() != null ? post.getSpec().getTitle() : null;
                    return Mono.just(new PaidContentBoundaryConflict(
                            post.getMetadata().getName(),
                            title,
                            categoryName,
                            conflictBoundaries));
                });
    }

    /**
     * Looks up each boundary's scope again for every post, so the lookups grow with boundaries
     * times posts. A boundary appears at most once per post because its scope Mono emits at most
     * one list.
     */
    private Flux<PaidContentBoundaryConflict.PaidContentBoundary> matchingCategoryBoundaries(
            Post post,
            List<PaidContentBoundaryConflict.PaidContentBoundary> boundaries) {
        var categories = post.getSpec() != null ? post.getSpec().getCategories() : null;
        if (categories == null || categories.isEmpty()) {
            return Flux.empty();
        }
        return Flux.fromIterable(boundaries)
                .flatMap(boundary -> categoryTreeService.cascadingCategoryScope(boundary.categoryName())
                        .filter(scope -> categories.stream().anyMatch(scope::contains))
                        .map(scope -> boundary));
    }

    /**
     * Finds rules whose target type is post and whose target name is this post's name. These rules
     * then pass the same exclude and effectiveness checks used for category rules.
     */
    private Flux<PaidContentBoundaryConflict.PaidContentBoundary> directPostRuleBoundaries(
            Post post,
            String excludeAccessRuleName) {
        // Without a metadata name there is nothing to query by, so no rule lookup runs.
        if (post.getMetadata() == null || !StringUtils.hasText(post.getMetadata().getName())) {
            return Flux.empty();
        }
        return accessRulesByTarget("post", post.getMetadata().getName())
                .filter(rule -> !StringUtils.hasText(excludeAccessRuleName)
                        || !excludeAccessRuleName.equals(rule.getMetadata().getName()))
                .filter(this::isEffectivePaidBoundaryRule)
                .map(rule -> new PaidContentBoundaryConflict.PaidContentBoundary(
                        "post",
                        null,
                        null,
                        null,
                        null,
                        rule.getMetadata().getName(),
                        rule.getSpec().getTargetDisplayName()));
    }

    /**
     * concatMap keeps the categories' order and distinct drops repeats. For example, categories
     * [b, c] resolving to [b, a] and [c, a] give [b, a, c].
     */
    private Mono<List<String>> postCoveringCategoryNames(Post post) {
        var categories = post.getSpec() != null ? post.getSpec().getCategories() : null;
        if (categories == null || categories.isEmpty()) {
            return Mono.just(List.of());
        }
        return Flux.fromIterable(categories)
                .concatMap(categoryTreeService::selfAndCascadingAncestors)
                .flatMapIterable(names -> names)
                .distinct()
                .collectList();
    }

    /**
     * Unlike the other listings, this one narrows rules with a field query on target type and name
     * instead of filtering every rule in memory.
     */
    private Flux<AccessRule> accessRulesByTarget(String targetType, String targetName) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(
                        Queries.and(
                                Queries.equal("spec.targetType", targetType),
                                Queries.equal("spec.targetName", targetName)))
                .build();
        return client.listAll(AccessRule.class, options, Sort.unsorted());
    }

    /**
     * Applies the same enabled, phase and unlock checks as categoryRuleBoundaries. Target checks
     * are left out because the caller's query already fixes the target.
     */
    private boolean isEffectivePaidBoundaryRule(AccessRule rule) {
        if (rule == null || rule.getSpec() == null) {
            return false;
        }
        if (Boolean.FALSE.equals(rule.getSpec().getEnabled())) {
            return false;
        }
        if (rule.getStatus() != null && "invalid".equals(rule.getStatus().getPhase())) {
            return false;
        }
        var methodTypes = rule.getSpec().getUnlockMethods() == null
                ? List.<String>of()
                : rule.getSpec().getUnlockMethods().stream()
                .map(AccessRule.UnlockMethod::getType)
                .toList();
        return isPaidBoundaryUnlockMethods(methodTypes);
    }

    /**
     * Falls back to the raw category name when the category does not exist or has no spec.
     */
    private Mono<String> categoryDisplayName(String categoryName) {
        return client.fetch(Category.class, categoryName)
                .map(category -> category.getSpec() != null ? category.getSpec().getDisplayName() : categoryName)
                .defaultIfEmpty(categoryName);
    }

    /**
     * Example: a null price or 0 is not a boundary, while 0.01 is. compareTo ignores scale, so
     * 0.00 also counts as zero.
     */
    private boolean isPaidColumnBoundary(Column column) {
        var price = column.getSpec().getPrice();
        return price != null && price.compareTo(BigDecimal.ZERO) > 0;
    }
}
