/*
 * Manages distributor records and the user-to-distributor bindings made through promotion codes,
 * storing everything through the reactive extension client. A distributor starts as pending or
 * approved. Approve and reject act only on pending records, while disable and enable toggle
 * between approved and disabled. Binding a user writes a relation and then bumps the direct count
 * of the code's owner and the team count of that owner's parent, in that order. Distribution
 * settings and apply rules are read from the feature config on every call, so no state is kept in
 * this class between calls.
 */
package com.dravelor.knowsphere.pro.service.impl;

import static run.halo.app.extension.index.query.Queries.equal;

import com.fasterxml.jackson.databind.JsonNode;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.service.MembershipService;
import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.extension.DistributorRelation;
import com.dravelor.knowsphere.pro.query.DistributorQuery;
import com.dravelor.knowsphere.pro.service.DistributorService;
import com.dravelor.knowsphere.pro.vo.DistributionSettingsVo;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 分销员服务实现类。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DistributorServiceImpl implements DistributorService {

    /**
     * Every read and write of Distributor, DistributorRelation and Order records goes through this
     * client.
     */
    private final ReactiveExtensionClient client;
    private final FeatureConfigService featureConfigService;
    private final FeatureGate featureGate;
    private final MembershipService membershipService;
    /**
     * Used only to publish the invite event after a promotion relation has been created.
     */
    private final org.springframework.context.ApplicationEventPublisher eventPublisher;

    /**
     * Self-service application. It fails with AlreadyDistributorException if the username already
     * has a record, checks the configured apply condition, then creates the record.
     */
    @Override
    public Mono<Distributor> apply(DistributorApplyRequest request) {
        // 参数校验
        if (!StringUtils.hasText(request.username())) {
            return Mono.error(new IllegalArgumentException("用户名不能为空"));
        }

        // Mono.defer means the condition check and creation are not even assembled unless the
        // lookup found no existing distributor.
        return getByUsername(request.username())
                .flatMap(d -> Mono.<Distributor>error(new AlreadyDistributorException(request.username())))
                .switchIfEmpty(Mono.defer(() -> checkApplyCondition(request.username())
                        .then(createDistributor(request))));
    }

    /**
     * 检查申请条件。
     */
    private Mono<Void> checkApplyCondition(String username) {
        // Completes empty when the condition is satisfied and errors with
        // ApplyConditionNotMetException otherwise, so the caller can chain creation with then().
        return getApplyCondition().flatMap(condition -> {
            // A null or blank condition means "none". Only whitespace is trimmed and matching is
            // case-sensitive, so for example "None" reaches the default branch and is rejected.
            String normalized = StringUtils.hasText(condition) ? condition.trim() : "none";
            return switch (normalized) {
                case "none" -> Mono.empty();
                case "purchased" -> hasCompletedPurchase(username)
                        .flatMap(hasPurchase -> hasPurchase ? Mono.<Void>empty()
                                : Mono.error(new ApplyConditionNotMetException("需要至少完成一笔订单")));
                // "member" and "membership" are accepted as synonyms, and both require an active
                // membership for the username.
                case "member", "membership" -> membershipService.getMembershipStatus(username)
                        .map(status -> status.isActive())
                        .flatMap(active -> active ? Mono.<Void>empty()
                                : Mono.error(new ApplyConditionNotMetException("需要先开通会员")));
                // Any unrecognised condition rejects the application instead of letting it
                // through.
                default -> Mono.error(new ApplyConditionNotMetException("未知申请条件: " + normalized));
            };
        });
    }

    /**
     * True when the user has at least one Order whose status.phase is exactly "completed".
     */
    private Mono<Boolean> hasCompletedPurchase(String username) {
        ListOptions listOptions = ListOptions.builder()
                .fieldQuery(Queries.and(
                        equal("spec.username", username),
                        equal("status.phase", "completed")))
                .build();
        // hasElements stops after the first match, so the full order list is not collected.
        return client.listAll(Order.class, listOptions, Sort.unsorted()).hasElements();
    }

    /**
     * With no distribution config present, applications need no precondition.
     */
    private Mono<String> getApplyCondition() {
        return featureConfigService.getDistributionConfig()
                .map(config -> config.getApplyCondition())
                .defaultIfEmpty("none");
    }

    /**
     * With no distribution config present, new applications stay pending.
     */
    private Mono<Boolean> isAutoApprove() {
        return featureConfigService.getDistributionConfig()
                .map(config -> config.getAutoApprove())
                .defaultIfEmpty(false);
    }

    /**
     * Builds and saves a new distributor. Level defaults to "normal", and all commission amounts
     * and counters start at zero.
     */
    private Mono<Distributor> createDistributor(DistributorApplyRequest request) {
        return isAutoApprove().flatMap(autoApprove -> {
            Distributor distributor = new Distributor();
            distributor.setMetadata(new Metadata());
            // The server appends a random suffix to "distributor-" to form the record name.
            distributor.getMetadata().setGenerateName("distributor-");

            Distributor.DistributorSpec spec = new Distributor.DistributorSpec();
            spec.setUsername(request.username());
            spec.setPromotionCode(generatePromotionCode());
            spec.setLevel("normal");
            spec.setApplyReason(request.applyReason());
            spec.setRealName(request.realName());
            spec.setContactInfo(request.contactInfo());
            distributor.setSpec(spec);

            Distributor.DistributorStatus status = new Distributor.DistributorStatus();
            // Auto-approve sets the record to "approved" with an approval time. Otherwise it is
            // "pending", has no approvedAt, and needs approve() later.
            status.setPhase(autoApprove ? "approved" : "pending");
            if (autoApprove) {
                status.setApprovedAt(Instant.now());
            }
            status.setTotalCommission(BigDecimal.ZERO);
            status.setPendingCommission(BigDecimal.ZERO);
            status.setWithdrawnAmount(BigDecimal.ZERO);
            status.setDirectCount(0);
            status.setTeamCount(0);
            status.setOrderCount(0);
            distributor.setStatus(status);

            // 处理推荐码绑定上级
            if (StringUtils.hasText(request.promotionCode())) {
                // A referral code only links a parent when it resolves to a distributor that
                // canPromote. An unknown or ineligible code still creates the distributor, just
                // without a parent, and raises no error.
                return getByPromotionCode(request.promotionCode())
                        .filter(Distributor::canPromote)
                        .flatMap(parent -> {
                            // Only the parent's username is stored, which createRelation later
                            // reads as the second-level distributor.
                            spec.setParentUsername(parent.getSpec().getUsername());
                            return client.create(distributor);
                        })
                        .switchIfEmpty(client.create(distributor));
            }

            return client.create(distributor);
        });
    }

    /**
     * A UUID string starts with eight hex digits before its first hyphen, so the code is eight
     * characters from 0-9 and A-F.
     */
    private String generatePromotionCode() {
        // 生成8位大写推广码
        return UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    /**
     * Fetches by record name. A missing record gives DistributorNotFoundException, and a record
     * that is not pending becomes empty after the filter and so gives IllegalStateException.
     */
    @Override
    public Mono<Distributor> approve(String name) {
        return client.fetch(Distributor.class, name)
                .switchIfEmpty(Mono.error(new DistributorNotFoundException(name)))
                .filter(Distributor::isPending)
                .switchIfEmpty(Mono.error(new IllegalStateException("分销员状态不是待审核")))
                .flatMap(distributor -> {
                    Distributor.DistributorStatus status = distributor.getStatusOrDefault();
                    status.setPhase("approved");
                    status.setApprovedAt(Instant.now());
                    distributor.setStatus(status);
                    return client.update(distributor);
                })
                .doOnSuccess(d -> log.info("分销员审核通过: {}", name));
    }

    /**
     * Same guards as approve. The reason is written to the spec and the rejection time to the
     * status, and both are saved in one update.
     */
    @Override
    public Mono<Distributor> reject(String name, String reason) {
        return client.fetch(Distributor.class, name)
                .switchIfEmpty(Mono.error(new DistributorNotFoundException(name)))
                .filter(Distributor::isPending)
                .switchIfEmpty(Mono.error(new IllegalStateException("分销员状态不是待审核")))
                .flatMap(distributor -> {
                    // getSpec() is dereferenced without a null check, so a stored record is
                    // expected to carry a spec.
                    distributor.getSpec().setRejectReason(reason);
                    Distributor.DistributorStatus status = distributor.getStatusOrDefault();
                    status.setPhase("rejected");
                    status.setRejectedAt(Instant.now());
                    distributor.setStatus(status);
                    return client.update(distributor);
                })
                .doOnSuccess(d -> log.info("分销员审核拒绝: {}, 原因: {}", name, reason));
    }

    /**
     * Only approved distributors can be disabled. Other fields of the status are left as they
     * were.
     */
    @Override
    public Mono<Distributor> disable(String name) {
        return client.fetch(Distributor.class, name)
                .switchIfEmpty(Mono.error(new DistributorNotFoundException(name)))
                .filter(Distributor::isApproved)
                .switchIfEmpty(Mono.error(new IllegalStateException("只能禁用已通过审核的分销员")))
                .flatMap(distributor -> {
                    Distributor.DistributorStatus status = distributor.getStatusOrDefault();
                    status.setPhase("disabled");
                    distributor.setStatus(status);
                    return client.update(distributor);
                })
                .doOnSuccess(d -> log.info("分销员已禁用: {}", name));
    }

    /**
     * Only disabled distributors can be re-enabled. Phase goes back to "approved", while the
     * original approvedAt is kept and not refreshed.
     */
    @Override
    public Mono<Distributor> enable(String name) {
        return client.fetch(Distributor.class, name)
                .switchIfEmpty(Mono.error(new DistributorNotFoundException(name)))
                .filter(Distributor::isDisabled)
                .switchIfEmpty(Mono.error(new IllegalStateException("只能启用已禁用的分销员")))
                .flatMap(distributor -> {
                    Distributor.DistributorStatus status = distributor.getStatusOrDefault();
                    status.setPhase("approved");
                    distributor.setStatus(status);
                    return client.update(distributor);
                })
                .doOnSuccess(d -> log.info("分销员已启用: {}", name));
    }

    /**
     * Admin path with the same duplicate-username guard as apply. It skips the apply condition and
     * the auto-approve setting and creates the record directly as approved, with no parent.
     */
    @Override
    public Mono<Distributor> createByAdmin(String username, String level, String promotionCode) {
        if (!StringUtils.hasText(username)) {
            return Mono.error(new IllegalArgumentException("用户名不能为空"));
        }

        return getByUsername(username)
                .flatMap(d -> Mono.<Distributor>error(new AlreadyDistributorException(username)))
                .switchIfEmpty(Mono.defer(() -> {
                    Distributor distributor = new Distributor();
                    Metadata metadata = new Metadata();
                    metadata.setGenerateName("distributor-");
                    distributor.setMetadata(metadata);

                    Distributor.DistributorSpec spec = new Distributor.DistributorSpec();
                    spec.setUsername(username);
                    // A promotion code supplied by the admin is used as given, and a random one is
                    // generated only when it is blank.
                    spec.setPromotionCode(StringUtils.hasText(promotionCode) ? promotionCode : generatePromotionCode());
                    spec.setLevel(StringUtils.hasText(level) ? level : "normal");
                    distributor.setSpec(spec);

                    Distributor.DistributorStatus status = new Distributor.DistributorStatus();
                    status.setPhase("approved");
                    status.setApprovedAt(Instant.now());
                    status.setTotalCommission(BigDecimal.ZERO);
                    status.setPendingCommission(BigDecimal.ZERO);
                    status.setWithdrawnAmount(BigDecimal.ZERO);
                    status.setDirectCount(0);
                    status.setTeamCount(0);
                    status.setOrderCount(0);
                    distributor.setStatus(status);

                    return client.create(distributor);
                }))
                .doOnSuccess(d -> log.info("管理员创建分销员: {}", username));
    }

    /**
     * Fetching first turns a missing name into DistributorNotFoundException instead of a silent
     * completion.
     */
    @Override
    public Mono<Void> delete(String name) {
        return client.fetch(Distributor.class, name)
                .switchIfEmpty(Mono.error(new DistributorNotFoundException(name)))
                .flatMap(client::delete)
                .doOnSuccess(d -> log.info("分销员已删除: {}", name))
                .then();
    }

    /**
     * Returns the first distributor with this exact username, or empty. The order is unsorted, so
     * if several records shared a username, which one is returned is not fixed.
     */
    @Override
    public Mono<Distributor> getByUsername(String username) {
        ListOptions listOptions = ListOptions.builder()
                .fieldQuery(equal("spec.username", username))
                .build();

        return client.listAll(Distributor.class, listOptions, Sort.unsorted())
                .next();
    }

    /**
     * Exact, case-sensitive match on the stored code. Generated codes are uppercase, so a
     * lowercase copy of one will not match.
     */
    @Override
    public Mono<Distributor> getByPromotionCode(String code) {
        ListOptions listOptions = ListOptions.builder()
                .fieldQuery(equal("spec.promotionCode", code))
                .build();

        return client.listAll(Distributor.class, listOptions, Sort.unsorted())
                .next();
    }

    /**
     * Returns only the items of the requested page. The total from the page result is dropped, so
     * callers use count() for the overall size.
     */
    @Override
    public reactor.core.publisher.Flux<Distributor> list(DistributorQuery query) {
        ListOptions listOptions = query.toListOptions();
        PageRequest pageRequest = query.toPageRequest();

        // listBy yields one page result, which flatMapMany unwraps into a stream of its items.
        return client.listBy(Distributor.class, listOptions, pageRequest)
                .flatMapMany(result -> reactor.core.publisher.Flux.fromIterable(result.getItems()));
    }

    @Override
    public Mono<Long> count(DistributorQuery query) {
        ListOptions listOptions = query.toListOptions();
        return client.listAll(Distributor.class, listOptions, Sort.unsorted()).count();
    }

    /**
     * Pages only when both page and size are given, for example page 1 with size 20. Otherwise it
     * returns every match. Both paths order by creation time, newest first.
     */
    @Override
    public Flux<Distributor> list(InternalDistributorQuery query) {
        ListOptions listOptions = buildListOptions(query);
        if (query != null && query.page() != null && query.size() != null) {
            PageRequestImpl pageRequest = PageRequestImpl.of(query.page(), query.size(),
                    Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
            return client.listBy(Distributor.class, listOptions, pageRequest)
                    .flatMapMany(result -> reactor.core.publisher.Flux.fromIterable(result.getItems()));
        }
        return client.listAll(Distributor.class, listOptions,
                Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
    }

    @Override
    public Mono<Long> count(InternalDistributorQuery query) {
        ListOptions listOptions = buildListOptions(query);
        return client.listAll(Distributor.class, listOptions, Sort.unsorted()).count();
    }

    /**
     * A null query adds no filters. Each non-blank field adds one AND-ed equality condition.
     */
    private ListOptions buildListOptions(InternalDistributorQuery query) {
        ListOptions.ListOptionsBuilder builder = ListOptions.builder();
        if (query == null) {
            return builder.build();
        }
        if (StringUtils.hasText(query.phase())) {
            builder.andQuery(equal("status.phase", query.phase()));
        }
        if (StringUtils.hasText(query.level())) {
            builder.andQuery(equal("spec.level", query.level()));
        }
        if (StringUtils.hasText(query.parentUsername())) {
            builder.andQuery(equal("spec.parentUsername", query.parentUsername()));
        }
        if (StringUtils.hasText(query.keyword())) {
            // The keyword is compared for exact equality with the username, so a partial name such
            // as a prefix finds nothing.
            builder.andQuery(equal("spec.username", query.keyword()));
        }
        return builder.build();
    }

    /**
     * Checks run in this order. A user already in any relation gets AlreadyBoundException. A code
     * that is unknown or belongs to a distributor that cannot promote gets
     * InvalidPromotionCodeException, since both cases use the same error. Binding to one's own
     * code gets CannotBindSelfException.
     */
    @Override
    public Mono<DistributorRelation> bindRelation(
            String username, String promotionCode, String source, String productType, String productId) {
        // 参数校验
        if (!StringUtils.hasText(username)) {
            return Mono.error(new IllegalArgumentException("用户名不能为空"));
        }
        if (!StringUtils.hasText(promotionCode)) {
            return Mono.error(new IllegalArgumentException("推广码不能为空"));
        }

        // 检查用户是否已绑定关系
        return getRelation(username)
                .flatMap(r -> Mono.<DistributorRelation>error(new AlreadyBoundException(username)))
                .switchIfEmpty(Mono.defer(() -> getByPromotionCode(promotionCode)
                        .switchIfEmpty(Mono.error(new InvalidPromotionCodeException(promotionCode)))
                        .filter(Distributor::canPromote)
                        .switchIfEmpty(Mono.error(new InvalidPromotionCodeException(promotionCode)))
                        .flatMap(distributor -> {
                            // Compared by username, because a user may be a distributor and also
                            // the one binding.
                            if (username.equals(distributor.getSpec().getUsername())) {
                                return Mono.error(new CannotBindSelfException());
                            }
                            return createRelation(username, distributor, source, productType, productId);
                        })));
    }

    /**
     * Records two levels: the code's owner as the direct distributor and that owner's parent,
     * which may be null, as the upper level.
     */
    private Mono<DistributorRelation> createRelation(
            String username, Distributor distributor, String source, String productType, String productId) {
        String distributorUsername = distributor.getSpec().getUsername();
        String parentDistributorUsername = distributor.getSpec().getParentUsername();
        // Source defaults to "link" when not given.
        String bindSource = StringUtils.hasText(source) ? source : "link";

        DistributorRelation relation;
        // The product-specific relation is used only when both productType and productId are
        // present. With just one of them, the plain relation is created.
        if (StringUtils.hasText(productType) && StringUtils.hasText(productId)) {
            relation = DistributorRelation.createWithProduct(
                    username, distributorUsername, parentDistributorUsername,
                    bindSource, productType, productId);
        } else {
            relation = DistributorRelation.create(
                    username, distributorUsername, parentDistributorUsername, bindSource);
        }

        // The server completes the name from the "relation-" prefix.
        relation.getMetadata().setGenerateName("relation-");

        // The relation is saved first, then the direct count and, only when a parent exists, the
        // team count are updated. thenReturn keeps the saved relation as the result. An error in
        // either update fails the whole Mono even though the relation is already stored.
        return client.create(relation)
                .flatMap(created -> incrementDirectCount(distributorUsername)
                        .then(StringUtils.hasText(parentDistributorUsername)
                                ? incrementTeamCount(parentDistributorUsername)
                                : Mono.empty())
                        .thenReturn(created))
                .doOnNext(r -> eventPublisher.publishEvent(new com.dravelor.knowsphere.pro.listener
                        .TaskEventListener.UserInviteEvent(distributorUsername, username)))
                .doOnSuccess(r -> log.info("推广关系绑定成功: {} -> {}", username, distributorUsername));
    }

    /**
     * A user's relation is found by the bound user's username, not by the distributor's. At most
     * the first match is returned.
     */
    @Override
    public Mono<DistributorRelation> getRelation(String username) {
        ListOptions listOptions = ListOptions.builder()
                .fieldQuery(equal("spec.username", username))
                .build();

        return client.listAll(DistributorRelation.class, listOptions, Sort.unsorted())
                .next();
    }

    /**
     * Read-modify-write: loads the distributor by username, adds one, and updates it. If no
     * distributor has that username, it completes empty without error.
     */
    @Override
    public Mono<Void> incrementDirectCount(String username) {
        return getByUsername(username)
                .flatMap(distributor -> {
                    Distributor.DistributorStatus status = distributor.getStatusOrDefault();
                    // For example, a count of 3 becomes 4. The getter's result is unboxed here, so
                    // the status is expected to carry a value.
                    status.setDirectCount(status.getDirectCount() + 1);
                    distributor.setStatus(status);
                    return client.update(distributor);
                })
                .then();
    }

    /**
     * Same pattern as incrementDirectCount, applied to the team count of the upper-level
     * distributor.
     */
    @Override
    public Mono<Void> incrementTeamCount(String username) {
        return getByUsername(username)
                .flatMap(distributor -> {
                    Distributor.DistributorStatus status = distributor.getStatusOrDefault();
                    status.setTeamCount(status.getTeamCount() + 1);
                    distributor.setStatus(status);
                    return client.update(distributor);
                })
                .then();
    }

    /**
     * Same pattern again, for the order count.
     */
    @Override
    public Mono<Void> incrementOrderCount(String username) {
        return getByUsername(username)
                .flatMap(distributor -> {
                    Distributor.DistributorStatus status = distributor.getStatusOrDefault();
                    status.setOrderCount(status.getOrderCount() + 1);
                    distributor.setStatus(status);
                    return client.update(distributor);
                })
                .then();
    }

    // ========== 公开设置 ==========

    @Override
    public Mono<DistributionSettingsVo> getDistributionSettings() {
        // While the "distribution" feature is not fully enabled, only enabled=false is returned
        // and every other field stays unset.
        return featureGate.isFullyEnabled("distribution")
                .flatMap(enabled -> {
                    if (!enabled) {
                        return Mono.just(DistributionSettingsVo.builder()
                                .enabled(false)
                                .build());
                    }

                    // When enabled, values come from the stored config. With no config, the
                    // defaults are used: 10 and 5 for the two level rates, 100 as the minimum
                    // withdrawal, 7 settlement delay days, condition "none", and methods alipay
                    // and wechat.
                    return featureConfigService.getDistributionConfig()
                            .map(config -> DistributionSettingsVo.builder()
                                    .enabled(true)
                                    .level1Rate(config.getLevel1Rate())
                                    .level2Rate(config.getLevel2Rate())
                                    .minWithdrawAmount(config.getMinWithdrawAmount())
                                    .settlementDelayDays(config.getSettlementDelayDays())
                                    .applyCondition(config.getApplyCondition())
                                    .withdrawMethods(config.getWithdrawMethods())
                                    .build())
                            .defaultIfEmpty(DistributionSettingsVo.builder()
                                    .enabled(true)
                                    .level1Rate(BigDecimal.valueOf(10))
                                    .level2Rate(BigDecimal.valueOf(5))
                                    .minWithdrawAmount(BigDecimal.valueOf(100))
                                    .settlementDelayDays(7)
                                    .applyCondition("none")
                                    .withdrawMethods(List.of("alipay", "wechat"))
                                    .build());
                });
    }

    /**
     * Reads each array element as text. A null node, a non-array node and an empty array all fall
     * back to the two default methods.
     */
    private List<String> parseWithdrawMethods(JsonNode node) {
        List<String> methods = new ArrayList<>();
        if (node != null && node.isArray()) {
            node.forEach(item -> methods.add(item.asText()));
        }
        return methods.isEmpty() ? List.of("alipay", "wechat") : methods;
    }

    // ========== 异常类 ==========

    public static class DistributorNotFoundException extends RuntimeException {
        /**
         * Raised when a record name cannot be fetched.
         */
        public DistributorNotFoundException(String name) {
            super("分销员不存在: " + name);
        }
    }

    /**
     * Raised by both apply and createByAdmin when the username already has a distributor record.
     */
    public static class AlreadyDistributorException extends RuntimeException {
        public AlreadyDistributorException(String username) {
            super("用户已是分销员: " + username);
        }
    }

    /**
     * The message carries the condition detail supplied by checkApplyCondition.
     */
    public static class ApplyConditionNotMetException extends RuntimeException {
        public ApplyConditionNotMetException(String condition) {
            super("不满足申请条件: " + condition);
        }
    }

    // ========== 推广关系异常类 ==========

    public static class InvalidPromotionCodeException extends RuntimeException {
        /**
         * Covers both a code with no matching distributor and one whose owner cannot promote.
         */
        public InvalidPromotionCodeException(String code) {
            super("推广码无效或已禁用: " + code);
        }
    }

    /**
     * Raised when a user tries to bind to a distributor record with their own username.
     */
    public static class CannotBindSelfException extends RuntimeException {
        public CannotBindSelfException() {
            super("不能绑定自己为推广人");
        }
    }

    /**
     * Raised when the user already has a relation, so a user can be bound only once through
     * bindRelation.
     */
    public static class AlreadyBoundException extends RuntimeException {
        public AlreadyBoundException(String username) {
            super("用户已绑定推广关系: " + username);
        }
    }
}
