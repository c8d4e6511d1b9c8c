/*
 * Immutable view of a technical column that carries catalog and pricing data, admin statistics,
 * display authors and per-user purchase state. withoutUserData builds the base view with an empty
 * author list and null user fields. withAuthors and withUserData each return a new copy that
 * replaces only their own components and passes every other value through. They can therefore be
 * chained in either order without losing what the other set.
 */
package com.dravelor.knowsphere.pro.vo;

import java.math.BigDecimal;
import java.util.List;

/**
 * 技术专栏 VO
 */
public record ColumnVo(
        String name,
        String displayName,
        String description,
        String cover,
        String categoryName,
        String authorUsername,
        BigDecimal price,
        BigDecimal originalPrice,
        Boolean allowChapterPurchase,
        BigDecimal chapterPrice,
        Boolean enabled,
        Integer sortOrder,
        // 后台管理字段
        String phase,
        Integer articleCount,
        Integer subscriberCount,
        Long totalViews,
        Boolean dripEnabled,
        List<AuthorDisplayVo> authors,
        // 用户相关字段
        Boolean purchased,
        Integer progressPercent
) {
    /**
     * Fills every catalog and admin component. Authors starts as List.of(), so a view that never
     * goes through withAuthors still exposes an empty list rather than null. Purchased and
     * progressPercent stay null, which is how a view without user context differs from one where
     * the user has not purchased.
     */
    public static ColumnVo withoutUserData(String name, String displayName,
                                           String description, String cover,
                                           String categoryName, String authorUsername,
                                           BigDecimal price, BigDecimal originalPrice,
                                           Boolean allowChapterPurchase, BigDecimal chapterPrice,
                                           Boolean enabled, Integer sortOrder,
                                           String phase, Integer articleCount,
                                           Integer subscriberCount, Long totalViews,
                                           Boolean dripEnabled) {
        return new ColumnVo(name, displayName, description, cover, categoryName,
                authorUsername, price, originalPrice, allowChapterPurchase,
                chapterPrice, enabled, sortOrder, phase, articleCount,
                subscriberCount, totalViews, dripEnabled, List.of(), null, null);
    }

    /**
     * Copies the current authors along with everything else, so calling this after withAuthors
     * keeps the authors. Both arguments are stored as given, with no range check on
     * progressPercent.
     */
    public ColumnVo withUserData(Boolean purchased, Integer progressPercent) {
        return new ColumnVo(name, displayName, description, cover, categoryName,
                authorUsername, price, originalPrice, allowChapterPurchase, chapterPrice,
                enabled, sortOrder, phase, articleCount, subscriberCount, totalViews,
                dripEnabled, authors, purchased, progressPercent);
    }

    /**
     * A null argument becomes List.of(), which keeps authors non-null on this path. A non-null
     * list is stored by reference as passed.
     */
    public ColumnVo withAuthors(List<AuthorDisplayVo> authors) {
        return new ColumnVo(name, displayName, description, cover, categoryName,
                authorUsername, price, originalPrice, allowChapterPurchase, chapterPrice,
                enabled, sortOrder, phase, articleCount, subscriberCount, totalViews,
                dripEnabled, authors == null ? List.of() : authors, purchased, progressPercent);
    }
}
