/*
 * Serves theme templates read-only data about access, membership, coupons, wallet, orders, tasks,
 * columns, distribution, ratings and comment rewards, each method resolving the current user on
 * its own and returning a Mono or Flux. Most methods first ask editionConfig whether the edition
 * has the matching feature and return empty, false or a fixed empty value object when it does not,
 * before any service is called. User-specific lookups start from getCurrentUsername, and callers
 * treat an empty result as no signed-in user, falling back to anonymous values or an empty result.
 * Entities from the services are turned into view objects by private mapping helpers; columns and
 * chapters also get purchase, progress, author and read flags merged in.
 */
package com.dravelor.knowsphere.core.finder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.extension.UserWallet;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.CouponService;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.service.MembershipService;
import com.dravelor.knowsphere.core.service.OrderService;
import com.dravelor.knowsphere.core.service.ThemeAssetResolver;
import com.dravelor.knowsphere.core.service.ThemeRouteRuleService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.core.util.ReactiveAuthUtils;
import com.dravelor.knowsphere.core.vo.AccessCheckVo;
import com.dravelor.knowsphere.core.vo.CouponVo;
import com.dravelor.knowsphere.core.vo.MembershipPlanVo;
import com.dravelor.knowsphere.core.vo.MembershipVo;
import com.dravelor.knowsphere.core.vo.OrderVo;
import com.dravelor.knowsphere.core.vo.PluginInfoVo;
import com.dravelor.knowsphere.core.vo.TaskFinderVo;
import com.dravelor.knowsphere.core.vo.UserAccessVo;
import com.dravelor.knowsphere.core.vo.UserTaskFinderVo;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.Distribution;
import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.extension.DistributorRelation;
import com.dravelor.knowsphere.pro.extension.Task;
import com.dravelor.knowsphere.pro.extension.UserDripState;
import com.dravelor.knowsphere.pro.extension.UserProgress;
import com.dravelor.knowsphere.pro.service.AuthorFacadeService;
import com.dravelor.knowsphere.pro.service.ColumnService;
import com.dravelor.knowsphere.pro.service.CommentRewardService;
import com.dravelor.knowsphere.pro.service.CommissionService;
import com.dravelor.knowsphere.pro.service.ContentRatingService;
import com.dravelor.knowsphere.pro.service.DistributorService;
import com.dravelor.knowsphere.pro.service.TaskService;
import com.dravelor.knowsphere.pro.vo.ChapterVo;
import com.dravelor.knowsphere.pro.vo.ColumnDetailVo;
import com.dravelor.knowsphere.pro.vo.ColumnVo;
import com.dravelor.knowsphere.pro.vo.DistributionSettingsVo;
import com.dravelor.knowsphere.pro.vo.DistributionStatisticsVo;
import com.dravelor.knowsphere.pro.vo.DistributionVo;
import com.dravelor.knowsphere.pro.vo.DistributorVo;
import com.dravelor.knowsphere.pro.vo.RatingStatisticsVo;
import com.dravelor.knowsphere.pro.vo.RewardStatisticsVo;
import com.dravelor.knowsphere.pro.vo.TeamMemberVo;
import com.dravelor.knowsphere.pro.vo.UserDripStatusVo;
import com.dravelor.knowsphere.pro.vo.UserProgressVo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.infra.SystemSetting;
import run.halo.app.theme.finders.Finder;

/**
 * 知阙统一 Finder 实现
 */
@Finder("knowSphereFinder")
@RequiredArgsConstructor
public class KnowSphereFinderImpl implements KnowSphereFinder {

    /**
     * Lombok builds a constructor over every final field, so each final service here is injected
     * through it and must exist as a bean.
     */
    private final AccessService accessService;

    private final MembershipService membershipService;

    private final CouponService couponService;

    private final WalletService walletService;

    private final OrderService orderService;

    private final TaskService taskService;

    private final ColumnService columnService;
    
    /**
     * Edition gate used at the top of nearly every feature section; feature keys are matched as
     * plain strings such as "task-system", "column-basic", "distribution", "content-rating" and
     * "comment-reward".
     */
    private final EditionConfig editionConfig;

    private final DistributorService distributorService;

    private final CommissionService commissionService;

    private final AuthorFacadeService authorFacadeService;

    /**
     * Generic extension client used directly for Post lookups and the two team-member listings,
     * bypassing the feature services.
     */
    private final ReactiveExtensionClient client;

    private final FeatureConfigService featureConfigService;

    /**
     * Second, runtime switch for distribution, consulted only by getDistributionSettings after the
     * edition check has passed.
     */
    private final FeatureGate featureGate;

    private final ContentRatingService contentRatingService;

    private final ThemeRouteRuleService themeRouteRuleService;

    private final ThemeAssetResolver themeAssetResolver;

    /**
     * Not final, so it is left out of the Lombok constructor and filled by field injection; with
     * required set to false it stays null when no such bean exists, which is why both reward
     * methods test it for null.
     */
    @Autowired(required = false)
    private CommentRewardService commentRewardService;

    // ==================== 插件信息 ====================

