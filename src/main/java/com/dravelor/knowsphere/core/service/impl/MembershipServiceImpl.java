/*
 * Manages user memberships through a reactive extension client: it reads a user's membership
 * records, grants or renews them from plan orders, extends them by days, checks content access
 * against access rules, builds view objects for memberships and plans, and cancels memberships by
 * order. The client is the only shared dependency, and all state lives in the stored Membership,
 * MembershipPlan, MembershipLevel and AccessRule records. Repeated grants are made harmless by
 * recording order names and operation keys in each membership's applied lists before writing. The
 * write paths in subscribe and extendMembership sit inside Mono.defer with conflictRetry(), so a
 * version conflict or duplicate create re-runs the whole read-decide-write step on fresh data.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.extension.Membership;
import com.dravelor.knowsphere.core.extension.MembershipLevel;
import com.dravelor.knowsphere.core.extension.MembershipPlan;
import com.dravelor.knowsphere.core.service.MembershipService;
import com.dravelor.knowsphere.core.vo.MembershipPlanVo;
import com.dravelor.knowsphere.core.vo.MembershipVo;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 会员服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MembershipServiceImpl implements MembershipService {

    /**
     * Allows up to 5 retries after the first attempt. Retry.backoff doubles the wait each time, so
     * the delays are roughly 40, 80, 160, 320 and 640 ms, each varied by jitter.
     */
    private static final int MAX_CONFLICT_RETRIES = 5;
    private static final Duration CONFLICT_RETRY_BACKOFF = Duration.ofMillis(40);

    /**
     * Every read and write in this class goes through this client; the service holds no other
     * state.
     */
    private final ReactiveExtensionClient client;

    /**
     * An empty lookup (no active record) and a record whose level cannot be loaded both fall back
     * to MembershipVo.notMember().
     */
    @Override
    public Mono<MembershipVo> getMembershipStatus(String username) {
        return getMembership(username)
                .flatMap(this::toVo)
                .defaultIfEmpty(MembershipVo.notMember());
    }

    /**
     * Reads the user's records newest first, with name ascending to break ties, and returns the
     * first active one. A newer inactive record is therefore skipped in favour of an older active
     * one.
     */
    private Mono<Membership> getMembership(String username) {
        var options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.username", username))
                .build();

        return client.listAll(Membership.class, options, Sort.by(
                        Sort.Order.desc("metadata.creationTimestamp"),
                        Sort.Order.asc("metadata.name")
                ))
                .map(this::initializeMembership)
                .filter(Membership::isActive)
                .next();
    }

    /**
     * Unlike getMembership, this returns the newest record whether or not it is active. Renewals
     * and extensions therefore update an expired record instead of creating a second one.
     */
    private Mono<Membership> getLatestMembership(String username) {
        var options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.username", username))
                .build();
        return client.listAll(Membership.class, options, Sort.by(
                        Sort.Order.desc("metadata.creationTimestamp"),
                        Sort.Order.asc("metadata.name")
                ))
                .next()
                .map(this::initializeMembership);
    }

    /**
     * If the level named by the membership is missing or null, getLevel is empty and the result is
     * notMember, even though a membership record exists.
     */
    private Mono<MembershipVo> toVo(Membership membership) {
        return getLevel(membership.getSpec().getLevelName())
                .flatMap(level -> {
                    var vo = new MembershipVo();
                    vo.setLevelName(membership.getSpec().getLevelName());
                    vo.setLevelDisplayName(level.getSpec().getDisplayName());
                    vo.setLevelPriority(level.getSpec().getPriority());
                    vo.setLevelColor(level.getSpec().getColor());
                    vo.setLevelIcon(level.getSpec().getIcon());
                    vo.setPlanName(membership.getSpec().getPlanName());
                    vo.setStartAt(membership.getSpec().getStartAt());
                    vo.setExpireAt(membership.getSpec().getExpireAt());
                    vo.setAutoRenew(membership.getSpec().getAutoRenew());
                    vo.setActive(membership.isActive());

                    // Remaining days come from the membership itself, not from stored status, so
                    // the figure is current at the time of the call.
                    vo.setRemainingDays(membership.calculateRemainingDays());

                    // The benefit list is built asynchronously because generateLevelBenefits
                    // counts access rules. The VO is completed only when that count arrives.
                    return generateLevelBenefits(level)
                            .map(benefits -> {
                                vo.setBenefits(benefits);
                                return vo;
                            });
                })
                .defaultIfEmpty(MembershipVo.notMember());
    }

    @Override
    public Mono<Membership> subscribe(String username, String planName, String orderName) {
        // The order name is the idempotency key for this grant, so a blank one is rejected before
        // any lookup.
        if (!StringUtils.hasText(orderName)) {
            return Mono.error(new IllegalArgumentException("会员订单名称不能为空"));
        }
        // The order is checked first, and a record that already applied it is returned unchanged
        // with no write. Otherwise the plan and then the level are resolved, failing if either is
        // missing. The user's newest record is then renewed, or a new one is created. Mono.defer
        // rebuilds the chain on each retry, so a conflict re-reads the order and the latest
        // membership.
        return Mono.defer(() -> findMembershipByOrder(orderName)
                .switchIfEmpty(getPlan(planName)
                        .switchIfEmpty(Mono.error(new IllegalArgumentException("会员套餐不存在")))
                        .flatMap(plan -> getLevel(plan.getSpec().getLevelName())
                                .switchIfEmpty(Mono.error(new IllegalArgumentException("会员等级不存在")))
                                .flatMap(level -> getLatestMembership(username)
                                        .flatMap(existing -> renewMembership(existing, plan, level, orderName))
                                        .switchIfEmpty(createMembership(username, plan, level, orderName))))))
                .retryWhen(conflictRetry());
    }

    /**
     * The indexed spec.orderName query only finds the order most recently applied, because
     * renewMembership overwrites that field. Older orders are found by the fallback, which scans
     * every membership's appliedOrderNames list.
     */
    private Mono<Membership> findMembershipByOrder(String orderName) {
        var options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.orderName", orderName))
                .build();
        return client.listAll(Membership.class, options, Sort.unsorted())
                .next()
                .map(this::initializeMembership)
                .switchIfEmpty(client.listAll(Membership.class, ListOptions.builder().build(), null)
                        .map(this::initializeMembership)
                        .filter(membership -> membership.getSpec().getAppliedOrderNames().contains(orderName))
                        .next());
    }

    private Mono<Membership> renewMembership(Membership membership, MembershipPlan plan,
                                              MembershipLevel level, String orderName) {
        // The defaults are initialised before appliedOrderNames is read. A repeated order returns
        // the record as is, without a second extension.
        membership.initIdempotencyDefaults();
        if (membership.getSpec().getAppliedOrderNames().contains(orderName)) {
            return Mono.just(membership);
        }

        // 计算新的过期时间
        Instant currentExpire = membership.getSpec().getExpireAt();
        Instant newExpire;
        // A record with no expiry that is still active is treated as permanent and stays
        // permanent, whatever plan is applied. Otherwise the base is the later of the current
        // expiry and now. Example: expiry in 10 days plus a 30-day plan gives 40 days from now.
        // Expiry 5 days ago plus the same plan gives 30 days from now.
        if (currentExpire == null && membership.isActive()) {
            newExpire = null;
        } else {
            // 如果当前已过期，从现在开始计算；否则在当前过期时间基础上续费
            Instant baseTime = (currentExpire != null && currentExpire.isAfter(Instant.now()))
                    ? currentExpire
                    : Instant.now();
            newExpire = calculateExpireTime(baseTime, plan);
        }

        // Level, level priority and plan are replaced by the new plan's, so renewing with a plan
        // of another level switches the level. The stored levelPriority is what the access checks
        // read, which saves them a level fetch.
        membership.getSpec().setExpireAt(newExpire);
        membership.getSpec().setLevelName(level.getMetadata().getName());
        membership.getSpec().setLevelPriority(level.getSpec().getPriority());
        membership.getSpec().setPlanName(plan.getMetadata().getName());
        membership.getSpec().setOrderName(orderName);
        membership.getSpec().getAppliedOrderNames().add(orderName);
        membership.getStatusOrDefault().setPhase("active");

        log.info("续费会员: user={}, plan={}, level={}, newExpire={}",
                membership.getSpec().getUsername(),
                plan.getMetadata().getName(),
                level.getMetadata().getName(),
                newExpire);

        // The update carries the version that was read. If the store reports a stale version as
        // OptimisticLockingFailureException, conflictRetry re-runs subscribe's chain from the
        // start.
        return client.update(membership);
    }

    /**
     * The name is derived from the username, so every created record for the same user has the
     * same name. A concurrent second create clashes, and if that surfaces as DuplicateKeyException
     * the retry finds the first record and renews it instead.
     */
    private Mono<Membership> createMembership(String username, MembershipPlan plan,
                                               MembershipLevel level, String orderName) {
        var membership = new Membership();
        membership.setMetadata(new Metadata());
        membership.getMetadata().setName(membershipName(username));

        var spec = new Membership.MembershipSpec();
        spec.setUsername(username);
        spec.setLevelName(level.getMetadata().getName());
        spec.setLevelPriority(level.getSpec().getPriority());
        spec.setPlanName(plan.getMetadata().getName());
        spec.setStartAt(Instant.now());
        // A forever plan yields a null expiry, which the renewal path later treats as permanent.
        spec.setExpireAt(calculateExpireTime(Instant.now(), plan));
        spec.setOrderName(orderName);

        membership.setSpec(spec);
        membership.initIdempotencyDefaults();
        membership.getSpec().getAppliedOrderNames().add(orderName);
        membership.getStatusOrDefault().setPhase("active");

        log.info("开通会员: user={}, plan={}, level={}",
                username,
                plan.getMetadata().getName(),
                level.getMetadata().getName());

        return client.create(membership);
    }

    /**
     * Any durationType other than forever is read as a day count. Example: duration 30 gives
     * baseTime plus 30 days.
     */
    private Instant calculateExpireTime(Instant baseTime, MembershipPlan plan) {
        if ("forever".equals(plan.getSpec().getDurationType())) {
            return null; // 永久有效
        }
        return baseTime.plus(plan.getSpec().getDuration().intValue(), ChronoUnit.DAYS);
    }

    /**
     * Only an active membership's stored level priority is compared with the rule for the target.
     * A user without one is denied.
     */
    @Override
    public Mono<Boolean> checkMembershipAccess(String username, String targetType, String targetName) {
        return getMembership(username)
                .filter(Membership::isActive)
                .flatMap(membership -> {
                    Integer levelPriority = membership.getSpec().getLevelPriority();
                    return checkLevelAccess(levelPriority, targetType, targetName);
                })
                .defaultIfEmpty(false);
    }

    /**
     * Same as the target-based check, but with a rule the caller has already loaded.
     */
    @Override
    public Mono<Boolean> checkMembershipAccess(String username, AccessRule rule) {
        return getMembership(username)
                .filter(Membership::isActive)
                .flatMap(membership -> {
                    Integer levelPriority = membership.getSpec().getLevelPriority();
                    return checkLevelAccess(levelPriority, rule);
                })
                .defaultIfEmpty(false);
    }

    /**
     * Only the first rule stored for the type/name pair is used. A target with no rule is open to
     * everyone who reaches this point, which means a user with a non-null priority.
     */
    private Mono<Boolean> checkLevelAccess(Integer userLevelPriority, String targetType, String targetName) {
        if (userLevelPriority == null) {
            return Mono.just(false);
        }

        var options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.targetType", targetType),
                        Queries.equal("spec.targetName", targetName)
                ))
                .build();

        return client.listAll(AccessRule.class, options, null)
                .next()
                .flatMap(rule -> checkLevelAccess(userLevelPriority, rule))
                .defaultIfEmpty(true);
    }

    /**
     * A missing rule or spec means no restriction. A null user priority is still denied first, so
     * such members get no access even to open content.
     */
    private Mono<Boolean> checkLevelAccess(Integer userLevelPriority, AccessRule rule) {
        if (userLevelPriority == null) {
            return Mono.just(false);
        }

        if (rule == null || rule.getSpec() == null) {
            return Mono.just(true); // 无规则，默认无限制
        }

        return checkMethodsAccess(userLevelPriority, rule.getSpec().getUnlockMethods());
    }

    /**
     * Methods are examined in order, and the first decisive one wins. free grants access. paid is
     * skipped because payment is not settled here. A membership method decides alone and later
     * methods are never read. A level method grants access only if met, and otherwise falls
     * through. Example: [level needing 3, free] with user priority 2 gives true via free.
     */
    private Mono<Boolean> checkMethodsAccess(Integer userLevelPriority, java.util.List<AccessRule.UnlockMethod> methods) {
        if (methods == null || methods.isEmpty()) {
            return Mono.just(true); // 无解锁方式要求
        }

        for (AccessRule.UnlockMethod method : methods) {
            String type = method.getType();

            if ("free".equals(type)) {
                return Mono.just(true);
            }

            if ("paid".equals(type)) {
                continue;
            }

            if ("membership".equals(type)) {
                java.util.List<String> allowedLevels = method.getAllowedLevels();
                if (allowedLevels == null || allowedLevels.isEmpty()) {
                    return Mono.just(true); // 允许所有等级
                }
                // Listed levels act as minimum thresholds: the user passes if their priority is at
                // least that of any listed level that still exists. Example: listed priorities 2
                // and 5 with user priority 3 gives true. Levels that cannot be fetched drop out,
                // and if none remain the result is false.
                return Flux.fromIterable(allowedLevels)
                        .flatMap(levelName -> client.fetch(MembershipLevel.class, levelName))
                        .any(level -> level.getSpec().getPriority() != null
                                && userLevelPriority >= level.getSpec().getPriority());
            }

            if ("level".equals(type)) {
                Integer requiredPriority = method.getRequiredLevelPriority();
                if (requiredPriority == null || userLevelPriority >= requiredPriority) {
                    return Mono.just(true);
                }
            }
        }

        return Mono.just(false);
    }

    @Override
    public Flux<MembershipPlanVo> listPlans() {
        // The enabled flag is matched as the string "true" in the field index.
        var options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.enabled", "true"))
                .build();

        // flatMap may emit plans in any order as their level lookups finish. A plan whose level is
        // missing produces an empty MembershipPlanVo and is not dropped.
        return client.listAll(MembershipPlan.class, options, null)
                .flatMap(this::planToVo);
    }

    private Mono<MembershipPlanVo> planToVo(MembershipPlan plan) {
        return getLevel(plan.getSpec().getLevelName())
                .flatMap(level -> {
                    var vo = new MembershipPlanVo();
                    vo.setName(plan.getMetadata().getName());
                    vo.setTitle(plan.getSpec().getDisplayName());
                    vo.setDescription(plan.getSpec().getDescription());

                    vo.setLevelName(level.getMetadata().getName());
                    vo.setLevelDisplayName(level.getSpec().getDisplayName());
                    vo.setLevelPriority(level.getSpec().getPriority());
                    vo.setLevelColor(level.getSpec().getColor());
                    vo.setLevelIcon(level.getSpec().getIcon());

                    vo.setPrice(plan.getSpec().getPrice());
                    vo.setOriginalPrice(plan.getSpec().getOriginalPrice());
                    vo.setDurationDays(plan.getSpec().getDuration());
                    vo.setDurationType(plan.getSpec().getDurationType());

                    // 额外权益
                    vo.setBenefits(plan.getSpec().getBenefits());

                    // 等级内置权益
                    vo.setLevelBenefits(level.getSpec().getBenefits());

                    // 是否推荐
                    vo.setRecommended(plan.getSpec().getRecommended());

                    // allBenefits starts with the generated level benefits, which already include
                    // the level's custom ones. The plan's own benefits are then appended, skipping
                    // exact duplicates, so the order is generated first and then plan-only.
                    return generateLevelBenefits(level)
                            .map(autoBenefits -> {
                                // 合并权益
                                java.util.List<String> allBenefits = new ArrayList<>(autoBenefits);
                                if (plan.getSpec().getBenefits() != null) {
                                    for (String b : plan.getSpec().getBenefits()) {
                                        if (!allBenefits.contains(b)) {
                                            allBenefits.add(b);
                                        }
                                    }
                                }
                                vo.setAllBenefits(allBenefits);

                                return vo;
                            });
                })
                .defaultIfEmpty(new MembershipPlanVo());
    }

    @Override
    public Mono<MembershipPlan> getPlan(String planName) {
        return client.fetch(MembershipPlan.class, planName);
    }

    // ========== 内部方法 ==========

    private Mono<java.util.List<String>> generateLevelBenefits(MembershipLevel level) {
        // Builds display lines in a fixed order: access scope, unlockable content count, a line
        // for inherited lower levels, then the level's custom lines without duplicates. Example:
        // scope category with 3 targets, count 12 and priority 2 gives "可访问 3 个专属分类内容", "可解锁 12
        // 篇会员专属内容", "包含所有低等级会员权益", then the custom lines.
        java.util.List<String> benefits = new ArrayList<>();

        MembershipLevel.MembershipLevelSpec spec = level.getSpec();

        // 访问范围权益
        String accessScope = spec.getAccessScope();
        // Any other scope, or a category or tag scope without targets, adds no scope line.
        if ("all".equals(accessScope)) {
            benefits.add("可访问全部付费内容");
        } else if ("category".equals(accessScope) && spec.getAccessTargets() != null) {
            int count = spec.getAccessTargets().size();
            benefits.add("可访问 " + count + " 个专属分类内容");
        } else if ("tag".equals(accessScope) && spec.getAccessTargets() != null) {
            int count = spec.getAccessTargets().size();
            benefits.add("可访问 " + count + " 个专属标签内容");
        }

        // 统计可访问的内容数量
        Integer priority = spec.getPriority();
        // The list is filled in two stages: the scope line now, and the rest once the asynchronous
        // count completes.
        return countAccessibleContent(priority)
                .map(count -> {
                    if (count > 0) {
                        benefits.add("可解锁 " + count + " 篇会员专属内容");
                    }

                    // 等级优先级权益
                    if (priority != null && priority > 1) {
                        benefits.add("包含所有低等级会员权益");
                    }

                    // 自定义权益
                    if (spec.getBenefits() != null) {
                        for (String b : spec.getBenefits()) {
                            if (!benefits.contains(b)) {
                                benefits.add(b);
                            }
                        }
                    }

                    return benefits;
                });
    }

    /**
     * Scans every access rule. A rule is counted if any of its methods is a membership method open
     * to all levels, or a level method with no requirement or one this priority meets. Membership
     * methods that list named levels are not counted, so this can be lower than what
     * checkMethodsAccess would allow. A null priority counts nothing.
     */
    private Mono<Long> countAccessibleContent(Integer levelPriority) {
        if (levelPriority == null) {
            return Mono.just(0L);
        }

        return client.listAll(AccessRule.class, ListOptions.builder().build(), null)
                .filter(rule -> {
                    if (rule.getSpec() == null || rule.getSpec().getUnlockMethods() == null) {
                        return false;
                    }
                    return rule.getSpec().getUnlockMethods().stream()
                            .anyMatch(method -> {
                                String type = method.getType();
                                if ("membership".equals(type)) {
                                    java.util.List<String> allowed = method.getAllowedLevels();
                                    // 空表示允许所有等级
                                    return allowed == null || allowed.isEmpty();
                                }
                                if ("level".equals(type)) {
                                    Integer required = method.getRequiredLevelPriority();
                                    return required == null || levelPriority >= required;
                                }
                                return false;
                            });
                })
                .count();
    }

    /**
     * A null name short-circuits to empty instead of fetching. Callers use the empty result to
     * fall back to notMember views or to a "level does not exist" error.
     */
    public Mono<MembershipLevel> getLevel(String levelName) {
        if (levelName == null) {
            return Mono.empty();
        }
        return client.fetch(MembershipLevel.class, levelName);
    }

    /**
     * Gives the set of levels from which createBasicMembership picks the lowest.
     */
    public Flux<MembershipLevel> listLevels() {
        var options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.enabled", "true"))
                .build();
        return client.listAll(MembershipLevel.class, options, null);
    }

    /**
     * A fresh random key per call means every call here is applied, and repeated calls are never
     * recognised as duplicates.
     */
    @Override
    public Mono<Membership> extendMembership(String username, int days) {
        return extendMembership(username, days, "adhoc-membership:" + java.util.UUID.randomUUID());
    }

    @Override
    public Mono<Membership> extendMembership(String username, int days, String operationKey) {
        // Zero or negative days are rejected, as is a blank key, because the key is what makes a
        // repeated reward a no-op.
        if (days <= 0) {
            return Mono.error(new IllegalArgumentException("会员天数必须大于0"));
        }
        if (!StringUtils.hasText(operationKey)) {
            return Mono.error(new IllegalArgumentException("会员奖励幂等键不能为空"));
        }

        // Works on the newest record, as subscribe does. A key already applied returns the record
        // unchanged. The expiry rule matches renewMembership: permanent stays permanent, and
        // otherwise days are added to the later of expiry and now. Example: expiry in 3 days and
        // days 7 gives 10 days from now. Level and plan are left as they are.
        return Mono.defer(() -> getLatestMembership(username)
                .flatMap(membership -> {
                    membership.initIdempotencyDefaults();
                    if (membership.getSpec().getAppliedOperationKeys().contains(operationKey)) {
                        return Mono.just(membership);
                    }

                    Instant currentExpire = membership.getSpec().getExpireAt();
                    Instant newExpire;
                    if (currentExpire == null && membership.isActive()) {
                        newExpire = null;
                    } else {
                        Instant baseTime = (currentExpire != null && currentExpire.isAfter(Instant.now()))
                                ? currentExpire
                                : Instant.now();
                        newExpire = baseTime.plus(days, ChronoUnit.DAYS);
                    }
                    membership.getSpec().setExpireAt(newExpire);
                    membership.getSpec().getAppliedOperationKeys().add(operationKey);
                    membership.getStatusOrDefault().setPhase("active");

                    log.info("延长会员: user={}, days={}, newExpire={}", username, days, newExpire);
                    return client.update(membership);
                })
                .switchIfEmpty(Mono.defer(() -> {
                    log.info("用户无会员记录，创建新会员: user={}, days={}", username, days);
                    return createBasicMembership(username, days, operationKey);
                })))
                .retryWhen(conflictRetry());
    }

    /**
     * Picks the enabled level with the lowest priority, with null priorities sorted last. Example:
     * priorities 3, null and 1 give the level with 1. If no enabled level exists, the result is an
     * IllegalStateException. No plan name or order is recorded, only the operation key.
     */
    private Mono<Membership> createBasicMembership(String username, int days, String operationKey) {
        return listLevels()
                .sort((a, b) -> {
                    Integer pa = a.getSpec().getPriority();
                    Integer pb = b.getSpec().getPriority();
                    if (pa == null) return 1;
                    if (pb == null) return -1;
                    return pa.compareTo(pb);
                })
                .next()
                .flatMap(level -> {
                    var membership = new Membership();
                    membership.setMetadata(new Metadata());
                    membership.getMetadata().setName(membershipName(username));

                    var spec = new Membership.MembershipSpec();
                    spec.setUsername(username);
                    spec.setLevelName(level.getMetadata().getName());
                    spec.setLevelPriority(level.getSpec().getPriority());
                    spec.setStartAt(Instant.now());
                    spec.setExpireAt(Instant.now().plus(days, ChronoUnit.DAYS));

                    membership.setSpec(spec);
                    membership.initIdempotencyDefaults();
                    membership.getSpec().getAppliedOperationKeys().add(operationKey);
                    membership.getStatusOrDefault().setPhase("active");

                    return client.create(membership);
                })
                .switchIfEmpty(Mono.error(new IllegalStateException("没有可用的会员等级")));
    }

    @Override
    public Mono<Void> revokeByOrder(String orderName) {
        // A blank order name is a silent no-op, not an error.
        if (!StringUtils.hasText(orderName)) {
            return Mono.empty();
        }
        // Matches spec.orderName, which holds the order most recently applied to each record.
        var options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.orderName", orderName))
                .build();
        // One timestamp is shared by every matched record, so the cancellation time and the new
        // expiry agree.
        Instant now = Instant.now();
        // Each record is marked cancelled and set to expire now, then written back. No conflict
        // retry is applied here, so an update error ends the stream.
        return client.listAll(Membership.class, options, Sort.unsorted())
                .flatMap(membership -> {
                    Membership.MembershipStatus status = membership.getStatusOrDefault();
                    status.setPhase("cancelled");
                    status.setRemainingDays(0);
                    status.setLastUpdated(now);
                    if (membership.getSpec() != null) {
                        membership.getSpec().setExpireAt(now);
                    }
                    return client.update(membership);
                })
                .doOnNext(membership -> log.info("撤销会员权益: user={}, order={}",
                        membership.getSpec() != null ? membership.getSpec().getUsername() : null,
                        orderName))
                .then();
    }

    /**
     * Tolerates null and changes the record in place, returning the same instance so it can be
     * used inside map.
     */
    private Membership initializeMembership(Membership membership) {
        if (membership != null) {
            membership.initIdempotencyDefaults();
        }
        return membership;
    }

    /**
     * A name-based UUID from the UTF-8 username always gives the same name for the same user.
     */
    private String membershipName(String username) {
        return "membership-user-" + java.util.UUID.nameUUIDFromBytes(
                username.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // 并发更新冲突或重复创建时按退避策略重试
    private Retry conflictRetry() {
        // Only optimistic-lock and duplicate-key failures are retried; any other error propagates
        // at once. When retries run out, the last original failure is rethrown instead of
        // Reactor's retry-exhausted wrapper.
        return Retry.backoff(MAX_CONFLICT_RETRIES, CONFLICT_RETRY_BACKOFF)
                .filter(error -> error instanceof OptimisticLockingFailureException
                        || error instanceof DuplicateKeyException)
                .onRetryExhaustedThrow((spec, signal) -> signal.failure());
    }
}
