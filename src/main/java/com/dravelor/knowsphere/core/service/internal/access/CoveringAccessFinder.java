/*
 * Finds a user's UserAccess grant that covers a target, either on the target itself or through a
 * broader target. A post is covered by grants on columns bound to its categories or their
 * ancestors, then on those categories, then on its tags. A category is covered by grants on
 * columns along its chain, then on its ancestors. A column is covered by grants on its category
 * chain. Candidate lists come from AccessRuleResolver and CategoryTreeService, and only grants
 * passing UserAccess.isValid count.
 */
package com.dravelor.knowsphere.core.service.internal.access;

import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.core.service.CategoryTreeService;
import com.dravelor.knowsphere.pro.extension.Column;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

@Component
@RequiredArgsConstructor
public class CoveringAccessFinder {
    private final ReactiveExtensionClient client;
    private final CategoryTreeService categoryTreeService;
    private final AccessRuleResolver accessRuleResolver;

    /**
     * targetType must not be null, since a switch on a null String throws. A direct grant wins,
     * inheritance is used only when none exists, and other types have no inheritance.
     */
    public Mono<UserAccess> find(String username, String targetType, String targetName) {
        Mono<UserAccess> direct = findDirect(username, targetType, targetName);
        Mono<UserAccess> inherited = switch (targetType) {
            case "post" -> findInheritedAccessForPost(username, targetName);
            case "category" -> findInheritedAccessForCategory(username, targetName);
            case "column" -> findCategoryAccessForColumn(username, targetName);
            default -> Mono.<UserAccess>empty();
        };
        return direct.switchIfEmpty(inherited);
    }

    /**
     * Matches username, type and name exactly and returns the first grant that passes isValid.
     */
    public Mono<UserAccess> findDirect(String username, String targetType, String targetName) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.username", username),
                        Queries.equal("spec.targetType", targetType),
                        Queries.equal("spec.targetName", targetName)
                ))
                .build();
        return client.listAll(UserAccess.class, options, null)
                .filter(UserAccess::isValid)
                .next();
    }

    /**
     * Column grants are preferred over category grants, which are preferred over tag grants.
     */
    private Mono<UserAccess> findInheritedAccessForPost(String username, String postName) {
        return findColumnAccessForPost(username, postName)
                .switchIfEmpty(findCategoryAccessForPost(username, postName))
                .switchIfEmpty(findTagAccessForPost(username, postName));
    }

    /**
     * Columns are found with flatMap, so they may arrive out of candidate order; grants are then
     * checked one column at a time in arrival order.
     */
    private Mono<UserAccess> findColumnAccessForPost(String username, String postName) {
        return client.fetch(Post.class, postName)
                .flatMap(accessRuleResolver::categoryCandidatesForPost)
                .flatMapMany(Flux::fromIterable)
                .flatMap(accessRuleResolver::findColumnByCategory)
                .concatMap(column -> findDirect(username, "column", column.getMetadata().getName()))
                .next();
    }

    /**
     * Includes ancestor categories, checked in candidate order.
     */
    private Mono<UserAccess> findCategoryAccessForPost(String username, String postName) {
        return client.fetch(Post.class, postName)
                .flatMap(accessRuleResolver::categoryCandidatesForPost)
                .flatMapMany(Flux::fromIterable)
                .concatMap(categoryName -> findDirect(username, "category", categoryName))
                .next();
    }

    /**
     * Tags are checked in spec order, and a post without tags gives empty.
     */
    private Mono<UserAccess> findTagAccessForPost(String username, String postName) {
        return client.fetch(Post.class, postName)
                .flatMapMany(post -> {
                    List<String> tags = post.getSpec().getTags();
                    if (tags == null || tags.isEmpty()) {
                        return Flux.empty();
                    }
                    return Flux.fromIterable(tags)
                            .concatMap(tagName -> findDirect(username, "tag", tagName));
                })
                .next();
    }

    private Mono<UserAccess> findInheritedAccessForCategory(String username, String categoryName) {
        return findColumnAccessForCategory(username, categoryName)
                .switchIfEmpty(findParentCategoryAccessForCategory(username, categoryName));
    }

    /**
     * A column bound to the category itself counts, as do columns bound to its ancestors.
     */
    private Mono<UserAccess> findColumnAccessForCategory(String username, String categoryName) {
        return categoryTreeService.selfAndCascadingAncestors(categoryName)
                .flatMapMany(Flux::fromIterable)
                .flatMap(accessRuleResolver::findColumnByCategory)
                .concatMap(column -> findDirect(username, "column", column.getMetadata().getName()))
                .next();
    }

    /**
     * The category itself is skipped because find has already checked a direct grant on it.
     */
    private Mono<UserAccess> findParentCategoryAccessForCategory(String username, String categoryName) {
        return categoryTreeService.selfAndCascadingAncestors(categoryName)
                .flatMapMany(Flux::fromIterable)
                .filter(candidate -> !categoryName.equals(candidate))
                .concatMap(candidate -> findDirect(username, "category", candidate))
                .next();
    }

    /**
     * A missing column gives empty; otherwise a grant on its category or any ancestor covers it.
     */
    private Mono<UserAccess> findCategoryAccessForColumn(String username, String columnName) {
        return client.fetch(Column.class, columnName)
                .flatMap(column -> categoryTreeService.selfAndCascadingAncestors(column.getSpec().getCategoryName()))
                .flatMapMany(Flux::fromIterable)
                .concatMap(categoryName -> findDirect(username, "category", categoryName))
                .next();
    }
}