    @Override
    public PluginInfoVo getPluginInfo() {
        // Theme asset details (plugin name, version, CSS, JS and base URL) are copied unchanged
        // into the result; only the edition flag is computed here.
        ThemeAssetResolver.ThemeAssets assets = themeAssetResolver.resolve();
        String edition = editionConfig.getEdition();
        // Comparing with the literal first makes a null edition yield false instead of throwing,
        // and the match is case-sensitive, so "Pro" is not treated as pro.
        boolean isPro = "pro".equals(edition);
        
        return PluginInfoVo.builder()
            .edition(edition)
            .pro(isPro)
            .pluginName(assets.pluginName())
            .version(assets.version())
            .cssUrl(assets.cssUrl())
            .jsUrl(assets.jsUrl())
            .assetsBaseUrl(assets.assetsBaseUrl())
            .build();
    }

    @Override
    public Mono<AccessCheckVo> checkAccess(String targetType, String targetName) {
        // The anonymous check runs when no user is signed in and also when the signed-in user's
        // check emits nothing; its Mono is built at assembly time but subscribed only in that
        // empty case.
        return getCurrentUsername()
                .flatMap(username -> accessService.checkAccess(username, targetType, targetName))
                .switchIfEmpty(accessService.checkAccess(null, targetType, targetName));
    }

    @Override
    public Mono<MembershipVo> getMembershipStatus() {
        // Signed-out visitors get the notMember value instead of an empty result, so templates can
        // always read a status.
        return getCurrentUsername()
                .flatMap(membershipService::getMembershipStatus)
                .defaultIfEmpty(MembershipVo.notMember());
    }

    @Override
    public Flux<MembershipPlanVo> listMembershipPlans() {
        // Plans are listed for everyone; no user or feature check is applied.
        return membershipService.listPlans();
    }

    @Override
    public Flux<CouponVo> listAvailableCoupons(String productType, BigDecimal amount) {
        // Signed-out visitors get an empty Flux, since flatMapMany never runs without a username.
        return getCurrentUsername()
                .flatMapMany(username -> couponService.listAvailableCoupons(username, productType, amount));
    }

    @Override
    public Mono<UserWallet> getMyWallet() {
        // Empty for signed-out visitors; otherwise the service returns the existing wallet or
        // creates one.
        return getCurrentUsername().flatMap(walletService::getOrCreateWallet);
    }

    @Override
    public Mono<ListResult<OrderVo>> listMyOrders(Integer page, Integer size) {
        // Null page falls back to 1 and null size to 10; values given by the caller are passed
        // through without range checks.
        int p = page != null ? page : 1;
        int s = size != null ? size : 10;
        // flatMapSequential converts up to 8 orders to display objects at once, requesting one at
        // a time from each, yet emits them in the original page order; the page, size and total of
        // the service result are kept in the rebuilt ListResult.
        return getCurrentUsername()
                .flatMap(username -> orderService.listOrders(username, p, s)
                        .flatMap(result -> Flux.fromIterable(result.getItems())
                                .flatMapSequential(orderService::toDisplayVo, 8, 1)
                                .collectList()
                                .map(voList -> new ListResult<>(result.getPage(), result.getSize(), result.getTotal(), voList))))
                .defaultIfEmpty(ListResult.<OrderVo>emptyResult());
    }

    @Override
    public Flux<CouponVo> listMyCoupons(String status) {
        return getCurrentUsername()
                .flatMapMany(username -> couponService.listUserCoupons(username, status));
    }

    /**
     * Same defaults as listMyOrders (page 1, size 10), and an empty ListResult for a signed-out
     * visitor or an empty service answer.
     */
    @Override
    public Mono<ListResult<UserAccessVo>> listMyPurchases(Integer page, Integer size) {
        int p = page != null ? page : 1;
        int s = size != null ? size : 10;
        return getCurrentUsername()
                .flatMap(username -> accessService.listUserAccessVo(username, p, s))
                .defaultIfEmpty(ListResult.<UserAccessVo>emptyResult());
    }

    /**
     * Single point for resolving the caller; each call builds a new lookup, so methods that call
     * it several times resolve the user once per subscription.
     */
    private Mono<String> getCurrentUsername() {
        return ReactiveAuthUtils.currentUsername();
    }

    // ==================== 任务系统（Task System）====================

    @Override
    public Flux<TaskFinderVo> getAvailableTasks() {
        // Without the task-system feature no tasks are listed, even for signed-in users.
        if (!editionConfig.hasFeature("task-system")) {
            return Flux.empty();
        }
        
        // The same four-argument query is used by getMyTasks, so both lists draw from the same
        // task set.
        var query = new TaskService.TaskQuery(null, null, true, true);
        return taskService.listTasks(query)
                .map(this::toTaskFinderVo);
    }

    @Override
    public Mono<TaskFinderVo> getTask(String taskName) {
        if (!editionConfig.hasFeature("task-system")) {
            return Mono.empty();
        }
        
        // A task that exists but is not available yields empty, the same as a missing one.
        return taskService.getTask(taskName)
                .filter(Task::isAvailable)
                .map(this::toTaskFinderVo);
    }

