/*
 * Answers ancestry and cascading-scope questions about categories by loading every category on
 * each call into an immutable CategoryTree of three maps. Parent links come from two sources: a
 * category's own parent value, read reflectively, and the children lists of parents.
 * cascadingScope walks down breadth-first and skips any child flagged
 * preventParentPostCascadeQuery together with its whole subtree. covers and
 * selfAndCascadingAncestors are both built on that scope.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.service.CategoryTreeService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Category;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 分类树服务实现。
 */
@Service
@RequiredArgsConstructor
public class CategoryTreeServiceImpl implements CategoryTreeService {

    private final ReactiveExtensionClient client;

    /**
     * Each public method reloads and rebuilds the whole tree; nothing is cached between calls.
     */
    @Override
    public Mono<List<String>> selfAndAncestors(String categoryName) {
        if (!StringUtils.hasText(categoryName)) {
            return Mono.just(List.of());
        }
        return loadTree().map(tree -> tree.selfAndAncestors(categoryName));
    }

    @Override
    public Mono<List<String>> selfAndCascadingAncestors(String categoryName) {
        if (!StringUtils.hasText(categoryName)) {
            return Mono.just(List.of());
        }
        return loadTree().map(tree -> tree.selfAndCascadingAncestors(categoryName));
    }

    @Override
    public Mono<List<String>> cascadingCategoryScope(String categoryName) {
        if (!StringUtils.hasText(categoryName)) {
            return Mono.just(List.of());
        }
        return loadTree().map(tree -> tree.cascadingScope(categoryName));
    }

    /**
     * Equal names return true without loading anything. Otherwise the target must lie in the
     * boundary's scope. With chain A > B > C where B is flagged, covers(A, C) is false but
     * covers(B, C) is true.
     */
    @Override
    public Mono<Boolean> covers(String boundaryCategoryName, String targetCategoryName) {
        if (!StringUtils.hasText(boundaryCategoryName) || !StringUtils.hasText(targetCategoryName)) {
            return Mono.just(false);
        }
        if (boundaryCategoryName.equals(targetCategoryName)) {
            return Mono.just(true);
        }
        return cascadingCategoryScope(boundaryCategoryName)
            .map(scope -> scope.contains(targetCategoryName));
    }

    private Mono<CategoryTree> loadTree() {
        return client.listAll(Category.class, ListOptions.builder().build(), Sort.unsorted())
            .collectList()
            .map(CategoryTree::new);
    }

