/*
 * Manages columns, each stored as a Column record bound to one category, and the posts that serve
 * as its chapters. Creating and updating a column first checks that no other column holds the
 * category. For a paid column it also checks that no access rule already covers the category or
 * its posts, and that the boundary service accepts the category. After the save, a single
 * category-targeted paid AccessRule is created, rewritten or deleted to match. Chapters are the
 * posts inside the cascading category scope, sorted by the column's chapter order. Drip listing,
 * per-user reading progress and status counters are built on that same post scope.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.core.service.CategoryTreeService;
import com.dravelor.knowsphere.core.service.PaidContentBoundaryService;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.UserDripState;
import com.dravelor.knowsphere.pro.extension.UserProgress;
import com.dravelor.knowsphere.pro.service.ColumnService;
import com.dravelor.knowsphere.pro.service.DripEngine;
import com.dravelor.knowsphere.pro.vo.ChapterVo;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 专栏服务实现类。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ColumnServiceImpl implements ColumnService {

    /**
     * A post counts as a free preview when this label's value is exactly "true", unless it is
     * already pinned (see isFreePreviewChapter).
     */
    private static final String FREE_PREVIEW_LABEL = "dravelor.com/free-preview";

    /**
     * Single store used for every read and write here: columns, posts, access rules, user access
     * records, drip states and progress records.
     */
    private final ReactiveExtensionClient client;
    /**
     * Asked for a chapter's lock status only when a column has drip enabled and a drip rule set.
     */
    private final DripEngine dripEngine;
    /**
     * Its error signal aborts create or update before anything is written.
     */
    private final PaidContentBoundaryService paidContentBoundaryService;
    /**
     * Expands a category name into the set of categories whose posts count as chapters.
     */
    private final CategoryTreeService categoryTreeService;
    /**
     * Receives a read event after each successful progress save.
     */
    private final org.springframework.context.ApplicationEventPublisher eventPublisher;

    /**
     * Steps run strictly in sequence: category uniqueness, then (only for a paid request)
     * conflicting rules, then the boundary service, then the create, then the access-rule sync.
     * Any error stops the chain before the Column is written. A paid request is one with enabled
     * not false and price above zero. For example, price 9.90 with enabled null counts as paid,
     * while price 0 or enabled false does not.
     */
    @Override
    public Mono<Column> createColumn(ColumnCreateRequest request) {
        return checkCategoryUniqueness(request.categoryName(), null)
            .then(isPaidBoundaryRequest(request)
                ? checkConflictingAccessRules(request.categoryName())
                : Mono.empty())
            .then(isPaidBoundaryRequest(request)
                ? paidContentBoundaryService.requireCategoryBoundaryAvailable(
                    request.categoryName(), null, null)
                : Mono.empty())
            .then(Mono.defer(() -> {
                // Deferred so the Column is built and created only after every check above has
                // completed without error.
                Column column = new Column();
                column.setMetadata(new Metadata());
                // The store derives the final name from this prefix, so the name exists only on
                // the object returned by create. The access-rule sync reads it from there.
                column.getMetadata().setGenerateName("column-");

                Column.ColumnSpec spec = new Column.ColumnSpec();
                spec.setDisplayName(request.displayName());
                spec.setDescription(request.description());
                spec.setCover(request.cover());
                spec.setCategoryName(request.categoryName());
                spec.setAuthorUsername(request.authorUsername());
                spec.setPrice(request.price());
                spec.setOriginalPrice(request.originalPrice());
                // Defaults to "priority". getChapterComparator also falls back to priority
                // ordering for any unrecognized value.
                spec.setChapterOrderBy(request.chapterOrderBy() != null ? request.chapterOrderBy() : "priority");
                spec.setAllowChapterPurchase(request.allowChapterPurchase());
                spec.setChapterPrice(request.chapterPrice());
                // Enabled defaults to true, matching isPaidBoundaryRequest, which treats a null
                // enabled flag as enabled.
                spec.setEnabled(request.enabled() != null ? request.enabled() : true);
                spec.setSortOrder(request.sortOrder() != null ? request.sortOrder() : 0);
                spec.setDripEnabled(request.dripEnabled());
                spec.setDripRule(request.dripRule());
                column.setSpec(spec);

                Column.ColumnStatus status = new Column.ColumnStatus();
                // Phase defaults to "draft". The counters start at zero and are later recomputed
                // by updateStatistics.
                status.setPhase(request.phase() != null ? request.phase() : "draft");
                status.setArticleCount(0);
                status.setSubscriberCount(0);
                status.setTotalViews(0L);
                column.setStatus(status);

                // The created column, now carrying its assigned name, flows into
                // createOrUpdateColumnAccessRule.
                return client.create(column);
            }))
            .flatMap(this::createOrUpdateColumnAccessRule);
    }

    /**
     * Partial update: a null request field keeps the stored value. For display name, category and
     * chapter order, a blank value also keeps it. Validation runs first. The column is written
     * only after validation passes. If the category moved, rules tied to the old category and to
     * the column name are deleted, and the final step recreates or removes the paid rule for the
     * resulting state.
     */
    @Override
    public Mono<Column> updateColumn(String name, ColumnCreateRequest request) {
        return client.fetch(Column.class, name)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("专栏不存在: " + name)))
            .flatMap(column -> {
                // Captured before the spec is mutated, because the old-category rule cleanup after
                // the update needs the previous value.
                String currentCategoryName = column.getSpec().getCategoryName();
                // A blank request category means "keep current". For example, current "cat-a" with
                // request "" gives newCategoryName "cat-a" and categoryChanged false.
                String newCategoryName = StringUtils.hasText(request.categoryName())
                                            ? request.categoryName() : currentCategoryName;
                boolean categoryChanged = StringUtils.hasText(request.categoryName())
                                            && !request.categoryName().equals(currentCategoryName);
                // Merges request values over stored ones. For example, stored price 19 with
                // request price null and enabled false evaluates to not paid.
                boolean paidBoundaryAfterUpdate = isPaidBoundaryAfterUpdate(column, request);

                Mono<Void> checkMono = Mono.empty();

                // The conflicting-rule scan runs only when the category changes. On an unchanged
                // category, the column's own category rule would be found and reported as a
                // conflict.
                if (categoryChanged) {
                    checkMono = checkCategoryUniqueness(newCategoryName, name)
                        .then(paidBoundaryAfterUpdate
                            ? checkConflictingAccessRules(newCategoryName)
                            : Mono.empty())
                        .then(paidBoundaryAfterUpdate
                            ? paidContentBoundaryService.requireCategoryBoundaryAvailable(
                                newCategoryName, name, null)
                            : Mono.empty());
                } else if (StringUtils.hasText(currentCategoryName) && paidBoundaryAfterUpdate) {
                    // Unchanged category but paid after the update: only the boundary service is
                    // consulted, with this column's name as the second argument.
                    checkMono = paidContentBoundaryService
                        .requireCategoryBoundaryAvailable(currentCategoryName, name, null);
                }

                // Deferred so the spec mutations and the write happen only after checkMono
                // completes without error.
                return checkMono
                    .then(Mono.defer(() -> {
                        Column.ColumnSpec spec = column.getSpec();
                        if (StringUtils.hasText(request.displayName())) {
                            spec.setDisplayName(request.displayName());
                        }
                        // Description, cover and author are skipped only when null, so an empty
                        // string from the request does overwrite them.
                        if (request.description() != null) {
                            spec.setDescription(request.description());
                        }
                        if (request.cover() != null) {
                            spec.setCover(request.cover());
                        }
                        if (StringUtils.hasText(request.categoryName())) {
                            spec.setCategoryName(request.categoryName());
                        }
                        if (request.authorUsername() != null) {
                            spec.setAuthorUsername(request.authorUsername());
                        }
                        if (request.price() != null) {
                            spec.setPrice(request.price());
                        }
                        if (request.originalPrice() != null) {
                            spec.setOriginalPrice(request.originalPrice());
                        }
                        if (StringUtils.hasText(request.chapterOrderBy())) {
                            spec.setChapterOrderBy(request.chapterOrderBy());
                        }
                        if (request.allowChapterPurchase() != null) {
                            spec.setAllowChapterPurchase(request.allowChapterPurchase());
                        }
                        if (request.chapterPrice() != null) {
                            spec.setChapterPrice(request.chapterPrice());
                        }
                        if (request.enabled() != null) {
                            spec.setEnabled(request.enabled());
                        }
                        if (request.sortOrder() != null) {
                            spec.setSortOrder(request.sortOrder());
                        }
                        if (request.dripEnabled() != null) {
                            spec.setDripEnabled(request.dripEnabled());
                        }
                        if (request.dripRule() != null) {
                            spec.setDripRule(request.dripRule());
                        }

                        // 更新状态阶段
                        if (StringUtils.hasText(request.phase())) {
                            // Status is written back explicitly so a default status object ends up
                            // attached to the column.
                            Column.ColumnStatus status = column.getStatusOrDefault();
                            status.setPhase(request.phase());
                            column.setStatus(status);
                        }

                        // Writes the same column instance that was fetched and mutated above.
                        return client.update(column);
                    }))
                    .flatMap(updatedColumn -> {
                        // Uses the pre-update category name, so the old category's rule and any
                        // column-targeted rule are removed only after the update itself succeeded.
                        if (categoryChanged) {
                            return deleteColumnAccessRule(name, currentCategoryName)
                                .thenReturn(updatedColumn);
                        }
                        return Mono.just(updatedColumn);
                    });
            })
            .flatMap(this::createOrUpdateColumnAccessRule);
    }

    /**
     * Access rules are removed before the column. If rule deletion fails, the column record is
     * left in place.
     */
    @Override
    public Mono<Void> deleteColumn(String name) {
        return client.fetch(Column.class, name)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("专栏不存在: " + name)))
            .flatMap(column -> deleteColumnAccessRule(name, column.getSpec().getCategoryName())
                .then(client.delete(column)))
            .then();
    }

    /**
     * Each of enabled, phase and author is optional. The seven branches AND together exactly the
     * ones present, and with none present every column is listed. Enabled is matched as the string
     * "true" or "false". Results are sorted ascending by sort order in memory, then optionally
     * filtered by keyword.
     */
    @Override
    public Flux<Column> listColumns(ColumnQuery query) {
        ListOptions.ListOptionsBuilder optionsBuilder = ListOptions.builder();

        // 构建字段查询
        if (query != null) {
            boolean hasEnabled = query.enabled() != null;
            boolean hasPhase = StringUtils.hasText(query.phase());
            boolean hasAuthor = StringUtils.hasText(query.authorUsername());

            if (hasEnabled && hasPhase && hasAuthor) {
                optionsBuilder.fieldQuery(Queries.and(
                    Queries.equal("spec.enabled", String.valueOf(query.enabled())),
                    Queries.equal("status.phase", query.phase()),
                    Queries.equal("spec.authorUsername", query.authorUsername())
                ));
            } else if (hasEnabled && hasPhase) {
                optionsBuilder.fieldQuery(Queries.and(
                    Queries.equal("spec.enabled", String.valueOf(query.enabled())),
                    Queries.equal("status.phase", query.phase())
                ));
            } else if (hasEnabled && hasAuthor) {
                optionsBuilder.fieldQuery(Queries.and(
                    Queries.equal("spec.enabled", String.valueOf(query.enabled())),
                    Queries.equal("spec.authorUsername", query.authorUsername())
                ));
            } else if (hasPhase && hasAuthor) {
                optionsBuilder.fieldQuery(Queries.and(
                    Queries.equal("status.phase", query.phase()),
                    Queries.equal("spec.authorUsername", query.authorUsername())
                ));
            } else if (hasEnabled) {
                optionsBuilder.fieldQuery(Queries.equal("spec.enabled", String.valueOf(query.enabled())));
            } else if (hasPhase) {
                optionsBuilder.fieldQuery(Queries.equal("status.phase", query.phase()));
            } else if (hasAuthor) {
                optionsBuilder.fieldQuery(Queries.equal("spec.authorUsername", query.authorUsername()));
            }
        }

        ListOptions options = optionsBuilder.build();
        // Trimmed and lower-cased once. A whitespace-only keyword counts as absent, so no keyword
        // filtering happens.
        String keyword = query != null && StringUtils.hasText(query.keyword())
            ? query.keyword().trim().toLowerCase() : null;
        
        // Flux.sort collects every listed column before emitting any, so the whole result is held
        // in memory.
        Flux<Column> flux = client.listAll(Column.class, options, Sort.unsorted())
            .sort(Comparator.comparingInt(Column::getSortOrderOrDefault));
        
        // 关键字过滤（如果有）
        if (keyword != null) {
            flux = flux.filter(column -> {
                Column.ColumnSpec spec = column.getSpec();
                // When a keyword is given, columns without a spec are dropped rather than matched.
                if (spec == null) {
                    return false;
                }
                String displayName = spec.getDisplayName();
                String name = column.getMetadata() != null ? column.getMetadata().getName() : null;
                // Case-insensitive substring match on either display name or metadata name. For
                // example, keyword "java" matches display name "Java Basics".
                return (displayName != null && displayName.toLowerCase().contains(keyword))
                    || (name != null && name.toLowerCase().contains(keyword));
            });
        }
        
        return flux;
    }

    /**
     * Completes empty for an unknown name, unlike the other lookups here, which signal
     * IllegalArgumentException.
     */
    @Override
    public Mono<Column> getColumn(String name) {
        return client.fetch(Column.class, name);
    }

    /**
     * Chapters include unpublished posts. Each ChapterVo carries published and pending flags
     * instead of being filtered out.
     */
    @Override
    public Flux<ChapterVo> listChapters(String columnName) {
        return client.fetch(Column.class, columnName)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("专栏不存在: " + columnName)))
            .flatMapMany(column -> {
                String categoryName = column.getSpec().getCategoryName();
                String orderBy = column.getChapterOrderByOrDefault();
                return listPostsByCategory(categoryName, orderBy)
                    .map(this::toChapterVo);
            });
    }

    /**
     * Filtering happens after sorting, so the chapter order is kept. The tag must match exactly by
     * name.
     */
    @Override
    public Flux<ChapterVo> listChaptersByTag(String columnName, String tagName) {
        return client.fetch(Column.class, columnName)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("专栏不存在: " + columnName)))
            .flatMapMany(column -> {
                String categoryName = column.getSpec().getCategoryName();
                String orderBy = column.getChapterOrderByOrDefault();
                return listPostsByCategory(categoryName, orderBy)
                    .filter(post -> hasTag(post, tagName))
                    .map(this::toChapterVo);
            });
    }

    /**
     * Chapters are resolved in priority order: free preview, then chapter names already recorded
     * as unlocked for this user, then DripEngine based on the subscription anchor. For anonymous
     * callers the anchor is the current time and no names are pre-unlocked.
     */
    @Override
    public Flux<ChapterVo> listChaptersWithDrip(String columnName, String username) {
        return client.fetch(Column.class, columnName)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("专栏不存在: " + columnName)))
            .flatMapMany(column -> {
                // Drip applies only when the flag is exactly TRUE and a rule exists. Otherwise
                // every chapter gets "not_applicable" with no unlock time.
                boolean dripEnabled = Boolean.TRUE.equals(column.getSpec().getDripEnabled()) 
                    && column.getSpec().getDripRule() != null;

                if (!dripEnabled) {
                    // 未开启期数解锁，所有章节按原顺序展示
                    return listChapters(columnName)
                        .map(chapter -> chapter.withDripStatus("not_applicable", null));
                }

                Column.DripRule dripRule = column.getSpec().getDripRule();
                String categoryName = column.getSpec().getCategoryName();
                String orderBy = column.getChapterOrderByOrDefault();
                
                // 获取用户订阅锚点与已解锁章节名称
                Mono<Instant> anchorMono;
                Mono<List<String>> unlockedNamesMono;
                
                if (username != null) {
                    // 🔥 使用 cache() 确保 UserDripState 只查询一次
                    Mono<UserDripState> stateMono = getUserDripState(username, columnName).cache();
                    // A user with no drip state gets the current time as anchor, so chapters are
                    // computed as if the subscription started now.
                    anchorMono = stateMono
                        .map(state -> state.getSpec().getSubscriptionAnchor())
                        .defaultIfEmpty(Instant.now());
                    // 🔥 从 UserDripState 获取已解锁章节名称集合
                    unlockedNamesMono = stateMono
                        .map(UserDripState::getUnlockedChapterNamesOrDefault)
                        .defaultIfEmpty(List.of());
                } else {
                    // 未登录用户，使用当前时间作为锚点
                    anchorMono = Mono.just(Instant.now());
                    unlockedNamesMono = Mono.just(List.<String>of());
                }

                // Both inputs have defaults, so zip always emits exactly one tuple and the chapter
                // listing always runs.
                return Mono.zip(anchorMono, unlockedNamesMono)
                    .flatMapMany(tuple -> {
                        Instant anchor = tuple.getT1();
                        List<String> unlockedNames = tuple.getT2();
                        return listPostsByCategory(categoryName, orderBy)
                            .index()
                            .map(indexed -> {
                                // The index is zero-based over the sorted chapters, free-preview
                                // ones included. For example, the third post gives idx 2 and
                                // chapterIndex 3 sent to DripEngine.
                                long idx = indexed.getT1();
                                Post post = indexed.getT2();
                                ChapterVo chapter = toChapterVo(post);
                                int chapterIndex = (int) idx + 1;
                                
                                // 免费预览章节始终解锁（不受 UserDripState 影响）
                                if (Boolean.TRUE.equals(chapter.isFreePreview())) {
                                    return chapter.withDripStatus("unlocked", null);
                                }
                                
                                // 🔥 优先检查是否已解锁（按章节名称匹配）
                                if (username != null && unlockedNames.contains(chapter.name())) {
                                    return chapter.withDripStatus("unlocked", null);
                                }
                                
                                // 回退到 DripEngine 计算（基于订阅锚点与章节序号）
                                DripEngine.ChapterDripStatus dripStatus = dripEngine.getChapterStatus(
                                    dripRule, chapterIndex, anchor, Instant.now());
                                
                                return chapter.withDripStatus(dripStatus.status(), dripStatus.unlockTime());
                            });
                    });
            });
    }

    /**
     * Looks up by the composite indexed field "username/columnName", for example "u1/column-x".
     * Only the first match is returned, and the Mono completes empty when none exists.
     */
    @Override
    public Mono<UserDripState> getUserDripState(String username, String columnName) {
        String compositeKey = username + "/" + columnName;
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.userColumnDrip", compositeKey))
            .build();

        return client.listAll(UserDripState.class, options, Sort.unsorted()).next();
    }

    /**
     * 根据分类名称列出文章。
     *
     * @param categoryName 分类名称
     * @param orderBy 排序方式
     * @return 文章流
     */
    private Flux<Post> listPostsByCategory(String categoryName, String orderBy) {
        // Sorting collects the entire scoped post set before the first chapter is emitted.
        return listPostsByCategoryScope(categoryName)
            .sort(getChapterComparator(orderBy));
    }

    /**
     * An empty category scope short-circuits to no posts without listing any. Otherwise every post
     * is listed and filtered in memory.
     */
    private Flux<Post> listPostsByCategoryScope(String categoryName) {
        return categoryTreeService.cascadingCategoryScope(categoryName)
            .flatMapMany(scope -> {
                if (scope.isEmpty()) {
                    return Flux.empty();
                }
                // Keeps posts with metadata and spec, not flagged deleted (null counts as not
                // deleted), and having at least one category in scope. Distinct by name keeps each
                // post once.
                return client.listAll(Post.class, ListOptions.builder().build(), Sort.unsorted())
                    .filter(post -> post.getMetadata() != null
                        && post.getSpec() != null
                        && !Boolean.TRUE.equals(post.getSpec().getDeleted())
                        && post.getSpec().getCategories() != null
                        && post.getSpec().getCategories().stream().anyMatch(scope::contains))
                    .distinct(post -> post.getMetadata().getName());
            });
    }

    /**
     * 获取章节排序比较器。
     *
     * @param orderBy 排序方式
     * @return 比较器
     */
    private Comparator<Post> getChapterComparator(String orderBy) {
        return switch (orderBy) {
            // Ascending priority, with a null priority treated as 0.
            case "priority" -> Comparator.comparingInt(post -> 
                post.getSpec().getPriority() != null ? post.getSpec().getPriority() : 0);
            // A null publish time becomes EPOCH, so such posts sort ahead of all dated ones.
            // createTime handles a null creation timestamp the same way.
            case "publishTime" -> Comparator.comparing(post -> 
                post.getSpec().getPublishTime() != null ? post.getSpec().getPublishTime() : Instant.EPOCH);
            case "createTime" -> Comparator.comparing(post -> 
                post.getMetadata().getCreationTimestamp() != null ? 
                post.getMetadata().getCreationTimestamp() : Instant.EPOCH);
            default -> Comparator.comparingInt(post -> 
                post.getSpec().getPriority() != null ? post.getSpec().getPriority() : 0);
        };
    }

    /**
     * 检查文章是否有指定标签。
     *
     * @param post 文章
     * @param tagName 标签名
     * @return 是否有标签
     */
    private boolean hasTag(Post post, String tagName) {
        // A post without spec or tags never matches.
        if (post.getSpec() == null || post.getSpec().getTags() == null) {
            return false;
        }
        return post.getSpec().getTags().contains(tagName);
    }

    /**
     * 将文章转换为章节视图对象。
     *
     * @param post 文章
     * @return 章节视图对象
     */
    private ChapterVo toChapterVo(Post post) {
        // Published and pending are mutually exclusive, and both are false unless publish is TRUE
        // with a publish time. For example, publish true with a time tomorrow gives pending true
        // and published false.
        boolean isFreePreview = isFreePreviewChapter(post);
        boolean published = isPostPublished(post);
        boolean isPendingUnlock = isPostPendingUnlock(post);
        
        // 从文章的 owner 字段获取作者用户名
        String authorUsername = null;
        if (post.getSpec() != null && post.getSpec().getOwner() != null) {
            authorUsername = post.getSpec().getOwner();
        }
        
        // Arguments are positional for ChapterVo. The drip status stays null here and is set only
        // by listChaptersWithDrip via withDripStatus.
        return new ChapterVo(
            post.getMetadata().getName(),
            post.getSpec().getTitle(),
            post.getSpec().getSlug(),
            post.getStatus() != null ? post.getStatus().getPermalink() : null, // 永久链接
            post.getSpec().getPublishTime(),
            published,
            isFreePreview,
            null, // dripStatus - 在 listChaptersWithDrip 中设置
            post.getSpec().getPriority(),
            post.getSpec().getTags(),
            isPendingUnlock,
            authorUsername // 作者用户名
        );
    }
    
    /**
     * 判断文章是否已发布且已到达发布时间。
     *
     * @param post 文章
     * @return 是否已发布
     */
    private boolean isPostPublished(Post post) {
        if (post.getSpec() == null) {
            return false;
        }
        // A publish time equal to now already counts as published, because only a strictly later
        // time is excluded.
        return Boolean.TRUE.equals(post.getSpec().getPublish())
            && post.getSpec().getPublishTime() != null
            && !post.getSpec().getPublishTime().isAfter(Instant.now());
    }
    
    /**
     * 判断文章是否设置了发布但尚未到达发布时间（待解锁）。
     *
     * @param post 文章
     * @return 是否待解锁
     */
    private boolean isPostPendingUnlock(Post post) {
        if (post.getSpec() == null) {
            return false;
        }
        return Boolean.TRUE.equals(post.getSpec().getPublish())
            && post.getSpec().getPublishTime() != null
            && post.getSpec().getPublishTime().isAfter(Instant.now());
    }

    /**
     * 根据分类名称获取专栏。
     *
     * @param categoryName 分类名称
     * @return 专栏
     */
    @Override
    public Mono<Column> getColumnByCategory(String categoryName) {
        // Returns the first column whose spec.categoryName matches. checkCategoryUniqueness is
        // what keeps at most one column per category.
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.categoryName", categoryName))
            .build();

        return client.listAll(Column.class, options, Sort.unsorted()).next();
    }

    /**
     * 判断文章是否为免费试读章节。
     * 
     * <p>置顶文章（Post.spec.pinned）视为免费试读章节；</p>
     * <p>否则检查免费试读标签是否为 "true"。</p>
     *
     * @param post 文章
     * @return 是否为免费试读章节
     */
    @Override
    public boolean isFreePreviewChapter(Post post) {
        // Pinned takes precedence over the label. Without the pin, only the exact label value
        // "true" qualifies.
        if (post == null || post.getSpec() == null) {
            return false;
        }
        
        // 检查文章的置顶标签（isPinned）
        if (Boolean.TRUE.equals(post.getSpec().getPinned())) {
            return true;
        }
        
        // 兼容 labels 方式
        Map<String, String> labels = post.getMetadata().getLabels();
        if (labels != null) {
            return "true".equals(labels.get(FREE_PREVIEW_LABEL));
        }
        
        return false;
    }

    @Override
    public Mono<UserProgress> getUserProgress(String username, String columnName) {
        // Same composite-key scheme as drip state ("username/columnName"), but on the
        // spec.userColumnProgress field.
        String progressKey = username + "/" + columnName;
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.userColumnProgress", progressKey))
            .build();

        return client.listAll(UserProgress.class, options, Sort.unsorted()).next();
    }

    /**
     * Gets or creates the progress record, records the post as last read and as read, then saves.
     * A newly created record is therefore written twice. The read event fires only after the save
     * succeeds.
     */
    @Override
    public Mono<UserProgress> updateProgress(String username, String columnName, String postName) {
        return getUserProgress(username, columnName)
            .switchIfEmpty(Mono.defer(() -> createNewProgress(username, columnName)))
            .flatMap(progress -> {
                progress.updateLastRead(postName);
                progress.markPostAsRead(postName);
                return client.update(progress);
            })
            .doOnNext(saved -> eventPublisher.publishEvent(
                new com.dravelor.knowsphere.pro.listener.TaskEventListener.UserReadEvent(username, postName)));
    }

    @Override
    public Flux<UserProgress> listUserProgress(String username) {
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.username", username))
            .build();

        return client.listAll(UserProgress.class, options, Sort.unsorted());
    }

    /**
     * 创建新的用户进度记录。
     *
     * @param username 用户名
     * @param columnName 专栏名
     * @return 用户进度
     */
    private Mono<UserProgress> createNewProgress(String username, String columnName) {
        // Total count includes every chapter in scope, unpublished ones too, since listChapters
        // does not filter by publish state.
        return getColumn(columnName)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("专栏不存在: " + columnName)))
            .flatMap(column -> {
                // 获取章节总数
                return listChapters(columnName)
                    .count();
            })
            .flatMap(totalCount -> {
                UserProgress progress = new UserProgress();
                progress.setMetadata(new Metadata());
                // Store-generated name with this prefix; lookups go through
                // spec.userColumnProgress, not the name.
                progress.getMetadata().setGenerateName("progress-");

                UserProgress.UserProgressSpec spec = new UserProgress.UserProgressSpec();
                spec.setUsername(username);
                spec.setColumnName(columnName);
                spec.setReadPostNames(new ArrayList<>());
                spec.setCompletedCount(0);
                spec.setTotalCount(totalCount.intValue());
                progress.setSpec(spec);

                return client.create(progress);
            });
    }

    /**
     * Signals IllegalArgumentException for an unknown column, then discards the updated column.
     */
    @Override
    public Mono<Void> updateStatistics(String columnName) {
        return client.fetch(Column.class, columnName)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("专栏不存在: " + columnName)))
            .flatMap(this::doUpdateStatistics)
            .then();
    }

    /**
     * 执行统计更新。
     *
     * @param column 专栏
     * @return 更新后的专栏
     */
    private Mono<Column> doUpdateStatistics(Column column) {
        // The three counts run one after another into a single status object, which is then
        // written with one update at the end.
        String categoryName = column.getSpec().getCategoryName();
        String columnName = column.getMetadata().getName();
        
        Column.ColumnStatus status = column.getStatusOrDefault();

        // 统计文章数
        return countPostsByCategory(categoryName)
            .flatMap(articleCount -> {
                status.setArticleCount(articleCount.intValue());

                // 统计订阅用户数
                return countSubscribers(columnName);
            })
            .flatMap(subscriberCount -> {
                status.setSubscriberCount(subscriberCount.intValue());

                // 统计总阅读量
                return sumTotalViews(categoryName);
            })
            .flatMap(totalViews -> {
                status.setTotalViews(totalViews);
                return client.update(column);
            });
    }

    /**
     * Counts only posts that are published and past their publish time. This can be lower than the
     * chapter total stored in new progress records.
     */
    private Mono<Long> countPostsByCategory(String categoryName) {
        return listPostsByCategoryScope(categoryName)
            .filter(this::isPostPublished)
            .count();
    }

    /**
     * 统计专栏的订阅用户数。
     *
     * @param columnName 专栏名
     * @return 订阅用户数
     */
    private Mono<Long> countSubscribers(String columnName) {
        // Counts UserAccess records with target type "column" and this column's name. Each record
        // counts once, whatever its user.
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.targetType", "column"),
                Queries.equal("spec.targetName", columnName)
            ))
            .build();

        return client.listAll(UserAccess.class, options, Sort.unsorted()).count();
    }

    /**
     * 统计分类下所有文章的总阅读量。
     *
     * @param categoryName 分类名
     * @return 总阅读量
     */
    private Mono<Long> sumTotalViews(String categoryName) {
        // 暂未统计，固定返回 0
        return Mono.just(0L);
    }

    /**
     * 检查分类是否唯一（一个分类只能关联一个专栏）。
     *
     * @param categoryName 分类名
     * @param excludeColumnName 排除的专栏名（用于更新时排除自身）
     * @return 空 Mono
     */
    private Mono<Void> checkCategoryUniqueness(String categoryName, String excludeColumnName) {
        // Only the first column on the category is examined. On create the exclusion is null, so
        // any existing match raises CategoryAlreadyLinkedException.
        return getColumnByCategory(categoryName)
            .flatMap(existingColumn -> {
                if (excludeColumnName != null 
                    && excludeColumnName.equals(existingColumn.getMetadata().getName())) {
                    return Mono.empty(); // 更新自身，忽略
                }
                return Mono.error(new CategoryAlreadyLinkedException(
                    categoryName, existingColumn.getMetadata().getName()));
            })
            .then();
    }

    /**
     * A rule on the category itself is reported first. Deferred, the post scan runs only if there
     * is none: each post in scope is looked up for a post-targeted rule, and next() takes
     * whichever lookup emits first and cancels the rest.
     */
    private Mono<Void> checkConflictingAccessRules(String categoryName) {
        return getAccessRuleByTarget("category", categoryName)
            .flatMap(rule -> Mono.<Void>error(new ConflictingAccessRuleException(
                "category", categoryName, rule.getSpec().getTargetDisplayName())))
            .then(Mono.defer(() -> listPostNamesByCategory(categoryName)
                .flatMap(postName -> getAccessRuleByTarget("post", postName)
                    .map(rule -> new ConflictingAccessRuleException(
                        "post", postName, rule.getSpec().getTargetDisplayName())))
                .next()
                .flatMap(Mono::<Void>error)));
    }

    /**
     * Returns the first rule matching both target type and target name, or empty.
     */
    private Mono<AccessRule> getAccessRuleByTarget(String targetType, String targetName) {
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.targetType", targetType),
                Queries.equal("spec.targetName", targetName)
            ))
            .build();
        return client.listAll(AccessRule.class, options, Sort.unsorted()).next();
    }

    private Flux<String> listPostNamesByCategory(String categoryName) {
        return listPostsByCategoryScope(categoryName)
            .map(post -> post.getMetadata().getName());
    }

    /**
     * For a column that is not paid, rules on its category and its name are deleted. Otherwise a
     * category rule is reused, failing that a column-targeted rule is retargeted to the category,
     * and failing both a new rule is created. The unlock methods are replaced wholesale by the
     * single paid method. The column, not the rule, is returned.
     */
    private Mono<Column> createOrUpdateColumnAccessRule(Column column) {
        String columnName = column.getMetadata().getName();
        String categoryName = column.getSpec().getCategoryName();
        BigDecimal price = column.getSpec().getPrice();

        if (!isPaidBoundaryColumn(column)) {
            return deleteColumnAccessRule(columnName, categoryName).thenReturn(column);
        }

        AccessRule.UnlockMethod paidMethod = new AccessRule.UnlockMethod();
        paidMethod.setType("paid");
        paidMethod.setPrice(price);
        paidMethod.setOriginalPrice(column.getSpec().getOriginalPrice());
        // validDays is set to 0 on every paid method built here.
        paidMethod.setValidDays(0);

        return getAccessRuleByTarget("category", categoryName)
            .switchIfEmpty(getAccessRuleByTarget("column", columnName))
            .flatMap(existingRule -> {
                existingRule.getSpec().setTargetType("category");
                existingRule.getSpec().setTargetName(categoryName);
                existingRule.getSpec().setTargetDisplayName(column.getSpec().getDisplayName());
                existingRule.getSpec().setEnabled(true);
                existingRule.getSpec().setUnlockMethods(List.of(paidMethod));
                // The overlap status is reset only on a rule being rewritten. A newly created rule
                // starts without status.
                clearPaidBoundaryStatus(existingRule);
                return client.update(existingRule);
            })
            .switchIfEmpty(Mono.defer(() -> {
                AccessRule rule = new AccessRule();
                rule.setMetadata(new Metadata());
                rule.getMetadata().setGenerateName("rule-category-");

                AccessRule.AccessRuleSpec spec = new AccessRule.AccessRuleSpec();
                spec.setTargetType("category");
                spec.setTargetName(categoryName);
                spec.setTargetDisplayName(column.getSpec().getDisplayName());
                // Preview ratio 20 is set only on new rules. Existing rules keep their own ratio.
                spec.setPreviewRatio(20);
                spec.setEnabled(true);
                spec.setUnlockMethods(List.of(paidMethod));
                rule.setSpec(spec);

                return client.create(rule);
            }))
            .thenReturn(column);
    }

    /**
     * A null enabled flag counts as enabled, and the price must be strictly positive. For example,
     * enabled null with price 1 gives true, and enabled true with price null gives false.
     */
    private boolean isPaidBoundaryRequest(ColumnCreateRequest request) {
        return request != null
            && !Boolean.FALSE.equals(request.enabled())
            && request.price() != null
            && request.price().compareTo(BigDecimal.ZERO) > 0;
    }

    private boolean isPaidBoundaryAfterUpdate(Column current, ColumnCreateRequest request) {
        if (current == null || current.getSpec() == null) {
            return isPaidBoundaryRequest(request);
        }

        // For example, stored price 0 with request price 5 and enabled null (stored true) gives
        // true, so the boundary checks run.
        BigDecimal price = request.price() != null ? request.price() : current.getSpec().getPrice();
        Boolean enabled = request.enabled() != null
            ? request.enabled()
            : current.getSpec().getEnabled();
        return !Boolean.FALSE.equals(enabled)
            && price != null
            && price.compareTo(BigDecimal.ZERO) > 0;
    }

    private boolean isPaidBoundaryColumn(Column column) {
        if (column == null || column.getSpec() == null) {
            return false;
        }
        BigDecimal price = column.getSpec().getPrice();
        // Same rule as for requests: enabled not FALSE and price above zero.
        return !Boolean.FALSE.equals(column.getSpec().getEnabled())
            && price != null
            && price.compareTo(BigDecimal.ZERO) > 0;
    }

    private void clearPaidBoundaryStatus(AccessRule rule) {
        if (rule == null || rule.getStatus() == null) {
            return;
        }
        // Only a status whose reason is "PaidBoundaryOverlap" is reset. Any other reason is left
        // as is.
        if (!"PaidBoundaryOverlap".equals(rule.getStatus().getReason())) {
            return;
        }

        // Phase becomes "valid" and the reason, message and conflict list are cleared together.
        rule.getStatus().setPhase("valid");
        rule.getStatus().setReason(null);
        rule.getStatus().setMessage(null);
        rule.getStatus().setBoundaryConflicts(null);
    }

    /**
     * The category rule is looked up only for a non-blank category. The rule targeted at the
     * column name is always looked up. The two deletions run in sequence, and each completes
     * quietly when nothing matches.
     */
    private Mono<Void> deleteColumnAccessRule(String columnName, String categoryName) {
        Mono<Void> deleteCategoryRule = Mono.empty();
        if (categoryName != null && !categoryName.isBlank()) {
            deleteCategoryRule = getAccessRuleByTarget("category", categoryName)
                .flatMap(client::delete)
                .then();
        }

        Mono<Void> deleteLegacyColumnRule = getAccessRuleByTarget("column", columnName)
            .flatMap(client::delete)
            .then();

        return deleteCategoryRule.then(deleteLegacyColumnRule);
    }

    /**
     * 分类已关联专栏异常。
     */
    public static class CategoryAlreadyLinkedException extends RuntimeException {
        /**
         * Exposed so callers can report which category is already taken.
         */
        private final String categoryName;
        /**
         * Name of the column already bound to the category.
         */
        private final String existingColumnName;

        public CategoryAlreadyLinkedException(String categoryName, String existingColumnName) {
            super("分类 " + categoryName + " 已被专栏 " + existingColumnName + " 关联");
            this.categoryName = categoryName;
            this.existingColumnName = existingColumnName;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getExistingColumnName() {
            return existingColumnName;
        }
    }

    /**
     * Raised by checkConflictingAccessRules with target type "category" or "post" and the display
     * name of the rule found.
     */
    public static class ConflictingAccessRuleException extends RuntimeException {
        private final String targetType;
        private final String targetName;
        private final String targetDisplayName;

        public ConflictingAccessRuleException(
            String targetType,
            String targetName,
            String targetDisplayName
        ) {
            // Message carries only type and name. The display name is available via
            // getTargetDisplayName.
            super("存在冲突的访问规则: " + targetType + "/" + targetName);
            this.targetType = targetType;
            this.targetName = targetName;
            this.targetDisplayName = targetDisplayName;
        }

        public String getTargetType() {
            return targetType;
        }

        public String getTargetName() {
            return targetName;
        }

        public String getTargetDisplayName() {
            return targetDisplayName;
        }
    }
}