    @Override
    public Flux<UserTaskFinderVo> getMyTasks() {
        if (!editionConfig.hasFeature("task-system")) {
            return Flux.empty();
        }
        
        // flatMap enriches tasks concurrently, so the order of the result may differ from the
        // order listTasks returns.
        return getCurrentUsername()
                .flatMapMany(username -> {
                    var query = new TaskService.TaskQuery(null, null, true, true);
                    return taskService.listTasks(query)
                            .flatMap(task -> enrichTaskWithUserProgress(task, username));
                });
    }

    /**
     * Shared mapping for anonymous task views; a task without a trigger condition reports a target
     * count of 1.
     */
    private TaskFinderVo toTaskFinderVo(Task task) {
        var spec = task.getSpec();
        var triggerCondition = spec.getTriggerCondition();
        
        return new TaskFinderVo(
            task.getMetadata().getName(),
            spec.getDisplayName(),
            spec.getDescription(),
            spec.getType(),
            spec.getTriggerType(),
            triggerCondition != null ? triggerCondition.getTargetCount() : 1,
            spec.getRewardType(),
            spec.getRewardValue(),
            formatRewardDisplay(spec.getRewardType(), spec.getRewardValue()),
            spec.getSortOrder()
        );
    }

    /**
     * Looks up the user's record for the current period, so daily, weekly and monthly tasks start
     * over when the period key changes.
     */
    private Mono<UserTaskFinderVo> enrichTaskWithUserProgress(Task task, String username) {
        var spec = task.getSpec();
        var triggerCondition = spec.getTriggerCondition();
        String taskName = task.getMetadata().getName();
        // The key depends on the clock at assembly time, computed once per task per call.
        String periodKey = calculatePeriodKey(spec.getType());
        
        // When a record exists its progress, target, status and percentage are used; otherwise the
        // fallback reports progress 0, the task's own target count, status "in_progress" and 0
        // percent.
        return taskService.getUserTask(username, taskName, periodKey)
                .map(userTask -> new UserTaskFinderVo(
                    taskName,
                    spec.getDisplayName(),
                    spec.getDescription(),
                    spec.getType(),
                    spec.getTriggerType(),
                    triggerCondition != null ? triggerCondition.getTargetCount() : 1,
                    spec.getRewardType(),
                    spec.getRewardValue(),
                    formatRewardDisplay(spec.getRewardType(), spec.getRewardValue()),
                    spec.getSortOrder(),
                    userTask.getProgressOrDefault(),
                    userTask.getTargetProgressOrDefault(),
                    userTask.getSpec().getStatus(),
                    userTask.getProgressPercentage()
                ))
                .defaultIfEmpty(new UserTaskFinderVo(
                    taskName,
                    spec.getDisplayName(),
                    spec.getDescription(),
                    spec.getType(),
                    spec.getTriggerType(),
                    triggerCondition != null ? triggerCondition.getTargetCount() : 1,
                    spec.getRewardType(),
                    spec.getRewardValue(),
                    formatRewardDisplay(spec.getRewardType(), spec.getRewardValue()),
                    spec.getSortOrder(),
                    0,
                    task.getTargetCount(),
                    "in_progress",
                    0
                ));
    }

    /**
     * 根据任务类型计算周期键
     */
    private String calculatePeriodKey(String taskType) {
        // Tasks with no type share the single key "once", like any unrecognised type in the
        // default branch.
        if (taskType == null) {
            return "once";
        }
        
        // Uses the server's default zone, so daily keys roll over at server-local midnight, not at
        // the user's.
        var now = LocalDate.now(ZoneId.systemDefault());
        
        return switch (taskType) {
            case "daily" -> now.format(DateTimeFormatter.ISO_LOCAL_DATE); // 2024-01-15
            case "weekly" -> {
                // Week rules come from the JVM default locale, so the first day of week and week 1
                // can differ between deployments.
                var weekFields = WeekFields.of(Locale.getDefault());
                int weekNumber = now.get(weekFields.weekOfWeekBasedYear());
                // Week-based year is used with the week number so dates in the first days of
                // January that still belong to the last week of the previous year keep that year;
                // week 3 is padded to "03".
                yield now.get(weekFields.weekBasedYear()) + "-W" + String.format("%02d", weekNumber); // 2024-W03
            }
            // Month keys carry a two-digit month, so keys sort in time order as strings.
            case "monthly" -> now.format(DateTimeFormatter.ofPattern("yyyy-MM")); // 2024-01
            default -> "once";
        };
    }

    /**
     * 生成奖励的展示文本
     */
    private String formatRewardDisplay(String rewardType, String rewardValue) {
        // Either part missing yields null instead of a partial label.
        if (rewardType == null || rewardValue == null) {
            return null;
        }
        
        // Points and membership-day rewards append a fixed suffix after the value and a space;
        // coupons return a fixed label and ignore the value; any other type shows the raw value.
        return switch (rewardType) {
            case "points" -> rewardValue + " \u79ef\u5206";
            case "coupon" -> "\u4f18\u60e0\u5238";
            case "membership_days" -> rewardValue + " \u5929\u4f1a\u5458";
            default -> rewardValue;
        };
    }

    // ==================== 专栏系统（Column System）====================

