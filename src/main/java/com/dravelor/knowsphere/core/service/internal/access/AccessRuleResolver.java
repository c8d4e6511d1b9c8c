/*
 * Resolves which access rule governs a target and returns it with two type/name pairs: where the
 * rule is attached and where it is reported as taking effect. A post falls back from its own rule
 * to column rules reached through its categories and their ancestors, then category rules, then
 * tag rules. Categories and columns reach each other through a column's spec.categoryName. Every
 * rule comes through getExact, which drops disabled or invalid rules and fails closed on live
 * paid-boundary conflicts.
 */
package com.dravelor.knowsphere.core.service.internal.access;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.service.CategoryTreeService;
import com.dravelor.knowsphere.core.service.PaidContentBoundaryConflictException;
import com.dravelor.knowsphere.core.service.PaidContentBoundaryService;
import com.dravelor.knowsphere.core.vo.AccessRuleResolution;
import com.dravelor.knowsphere.core.vo.PaidContentBoundaryConflict;
import com.dravelor.knowsphere.pro.extension.Column;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

@Slf4j
@Component
@RequiredArgsConstructor
public class AccessRuleResolver {
    private final ReactiveExtensionClient client;
    private final CategoryTreeService categoryTreeService;
    private final PaidContentBoundaryService paidContentBoundaryService;

    /**
     * A null or blank type or name gives an empty result, not an error. Only post, category and
     * column have fallback chains; every other type, listed or not, gets just its exact rule, with
     * both pairs set to the requested target.
     */
    public Mono<AccessRuleResolution> resolve(String targetType, String targetName) {
        if (targetType == null || targetType.isBlank() || targetName == null || targetName.isBlank()) {
            return Mono.empty();
        }
        return switch (targetType) {
            case "post" -> resolvePostAccessRule(targetName);
            case "category" -> resolveCategoryAccessRule(targetName);
            case "column" -> resolveColumnAccessRule(targetName);
            case "tag", "singlePage", "question" ->
                    getExact(targetType, targetName)
                            .map(rule -> new AccessRuleResolution(rule, targetType, targetName, targetType, targetName));
            default -> getExact(targetType, targetName)
                    .map(rule -> new AccessRuleResolution(rule, targetType, targetName, targetType, targetName));
        };
    }

