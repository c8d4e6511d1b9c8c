/*
 * Declares the reactive column operations: create, update, delete, list and lookup of columns,
 * chapter listings (plain, by tag, and with a user's drip state), per-user reading progress, and a
 * statistics refresh. Create and update both take ColumnCreateRequest, and listColumns takes a
 * ColumnQuery built with its builder. isFreePreviewChapter is the only method that returns a plain
 * value instead of a Mono or Flux.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.UserDripState;
import com.dravelor.knowsphere.pro.extension.UserProgress;
import com.dravelor.knowsphere.pro.vo.ChapterVo;

import java.math.BigDecimal;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;

public interface ColumnService {

    Mono<Column> createColumn(ColumnCreateRequest request);

    Mono<Column> updateColumn(String columnName, ColumnCreateRequest request);

    Mono<Void> deleteColumn(String columnName);

    Flux<Column> listColumns(ColumnQuery query);

    Mono<Column> getColumn(String columnName);

    Flux<ChapterVo> listChapters(String columnName);

    Flux<ChapterVo> listChaptersByTag(String columnName, String tagName);

    Flux<ChapterVo> listChaptersWithDrip(String columnName, String username);

    Mono<UserDripState> getUserDripState(String username, String columnName);

    Mono<Column> getColumnByCategory(String categoryName);

    boolean isFreePreviewChapter(Post post);

    Mono<UserProgress> getUserProgress(String username, String columnName);

    Mono<UserProgress> updateProgress(String username, String columnName, String postName);

    Flux<UserProgress> listUserProgress(String username);

    Mono<Void> updateStatistics(String columnName);

    /**
     * Shared by createColumn and updateColumn. Boxed types such as Boolean and BigDecimal allow
     * any field to be null, and the drip settings travel as dripEnabled plus a Column.DripRule.
     */
    record ColumnCreateRequest(
        String displayName, String description, String cover,
        String categoryName, String authorUsername,
        BigDecimal price, BigDecimal originalPrice,
        String chapterOrderBy, Boolean allowChapterPurchase, BigDecimal chapterPrice,
        Boolean enabled, Integer sortOrder,
        String phase,
        Boolean dripEnabled, Column.DripRule dripRule
    ) {}

    /**
     * Holds the filter and paging values for listColumns; every component is boxed, so an unset
     * criterion is null.
     */
    record ColumnQuery(
        Boolean enabled, String phase,
        String authorUsername, String keyword,
        Integer page, Integer size
    ) {
        public static ColumnQueryBuilder builder() {
            return new ColumnQueryBuilder();
        }

        /**
         * Each setter stores its value and returns the same builder for chaining; fields that are
         * never set stay null.
         */
        public static class ColumnQueryBuilder {
            private Boolean enabled;
            private String phase;
            private String authorUsername;
            private String keyword;
            private Integer page;
            private Integer size;

            public ColumnQueryBuilder enabled(Boolean enabled) { this.enabled = enabled; return this; }
            public ColumnQueryBuilder phase(String phase) { this.phase = phase; return this; }
            public ColumnQueryBuilder authorUsername(String authorUsername) { this.authorUsername = authorUsername; return this; }
            public ColumnQueryBuilder keyword(String keyword) { this.keyword = keyword; return this; }
            public ColumnQueryBuilder page(Integer page) { this.page = page; return this; }
            public ColumnQueryBuilder size(Integer size) { this.size = size; return this; }
            /**
             * Copies the current values into a new record, so later setter calls on the same
             * builder do not change a query already built.
             */
            public ColumnQuery build() { return new ColumnQuery(enabled, phase, authorUsername, keyword, page, size); }
        }
    }
}