    @Override
    public Flux<ColumnVo> listColumns(Integer page, Integer size) {
        // Without the column-basic feature every column method in this section returns empty.
        if (!editionConfig.hasFeature("column-basic")) {
            return Flux.empty();
        }
        
        // Only enabled columns are requested; archived ones are removed afterwards because the
        // phase lives in status, not in the query.
        var query = ColumnService.ColumnQuery.builder()
                .enabled(true)
                .build();
        
        // flatMap enriches columns concurrently, so the emitted order can differ from the service
        // order.
        return columnService.listColumns(query)
                .filter(column -> !"archived".equals(column.getStatusOrDefault().getPhase()))
                .flatMap(this::enrichColumnVo);
    }

    @Override
    public Mono<ColumnDetailVo> getColumnDetail(String columnName) {
        if (!editionConfig.hasFeature("column-basic")) {
            return Mono.empty();
        }
        
        // A column that is disabled, has a null enabled flag, or is archived yields empty, exactly
        // as if it did not exist.
        return columnService.getColumn(columnName)
                .filter(column -> {
                    var spec = column.getSpec();
                    var status = column.getStatusOrDefault();
                    return Boolean.TRUE.equals(spec.getEnabled()) && !"archived".equals(status.getPhase());
                })
                .flatMap(column -> {
                    // 获取专栏基本信息
                    var columnVoMono = enrichColumnVo(column);

                    // 获取章节列表
                    var chaptersFlux = getCurrentUsername()
                            .flatMapMany(username -> columnService.listChaptersWithDrip(columnName, username))
                            .switchIfEmpty(columnService.listChaptersWithDrip(columnName, null))
                            .filter(chapter -> Boolean.TRUE.equals(chapter.published()) || Boolean.TRUE.equals(chapter.isPendingUnlock()))
                            .flatMap(chapter -> enrichChapterVo(columnName, chapter));

                    // 获取用户进度（可选）
                    var progressMono = getCurrentUsername()
                            .flatMap(username -> columnService.getUserProgress(username, columnName))
                            .map(this::toUserProgressVo);

                    // 组合结果，无进度时为 null
                    return Mono.zip(columnVoMono, chaptersFlux.collectList())
                            .flatMap(tuple -> progressMono
                                    .map(progress -> new ColumnDetailVo(tuple.getT1(), tuple.getT2(), progress))
                                    .defaultIfEmpty(new ColumnDetailVo(tuple.getT1(), tuple.getT2(), null)));
                });
    }

    @Override
    public Mono<ColumnVo> getColumnByCategory(String categoryName) {
        if (!editionConfig.hasFeature("column-basic")) {
            return Mono.empty();
        }
        
        // Same enabled and not-archived filter as getColumnDetail before the purchase and progress
        // details are added.
        return columnService.getColumnByCategory(categoryName)
                .filter(column -> {
                    var spec = column.getSpec();
                    var status = column.getStatusOrDefault();
                    return Boolean.TRUE.equals(spec.getEnabled()) && !"archived".equals(status.getPhase());
                })
                .flatMap(this::enrichColumnVo);
    }

    @Override
    public Mono<UserProgressVo> getUserProgress(String columnName) {
        if (!editionConfig.hasFeature("column-basic")) {
            return Mono.empty();
        }
        
        // Empty for signed-out visitors or when the user has no progress record for the column.
        return getCurrentUsername()
                .flatMap(username -> columnService.getUserProgress(username, columnName))
                .map(this::toUserProgressVo);
    }

    @Override
    public Flux<ChapterVo> listChaptersByTag(String columnName, String tagName) {
        if (!editionConfig.hasFeature("column-basic")) {
            return Flux.empty();
        }
        
        // Chapters are listed without a username, so drip state is not personalised here; the
        // visibility filter matches getColumnDetail.
        return columnService.listChaptersByTag(columnName, tagName)
                .filter(chapter -> Boolean.TRUE.equals(chapter.published()) || Boolean.TRUE.equals(chapter.isPendingUnlock()))
                .flatMap(chapter -> enrichChapterVo(columnName, chapter));
    }

    @Override
    public Flux<ColumnVo> listPurchasedColumns() {
        if (!editionConfig.hasFeature("column-basic")) {
            return Flux.empty();
        }
        
        // Columns come from the user's access records of type "column"; unlike listColumns, no
        // enabled or archived filter is applied, and records whose column is not found are
        // dropped.
        return getCurrentUsername()
                .flatMapMany(username -> accessService.listUserAccessByType(username, "column"))
                .flatMap(access -> columnService.getColumn(access.getSpec().getTargetName()))
                .flatMap(this::enrichColumnVo);
    }

