/*
 * Immutable chapter row for column listings, carrying read, pending-unlock and drip-release state.
 * Two shorter constructors delegate to the canonical one with defaults. The with-methods return
 * modified copies for decorating a base row per user.
 */
package com.dravelor.knowsphere.pro.vo;

import java.time.Instant;
import java.util.List;

public record ChapterVo(
    String name,
    String title,
    String slug,
    String permalink,
    Instant publishTime,
    Boolean published,
    Boolean isFreePreview,
    Boolean isRead,
    Integer priority,
    List<String> tags,
    Boolean isPendingUnlock,
    String authorUsername,
    String dripStatus,
    Instant unlockTime
) {
    /**
     * 构造函数兼容：不带新字段的构造（默认 false, null, null, null）
     */
    public ChapterVo(String name, String title, String slug, String permalink,
            Instant publishTime, Boolean published, Boolean isFreePreview, Boolean isRead,
            Integer priority, List<String> tags) {
        // isPendingUnlock defaults to Boolean.FALSE rather than null, while authorUsername,
        // dripStatus and unlockTime default to null.
        this(name, title, slug, permalink, publishTime, published, isFreePreview, isRead,
                priority, tags, false, null, null, null);
    }

    /**
     * 构造函数兼容：带 isPendingUnlock + authorUsername 但不带 dripStatus/unlockTime
     */
    public ChapterVo(String name, String title, String slug, String permalink,
            Instant publishTime, Boolean published, Boolean isFreePreview, Boolean isRead,
            Integer priority, List<String> tags, Boolean isPendingUnlock, String authorUsername) {
        this(name, title, slug, permalink, publishTime, published, isFreePreview, isRead,
                priority, tags, isPendingUnlock, authorUsername, null, null);
    }

    /**
     * Copies all fourteen components and swaps only isRead, leaving the receiver unchanged. The
     * tags list reference is shared with the copy. Adding a component means updating all three
     * with-methods and both delegating constructors.
     */
    public ChapterVo withReadStatus(Boolean isRead) {
        return new ChapterVo(
                name,
                title,
                slug,
                permalink,
                publishTime,
                published,
                isFreePreview,
                isRead,
                priority,
                tags,
                isPendingUnlock,
                authorUsername,
                dripStatus,
                unlockTime);
    }

    /**
     * Swaps only isPendingUnlock. Chaining with the other with-methods works in any order, because
     * each changes disjoint components.
     */
    public ChapterVo withPendingUnlockStatus(Boolean isPendingUnlock) {
        return new ChapterVo(
                name,
                title,
                slug,
                permalink,
                publishTime,
                published,
                isFreePreview,
                isRead,
                priority,
                tags,
                isPendingUnlock,
                authorUsername,
                dripStatus,
                unlockTime);
    }

    /**
     * dripStatus and unlockTime are always replaced together, so passing null for unlockTime
     * clears any earlier unlock time even when only the status is meant to change.
     */
    public ChapterVo withDripStatus(String dripStatus, Instant unlockTime) {
        return new ChapterVo(
                name,
                title,
                slug,
                permalink,
                publishTime,
                published,
                isFreePreview,
                isRead,
                priority,
                tags,
                isPendingUnlock,
                authorUsername,
                dripStatus,
                unlockTime);
    }
}
