/*
 * Keeps each Column's stored status in line with its category, its paid-content boundary and its
 * drip schedule. A reconcile pass fetches the column and takes these steps in order. It archives
 * the column and stops if the category is blank or gone. It disables the column and stops if a
 * boundary overlap is found. Otherwise it refreshes the counts, reacts to a flipped drip switch,
 * checks whether the chapter list changed, and requeues after an hour. State between passes lives
 * in two metadata annotations: the last drip switch value and the last chapter snapshot. Drip work
 * goes to an optional scheduler and is not awaited, and a separate reactive method recomputes the
 * counts on demand.
 */
package com.dravelor.knowsphere.pro.reconciler;

import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.core.service.PaidContentBoundaryService;
import com.dravelor.knowsphere.core.vo.PaidContentBoundaryConflict;
import com.dravelor.knowsphere.pro.extension.Column;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.query.Queries;

/**
 * 专栏协调器
 * 负责协调 Column CRD 的状态，包括统计更新、分类删除监听、归档处理等
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ColumnReconciler implements Reconciler<Reconciler.Request> {

    /**
     * The blocking client serves every read and write in a reconcile pass; the reactive client
     * below is used only by updateStatisticsReactive and its helpers.
     */
    private final ExtensionClient client;
    private final ReactiveExtensionClient reactiveClient;
    private final PaidContentBoundaryService paidContentBoundaryService;

    /**
     * 可选注入的滴灌调度器，未注入时跳过滴灌相关处理。
     */
    @Autowired(required = false)
    private DripScheduler dripScheduler;

    // 记录上次滴灌开关状态的 annotation 键，用于检测变化
    private static final String ANNO_LAST_DRIP_ENABLED = "knowsphere.dravelor.com/last-drip-enabled";
    // 章节快照追踪（记录上次同步时的章节快照，用于检测章节变更）
    private static final String ANNO_LAST_CHAPTER_SNAPSHOT = "knowsphere.dravelor.com/last-chapter-snapshot";

    @Override
    public Result reconcile(Request request) {
        // A column that no longer exists ends the pass with no retry; otherwise handleColumn
        // decides the result.
        return client.fetch(Column.class, request.name())
            .map(this::handleColumn)
            .orElse(Result.doNotRetry());
    }

    /**
     * 处理专栏协调逻辑
     */
    private Result handleColumn(Column column) {
        String columnName = column.getMetadata().getName();
        String categoryName = column.getSpec().getCategoryName();

        log.debug("协调专栏: {}, 关联分类: {}", columnName, categoryName);

        // 监听关联分类是否被删除
        boolean categoryExists = checkCategoryExists(categoryName);

        // Archiving cuts the pass short: no boundary check, count or drip step runs for a column
        // whose category is missing, and the pass asks for no retry.
        if (!categoryExists) {
            log.info("专栏 {} 关联的分类 {} 已被删除，将专栏归档", columnName, categoryName);
            archiveColumn(column);
            return Result.doNotRetry();
        }

        // A conflicting column also stops here with no requeue, so counts and drip handling run
        // only once no overlap is found.
        if (hasBoundaryConflicts(column)) {
            return Result.doNotRetry();
        }

        // Each step may write the column, so each one works on the latest stored version.
        updateStatistics(latest(column));

        // 检测滴灌开关变化（通过 annotations 记录上次的滴灌状态，对比变化时触发 API）
        handleDripEnabledChange(latest(column));

        // 检测章节变更（对比章节快照）
        detectChapterChanges(latest(column));

        // Requeued after an hour so the counts and the chapter snapshot get rechecked.
        return Result.requeue(Duration.ofHours(1));
    }

    /**
     * Re-reads the column by name so each step edits the version the previous step may have
     * stored; if the fetch finds nothing, the caller's copy is used unchanged.
     */
    private Column latest(Column column) {
        return client.fetch(Column.class, column.getMetadata().getName()).orElse(column);
    }

    private boolean hasBoundaryConflicts(Column column) {
        String columnName = column.getMetadata().getName();
        String categoryName = column.getSpec().getCategoryName();
        Column.ColumnStatus status = column.getStatusOrDefault();

        // A priced column that this check disabled is still checked, so its overlap status stays.
        BigDecimal price = column.getSpec().getPrice();
        // Example: a column priced 9.90 and disabled with reason PaidBoundaryOverlap gives true
        // here, while one with price 0 or null gives false and has any overlap status cleared
        // below.
        boolean disabledByOverlap = "PaidBoundaryOverlap".equals(status.getReason())
            && price != null
            && price.compareTo(BigDecimal.ZERO) > 0;
        if (!isPaidBoundaryColumn(column) && !disabledByOverlap) {
            clearBoundaryConflictStatus(column, status);
            return false;
        }

        // Blocks the reconcile thread until the service's conflict stream completes; the collected
        // list alone decides the outcome.
        List<PaidContentBoundaryConflict> conflicts = paidContentBoundaryService
            .findCategoryBoundaryConflicts(categoryName, columnName, null)
            .collectList()
            .block();

        // With no conflicts, any earlier overlap status is wiped and the pass continues, but
        // enabled stays false if this check set it earlier, since clearing does not touch it.
        if (conflicts == null || conflicts.isEmpty()) {
            clearBoundaryConflictStatus(column, status);
            return false;
        }

        // Each field is set only when it differs, so a pass that finds the same conflicts on an
        // already disabled column writes nothing.
        boolean changed = false;
        String message = "该专栏关联分类下存在文章同时属于其他付费内容边界";
        if (!"PaidBoundaryOverlap".equals(status.getReason())) {
            status.setReason("PaidBoundaryOverlap");
            changed = true;
        }
        if (!message.equals(status.getMessage())) {
            status.setMessage(message);
            changed = true;
        }
        if (!Objects.equals(status.getBoundaryConflicts(), conflicts)) {
            status.setBoundaryConflicts(conflicts);
            changed = true;
        }

        // Disabling the column also makes isPaidBoundaryColumn false on the next pass. That pass
        // still checks the column because of the overlap reason set above.
        if (!Boolean.FALSE.equals(column.getSpec().getEnabled())) {
            column.getSpec().setEnabled(false);
            changed = true;
        }

        // Returning true even when nothing was written keeps the later steps from running while
        // the overlap persists.
        if (changed) {
            column.setStatus(status);
            client.update(column);
            log.warn("专栏 {} 因付费边界冲突已禁用", columnName);
        }
        return true;
    }

    /**
     * Only an enabled column with a positive price counts; a null enabled flag is treated as
     * enabled, and a price of zero, below zero or null as free.
     */
    private boolean isPaidBoundaryColumn(Column column) {
        if (column == null || column.getSpec() == null) {
            return false;
        }
        BigDecimal price = column.getSpec().getPrice();
        return !Boolean.FALSE.equals(column.getSpec().getEnabled())
            && price != null
            && price.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Writes only when the stored reason is the overlap one, so other reasons and messages are
     * left alone and a column without conflicts costs no update.
     */
    private void clearBoundaryConflictStatus(Column column, Column.ColumnStatus status) {
        if (!"PaidBoundaryOverlap".equals(status.getReason())) {
            return;
        }

        status.setReason(null);
        status.setMessage(null);
        status.setBoundaryConflicts(null);
        column.setStatus(status);
        client.update(column);
    }

    /**
     * 检查分类是否存在
     */
    private boolean checkCategoryExists(String categoryName) {
        // A null or empty name is treated like a deleted category, which leads the caller to
        // archive the column.
        if (categoryName == null || categoryName.isEmpty()) {
            return false;
        }
        return client.fetch(Category.class, categoryName).isPresent();
    }

    /**
     * 归档专栏
     */
    private void archiveColumn(Column column) {
        Column.ColumnStatus status = column.getStatusOrDefault();
        // An already archived column skips the write, so repeated passes do not update it again;
        // nothing in this class sets the phase back if the category returns.
        if ("archived".equals(status.getPhase())) {
            return;
        }

        status.setPhase("archived");
        column.setStatus(status);
        client.update(column);

        log.info("专栏 {} 已归档", column.getMetadata().getName());
    }

    /**
     * 更新统计数据
     */
    private void updateStatistics(Column column) {
        String columnName = column.getMetadata().getName();
        String categoryName = column.getSpec().getCategoryName();
        Column.ColumnStatus status = column.getStatusOrDefault();

        // Each count is a full list query: articles need the published and not-deleted labels plus
        // the category, and subscribers are UserAccess records whose target is this column.
        int articleCount = countPublishedPostsByCategory(categoryName);
        int subscriberCount = countSubscribers(columnName);
        long totalViews = sumTotalViews(categoryName);

        // 检查是否有变化
        boolean hasChanges = !Integer.valueOf(articleCount).equals(status.getArticleCount())
            || !Integer.valueOf(subscriberCount).equals(status.getSubscriberCount())
            || !Long.valueOf(totalViews).equals(status.getTotalViews());

        // A null stored count never equals a computed one, so it forces a write; otherwise the
        // status is written only when one of the three values really differs.
        if (hasChanges) {
            status.setArticleCount(articleCount);
            status.setSubscriberCount(subscriberCount);
            status.setTotalViews(totalViews);

            column.setStatus(status);
            client.update(column);

            log.debug("专栏 {} 统计数据已更新: articleCount={}, subscriberCount={}, totalViews={}",
                columnName, articleCount, subscriberCount, totalViews);
        }
    }

    /**
     * 处理滴灌开关变化
     * 通过 annotations 记录上次的滴灌开关状态，当状态从 false → true 时
     * 为已购买用户补建滴灌状态，
     * 当从 true → false 时解锁所有章节。
     */
    private void handleDripEnabledChange(Column column) {
        // Without a scheduler nothing is recorded, so the first pass after one is present only
        // stores the current switch value.
        if (dripScheduler == null) {
            return;
        }

        String columnName = column.getMetadata().getName();
        // A null switch is read as off, so null and false give the same stored value.
        boolean currentDripEnabled = Boolean.TRUE.equals(column.getSpec().getDripEnabled());
        String currentValue = String.valueOf(currentDripEnabled);

        // 读取 annotation 中记录的上次滴灌开关状态
        Map<String, String> annotations = column.getMetadata().getAnnotations();
        String lastValue = annotations != null ? annotations.get(ANNO_LAST_DRIP_ENABLED) : null;

        // No record yet or no change. Example: last null with the switch on stores "true" and
        // calls nothing, while last "true" with the switch on writes nothing at all.
        if (lastValue == null || lastValue.equals(currentValue)) {
            // 首次记录或状态未变化，更新 annotation 即可
            if (!currentValue.equals(lastValue)) {
                if (annotations == null) {
                    annotations = new HashMap<>();
                    column.getMetadata().setAnnotations(annotations);
                }
                annotations.put(ANNO_LAST_DRIP_ENABLED, currentValue);
                client.update(column);
            }
            return;
        }

        // 状态发生变化
        boolean wasEnabled = "true".equals(lastValue);
        // Both scheduler calls are subscribed and left running. The annotation below is updated at
        // once whatever their outcome, so a later pass sees a matching value and does not repeat
        // the call.
        if (!wasEnabled && currentDripEnabled) {
            // false → true：启用滴灌，补建滴灌状态
            log.info("专栏 {} 启用滴灌，开始为已购买用户补建滴灌状态", columnName);
            dripScheduler.backfillDripStates(columnName)
                .doOnComplete(() -> log.info("专栏 {} 滴灌状态补建完成", columnName))
                .doOnError(e -> log.warn("专栏 {} 滴灌状态补建失败", columnName, e))
                .subscribe();
        } else if (wasEnabled && !currentDripEnabled) {
            // true → false：关闭滴灌，解锁所有章节
            log.info("专栏 {} 关闭滴灌，开始解锁所有章节", columnName);
            dripScheduler.unlockAllForColumn(columnName)
                .doOnSuccess(v -> log.info("专栏 {} 所有章节已解锁", columnName))
                .doOnError(e -> log.warn("专栏 {} 解锁所有章节失败", columnName, e))
                .subscribe();
        }

        // 更新 annotation 记录当前状态
        annotations.put(ANNO_LAST_DRIP_ENABLED, currentValue);
        // annotations is non-null here, because a non-null last value was read from it.
        client.update(column);
    }

    /**
     * 检测章节变更
     * 通过构建章节快照（category 下所有文章按章节顺序排列的名称列表），
     * 对比上次同步时的快照，如果不同则触发滴灌同步。
     */
    private void detectChapterChanges(Column column) {
        if (dripScheduler == null) {
            return;
        }

        // 只在启用滴灌时才检测章节变更
        if (!Boolean.TRUE.equals(column.getSpec().getDripEnabled())
            || column.getSpec().getDripRule() == null) {
            return;
        }

        // Snapshots are kept only while drip is on with a rule. Turning drip off leaves the stored
        // snapshot as it was, so after re-enabling, the new list is compared against that older
        // one.
        String columnName = column.getMetadata().getName();

        // 1. 构建当前章节快照
        String currentSnapshot = buildChapterSnapshot(column);

        // 2. 读取上次同步时的快照
        Map<String, String> annotations = column.getMetadata().getAnnotations();
        String lastSnapshot = annotations != null ? annotations.get(ANNO_LAST_CHAPTER_SNAPSHOT) : null;

        // The first snapshot is only stored; a sync runs only when a stored snapshot later differs
        // from the rebuilt one.
        if (lastSnapshot == null) {
            // 首次记录快照，不触发同步
            if (annotations == null) {
                annotations = new HashMap<>();
                column.getMetadata().setAnnotations(annotations);
            }
            annotations.put(ANNO_LAST_CHAPTER_SNAPSHOT, currentSnapshot);
            client.update(column);
            return;
        }

        // 3. 对比快照，如果变化则触发滴灌同步
        if (lastSnapshot.equals(currentSnapshot)) {
            return;
        }

        log.info("专栏 {} 检测到章节变更，触发滴灌同步", columnName);

        // Like the switch calls, the sync is not awaited; the new snapshot is stored right after
        // subscribing, whether or not the sync succeeds.
        dripScheduler.syncOnChapterChange(columnName)
            .doOnSuccess(v -> log.info("专栏 {} 章节变更滴灌同步完成", columnName))
            .doOnError(e -> log.warn("专栏 {} 章节变更滴灌同步失败", columnName, e))
            .subscribe();

        // 4. 更新快照
        annotations.put(ANNO_LAST_CHAPTER_SNAPSHOT, currentSnapshot);
        // annotations is non-null here, because the last snapshot was read from it.
        client.update(column);

    }

    /**
     * 构建章节快照（用于变更检测）
     * 快照格式: 文章名1,文章名2,文章名3 (按专栏章节排序规则排序后的文章名列表)
     */
    private String buildChapterSnapshot(Column column) {
        String categoryName = column.getSpec().getCategoryName();
        String orderBy = column.getChapterOrderByOrDefault();

        // Matches every non-deleted post in the category, published or not, unlike the article
        // count, so adding a draft to the category also changes the snapshot.
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.categories", categoryName),
                Queries.equal("spec.deleted", "false")
            ))
            .build();

        List<Post> posts = client.listAll(Post.class, options, Sort.unsorted());

        // 按章节排序规则排序
        posts.sort(getChapterComparator(orderBy));

        // Example: posts a (priority 2) and b (priority 1) under priority order give "b,a"; a
        // category with no posts gives an empty snapshot.
        return posts.stream()
            // 快照格式: name 列表, 用 , 分隔
            .map(p -> p.getMetadata().getName())
            .reduce((a, b) -> a + "," + b)
            .orElse("");
    }

    /**
     * 根据排序规则返回文章比较器
     * @param orderBy 排序规则: createTime / publishTime / priority
     */
    private Comparator<Post> getChapterComparator(String orderBy) {
        // All orders are ascending. A missing priority counts as 0 and a missing time as the
        // epoch, so posts without a time sort first. Any unrecognised value falls back to priority
        // order, and List.sort is stable, so ties keep the listing order.
        return switch (orderBy) {
            case "priority" -> Comparator.comparingInt(p ->
                p.getSpec().getPriority() != null ? p.getSpec().getPriority() : 0);
            case "publishTime" -> Comparator.comparing(p ->
                p.getSpec().getPublishTime() != null ? p.getSpec().getPublishTime() : Instant.EPOCH);
            case "createTime" -> Comparator.comparing(p ->
                p.getMetadata().getCreationTimestamp() != null
                    ? p.getMetadata().getCreationTimestamp() : Instant.EPOCH);
            default -> Comparator.comparingInt(p ->
                p.getSpec().getPriority() != null ? p.getSpec().getPriority() : 0);
        };
    }

    /**
     * 统计分类下已发布的文章数量
     */
    private int countPublishedPostsByCategory(String categoryName) {
        ListOptions options = ListOptions.builder()
            .labelSelector().eq("content.halo.run/published", "true").eq("content.halo.run/deleted", "false").end()
            .fieldQuery(Queries.equal("spec.categories", categoryName))
            .build();
        // The long count is narrowed to int, which keeps its value for counts up to
        // Integer.MAX_VALUE.
        return (int) client.listAll(Post.class, options, Sort.unsorted()).stream().count();
    }

    /**
     * 统计专栏的订阅者数量
     */
    private int countSubscribers(String columnName) {
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.targetType", "column"),
                Queries.equal("spec.targetName", columnName)
            ))
            .build();
        // Any access record with target type column and this name counts once, so a user holding
        // two such records is counted twice.
        return (int) client.listAll(UserAccess.class, options, Sort.unsorted()).stream().count();
    }

    /**
     * 统计分类下所有文章的浏览量总和
     */
    private long sumTotalViews(String categoryName) {
        // 浏览量统计尚未实现，当前返回 0
        return 0L;
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Registers the reconciler for Column extensions only; no other watches are declared here,
        // so a deleted category is noticed on the column's next pass.
        return builder
            .extension(new Column())
            .build();
    }

    /**
     * 响应式更新统计数据
     */
    public Mono<Column> updateStatisticsReactive(String columnName) {
        // An unknown column name gives an empty Mono. This path runs outside reconcile and does no
        // boundary or drip handling.
        return reactiveClient.fetch(Column.class, columnName)
            .flatMap(column -> doUpdateStatisticsReactive(column));
    }

    /**
     * 执行响应式统计更新
     */
    private Mono<Column> doUpdateStatisticsReactive(Column column) {
        String columnName = column.getMetadata().getName();
        String categoryName = column.getSpec().getCategoryName();
        Column.ColumnStatus status = column.getStatusOrDefault();

        // The three counts run one after another, each step writing into the shared status before
        // asking for the next; the column is written once, at the end.
        return reactiveClient.fetch(Category.class, categoryName)
            .flatMap(category ->
                countPublishedPostsByCategoryReactive(categoryName)
                    .flatMap(articleCount -> {
                        status.setArticleCount(articleCount.intValue());
                        return countSubscribersReactive(columnName);
                    })
                    .flatMap(subscriberCount -> {
                        status.setSubscriberCount(subscriberCount.intValue());
                        return sumTotalViewsReactive(categoryName);
                    })
                    .flatMap(totalViews -> {
                        status.setTotalViews(totalViews);
                        column.setStatus(status);
                        return reactiveClient.update(column);
                    })
            )
            .switchIfEmpty(Mono.defer(() -> {
                // 分类不存在，归档专栏
                status.setPhase("archived");
                // Unlike archiveColumn, this path writes even when the phase is already archived.
                column.setStatus(status);
                return reactiveClient.update(column);
            }));
    }

    /**
     * 响应式统计分类下已发布的文章数量
     */
    private Mono<Long> countPublishedPostsByCategoryReactive(String categoryName) {
        ListOptions options = ListOptions.builder()
            .labelSelector().eq("content.halo.run/published", "true").eq("content.halo.run/deleted", "false").end()
            .fieldQuery(Queries.equal("spec.categories", categoryName))
            .build();
        // count() emits the number of listed posts as a Long, which the caller narrows with
        // intValue.
        return reactiveClient.listAll(Post.class, options, Sort.unsorted()).count();
    }

    /**
     * 响应式统计专栏的订阅者数量
     */
    private Mono<Long> countSubscribersReactive(String columnName) {
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.targetType", "column"),
                Queries.equal("spec.targetName", columnName)
            ))
            .build();
        // Uses the same filter as countSubscribers, so the blocking and reactive counts agree.
        return reactiveClient.listAll(UserAccess.class, options, Sort.unsorted()).count();
    }

    /**
     * 响应式统计分类下所有文章的浏览量总和
     */
    private Mono<Long> sumTotalViewsReactive(String categoryName) {
        // 浏览量统计尚未实现，当前返回 0
        return Mono.just(0L);
    }
}