    @Override
    public Mono<UserDripStatusVo> getDripStatus(String columnName) {
        if (!editionConfig.hasFeature("column-basic")) {
            return Mono.empty();
        }
        
        // Empty for signed-out visitors and for users without access to the column, since the
        // filter drops a false result.
        return getCurrentUsername()
                .flatMap(username -> accessService.hasAccess(username, "column", columnName)
                        .filter(hasAccess -> hasAccess)
                        .flatMap(hasAccess -> {
                            // 获取用户的追更状态
                            var stateMono = columnService.getUserDripState(username, columnName)
                                    .defaultIfEmpty(emptyDripState());

                            // 获取章节列表及解锁状态
                            var chaptersMono = columnService.listChaptersWithDrip(columnName, username)
                                    .filter(ch -> Boolean.TRUE.equals(ch.published()) || Boolean.TRUE.equals(ch.isPendingUnlock()))
                                    .collectList();

                            return Mono.zip(stateMono, chaptersMono)
                                    .map(tuple -> {
                                        var state = tuple.getT1();
                                        var chapters = tuple.getT2();
                                        // A state counts only when it has a spec with a username;
                                        // otherwise anchor and next unlock time are reported as
                                        // null.
                                        boolean hasState = state.getSpec() != null && state.getSpec().getUsername() != null;

                                        var chapterItems = chapters.stream()
                                                .map(ch -> new UserDripStatusVo.ChapterDripItem(
                                                        ch.name(),
                                                        ch.title(),
                                                        ch.dripStatus(),
                                                        ch.unlockTime()
                                                ))
                                                .toList();

                                        // Counts chapters whose drip status is exactly "unlocked";
                                        // with 5 visible chapters of which 3 are unlocked the
                                        // result reports 3 of 5.
                                        int unlockedCount = (int) chapters.stream()
                                                .filter(ch -> "unlocked".equals(ch.dripStatus()))
                                                .count();

                                        return new UserDripStatusVo(
                                                hasState ? state.getSpec().getSubscriptionAnchor() : null,
                                                unlockedCount,
                                                chapters.size(),
                                                hasState ? state.getSpec().getNextUnlockTime() : null,
                                                chapterItems
                                        );
                                    });
                        }));
    }

    /**
     * Authors default to an empty list so a column without authors does not empty the zip below.
     */
    private Mono<ColumnVo> enrichColumnVo(Column column) {
        // 获取作者信息
        var authorsMono = authorFacadeService.listAuthors(column)
                .defaultIfEmpty(List.of());
        
        // 获取当前用户的购买和进度信息
        var columnMono = getCurrentUsername()
                .flatMap(username -> {
                    // If the access check emits nothing the inner zip is empty, and the outer
                    // default then reports not purchased with 0 percent.
                    var purchasedMono = accessService.hasAccess(username, "column", column.getMetadata().getName());
                    var progressMono = columnService.getUserProgress(username, column.getMetadata().getName())
                            .map(this::calculateProgressPercent)
                            .defaultIfEmpty(0);
                    
                    return Mono.zip(purchasedMono, progressMono)
                            .map(tuple -> toColumnVo(column, tuple.getT1(), tuple.getT2()));
                })
                .defaultIfEmpty(toColumnVo(column, false, 0));
        
        // 组合结果
        return Mono.zip(columnMono, authorsMono)
                .map(tuple -> tuple.getT1().withAuthors(tuple.getT2()));
    }

    /**
     * Marks a chapter as read when the user's progress lists its name; otherwise the chapter is
     * returned unchanged for anonymous users or users with no progress.
     */
    private Mono<ChapterVo> enrichChapterVo(String columnName, ChapterVo chapter) {
        return getCurrentUsername()
                .flatMap(username -> columnService.getUserProgress(username, columnName)
                        .map(progress -> {
                            boolean isRead = progress.getSpec().getReadPostNames() != null &&
                                    progress.getSpec().getReadPostNames().contains(chapter.name());
                            return chapter.withReadStatus(isRead);
                        })
                        .defaultIfEmpty(chapter))
                .defaultIfEmpty(chapter);
    }

    private UserDripState emptyDripState() {
        return new UserDripState();
    }

    /**
     * A null drip flag is reported as false; authors start as an empty list that enrichColumnVo
     * fills later.
     */
    private ColumnVo toColumnVo(Column column, Boolean purchased, Integer progressPercent) {
        var spec = column.getSpec();
        var status = column.getStatusOrDefault();
        
        return new ColumnVo(
            column.getMetadata().getName(),
            spec.getDisplayName(),
            spec.getDescription(),
            spec.getCover(),
            spec.getCategoryName(),
            spec.getAuthorUsername(),
            spec.getPrice(),
            spec.getOriginalPrice(),
            spec.getAllowChapterPurchase(),
            spec.getChapterPrice(),
            spec.getEnabled(),
            spec.getSortOrder(),
            status.getPhase(),
            status.getArticleCount(),
            status.getSubscriberCount(),
            status.getTotalViews(),
            Boolean.TRUE.equals(spec.getDripEnabled()),
            List.of(), // authors 需要单独查询
            purchased,
            progressPercent
        );
    }

    /**
     * Progress percent is derived from the stored counts, not stored itself, so it follows
     * calculateProgressPercent's rounding.
     */
    private UserProgressVo toUserProgressVo(UserProgress progress) {
        var spec = progress.getSpec();

        // 计算进度百分比
        int percent = calculateProgressPercent(progress);

        return new UserProgressVo(
            spec.getColumnName(),
            spec.getLastReadPostName(),
            null, // lastReadPostTitle 需要额外查询
            spec.getLastReadAt(),
            spec.getCompletedCount(),
            spec.getTotalCount(),
            percent,
            spec.getReadPostNames()
        );
    }

    /**
     * Null or zero total returns 0, avoiding division by zero; a null completed count is read as
     * 0.
     */
    private int calculateProgressPercent(UserProgress progress) {
        if (progress.getSpec().getTotalCount() == null || progress.getSpec().getTotalCount() == 0) {
            return 0;
        }
        int completed = progress.getSpec().getCompletedCount() != null ? progress.getSpec().getCompletedCount() : 0;
        // Integer division truncates, so 2 of 3 completed gives 200 / 3 = 66, not 67.
        return (completed * 100) / progress.getSpec().getTotalCount();
    }

