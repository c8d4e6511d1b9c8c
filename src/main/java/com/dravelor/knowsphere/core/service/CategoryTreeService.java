package com.dravelor.knowsphere.core.service;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * 内容域分类层级语义服务。
 */
public interface CategoryTreeService {

    Mono<List<String>> selfAndAncestors(String categoryName);

    Mono<List<String>> selfAndCascadingAncestors(String categoryName);

    Mono<List<String>> cascadingCategoryScope(String categoryName);

    /**
     * Argument order matters: the first is the boundary's category, the second the checked target.
     */
    Mono<Boolean> covers(String boundaryCategoryName, String targetCategoryName);
}
