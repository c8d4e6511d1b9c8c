/*
 * Creates, settles, cancels and reports two-level commission records (Distribution) for paid
 * orders. calculateCommission builds one pending record per order from the buyer's relation and
 * the configured percentage rates. It then adds each commission to the distributor's pending total
 * and order count. settleCommission credits each level's wallet under a fixed operation key, marks
 * the record settled and moves the amounts from pending to total. cancelDistribution reverses
 * pending or total by phase. Listing, counting and statistics read the same records, and every
 * counter change is a read, modify and client.update on the distributor's status.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.pro.extension.Distribution;
import com.dravelor.knowsphere.pro.extension.DistributorRelation;
import com.dravelor.knowsphere.pro.service.CommissionService;
import com.dravelor.knowsphere.pro.service.DistributorService;
import com.dravelor.knowsphere.pro.vo.DistributionStatisticsVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 佣金服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CommissionServiceImpl implements CommissionService {

    /**
     * Reads and writes Distribution records and also saves the distributor objects whose status
     * counters this class changes.
     */
    private final ReactiveExtensionClient client;
    /**
     * Supplies the excluded-product list and both rates. Each helper calls getDistributionConfig
     * on its own.
     */
    private final FeatureConfigService featureConfigService;
    private final DistributorService distributorService;
    private final WalletService walletService;

    @Override
    public Mono<Distribution> calculateCommission(Order order) {
        // A null order or spec gives an empty Mono, not an error, so no record is made.
        if (order == null || order.getSpec() == null) {
            return Mono.empty();
        }

        var orderName = order.getMetadata().getName();
        var buyerUsername = order.getSpec().getUsername();
        // Commission is based on the paid amount. A null, zero or negative amount stops here with
        // an empty result.
        var orderAmount = order.getSpec().getPaidAmount();

        // 订单金额为 0 或负数，跳过佣金计算
        if (orderAmount == null || orderAmount.compareTo(BigDecimal.ZERO) <= 0) {
            log.debug("订单金额无效，跳过佣金计算: orderName={}", orderName);
            return Mono.empty();
        }

        // 检查是否已存在该订单的分销记录（避免重复）
        return getDistributionByOrderName(orderName)
            .flatMap(existing -> {
                log.debug("分销记录已存在，跳过: orderName={}", orderName);
                // The stored record is returned unchanged, so a second call for the same order
                // recomputes nothing and touches no counters.
                return Mono.just(existing);
            })
            .switchIfEmpty(Mono.defer(() ->
                // 检查商品是否排除
                isProductExcluded(order.getSpec().getProductType(), order.getSpec().getProductId())
                    .flatMap(excluded -> {
                        // Runs only when no record exists for the order, because Mono.defer delays
                        // the exclusion lookup until switchIfEmpty subscribes.
                        if (excluded) {
                            log.debug("商品不参与分销: productType={}, productId={}",
                                order.getSpec().getProductType(), order.getSpec().getProductId());
                            // An excluded product ends with an empty result. A buyer with no
                            // relation also ends empty, since flatMap on an empty relation never
                            // calls createDistributionRecord.
                            return Mono.empty();
                        }

                        // 查询买家的上级关系
                        return distributorService.getRelation(buyerUsername)
                            .flatMap(relation -> createDistributionRecord(order, relation));
                    })
            ));
    }

    /**
     * 根据订单名称获取分销记录
     */
    private Mono<Distribution> getDistributionByOrderName(String orderName) {
        // Looks records up through the spec.orderName field, which is the link between an order
        // and its record.
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.orderName", orderName))
            .build();

        // next() takes the first match and cancels the rest. The list is unsorted, so if several
        // records share an order name the choice is unspecified.
        return client.listAll(Distribution.class, options, Sort.unsorted())
            .next();
    }

    /**
     * 检查商品是否排除分销
     *
     * <p>配置格式：{productType}:{productId}，也可只写 {productId}</p>
     */
    private Mono<Boolean> isProductExcluded(String productType, String productId) {
        return getExcludedProducts()
            .map(excludedList -> {
                // With no exclusions configured, every product takes part.
                if (excludedList == null || excludedList.isEmpty()) {
                    return false;
                }
                // 检查复合格式：{productType}:{productId}
                String productKey = productType + ":" + productId;
                // For type "course" and id "42", the entry "course:42" or the bare "42" both
                // exclude it. A bare id matches that id under any type, and a null type gives the
                // key "null:42".
                return excludedList.contains(productKey) || excludedList.contains(productId);
            });
    }

    /**
     * 获取排除商品列表
     */
    private Mono<List<String>> getExcludedProducts() {
        // A missing config or a null list becomes an empty list, so isProductExcluded always emits
        // a value and its flatMap always runs.
        return featureConfigService.getDistributionConfig()
            .map(config -> config.getExcludedProducts() != null
                ? config.getExcludedProducts() : List.<String>of())
            .defaultIfEmpty(List.of());
    }

    /**
     * 创建分销记录
     */
    private Mono<Distribution> createDistributionRecord(Order order, DistributorRelation relation) {
        // Level 1 is the buyer's direct distributor and level 2 is that distributor's parent. A
        // blank parent means a single-level record.
        var level1Username = relation.getSpec().getDistributorUsername();
        var level2Username = relation.getSpec().getParentDistributorUsername();

        // 获取佣金比例配置
        return Mono.zip(
            getLevel1Rate(),
            getLevel2Rate()
        ).flatMap(rates -> {
            // Rates are percentages; the amounts below divide by 100.
            var level1Rate = rates.getT1();
            var level2Rate = rates.getT2();
            // Example: 199.99 at rate 10 gives 1999.90/100 = 19.999, rounded HALF_UP to 20.00. At
            // rate 5 it gives 999.95/100 = 9.9995, rounded to 10.00.
            var orderAmount = order.getSpec().getPaidAmount();

            // 计算一级佣金
            var level1Commission = orderAmount
                .multiply(level1Rate)
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);

            // 计算二级佣金
            var level2Commission = BigDecimal.ZERO;
            // Level-2 commission is computed only when a parent exists, otherwise it stays zero.
            if (StringUtils.hasText(level2Username)) {
                level2Commission = orderAmount
                    .multiply(level2Rate)
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            }

            // 构建分销记录
            var distribution = new Distribution();
            // Only a name prefix is set, so the store makes the final name. Code after create must
            // use the returned record to know it.
            distribution.setMetadata(new Metadata());
            distribution.getMetadata().setGenerateName("distribution-");

            // Copies the order's fields so that settlement, cancellation and statistics can work
            // from the record alone.
            var spec = new Distribution.DistributionSpec();
            spec.setOrderName(order.getMetadata().getName());
            spec.setOrderNo(order.getSpec().getOrderNo());
            spec.setOrderAmount(orderAmount);
            spec.setBuyerUsername(order.getSpec().getUsername());
            spec.setProductType(order.getSpec().getProductType());
            spec.setProductId(order.getSpec().getProductId());
            spec.setProductTitle(order.getSpec().getProductTitle());

            // 一级分销信息（始终存在）
            spec.setLevel1Username(level1Username);
            spec.setLevel1Commission(level1Commission);
            // Keeps the rate used here, so later config changes do not alter how this record
            // reads.
            spec.setLevel1Rate(level1Rate);

            // 二级分销信息（可选）
            if (StringUtils.hasText(level2Username)) {
                // Without a parent these fields stay unset. Later code reads level-2 amounts
                // through getLevel2CommissionOrZero.
                spec.setLevel2Username(level2Username);
                spec.setLevel2Commission(level2Commission);
                spec.setLevel2Rate(level2Rate);
            }

            distribution.setSpec(spec);
            Distribution.DistributionStatus status = new Distribution.DistributionStatus();
            // listPendingSettlements finds records through this "pending" phase value.
            status.setPhase("pending");
            distribution.setStatus(status);

            // 保存 final 变量
            var finalLevel1Commission = level1Commission;
            var finalLevel2Commission = level2Commission;

            // Counters change only after create succeeds, in this order: level-1 pending, level-1
            // order count, then the same two for level 2. A later call for the same order finds
            // the record and does not repeat these steps.
            return client.create(distribution)
                .flatMap(created -> updateDistributorPendingCommission(level1Username, finalLevel1Commission)
                    .then(distributorService.incrementOrderCount(level1Username))
                    .then(StringUtils.hasText(level2Username) ?
                        updateDistributorPendingCommission(level2Username, finalLevel2Commission)
                            .then(distributorService.incrementOrderCount(level2Username)) :
                        Mono.empty())
                    .thenReturn(created)
                )
                .doOnSuccess(d -> log.info("分销记录创建成功: orderName={}, level1={}, level2={}",
                    order.getMetadata().getName(), level1Username, level2Username));
        });
    }

    /**
     * 获取一级佣金比例
     */
    private Mono<BigDecimal> getLevel1Rate() {
        // The default of 10 percent applies only when no config is emitted at all.
        return featureConfigService.getDistributionConfig()
            .map(config -> config.getLevel1Rate())
            .defaultIfEmpty(BigDecimal.valueOf(10));
    }

    /**
     * 获取二级佣金比例
     */
    private Mono<BigDecimal> getLevel2Rate() {
        // The default of 5 percent applies only when no config is emitted.
        return featureConfigService.getDistributionConfig()
            .map(config -> config.getLevel2Rate())
            .defaultIfEmpty(BigDecimal.valueOf(5));
    }

    /**
     * 更新分销员待结算佣金
     */
    private Mono<Void> updateDistributorPendingCommission(String username, BigDecimal commission) {
        // An unknown username emits nothing, so the step completes with no update.
        return distributorService.getByUsername(username)
            .flatMap(distributor -> {
                // A null pending amount counts as zero. For example, 12.50 pending plus 20.00
                // commission stores 32.50.
                var status = distributor.getStatusOrDefault();
                var pending = status.getPendingCommission() != null ?
                    status.getPendingCommission() : BigDecimal.ZERO;
                status.setPendingCommission(pending.add(commission));
                distributor.setStatus(status);
                // Saves the whole distributor object with its changed status.
                return client.update(distributor);
            })
            .then();
    }

    @Override
    public Mono<Void> settleCommission(String distributionName) {
        // A missing record fails with DistributionNotFoundException. A record that is not pending
        // fails with IllegalStateException, so it is not paid again through this path.
        return client.fetch(Distribution.class, distributionName)
            .switchIfEmpty(Mono.error(new DistributionNotFoundException(distributionName)))
            .filter(Distribution::isPending)
            .switchIfEmpty(Mono.error(new IllegalStateException("分销记录状态不是待结算")))
            .flatMap(this::doSettleCommission)
            .then();
    }

    /**
     * 执行佣金结算
     */
    private Mono<Distribution> doSettleCommission(Distribution distribution) {
        // Amounts come from the OrZero accessors, so an unset level-2 commission goes through the
        // zero checks below.
        var level1Username = distribution.getSpec().getLevel1Username();
        var level1Commission = distribution.getLevel1CommissionOrZero();
        var level2Username = distribution.getSpec().getLevel2Username();
        var level2Commission = distribution.getLevel2CommissionOrZero();

        // Each credit has a key fixed by the record and level, so settling the record again after
        // a failure, or from the sweep and the reconciler at once, pays each level only once.
        var keyPrefix = "distribution:" + distribution.getMetadata().getName();

        // 结算一级佣金到钱包
        Mono<Void> settleLevel1 = settleToWallet(level1Username, level1Commission,
            "分销佣金: " + distribution.getSpec().getProductTitle(), keyPrefix + ":level1");

        // 结算二级佣金到钱包
        Mono<Void> settleLevel2 = StringUtils.hasText(level2Username) && level2Commission.compareTo(BigDecimal.ZERO) > 0 ?
            settleToWallet(level2Username, level2Commission,
                "二级分销佣金: " + distribution.getSpec().getProductTitle(), keyPrefix + ":level2") :
            Mono.empty();

        // Level 1 is credited before level 2, and the phase changes only after both complete. A
        // wallet error stops the chain, so the record stays pending and a retry uses the same
        // operation keys.
        return settleLevel1.then(settleLevel2)
            .then(Mono.defer(() -> {
                // 更新分销记录状态
                var status = distribution.getStatusOrDefault();
                // Once the phase is "settled", a later settleCommission call hits the pending
                // check, and cancellation takes the total-deduction path.
                status.setPhase("settled");
                status.setSettledAt(Instant.now());
                distribution.setStatus(status);
                // Distributor statistics are updated only after this save succeeds. Level 2 is
                // updated whenever a username exists, which adds zero when its commission is zero.
                return client.update(distribution);
            }))
            .flatMap(updated -> {
                // 更新分销员统计
                return updateDistributorAfterSettlement(level1Username, level1Commission)
                    .then(StringUtils.hasText(level2Username) ?
                        updateDistributorAfterSettlement(level2Username, level2Commission) :
                        Mono.empty())
                    .thenReturn(updated);
            })
            .doOnSuccess(d -> log.info("佣金结算成功: distributionName={}", distribution.getMetadata().getName()));
    }

    /**
     * 佣金结算到钱包
     */
    private Mono<Void> settleToWallet(String username, BigDecimal amount, String remark, String operationKey) {
        // A null, zero or negative amount makes no wallet call.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            return Mono.empty();
        }

        // 使用 WalletService 进行充值
        return walletService.rechargeBalance(username, amount, remark, operationKey)
            .then();
    }

    /**
     * 结算后更新分销员统计
     */
    private Mono<Void> updateDistributorAfterSettlement(String username, BigDecimal commission) {
        // An unknown username completes with nothing changed.
        return distributorService.getByUsername(username)
            .flatMap(distributor -> {
                var status = distributor.getStatusOrDefault();
                // 累计总佣金
                var total = status.getTotalCommission() != null ?
                    status.getTotalCommission() : BigDecimal.ZERO;
                // Adds the settled amount to the lifetime total; a null total starts from zero.
                status.setTotalCommission(total.add(commission));
                // 减少待结算佣金
                var pending = status.getPendingCommission() != null ?
                    status.getPendingCommission() : BigDecimal.ZERO;
                // Pending is floored at zero. For example, 5.00 pending minus 8.00 settled gives
                // -3.00, which is stored as 0.00.
                status.setPendingCommission(pending.subtract(commission).max(BigDecimal.ZERO));
                distributor.setStatus(status);
                return client.update(distributor);
            })
            .then();
    }

    @Override
    public Flux<Distribution> listPendingSettlements(int settlementDelayDays) {
        // 计算结算时间阈值
        Instant cutoffTime = Instant.now().minusSeconds(settlementDelayDays * 24L * 60 * 60);

        ListOptions listOptions = ListOptions.builder()
            .fieldQuery(Queries.equal("status.phase", "pending"))
            .build();

        // The phase filter runs in the query, the age filter in memory.
        return client.listAll(Distribution.class, listOptions, Sort.unsorted())
            .filter(d -> {
                Instant createdAt = d.getMetadata().getCreationTimestamp();
                // Keeps only records created strictly before the cutoff. Records with no creation
                // timestamp are never listed.
                return createdAt != null && createdAt.isBefore(cutoffTime);
            });
    }

    @Override
    public Mono<Void> cancelDistribution(String orderName, String reason) {
        // An order with no record completes empty, without an error.
        return getDistributionByOrderName(orderName)
            .flatMap(distribution -> {
                // 已取消的记录，忽略
                if (distribution.isCancelled()) {
                    // Skipping cancelled records means a repeated cancel does not deduct twice.
                    log.debug("分销记录已取消，跳过: orderName={}", orderName);
                    return Mono.empty();
                }

                // 如果已结算，需要处理佣金回退
                if (distribution.isSettled()) {
                    // A settled record reduces the distributors' totals, while a pending one
                    // reduces their pending amounts.
                    return handleSettledDistributionCancel(distribution, reason);
                }

                // 待结算状态，直接取消
                return handlePendingDistributionCancel(distribution, reason);
            })
            .then();
    }

    /**
     * 处理已结算的分销记录取消
     */
    private Mono<Distribution> handleSettledDistributionCancel(Distribution distribution, String reason) {
        // Reads the same four values that settlement paid out, so the deductions mirror those
        // amounts.
        var level1Username = distribution.getSpec().getLevel1Username();
        var level1Commission = distribution.getLevel1CommissionOrZero();
        var level2Username = distribution.getSpec().getLevel2Username();
        var level2Commission = distribution.getLevel2CommissionOrZero();

        // 扣回一级累计佣金（不扣钱包余额）
        Mono<Void> deductLevel1 = deductDistributorTotalCommission(level1Username, level1Commission);

        // 扣回二级佣金
        Mono<Void> deductLevel2 = StringUtils.hasText(level2Username) ?
            deductDistributorTotalCommission(level2Username, level2Commission) :
            Mono.empty();

        // 更新分销记录状态为已取消
        return deductLevel1.then(deductLevel2)
            .then(Mono.defer(() -> {
                // The status is saved only after both deductions complete. A failed deduction
                // leaves the phase unchanged.
                var status = distribution.getStatusOrDefault();
                status.setPhase("cancelled");
                status.setCancelledAt(Instant.now());
                status.setCancelReason(reason);
                distribution.setStatus(status);
                return client.update(distribution);
            }))
            .doOnSuccess(d -> log.info("已结算分销记录取消成功: orderName={}", distribution.getSpec().getOrderName()));
    }

    /**
     * 处理待结算的分销记录取消
     */
    private Mono<Distribution> handlePendingDistributionCancel(Distribution distribution, String reason) {
        // Uses the amounts that calculateCommission added to pending.
        var level1Username = distribution.getSpec().getLevel1Username();
        var level1Commission = distribution.getLevel1CommissionOrZero();
        var level2Username = distribution.getSpec().getLevel2Username();
        var level2Commission = distribution.getLevel2CommissionOrZero();

        // 从分销员统计中扣回待结算佣金
        Mono<Void> deductLevel1 = deductDistributorPendingCommission(level1Username, level1Commission);

        Mono<Void> deductLevel2 = StringUtils.hasText(level2Username) ?
            deductDistributorPendingCommission(level2Username, level2Commission) :
            Mono.empty();

        // 更新分销记录状态为已取消
        return deductLevel1.then(deductLevel2)
            .then(Mono.defer(() -> {
                // Sets the same cancellation fields as the settled path.
                var status = distribution.getStatusOrDefault();
                status.setPhase("cancelled");
                status.setCancelledAt(Instant.now());
                status.setCancelReason(reason);
                distribution.setStatus(status);
                return client.update(distribution);
            }))
            .doOnSuccess(d -> log.info("待结算分销记录取消成功: orderName={}", distribution.getSpec().getOrderName()));
    }

    /**
     * 扣回分销员累计佣金
     */
    private Mono<Void> deductDistributorTotalCommission(String username, BigDecimal commission) {
        // An unknown username completes with nothing changed.
        return distributorService.getByUsername(username)
            .flatMap(distributor -> {
                var status = distributor.getStatusOrDefault();
                var total = status.getTotalCommission() != null ?
                    status.getTotalCommission() : BigDecimal.ZERO;
                // The total is floored at zero. For example, 3.00 minus 5.00 stores 0.00.
                status.setTotalCommission(total.subtract(commission).max(BigDecimal.ZERO));
                distributor.setStatus(status);
                return client.update(distributor);
            })
            .then();
    }

    /**
     * 扣回分销员待结算佣金
     */
    private Mono<Void> deductDistributorPendingCommission(String username, BigDecimal commission) {
        return distributorService.getByUsername(username)
            .flatMap(distributor -> {
                var status = distributor.getStatusOrDefault();
                var pending = status.getPendingCommission() != null ?
                    status.getPendingCommission() : BigDecimal.ZERO;
                // Pending is floored at zero in the same way.
                status.setPendingCommission(pending.subtract(commission).max(BigDecimal.ZERO));
                distributor.setStatus(status);
                return client.update(distributor);
            })
            .then();
    }

    @Override
    public Flux<Distribution> listByDistributor(String username, DistributionQuery query) {
        // Two indexed queries, one per level, because the user may be either level on a record.
        ListOptions level1Options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.level1Username", username))
            .build();

        ListOptions level2Options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.level2Username", username))
            .build();

        // 合并一级和二级分销记录，去重
        Flux<Distribution> level1Records = client.listAll(Distribution.class, level1Options, Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
        // Both sources are sorted newest first, which mergeComparing needs to keep the combined
        // stream in order.
        Flux<Distribution> level2Records = client.listAll(Distribution.class, level2Options, Sort.by(Sort.Order.desc("metadata.creationTimestamp")));

        // A record where the user is both level 1 and level 2 comes back from both queries. The
        // distinct by name keeps one copy. The two lists are merged newest first, so pages follow
        // creation time across both.
        Flux<Distribution> allRecords = Flux.mergeComparing(
                Comparator.comparing((Distribution d) -> d.getMetadata().getCreationTimestamp()).reversed(),
                level1Records, level2Records)
            .distinct(d -> d.getMetadata().getName());

        // 状态过滤
        if (query != null && StringUtils.hasText(query.phase())) {
            // The phase filter runs before paging, so pages count only matching records.
            allRecords = allRecords.filter(d -> query.phase().equals(d.getStatusOrDefault().getPhase()));
        }

        // 分页
        if (query != null && query.page() != null && query.size() != null) {
            // The page is zero-based here: page 2 with size 10 skips 20 records and takes the 21st
            // to the 30th. Paging happens in memory after both lists are read.
            int skip = query.page() * query.size();
            allRecords = allRecords.skip(skip).take(query.size());
        }

        return allRecords;
    }

    @Override
    public Flux<Distribution> list(DistributionQuery query) {
        // A blank phase gives no filter, so every record matches.
        ListOptions options = buildListOptions(query);
        // With page and size, the store pages the results; otherwise every match is returned,
        // newest first.
        if (query != null && query.page() != null && query.size() != null) {
            // Only the current page's items go downstream; the total from the result is dropped
            // here.
            PageRequestImpl pageRequest = PageRequestImpl.of(query.page(), query.size(),
                Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
            return client.listBy(Distribution.class, options, pageRequest)
                .flatMapMany(result -> Flux.fromIterable(result.getItems()));
        }
        return client.listAll(Distribution.class, options,
            Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
    }

    @Override
    public Mono<Long> count(DistributionQuery query) {
        // Counts in memory every record matching the phase filter; page and size are ignored.
        return client.listAll(Distribution.class, buildListOptions(query), Sort.unsorted()).count();
    }

    /**
     * A null query or a blank phase means no filter.
     */
    private ListOptions buildListOptions(DistributionQuery query) {
        // Filters by status.phase, the field that listPendingSettlements also queries.
        ListOptions.ListOptionsBuilder builder = ListOptions.builder();
        if (query != null && StringUtils.hasText(query.phase())) {
            builder.andQuery(Queries.equal("status.phase", query.phase()));
        }
        return builder.build();
    }

    @Override
    public Mono<DistributionStatisticsVo> getStatistics(String username) {
        // An unknown distributor gives a VO built with no fields set.
        return distributorService.getByUsername(username)
            .flatMap(distributor -> {
                var status = distributor.getStatusOrDefault();
                // Today and month figures are computed from the records, while total, pending,
                // withdrawn and the counts come from the stored status. Null counters read as
                // zero.
                return calculatePeriodCommissions(username)
                    .map(periodCommissions -> DistributionStatisticsVo.builder()
                        .todayCommission(periodCommissions.todayCommission())
                        .monthCommission(periodCommissions.monthCommission())
                        .totalCommission(status.getTotalCommission() != null ?
                            status.getTotalCommission() : BigDecimal.ZERO)
                        .pendingCommission(status.getPendingCommission() != null ?
                            status.getPendingCommission() : BigDecimal.ZERO)
                        .withdrawnAmount(status.getWithdrawnAmount() != null ?
                            status.getWithdrawnAmount() : BigDecimal.ZERO)
                        .directCount(status.getDirectCount() != null ?
                            status.getDirectCount().intValue() : 0)
                        .teamCount(status.getTeamCount() != null ?
                            status.getTeamCount().intValue() : 0)
                        .todayNewCount(periodCommissions.todayNewCount())
                        .orderCount(status.getOrderCount() != null ?
                            status.getOrderCount().intValue() : 0)
                        .build());
            })
            .defaultIfEmpty(DistributionStatisticsVo.builder().build());
    }

    /**
     * 计算时间段内的收益统计
     */
    private Mono<PeriodCommissions> calculatePeriodCommissions(String username) {
        // Day and month start in the server's default time zone.
        LocalDate today = LocalDate.now();
        Instant todayStart = today.atStartOfDay(ZoneId.systemDefault()).toInstant();
        Instant monthStart = today.with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay(ZoneId.systemDefault()).toInstant();

        // A null query means every record for the user, with no phase filter or paging.
        return listByDistributor(username, null)
            .collectList()
            .map(distributions -> {
                BigDecimal todayCommission = BigDecimal.ZERO;
                BigDecimal monthCommission = BigDecimal.ZERO;
                int todayNewCount = 0;

                for (Distribution d : distributions) {
                    Instant createdAt = d.getMetadata().getCreationTimestamp();
                    // Records without a creation timestamp count toward nothing.
                    if (createdAt == null) continue;

                    // A cancelled record earns nothing, though it still counts as a new record.
                    BigDecimal commission = d.isCancelled() ? BigDecimal.ZERO : getCommissionForUser(d, username);

                    // 今日收益
                    if (!createdAt.isBefore(todayStart)) {
                        // A record from today also passes the month check below, since the month
                        // never starts after today.
                        todayCommission = todayCommission.add(commission);
                        // Counts every record created today, cancelled ones included.
                        todayNewCount++;
                    }

                    // 本月收益
                    if (!createdAt.isBefore(monthStart)) {
                        monthCommission = monthCommission.add(commission);
                    }
                }

                // Returned as one value so getStatistics can fill three fields from a single pass.
                return new PeriodCommissions(todayCommission, monthCommission, todayNewCount);
            });
    }

    /**
     * 时间段收益统计记录
     */
    private record PeriodCommissions(
        BigDecimal todayCommission,
        BigDecimal monthCommission,
        int todayNewCount
    ) {}

    /**
     * 获取用户在分销记录中的佣金
     */
    private BigDecimal getCommissionForUser(Distribution distribution, String username) {
        // If the user is both level 1 and level 2, only the level-1 amount is returned.
        if (username.equals(distribution.getSpec().getLevel1Username())) {
            return distribution.getLevel1CommissionOrZero();
        }
        if (username.equals(distribution.getSpec().getLevel2Username())) {
            return distribution.getLevel2CommissionOrZero();
        }
        // Zero for a user who is on neither level.
        return BigDecimal.ZERO;
    }

    /**
     * 分销记录不存在异常
     */
    public static class DistributionNotFoundException extends RuntimeException {
        /**
         * The message carries the record name that was looked up.
         */
        public DistributionNotFoundException(String name) {
            super("分销记录不存在: " + name);
        }
    }
}