    // ==================== 分销系统（Distribution System）====================

    @Override
    public Mono<DistributorVo> getDistributorProfile() {
        if (!editionConfig.hasFeature("distribution")) {
            return Mono.empty();
        }
        
        // Only distributors in the "approved" phase produce a profile; any other phase or no
        // record yields empty.
        return getCurrentUsername()
                .flatMap(distributorService::getByUsername)
                .filter(distributor -> "approved".equals(distributor.getStatusOrDefault().getPhase()))
                .map(this::toDistributorVo);
    }

    @Override
    public Mono<DistributionStatisticsVo> getDistributorStatistics() {
        if (!editionConfig.hasFeature("distribution")) {
            return Mono.empty();
        }
        
        // Statistics are fetched for any signed-in username without the approval filter that the
        // profile method applies.
        return getCurrentUsername()
                .flatMap(commissionService::getStatistics);
    }

    @Override
    public Mono<String> getPromotionUrl(String productType, String productId) {
        if (!editionConfig.hasFeature("distribution")) {
            return Mono.empty();
        }
        
        // Links are built only for approved distributors; the promotion code is read from the
        // distributor's spec.
        return getCurrentUsername()
                .flatMap(distributorService::getByUsername)
                .filter(distributor -> "approved".equals(distributor.getStatusOrDefault().getPhase()))
                .flatMap(distributor -> {
                    // 构建推广链接
                    String promotionCode = distributor.getSpec().getPromotionCode();
                    return buildPromotionUrl(promotionCode, productType, productId);
                });
    }

    @Override
    public Mono<String> getPromotionQrCode(String productType, String productId) {
        if (!editionConfig.hasFeature("distribution")) {
            return Mono.empty();
        }
        
        // Reuses getPromotionUrl, so no result is produced whenever no link could be built.
        return getPromotionUrl(productType, productId)
                .map(this::generateQrCodeBase64);
    }

    @Override
    public Mono<Boolean> isDistributor() {
        // Never empty: disabled feature, no signed-in user, no record and an unapproved phase all
        // give false.
        if (!editionConfig.hasFeature("distribution")) {
            return Mono.just(false);
        }
        
        return getCurrentUsername()
                .flatMap(distributorService::getByUsername)
                .map(distributor -> "approved".equals(distributor.getStatusOrDefault().getPhase()))
                .defaultIfEmpty(false);
    }

    @Override
    public Mono<DistributionSettingsVo> getDistributionSettings() {
        if (!editionConfig.hasFeature("distribution")) {
            return Mono.empty();
        }
        
        // The edition check above returns empty, whereas this runtime gate returns a settings
        // object with enabled false, so templates can tell the two apart.
        return featureGate.isFullyEnabled("distribution")
                .flatMap(enabled -> {
                    if (!enabled) {
                        return Mono.just(DistributionSettingsVo.builder()
                                .enabled(false)
                                .build());
                    }
                    
                    return featureConfigService.getDistributionConfig()
                            .map(config -> DistributionSettingsVo.builder()
                                    .enabled(true)
                                    .level1Rate(config.getLevel1Rate())
                                    .level2Rate(config.getLevel2Rate())
                                    .minWithdrawAmount(config.getMinWithdrawAmount())
                                    .withdrawMethods(config.getWithdrawMethods())
                                    .settlementDelayDays(config.getSettlementDelayDays())
                                    .applyCondition(config.getApplyCondition())
                                    .build())
                            .defaultIfEmpty(DistributionSettingsVo.builder()
                                    .enabled(true)
                                    .level1Rate(BigDecimal.valueOf(10))
                                    .level2Rate(BigDecimal.valueOf(5))
                                    .minWithdrawAmount(BigDecimal.valueOf(100))
                                    .settlementDelayDays(7)
                                    .applyCondition("none")
                                    .build());
                });
    }

    @Override
    public Flux<DistributionVo> getRecentCommissions(int limit) {
        if (!editionConfig.hasFeature("distribution")) {
            return Flux.empty();
        }
        
        return getCurrentUsername()
                .flatMapMany(username -> {
                    // A limit of zero or below falls back to 10; larger limits are passed through
                    // unchanged.
                    var query = CommissionService.DistributionQuery.builder()
                            .size(limit > 0 ? limit : 10)
                            .build();
                    return commissionService.listByDistributor(username, query)
                            .map(this::toDistributionVo);
                });
    }

    @Override
    public Flux<TeamMemberVo> getTeamMembers(int limit) {
        if (!editionConfig.hasFeature("distribution")) {
            return Flux.empty();
        }
        
        // Empty for signed-out visitors; the limit rules live in listTeamMembersByDistributor.
        return getCurrentUsername()
                .flatMapMany(username -> listTeamMembersByDistributor(username, limit));
    }