    /**
     * Maps by category name: the category itself, its single resolved parent, and its merged child
     * list.
     */
    private record CategoryTree(
        Map<String, Category> categoriesByName,
        Map<String, String> parentByChild,
        Map<String, List<String>> childrenByParent
    ) {
        CategoryTree(List<Category> categories) {
            this(buildCategoriesByName(categories), buildParentByChild(categories), buildChildrenByParent(categories));
        }

        /**
         * Walks parent links upward. The visited set ends the walk on a cycle: with A's parent B
         * and B's parent A, the result is [A, B]. A name with no parent entry returns just itself.
         */
        List<String> selfAndAncestors(String categoryName) {
            if (!StringUtils.hasText(categoryName)) {
                return List.of();
            }
            var result = new ArrayList<String>();
            var visited = new HashSet<String>();
            var current = categoryName;
            while (StringUtils.hasText(current) && visited.add(current)) {
                result.add(current);
                current = parentByChild.get(current);
            }
            return result;
        }

        /**
         * For chain A > B > C with B flagged, starting at C gives [C, B]. B's scope still reaches
         * C, but A's scope skips B and so never reaches C.
         */
        List<String> selfAndCascadingAncestors(String categoryName) {
            if (!StringUtils.hasText(categoryName)) {
                return List.of();
            }
            var result = new ArrayList<String>();
            var visited = new HashSet<String>();
            var current = categoryName;
            while (StringUtils.hasText(current) && visited.add(current)) {
                // An ancestor is kept only if its cascading scope reaches the start category,
                // meaning no flagged category lies below it on the path, the start category
                // included. The start category is always kept.
                // Scope is recomputed for each ancestor.
                if (current.equals(categoryName) || cascadingScope(current).contains(categoryName)) {
                    result.add(current);
                }
                current = parentByChild.get(current);
            }
            return result;
        }

        /**
         * A blank name gives an empty list. A name absent from the categories gives a list of just
         * that name. Otherwise the result is in breadth-first order starting with the category
         * itself.
         */
        List<String> cascadingScope(String categoryName) {
            if (!StringUtils.hasText(categoryName) || !categoriesByName.containsKey(categoryName)) {
                return StringUtils.hasText(categoryName) ? List.of(categoryName) : List.of();
            }
            var result = new LinkedHashSet<String>();
            var queue = new ArrayDeque<String>();
            result.add(categoryName);
            // The start category is always expanded: preventParentPostCascadeQuery keeps a
            // category out of its parents' scopes, not its own children out of its scope.
            queue.add(categoryName);
            while (!queue.isEmpty()) {
                var current = queue.removeFirst();
                for (var child : childrenByParent.getOrDefault(current, List.of())) {
                    // A flagged child is neither added nor enqueued, so unflagged descendants
                    // below it are excluded too.
                    if (preventsCascade(child)) {
                        continue;
                    }
                    // The set de-duplicates children reached through more than one parent and
                    // stops cycles from re-enqueueing.
                    if (result.add(child)) {
                        queue.addLast(child);
                    }
                }
            }
            return List.copyOf(result);
        }

        /**
         * A child named in a children list but with no loaded category is not flagged. It enters
         * scope but has no children of its own.
         */
        private boolean preventsCascade(String categoryName) {
            var category = categoriesByName.get(categoryName);
            return category != null
                && category.getSpec() != null
                && category.getSpec().isPreventParentPostCascadeQuery();
        }

        /**
         * If two categories share a name, the later one in the list replaces the earlier.
         */
        private static Map<String, Category> buildCategoriesByName(List<Category> categories) {
            var result = new HashMap<String, Category>();
            for (var category : categories) {
                if (category.getMetadata() != null && StringUtils.hasText(category.getMetadata().getName())) {
                    result.put(category.getMetadata().getName(), category);
                }
            }
            return result;
        }

        /**
         * The first pass records each category's own parent value. The second pass uses
         * putIfAbsent, so a parent value beats any children list. Among children lists, the first
         * parent encountered in list order wins.
         */
        private static Map<String, String> buildParentByChild(List<Category> categories) {
            var result = new HashMap<String, String>();
            for (var category : categories) {
                if (category.getMetadata() == null || category.getSpec() == null) {
                    continue;
                }
                var child = category.getMetadata().getName();
                var parent = readParentName(category);
                if (StringUtils.hasText(child) && StringUtils.hasText(parent)) {
                    result.put(child, parent);
                }
            }
            for (var category : categories) {
                if (category.getMetadata() == null || category.getSpec() == null) {
                    continue;
                }
                var parent = category.getMetadata().getName();
                var children = category.getSpec().getChildren();
                if (!StringUtils.hasText(parent) || children == null) {
                    continue;
                }
                for (var child : children) {
                    if (StringUtils.hasText(child)) {
                        result.putIfAbsent(child, parent);
                    }
                }
            }
            return result;
        }

        /**
         * Merges both sources per parent. Children found via their own parent value come first,
         * then names from the parent's children list, with duplicates dropped by the
         * LinkedHashSet.
         */
        private static Map<String, List<String>> buildChildrenByParent(List<Category> categories) {
            var grouped = new HashMap<String, LinkedHashSet<String>>();
            for (var category : categories) {
                if (category.getMetadata() == null || category.getSpec() == null) {
                    continue;
                }
                var child = category.getMetadata().getName();
                var parent = readParentName(category);
                if (StringUtils.hasText(child) && StringUtils.hasText(parent)) {
                    grouped.computeIfAbsent(parent, ignored -> new LinkedHashSet<>()).add(child);
                }
            }
            for (var category : categories) {
                if (category.getMetadata() == null || category.getSpec() == null) {
                    continue;
                }
                var parent = category.getMetadata().getName();
                var children = category.getSpec().getChildren();
                if (!StringUtils.hasText(parent) || children == null || children.isEmpty()) {
                    continue;
                }
                grouped.computeIfAbsent(parent, ignored -> new LinkedHashSet<>())
                    .addAll(children.stream().filter(StringUtils::hasText).toList());
            }
            var result = new HashMap<String, List<String>>();
            grouped.forEach((parent, children) -> result.put(parent, List.copyOf(children)));
            return result;
        }

        /**
         * Any reflective failure, or a result that is not a String, yields null. That category is
         * then linked only through children lists.
         */
        private static String readParentName(Category category) {
            try {
                var getter = category.getSpec().getClass().getMethod("getParent");
                var value = getter.invoke(category.getSpec());
                return value instanceof String parent ? parent : null;
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return null;
            }
        }
    }
}