    /**
     * Keeps the first matching rule that is effective and conflict-free. flatMap may run the
     * conflict checks concurrently, so the rule emitted is the first to pass, not necessarily the
     * first listed, and a failed check can error the whole result instead of falling through to
     * the next rule.
     */
    public Mono<AccessRule> getExact(String targetType, String targetName) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.targetType", targetType),
                        Queries.equal("spec.targetName", targetName)
                ))
                .build();
        return client.listAll(AccessRule.class, options, null)
                .filter(this::isBasicEffectiveAccessRule)
                .flatMap(this::ensureNoLiveBoundaryConflict)
                .next();
    }

    /**
     * Expands each category to the tree service's list for it and concatenates the lists, keeping
     * the first occurrence of each name. If the service returns [a, root] for a and [b, root] for
     * b, categories [a, b] give [a, root, b]. A post with no spec or no categories gives an empty
     * list.
     */
    public Mono<List<String>> categoryCandidatesForPost(Post post) {
        List<String> categories = post.getSpec() != null ? post.getSpec().getCategories() : null;
        if (categories == null || categories.isEmpty()) {
            return Mono.just(List.of());
        }
        // 保留原始分类顺序，避免文章分类顺序影响优先级时被打乱。
        return Flux.fromIterable(categories)
                .concatMap(categoryTreeService::selfAndCascadingAncestors)
                .flatMapIterable(names -> names)
                .distinct()
                .collectList();
    }

    /**
     * Empty when no column bound to this category passes isEffectiveColumnBoundary.
     */
    public Mono<Column> findColumnByCategory(String categoryName) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.categoryName", categoryName))
                .build();
        return client.listAll(Column.class, options, Sort.unsorted())
                .filter(this::isEffectiveColumnBoundary)
                .next();
    }

    /**
     * An exact post rule wins outright. Otherwise the post is fetched, and a missing post gives
     * empty. Column, category and tag rules are tried in that order, and Mono.defer delays
     * building the later lookups, which read the post's spec, until the earlier one comes back
     * empty.
     */
    private Mono<AccessRuleResolution> resolvePostAccessRule(String postName) {
        return getExact("post", postName)
                .map(rule -> new AccessRuleResolution(rule, "post", postName, "post", postName))
                .switchIfEmpty(client.fetch(Post.class, postName)
                        .flatMap(post -> getColumnAccessRuleForPost(post)
                                .switchIfEmpty(Mono.defer(() -> getCategoryAccessRuleForPost(post)))
                                .switchIfEmpty(Mono.defer(() -> getTagAccessRuleForPost(post)))));
    }

    /**
     * The first candidate category whose column yields a rule wins, so an earlier candidate's
     * column beats a later one's.
     */
    private Mono<AccessRuleResolution> getColumnAccessRuleForPost(Post post) {
        List<String> categories = post.getSpec().getCategories();
        if (categories == null || categories.isEmpty()) {
            return Mono.empty();
        }
        return categoryCandidatesForPost(post)
                .flatMapMany(Flux::fromIterable)
                .concatMap(categoryName -> findColumnByCategory(categoryName)
                        .flatMap(column -> getColumnResolution(column, categoryName)))
                .next();
    }

    private Mono<AccessRuleResolution> getCategoryAccessRuleForPost(Post post) {
        List<String> categories = post.getSpec().getCategories();
        if (categories == null || categories.isEmpty()) {
            return Mono.empty();
        }
        // resolveCategoryAccessRule expands each candidate again, so ancestors may be tried more
        // than once.
        return categoryCandidatesForPost(post)
                .flatMapMany(Flux::fromIterable)
                .concatMap(this::resolveCategoryAccessRule)
                .next();
    }

    private Mono<AccessRuleResolution> getTagAccessRuleForPost(Post post) {
        List<String> tags = post.getSpec().getTags();
        if (tags == null || tags.isEmpty()) {
            return Mono.empty();
        }
        return Flux.fromIterable(tags)
                .concatMap(tagName -> getExact("tag", tagName)
                        .map(rule -> new AccessRuleResolution(rule, "tag", tagName, "tag", tagName)))
                .next();
    }

    /**
     * Walks the tree service's list for the category. A category rule on a candidate is reported
     * as taking effect on that candidate's column if it has one, else on the candidate; without a
     * category rule, the candidate's column rule is used. Example: 'java' has no rule, its
     * ancestor 'dev' has one and column 'dev-col' is bound to 'dev', giving (rule, category, dev,
     * column, dev-col).
     */
    private Mono<AccessRuleResolution> resolveCategoryAccessRule(String categoryName) {
        return categoryTreeService.selfAndCascadingAncestors(categoryName)
                .flatMapMany(Flux::fromIterable)
                .concatMap(candidate -> getExact("category", candidate)
                        .flatMap(rule -> findColumnByCategory(candidate)
                                .map(column -> new AccessRuleResolution(rule, "category", candidate,
                                        "column", column.getMetadata().getName()))
                                .defaultIfEmpty(new AccessRuleResolution(rule, "category", candidate,
                                        "category", candidate)))
                        .switchIfEmpty(findColumnByCategory(candidate)
                                .flatMap(column -> getColumnResolution(column, candidate))))
                .next();
    }

    /**
     * A rule on the column itself wins. Otherwise the column's category chain decides, and a
     * missing column gives empty.
     */
    private Mono<AccessRuleResolution> resolveColumnAccessRule(String columnName) {
        return getExact("column", columnName)
                .map(rule -> new AccessRuleResolution(rule, "column", columnName, "column", columnName))
                .switchIfEmpty(client.fetch(Column.class, columnName)
                        .flatMap(column -> resolveCategoryAccessRule(column.getSpec().getCategoryName())));
    }

    /**
     * A rule on the bound category takes precedence over one on the column; either way the column
     * is reported as where it takes effect.
     */
    private Mono<AccessRuleResolution> getColumnResolution(Column column, String categoryName) {
        String columnName = column.getMetadata().getName();
        return getExact("category", categoryName)
                .map(rule -> new AccessRuleResolution(rule, "category", categoryName, "column", columnName))
                .switchIfEmpty(getExact("column", columnName)
                        .map(rule -> new AccessRuleResolution(rule, "column", columnName, "column", columnName)));
    }

    /**
     * Null enabled counts as enabled; only an explicit false, a missing spec or the
     * PaidBoundaryOverlap reason excludes a column.
     */
    private boolean isEffectiveColumnBoundary(Column column) {
        if (column == null || column.getSpec() == null) {
            return false;
        }
        if (Boolean.FALSE.equals(column.getSpec().getEnabled())) {
            return false;
        }
        return column.getStatus() == null
                || !"PaidBoundaryOverlap".equals(column.getStatus().getReason());
    }

    /**
     * Null enabled counts as enabled, and any phase other than invalid, or no status, passes.
     */
    private boolean isBasicEffectiveAccessRule(AccessRule rule) {
        if (rule == null || rule.getSpec() == null) {
            return false;
        }
        if (Boolean.FALSE.equals(rule.getSpec().getEnabled())) {
            return false;
        }
        return rule.getStatus() == null || !"invalid".equals(rule.getStatus().getPhase());
    }

    /**
     * Non-boundary rules pass untouched. A boundary rule is released only when the live lookup
     * finds no conflicts. Conflicts raise PaidContentBoundaryConflictException, and any other
     * lookup failure becomes an IllegalStateException, so a check that cannot finish never lets
     * the rule through.
     */
    private Mono<AccessRule> ensureNoLiveBoundaryConflict(AccessRule rule) {
        if (!isPaidBoundaryRule(rule)) {
            return Mono.just(rule);
        }
        String targetType = rule.getSpec().getTargetType();
        String targetName = rule.getSpec().getTargetName();
        String ruleName = rule.getMetadata() == null ? null : rule.getMetadata().getName();
        // isPaidBoundaryRule admits only post and category targets, so the second branch always
        // handles a category rule.
        Flux<?> conflicts = "post".equals(targetType)
                ? paidContentBoundaryService.findPostBoundaryConflicts(targetName, ruleName)
                : paidContentBoundaryService.findCategoryBoundaryConflicts(targetName, null, ruleName);
        return conflicts.cast(PaidContentBoundaryConflict.class).collectList()
                .flatMap(items -> {
                    if (items.isEmpty()) {
                        return Mono.just(rule);
                    }
                    log.warn("访问规则存在实时付费边界冲突，已按失败关闭处理: rule={}, target={}/{}",
                            ruleName, targetType, targetName);
                    return Mono.error(new PaidContentBoundaryConflictException(targetName, items));
                })
                .onErrorResume(error -> !(error instanceof PaidContentBoundaryConflictException), error -> {
                    log.warn("访问规则付费边界实时校验失败，已按失败关闭处理: rule={}, target={}/{}",
                            ruleName, targetType, targetName, error);
                    return Mono.error(new IllegalStateException("访问规则付费边界校验失败，请稍后重试"));
                });
    }

    /**
     * PaidContentBoundaryService decides from the unlock method types, and it gets an empty list
     * when the rule has none.
     */
    private boolean isPaidBoundaryRule(AccessRule rule) {
        if (rule == null || rule.getSpec() == null) {
            return false;
        }
        String targetType = rule.getSpec().getTargetType();
        if (!"category".equals(targetType) && !"post".equals(targetType)) {
            return false;
        }
        List<String> methodTypes = rule.getSpec().getUnlockMethods() == null
                ? List.of()
                : rule.getSpec().getUnlockMethods().stream()
                        .map(AccessRule.UnlockMethod::getType)
                        .toList();
        return paidContentBoundaryService.isPaidBoundaryUnlockMethods(methodTypes);
    }
}