    private Mono<String> buildPromotionUrl(String promotionCode, String productType, String productId) {
        // Without both a product type and id the link points at the site root, for example code
        // ABC gives "/?ref=ABC".
        if (!StringUtils.hasText(productType) || !StringUtils.hasText(productId)) {
            return Mono.just(appendPromotionCode("/", promotionCode));
        }

        // Missing route rules are replaced by empty rules so path building still runs, and an
        // unresolved base URL falls back to "/".
        return themeRouteRuleService.getRouteRules()
                .defaultIfEmpty(SystemSetting.ThemeRouteRules.empty())
                .flatMap(routeRules -> resolvePromotionBaseUrl(routeRules, productType, productId))
                .defaultIfEmpty("/")
                .map(baseUrl -> appendPromotionCode(baseUrl, promotionCode));
    }

    private Mono<String> resolvePromotionBaseUrl(SystemSetting.ThemeRouteRules routeRules,
                                                 String productType,
                                                 String productId) {
        // productType is non-blank here because buildPromotionUrl checks it first, so the switch
        // cannot receive null.
        return switch (productType) {
            // Uses the post's permalink from its status when present and non-blank; a missing post
            // or blank permalink falls back to a path built from the route rules and the given id.
            case "post" -> client.fetch(Post.class, productId)
                    .flatMap(post -> Mono.justOrEmpty(post.getStatusOrDefault().getPermalink()))
                    .filter(StringUtils::hasText)
                    .defaultIfEmpty(themeRouteRuleService.buildPostPath(routeRules, productId));
            // Column and membership paths come straight from the route rule service without
            // checking that the target exists.
            case "column" -> Mono.just(themeRouteRuleService.buildColumnPath(productId));
            case "membership" -> Mono.just(themeRouteRuleService.buildMembershipPath());
            // Unknown product types link to the site root.
            default -> Mono.just("/");
        };
    }

    private String appendPromotionCode(String baseUrl, String promotionCode) {
        // Chooses "&" when the base already has a query string, so "/column/a?tab=1" becomes
        // "/column/a?tab=1&ref=ABC".
        String separator = baseUrl.contains("?") ? "&" : "?";
        return baseUrl + separator + "ref=" + promotionCode;
    }

