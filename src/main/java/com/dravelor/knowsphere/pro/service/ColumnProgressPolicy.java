/*
 * Decides whether a user may read a post as a chapter of a column. It completes empty when
 * allowed, or fails with a Violation whose Reason names the failed check. The checks run in order:
 * column access, chapter membership, publication, then drip unlock.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.core.service.AccessService;

import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/** 专栏进度共用的访问和章节发布策略。 */
@Component
@RequiredArgsConstructor
public class ColumnProgressPolicy {

    /**
     * Any dripStatus outside these two values leads to CHAPTER_LOCKED.
     */
    private static final Set<String> READABLE_DRIP_STATUSES = Set.of("unlocked", "not_applicable");

    private final AccessService accessService;
    private final ColumnService columnService;

    public Mono<Void> requireReadableChapter(String username, String columnName, String postName) {
        return accessService.hasAccess(username, "column", columnName)
            .flatMap(authorized -> {
                // Boolean.TRUE.equals treats both false and null as no access.
                if (!Boolean.TRUE.equals(authorized)) {
                    return Mono.error(new Violation(Reason.ACCESS_REQUIRED, "您尚未获得该专栏的访问权限"));
                }
                // Chapters are fetched only after access passes; next keeps the first chapter
                // whose name equals postName.
                return columnService.listChaptersWithDrip(columnName, username)
                    .filter(chapter -> postName.equals(chapter.name()))
                    .next()
                    .switchIfEmpty(Mono.error(new Violation(Reason.CHAPTER_NOT_FOUND, "文章不属于该专栏")))
                    .flatMap(chapter -> {
                        // Published is checked before drip state, so a chapter that is both
                        // unpublished and locked reports CHAPTER_UNAVAILABLE.
                        if (!Boolean.TRUE.equals(chapter.published())) {
                            return Mono.error(new Violation(Reason.CHAPTER_UNAVAILABLE, "章节尚未发布"));
                        }
                        if (!READABLE_DRIP_STATUSES.contains(chapter.dripStatus())) {
                            return Mono.error(new Violation(Reason.CHAPTER_LOCKED, "章节尚未解锁"));
                        }
                        return Mono.<Void>empty();
                    });
            });
    }

    public enum Reason {
        ACCESS_REQUIRED,
        CHAPTER_NOT_FOUND,
        CHAPTER_UNAVAILABLE,
        CHAPTER_LOCKED
    }

    /**
     * Carries a Reason so callers can branch on the failed check rather than the message text.
     */
    @Getter
    public static class Violation extends IllegalStateException {

        private final Reason reason;

        public Violation(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }
    }
}
