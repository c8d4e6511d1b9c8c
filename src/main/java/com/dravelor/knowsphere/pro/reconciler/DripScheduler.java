/*
 * Keeps each user's drip progress through a column's chapters. Reconcile runs on UserDripState
 * events and on its own timed requeues: it reads the column's drip rule and lists the column's
 * non-deleted chapters in their configured order. It then asks DripEngine which 1-based positions
 * are unlocked relative to the user's subscription anchor, and writes back a grown list of
 * unlocked names plus the next unlock time. The public methods create states (one at a time or for
 * every UserAccess), recalculate all users after chapter changes, or open every chapter. All paths
 * share the "username/columnName" lookup and the same chapter ordering, so a chapter's position
 * means the same thing everywhere.
 */
package com.dravelor.knowsphere.pro.reconciler;

import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.UserDripState;
import com.dravelor.knowsphere.pro.service.DripEngine;
import com.dravelor.knowsphere.pro.service.DripNotificationService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.query.Queries;

/**
 * Drip 调度器 Reconciler
 *
 * <p>基于 UserDripState extension 的事件驱动调度</p>
 *
 * <p>触发路径：</p>
 * <ol>
 *   <li>UserDripState 事件 → reconcile（立即计算解锁状态）</li>
 *   <li>requeue(delay) → 到达 nextUnlockTime 时唤醒，同步并发送解锁通知</li>
 * </ol>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DripScheduler implements Reconciler<Reconciler.Request> {

    /**
     * Blocking client used by the reconcile path; the reactive client below serves the public Mono
     * and Flux methods.
     */
    private final ExtensionClient client;
    private final ReactiveExtensionClient reactiveClient;
    private final DripEngine dripEngine;
    private final DripNotificationService dripNotificationService;

    @Override
    public Result reconcile(Request request) {
        // The request name is the UserDripState's name; if that state no longer exists there is
        // nothing to schedule, so the request is dropped without retry.
        return client.fetch(UserDripState.class, request.name())
                .map(this::handleDripState)
                .orElse(Result.doNotRetry());
    }

    /**
     * 处理 Drip 状态协调
     * <ol>
     *   <li>计算用户应该解锁了哪些章节</li>
     *   <li>通过用户解锁并集管理可见性（只增不减）</li>
     *   <li>计算用户的下一次解锁时间（千人千面）</li>
     *   <li>通过 requeue(delay) 调度到用户的自己的下次解锁时间</li>
     *   <li>如果没有更多章节待解锁，返回 doNotRetry</li>
     * </ol>
     */
    private Result handleDripState(UserDripState state) {
        String columnName = state.getSpec().getColumnName();
        String username = state.getSpec().getUsername();
        log.debug("\u534f\u8c03\u6ef4\u704c\u72b6\u6001: user={}, column={}", username, columnName);

        // 获取专栏
        Optional<Column> columnOpt = client.fetch(Column.class, columnName);
        // A missing column ends scheduling for this state; nothing requeues it until the state
        // itself changes again.
        if (columnOpt.isEmpty()) {
            log.warn("\u6ef4\u704c\u72b6\u6001\u5173\u8054\u7684\u4e13\u680f\u4e0d\u5b58\u5728: {}", columnName);
            return Result.doNotRetry();
        }

        Column column = columnOpt.get();
        // Drip must be explicitly enabled (a null flag counts as off) and must have a rule;
        // otherwise the state is left untouched and not requeued.
        if (!Boolean.TRUE.equals(column.getSpec().getDripEnabled())
                || column.getSpec().getDripRule() == null) {
            return Result.doNotRetry();
        }

        Column.DripRule dripRule = column.getSpec().getDripRule();
        Instant subscriptionAnchor = state.getSpec().getSubscriptionAnchor();
        // now is captured once, so every chapter check and the later delay calculation use the
        // same instant.
        Instant now = Instant.now();

        // 获取所有章节并按排序策略排好序
        List<Post> chapters = listChaptersSorted(column);
        // With no chapters there is no position to unlock and no next time to compute, so
        // scheduling stops.
        if (chapters.isEmpty()) {
            return Result.doNotRetry();
        }

        // 当前已解锁章节名称列表
        List<String> currentUnlocked = state.getUnlockedChapterNamesOrDefault();
        // Starts from the stored names, so chapters already unlocked stay unlocked even if the
        // rule now marks them locked; LinkedHashSet keeps the old order and appends new names in
        // chapter order.
        LinkedHashSet<String> newUnlocked = new LinkedHashSet<>(currentUnlocked);
        List<Post> newlyUnlockedChapters = new ArrayList<>();
        boolean changed = false;

        // 检查每个章节是否应该解锁（用户解锁并集：只增不减）
        for (int i = 0; i < chapters.size(); i++) {
            Post chapter = chapters.get(i);
            String chapterName = chapter.getMetadata().getName();
            // Positions are 1-based: the first chapter in sorted order is passed as 1, so
            // reordering chapters changes which ones a rule unlocks.
            int chapterIndex = i + 1; // 1-based

            DripEngine.ChapterDripStatus status = dripEngine.getChapterStatus(
                    dripRule,
                    chapterIndex,
                    subscriptionAnchor,
                    now
            );

            // Only chapters the engine reports as "unlocked" and that the stored list lacks count
            // as new. For example, stored [a, b] with the engine unlocking positions 1–3 of [a, b,
            // c] adds only c and queues one notification.
            if ("unlocked".equals(status.status()) && !currentUnlocked.contains(chapterName)) {
                newUnlocked.add(chapterName);
                newlyUnlockedChapters.add(chapter);
                changed = true;
            }
        }

        // 如果有新解锁的章节，更新 UserDripState
        if (changed) {
            state.getSpec().setUnlockedChapterNames(new ArrayList<>(newUnlocked));
        }

        // 计算下一次解锁时间
        Instant nextUnlockTime = dripEngine.computeNextUnlockTime(
                dripRule, newUnlocked.size(), chapters.size(), subscriptionAnchor);
        // The next time is computed from the merged count, so with 3 of 5 chapters unlocked the
        // engine is asked about what follows the third.
        Instant currentNextUnlockTime = state.getSpec().getNextUnlockTime();

        // Both values null counts as unchanged; a new null replacing an old value, or any
        // differing value, counts as a change.
        boolean nextTimeChanged = (nextUnlockTime == null && currentNextUnlockTime != null)
                || (nextUnlockTime != null && !nextUnlockTime.equals(currentNextUnlockTime));

        // 如果 nextUnlockTime 变化，更新 UserDripState
        if (nextTimeChanged) {
            state.getSpec().setNextUnlockTime(nextUnlockTime);
            changed = true;
        }

        // One update persists both the list and the next time. Notifications are attempted only
        // after the update call returns, only when chapters were newly unlocked, and only when the
        // rule's notify flag is explicitly true.
        if (changed) {
            client.update(state);
            log.info("\u6ef4\u704c\u72b6\u6001\u5df2\u66f4\u65b0: user={}, column={}, unlocked={}, nextUnlockTime={}", 
                    username, columnName, newUnlocked.size(), nextUnlockTime);

            // 发送解锁通知
            if (!newlyUnlockedChapters.isEmpty() && Boolean.TRUE.equals(dripRule.getNotifyOnUnlock())) {
                String columnDisplayName = column.getSpec().getDisplayName();
                sendUnlockNotifications(username, columnDisplayName, newlyUnlockedChapters);
            }
        }

        // 计算下次需要 requeue 的延迟
        if (nextUnlockTime != null) {
            // 有待解锁的章节，使用 requeue(delay) 调度
            Duration delay = Duration.between(now, nextUnlockTime);
            // A next time already reached, for example one the engine places before or exactly at
            // now, is retried after one minute rather than immediately.
            if (delay.isNegative() || delay.isZero()) {
                delay = Duration.ofMinutes(1);
            }
            // 限流：最大不超过 1 小时
            if (delay.toHours() > 1) {
                // Caps long waits: for a 30-hour gap toHours gives 30, so the requeue fires after
                // one hour and the next reconcile recomputes from a fresh now.
                delay = Duration.ofHours(1);
            }
            // The requeue brings the same request back to reconcile after the delay, which is how
            // timed unlocks happen without any other trigger.
            return Result.requeue(delay);
        }

        // 所有章节都已解锁，停止调度
        return Result.doNotRetry();
    }

    /**
     * Registers this reconciler for UserDripState, so creating or updating a state, including this
     * class's own updates, triggers reconcile for it.
     */
    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
                .extension(new UserDripState())
                .build();
    }

    /**
     * 发送解锁通知
     *
     * @param username 用户名
     * @param columnDisplayName 专栏显示名称
     * @param newlyUnlockedChapters 新解锁的章节列表
     */
    private void sendUnlockNotifications(String username, String columnDisplayName,
                                          List<Post> newlyUnlockedChapters) {
        // Each chapter gets its own notification, and one failure does not stop the others.
        for (Post chapter : newlyUnlockedChapters) {
            String chapterTitle = chapter.getSpec().getTitle();
            // A chapter without a status gets an empty permalink instead of failing.
            String chapterPermalink = chapter.getStatus() != null
                    ? chapter.getStatus().getPermalink()
                    : "";

            try {
                // The Mono is subscribed but not awaited, so reconcile returns before sending
                // finishes and asynchronous failures reach only the error callback's log. The
                // surrounding catch covers exceptions thrown while the Mono is built or
                // subscribed.
                dripNotificationService.sendUnlockNotification(
                        username, columnDisplayName, chapterTitle, chapterPermalink
                ).subscribe(
                        unused -> {
                            // 通知发送成功
                        },
                        error -> {
                            log.warn("\u53d1\u9001\u89e3\u9501\u901a\u77e5\u5931\u8d25: user={}, chapter={}, error={}",
                                    username, chapterTitle, error.getMessage());
                        }
                );
            } catch (Exception e) {
                log.warn("\u53d1\u9001\u89e3\u9501\u901a\u77e5\u5f02\u5e38: user={}, chapter={}, error={}",
                        username, chapterTitle, e.getMessage());
            }
        }
    }

    // ========== 公共 API ==========

    /**
     * 创建或获取用户的 Drip 状态
     *
     * <p>⚠️ 本方法有副作用：创建新资源（Drip 状态不存在时）。不要在只读路径使用；只读路径
     * 应使用 {@link #findUserDripState(String, String)} 查询，避免列表查询触发创建。</p>
     *
     * @param username 用户名
     * @param columnName 专栏名称
     * @param subscriptionAnchor 订阅锚点
     * @return 创建或已存在的 UserDripState
     */
    public Mono<UserDripState> initUserDripState(String username, String columnName, Instant subscriptionAnchor) {
        // An existing state wins: when a state for this user and column is found, the anchor
        // argument is ignored. Mono.defer keeps the column fetch from running unless the lookup is
        // empty. A column without enabled drip or a rule yields an empty result and creates
        // nothing.
        return findUserDripState(username, columnName)
                .switchIfEmpty(Mono.defer(() -> {
                    // 不存在，创建
                    return reactiveClient.fetch(Column.class, columnName)
                            .flatMap(column -> {
                                if (!Boolean.TRUE.equals(column.getSpec().getDripEnabled())
                                        || column.getSpec().getDripRule() == null) {
                                    return Mono.empty();
                                }
                                return createDripState(username, column, subscriptionAnchor);
                            });
                }));
    }

    /**
     * 创建 UserDripState 资源
     *
     * @param username 用户名
     * @param column 专栏
     * @param anchor 锚点时间
     * @return 创建的状态
     */
    private Mono<UserDripState> createDripState(String username, Column column, Instant anchor) {
        // dripRule is non-null here because every caller checks it before calling.
        Column.DripRule dripRule = column.getSpec().getDripRule();
        String columnName = column.getMetadata().getName();

        // 计算初始解锁的章节
        return listChaptersSortedReactive(column)
                .collectList()
                .flatMap(chapters -> {
                    // A rule without a free count opens the first chapter. The limit of
                    // min(freeCount, chapter count) caps it, so 3 free chapters over 2 listed
                    // chapters unlocks both names, and a count of zero or less unlocks none.
                    int freeCount = dripRule.getFreeChapterCount() != null
                            ? dripRule.getFreeChapterCount() : 1;
                    
                    // 免费章节名称
                    List<String> unlockedNames = new ArrayList<>();
                    for (int i = 0; i < Math.min(freeCount, chapters.size()); i++) {
                        unlockedNames.add(chapters.get(i).getMetadata().getName());
                    }

                    // 计算下一次解锁时间
                    Instant nextUnlockTime = dripEngine.computeNextUnlockTime(
                            dripRule,
                            unlockedNames.size(),
                            chapters.size(),
                            anchor
                    );

                    // 创建 UserDripState
                    UserDripState state = new UserDripState();
                    state.setMetadata(new Metadata());
                    // generateName lets the platform add a unique suffix, so the name is not
                    // derived from user or column; lookups go through the spec.userColumnDrip
                    // field query instead.
                    state.getMetadata().setGenerateName("userdripstate-");

                    UserDripState.UserDripStateSpec spec = new UserDripState.UserDripStateSpec();
                    spec.setUsername(username);
                    spec.setColumnName(columnName);
                    spec.setSubscriptionAnchor(anchor);
                    spec.setUnlockedChapterNames(unlockedNames);
                    spec.setNextUnlockTime(nextUnlockTime);
                    state.setSpec(spec);

                    // 持久化新建的用户进度
                    return reactiveClient.create(state);
                });
    }

    /**
     * 全量补偿：为指定专栏的所有已有 UserAccess 创建缺失的 UserDripState
     *
     * @param columnName 专栏可读标识
     * @return 已存在或补偿创建的 UserDripState
     */
    public Flux<UserDripState> backfillDripStates(String columnName) {
        // For each UserAccess granted on this column, returns the user's existing state or creates
        // one. Progress starts from the access's effectiveAt, or from its creation time when
        // effectiveAt is unset.
        return reactiveClient.fetch(Column.class, columnName)
                .flatMapMany(column -> {
                    if (!Boolean.TRUE.equals(column.getSpec().getDripEnabled())
                            || column.getSpec().getDripRule() == null) {
                        return Flux.empty();
                    }

                    // 查询该专栏所有 UserAccess
                    ListOptions accessOptions = ListOptions.builder()
                            .fieldQuery(Queries.and(
                                    Queries.equal("spec.targetType", "column"),
                                    Queries.equal("spec.targetName", columnName)
                            ))
                            .build();

                    // UserAccess records are matched by target type "column" and a target name
                    // equal to this column's name.
                    return reactiveClient.listAll(UserAccess.class, accessOptions, Sort.unsorted())
                            .flatMap(access -> {
                                String username = access.getSpec().getUsername();
                                Instant anchor = access.getSpec().getEffectiveAt() != null
                                        ? access.getSpec().getEffectiveAt()
                                        : access.getMetadata().getCreationTimestamp();

                                // switchIfEmpty with defer creates a state only when none is
                                // found, so running the backfill again returns the existing states
                                // instead of adding new ones.
                                return findUserDripState(username, columnName)
                                        .switchIfEmpty(Mono.defer(() ->
                                                createDripState(username, column, anchor)))
                                        .flatMap(existing -> Mono.just(existing));
                            });
                });
    }

    /**
     * 章节变更同步：重新计算所有用户的解锁进度
     *
     * @param columnName 专栏可读标识
     */
    public Mono<Void> syncOnChapterChange(String columnName) {
        // Recalculates every user's state for the column after its chapter set changed; with drip
        // disabled or no rule it does nothing.
        return reactiveClient.fetch(Column.class, columnName)
                .flatMap(column -> {
                    if (!Boolean.TRUE.equals(column.getSpec().getDripEnabled())
                            || column.getSpec().getDripRule() == null) {
                        return Mono.empty();
                    }

                    Column.DripRule dripRule = column.getSpec().getDripRule();
                    Instant now = Instant.now();

                    // Chapters are listed once and shared by all users, so each state is judged
                    // against the same order and the same now.
                    return listChaptersSortedReactive(column)
                            .collectList()
                            .flatMap(chapters -> {
                                List<String> currentChapterNames = chapters.stream()
                                        .map(p -> p.getMetadata().getName())
                                        .toList();

                                // 查询该专栏所有 UserDripState
                                ListOptions stateOptions = ListOptions.builder()
                                        .fieldQuery(Queries.equal("spec.columnName", columnName))
                                        .build();

                                // flatMap lets the updates run concurrently; then() discards the
                                // states and completes when all are done.
                                return reactiveClient.listAll(UserDripState.class, stateOptions, Sort.unsorted())
                                        .flatMap(state -> syncSingleUserState(
                                                state, dripRule, chapters, currentChapterNames, now))
                                        .then();
                            });
                })
                .then();
    }

    /**
     * 同步单个用户的解锁进度
     */
    private Mono<UserDripState> syncSingleUserState(UserDripState state, Column.DripRule dripRule,
                                                     List<Post> chapters, List<String> currentChapterNames,
                                                     Instant now) {
        // Unlike handleDripState, this rebuilds the set: names of chapters no longer listed are
        // dropped, the remaining ones are kept, and further chapters are added by position.
        Instant anchor = state.getSpec().getSubscriptionAnchor();
        List<String> previousUnlocked = state.getUnlockedChapterNamesOrDefault();

        // 保留仍存在的已解锁章节
        LinkedHashSet<String> newUnlocked = new LinkedHashSet<>();
        // For example, previous [a, b, x], where x was deleted or left the category, keeps [a, b].
        for (String name : previousUnlocked) {
            if (currentChapterNames.contains(name)) {
                newUnlocked.add(name);
            }
        }

        // 加入新的已解锁章节
        for (int i = 0; i < chapters.size(); i++) {
            Post chapter = chapters.get(i);
            String chapterName = chapter.getMetadata().getName();
            int chapterIndex = i + 1;

            // Chapters already held skip the engine call; a chapter moved to an earlier position
            // can become unlocked here.
            if (!newUnlocked.contains(chapterName)) {
                DripEngine.ChapterDripStatus status = dripEngine.getChapterStatus(
                        dripRule, chapterIndex, anchor, now);
                if ("unlocked".equals(status.status())) {
                    newUnlocked.add(chapterName);
                }
            }
        }

        // 再次合并仍存在的已解锁章节
        for (String name : previousUnlocked) {
            if (currentChapterNames.contains(name)) {
                newUnlocked.add(name);
            }
        }

        // 重新计算 nextUnlockTime
        Instant nextUnlockTime = dripEngine.computeNextUnlockTime(
                dripRule, newUnlocked.size(), chapters.size(), anchor);

        // 仅当状态确实变化时写回
        List<String> newUnlockedList = new ArrayList<>(newUnlocked);
        // List equality depends on order, so a change of order alone also triggers a write;
        // unchanged states are returned without an update.
        boolean changed = !newUnlockedList.equals(previousUnlocked)
                || !Objects.equals(nextUnlockTime, state.getSpec().getNextUnlockTime());

        if (changed) {
            state.getSpec().setUnlockedChapterNames(newUnlockedList);
            state.getSpec().setNextUnlockTime(nextUnlockTime);
            return reactiveClient.update(state);
        }
        return Mono.just(state);
    }

    /**
     * 全量解锁：为该专栏所有用户记录解锁全部已有章节
     *
     * <p>不改变各自 subscriptionAnchor，只是更新 unlockedChapterNames 为全部已有章节</p>
     *
     * @param columnName 专栏可读标识
     */
    public Mono<Void> unlockAllForColumn(String columnName) {
        // This method does not check whether drip is enabled; the states of any existing column
        // are opened.
        return reactiveClient.fetch(Column.class, columnName)
                .flatMap(column -> {
                    // 获取所有未删除章节
                    return listChaptersSortedReactive(column)
                            .map(post -> post.getMetadata().getName())
                            .collectList()
                            .flatMap(allChapterNames -> {
                                // 查询该专栏所有 UserDripState
                                ListOptions stateOptions = ListOptions.builder()
                                        .fieldQuery(Queries.equal("spec.columnName", columnName))
                                        .build();

                                return reactiveClient.listAll(UserDripState.class, stateOptions, Sort.unsorted())
                                        .flatMap(state -> {
                                            // 合并已解锁列表（保留已有 + 加入全部已有章节）
                                            List<String> currentUnlocked = state.getUnlockedChapterNamesOrDefault();
                                            // Existing names are kept even if their chapters are
                                            // gone, and current chapters are appended after them;
                                            // for example [x, a] merged with [a, b, c] gives [x,
                                            // a, b, c].
                                            LinkedHashSet<String> merged = new LinkedHashSet<>(currentUnlocked);
                                            merged.addAll(allChapterNames);

                                            // Every state is written, even one that already held
                                            // all chapters. A later reconcile of the state
                                            // recomputes nextUnlockTime through DripEngine and
                                            // writes it back if it differs from null.
                                            state.getSpec().setUnlockedChapterNames(new ArrayList<>(merged));
                                            // 全部解锁，不需要再调度
                                            state.getSpec().setNextUnlockTime(null);

                                            return reactiveClient.update(state);
                                        })
                                        .then();
                            });
                })
                .then();
    }

    // ========== 内部工具方法 ==========

    /**
     * 查找用户的 Drip 状态
     *
     * <p>使用 spec.userColumnDrip 字段索引进行精确匹配，避免全表扫描</p>
     *
     * @param username 用户名
     * @param columnName 专栏可读标识
     * @return 匹配的 UserDripState，可能为空
     */
    private Mono<UserDripState> findUserDripState(String username, String columnName) {
        // Matches the index value "username/columnName"; for example, user u1 in column col-a is
        // looked up as "u1/col-a".
        String compositeKey = username + "/" + columnName;
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.userColumnDrip", compositeKey))
                .build();
        // next() takes the first match and completes empty when there is none, and the public
        // methods rely on that to decide whether to create a state.
        return reactiveClient.listAll(UserDripState.class, options, Sort.unsorted())
                .next();
    }

    /**
     * 阻塞调用：获取专栏的所有章节并按配置排序
     */
    private List<Post> listChaptersSorted(Column column) {
        // Chapters are the posts in the column's category; the deleted field is compared as the
        // string "false".
        String categoryName = column.getSpec().getCategoryName();
        String orderBy = column.getChapterOrderByOrDefault();

        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.categories", categoryName),
                        Queries.equal("spec.deleted", "false")
                ))
                .build();

        // The query is unsorted, so ordering happens in memory below; List.sort is stable, so ties
        // keep their listing order.
        List<Post> posts = client.listAll(Post.class, options, Sort.unsorted());

        // 根据配置排序
        posts.sort(getChapterComparator(orderBy));

        return posts;
    }

    /**
     * 响应式：获取专栏的所有章节并按配置排序
     */
    private Flux<Post> listChaptersSortedReactive(Column column) {
        // Same query and ordering as listChaptersSorted, for the reactive paths; the two must stay
        // in step because the positions passed to DripEngine depend on this order.
        String categoryName = column.getSpec().getCategoryName();
        String orderBy = column.getChapterOrderByOrDefault();

        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.categories", categoryName),
                        Queries.equal("spec.deleted", "false")
                ))
                .build();

        // Flux.sort buffers every post before emitting, so callers receive the whole ordered
        // sequence at once.
        return reactiveClient.listAll(Post.class, options, Sort.unsorted())
                .sort(getChapterComparator(orderBy));
    }

    /**
     * 获取章节排序比较器
     */
    private Comparator<Post> getChapterComparator(String orderBy) {
        // Every order is ascending: a lower priority value, an earlier publish time or an earlier
        // creation time comes first.
        return switch (orderBy) {
            // A null priority sorts as 0, so priorities [null, 2, -1] order as -1, null, 2.
            case "priority" -> Comparator.comparingInt(p ->
                    p.getSpec().getPriority() != null ? p.getSpec().getPriority() : 0);
            // A missing publish time sorts as the epoch, so posts without one come before those
            // with one.
            case "publishTime" -> Comparator.comparing(p ->
                    p.getSpec().getPublishTime() != null ? p.getSpec().getPublishTime() : Instant.EPOCH);
            case "createTime" -> Comparator.comparing(p ->
                    p.getMetadata().getCreationTimestamp() != null
                            ? p.getMetadata().getCreationTimestamp()
                            : Instant.EPOCH);
            // Any unrecognized setting falls back to priority order.
            default -> Comparator.comparingInt(p ->
                    p.getSpec().getPriority() != null ? p.getSpec().getPriority() : 0);
        };
    }
}