    private String generateQrCodeBase64(String content) {
        // 简化实现：返回一个占位 SVG
        String svgPlaceholder = String.format(
            "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 200 200\">" +
            "<rect width=\"200\" height=\"200\" fill=\"white\"/>" +
            "<text x=\"100\" y=\"100\" text-anchor=\"middle\" font-size=\"12\">%s</text>" +
            "</svg>", content.length() > 30 ? content.substring(0, 30) + "..." : content);
        
        return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svgPlaceholder.getBytes());
    }

    /**
     * Dates come from two places: creation time from metadata and approval time from status.
     */
    private DistributorVo toDistributorVo(Distributor distributor) {
        var spec = distributor.getSpec();
        var status = distributor.getStatusOrDefault();
        
        return DistributorVo.builder()
                .name(distributor.getMetadata().getName())
                .username(spec.getUsername())
                .promotionCode(spec.getPromotionCode())
                .level(spec.getLevel())
                .phase(status.getPhase())
                .parentUsername(spec.getParentUsername())
                .applyReason(spec.getApplyReason())
                .rejectReason(spec.getRejectReason())
                .realName(spec.getRealName())
                .contactInfo(spec.getContactInfo())
                .totalCommission(status.getTotalCommission())
                .pendingCommission(status.getPendingCommission())
                .withdrawnAmount(status.getWithdrawnAmount())
                .directCount(status.getDirectCount())
                .teamCount(status.getTeamCount())
                .orderCount(status.getOrderCount())
                .createdAt(distributor.getMetadata().getCreationTimestamp())
                .approvedAt(status.getApprovedAt())
                .build();
    }

    /**
     * Both commission levels are copied as stored; the second level's user and amount are passed
     * through even when absent.
     */
    private DistributionVo toDistributionVo(Distribution distribution) {
        var spec = distribution.getSpec();
        var status = distribution.getStatusOrDefault();
        
        return DistributionVo.builder()
                .name(distribution.getMetadata().getName())
                .orderNo(spec.getOrderNo())
                .orderAmount(spec.getOrderAmount())
                .buyerUsername(spec.getBuyerUsername())
                .productType(spec.getProductType())
                .productTitle(spec.getProductTitle())
                .level1Username(spec.getLevel1Username())
                .level1Commission(spec.getLevel1Commission())
                .level2Username(spec.getLevel2Username())
                .level2Commission(spec.getLevel2Commission())
                .phase(status.getPhase())
                .createdAt(distribution.getMetadata().getCreationTimestamp())
                .settledAt(status.getSettledAt())
                .build();
    }

    /**
     * Direct members are relations whose distributorUsername is this user; indirect members are
     * the relations of the distributors whose parentUsername is this user. Each distributor's list
     * is newest first by creation time. Because concat subscribes to the indirect query only after
     * the direct one completes, and take cancels once the limit is reached, a user with at least
     * limit direct members never triggers the indirect listing. A limit of zero or below falls back to 20.
     */
    private Flux<TeamMemberVo> listTeamMembersByDistributor(String distributorUsername, int limit) {
        // 直接推广
        Flux<TeamMemberVo> directMembers = client.listAll(
                DistributorRelation.class,
                ListOptions.builder()
                        .fieldQuery(Queries.equal("spec.distributorUsername", distributorUsername))
                        .build(),
                Sort.by(Sort.Order.desc("metadata.creationTimestamp"))
        ).map(relation -> TeamMemberVo.builder()
                .username(relation.getSpec().getUsername())
                .level("direct")
                .bindAt(relation.getSpec().getBindAt())
                .contribution(BigDecimal.ZERO)
                .build());

        // 间接推广：下级分销员（spec.parentUsername）直接推广的用户
        Flux<TeamMemberVo> indirectMembers = client.listAll(
                Distributor.class,
                ListOptions.builder()
                        .fieldQuery(Queries.equal("spec.parentUsername", distributorUsername))
                        .build(),
                Sort.by(Sort.Order.asc("metadata.name"))
        ).concatMap(sub -> client.listAll(
                DistributorRelation.class,
                ListOptions.builder()
                        .fieldQuery(Queries.equal("spec.distributorUsername", sub.getSpec().getUsername()))
                        .build(),
                Sort.by(Sort.Order.desc("metadata.creationTimestamp"))
        )).map(relation -> TeamMemberVo.builder()
                .username(relation.getSpec().getUsername())
                .level("indirect")
                .bindAt(relation.getSpec().getBindAt())
                .contribution(BigDecimal.ZERO)
                .build());

        // 合并并限制数量
        return Flux.concat(directMembers, indirectMembers)
                .take(limit > 0 ? limit : 20);
    }

    // ==================== 内容评分系统（Content Rating System）====================

    @Override
    public Mono<RatingStatisticsVo> getRatingStatistics(String contentType, String contentName) {
        // Returns an empty statistics object rather than no value, so templates always get
        // something to render.
        if (!editionConfig.hasFeature("content-rating")) {
            return Mono.just(RatingStatisticsVo.empty(contentType, contentName));
        }
        
        // The star counts are keyed 1 to 5 in the distribution map; if no statistics exist for the
        // content the result is empty.
        return contentRatingService.getStatistics(contentType, contentName)
                .map(stats -> {
                    var spec = stats.getSpec();
                    return new RatingStatisticsVo(
                            spec.getContentType(),
                            spec.getContentName(),
                            spec.getAverageRating(),
                            spec.getTotalCount(),
                            Map.of(
                                    1, spec.getStar1Count(),
                                    2, spec.getStar2Count(),
                                    3, spec.getStar3Count(),
                                    4, spec.getStar4Count(),
                                    5, spec.getStar5Count()
                            )
                    );
                });
    }

    @Override
    public Flux<RatingStatisticsVo> getTopRatedContent(int limit) {
        if (!editionConfig.hasFeature("content-rating")) {
            return Flux.empty();
        }
        
        // The first argument is passed as null and the limit is handed over without any default or
        // lower bound.
        return contentRatingService.listTopRated(null, limit)
                .map(stats -> {
                    var spec = stats.getSpec();
                    return new RatingStatisticsVo(
                            spec.getContentType(),
                            spec.getContentName(),
                            spec.getAverageRating(),
                            spec.getTotalCount(),
                            Map.of(
                                    1, spec.getStar1Count(),
                                    2, spec.getStar2Count(),
                                    3, spec.getStar3Count(),
                                    4, spec.getStar4Count(),
                                    5, spec.getStar5Count()
                            )
                    );
                });
    }

    // ==================== 评论互动系统（Comment Interaction System）====================

    @Override
    public Mono<RewardStatisticsVo> getCommentRewardStatistics(String commentName) {
        // Both a missing feature and a missing reward service give zero statistics for the
        // comment, not an empty result.
        if (!editionConfig.hasFeature("comment-reward") || commentRewardService == null) {
            return Mono.just(RewardStatisticsVo.empty(commentName));
        }
        
        // Null totals are replaced by 0 and BigDecimal.ZERO so the view never sees null counts or
        // amounts.
        return commentRewardService.getRewardStatistics(commentName)
                .map(stats -> new RewardStatisticsVo(
                        stats.getSpec().getCommentName(),
                        stats.getSpec().getTotalCount() != null ? stats.getSpec().getTotalCount() : 0,
                        stats.getSpec().getTotalAmount() != null ? stats.getSpec().getTotalAmount() : BigDecimal.ZERO
                ));
    }

    @Override
    public Flux<RewardStatisticsVo> batchGetCommentRewardStatistics(List<String> commentNames) {
        // Unlike the single lookup, the batch form returns an empty Flux when disabled, so callers
        // get no entries instead of zeroed ones.
        if (!editionConfig.hasFeature("comment-reward") || commentRewardService == null) {
            return Flux.empty();
        }
        
        // Each returned entry is mapped with the same null-to-zero defaults as
        // getCommentRewardStatistics; comments without statistics depend on what the batch service
        // emits.
        return commentRewardService.batchGetRewardStatistics(commentNames)
                .map(stats -> new RewardStatisticsVo(
                        stats.getSpec().getCommentName(),
                        stats.getSpec().getTotalCount() != null ? stats.getSpec().getTotalCount() : 0,
                        stats.getSpec().getTotalAmount() != null ? stats.getSpec().getTotalAmount() : BigDecimal.ZERO
                ));
    }
}
