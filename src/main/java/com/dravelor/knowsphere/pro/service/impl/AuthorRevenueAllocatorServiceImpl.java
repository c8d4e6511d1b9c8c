/*
 * Splits a paid order's amount into revenue records for authors and the platform, then moves each
 * record to its next phase. allocateForOrder filters out unusable orders and resolves the source
 * type. It then loads the content's effective author bindings, and buildAllocations turns them
 * into one record per participating author plus a platform record for the remainder.
 * materializeAllocation runs the records one at a time: it reuses an existing record by revenue
 * key or creates one, and advanceRecord credits internal authors' wallets, leaves external authors
 * awaiting settlement and marks the platform share settled.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.pro.extension.AuthorRevenueRecord;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.service.AuthorRevenueAllocatorService;
import com.dravelor.knowsphere.pro.service.AuthorRevenueService;
import com.dravelor.knowsphere.pro.service.ContentAuthorBindingService;
import com.dravelor.knowsphere.pro.vo.EffectiveAuthorBinding;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 作者收益分账执行器实现。
 *
 * <p>
 * 1. 按综合分成比例从订单金额中先扣作者，再留存平台；
 * 2. 内部作者生成作者流水并自动入钱包；
 * 3. 外部作者生成流水并进入待结算；
 * 4. 平台留存生成平台收益快照，不入钱包。</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AuthorRevenueAllocatorServiceImpl implements AuthorRevenueAllocatorService {

    /**
     * Ratios are percentages, so amounts are gross × ratio / 100.
     */
    private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);

    private final ReactiveExtensionClient client;
    private final ContentAuthorBindingService contentAuthorBindingService;
    private final AuthorRevenueService authorRevenueService;
    private final WalletService walletService;

    /**
     * Orders without metadata or spec, with an unsupported product type, a missing product id or a
     * non-positive amount produce an empty list and no records. A question order whose Question
     * cannot be fetched fails with an error. Content with no bindings still yields a platform
     * record for the whole amount.
     */
    @Override
    public Mono<List<AuthorRevenueRecord>> allocateForOrder(Order order) {
        if (order == null || order.getMetadata() == null || order.getSpec() == null) {
            return Mono.just(List.of());
        }
        String targetType = normalizeTargetType(order.getSpec().getProductType());
        String targetName = order.getSpec().getProductId();
        if (!StringUtils.hasText(targetType) || !StringUtils.hasText(targetName)) {
            return Mono.just(List.of());
        }

        BigDecimal grossAmount = resolveGrossAmount(order);
        if (grossAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return Mono.just(List.of());
        }

        return resolveSourceType(order, targetType)
            .flatMap(sourceType -> contentAuthorBindingService.listEffectiveBindings(targetType, targetName)
                .defaultIfEmpty(List.of())
                .flatMap(bindings -> allocateResolvedBindings(order, targetType, targetName, grossAmount, sourceType, bindings))
            );
    }

    /**
     * concatMap processes records strictly in order, so wallet credits happen one after another;
     * an error stops the remaining allocations, while records already written stay as they are.
     */
    private Mono<List<AuthorRevenueRecord>> allocateResolvedBindings(Order order,
                                                                     String targetType,
                                                                     String targetName,
                                                                     BigDecimal grossAmount,
                                                                     String sourceType,
                                                                     List<EffectiveAuthorBinding> bindings) {
        List<AllocationSpec> allocations = buildAllocations(order, targetType, targetName, grossAmount, sourceType, bindings);
        if (allocations.isEmpty()) {
            return Mono.just(List.of());
        }
        return Flux.fromIterable(allocations)
            .concatMap(this::materializeAllocation)
            .collectList();
    }

    /**
     * Only bindings that participate in revenue and have a positive ratio get a share. Each share
     * is rounded down to cents and the platform keeps the exact remainder, so the records always
     * add up to the gross amount. Example: gross 99.99 with ratios 30 and 20.5 gives authors 29.99
     * and 20.49, and the platform 49.51 at ratio 49.5.
     */
    private List<AllocationSpec> buildAllocations(Order order,
                                                  String targetType,
                                                  String targetName,
                                                  BigDecimal grossAmount,
                                                  String sourceType,
                                                  List<EffectiveAuthorBinding> bindings) {
        List<AllocationSpec> allocations = new ArrayList<>();
        BigDecimal allocatedAmount = BigDecimal.ZERO;
        BigDecimal allocatedRatio = BigDecimal.ZERO;
        List<EffectiveAuthorBinding> revenueBindings = bindings == null ? List.of() : bindings.stream()
            .filter(binding -> Boolean.TRUE.equals(binding.participatesInRevenue()))
            .filter(binding -> binding.revenueRatio() != null && binding.revenueRatio().compareTo(BigDecimal.ZERO) > 0)
            .toList();

        for (EffectiveAuthorBinding binding : revenueBindings) {
            BigDecimal ratio = binding.revenueRatio();
            BigDecimal settleAmount = percentageAmount(grossAmount, ratio);
            // A tiny ratio on a small amount can round down to 0.00; such a binding is left out
            // and its amount falls to the platform.
            if (settleAmount.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            allocations.add(AllocationSpec.forBinding(order, targetType, targetName, sourceType, grossAmount, binding, settleAmount, ratio));
            allocatedAmount = allocatedAmount.add(settleAmount);
            allocatedRatio = allocatedRatio.add(ratio);
        }

        BigDecimal platformAmount = grossAmount.subtract(allocatedAmount).setScale(2, RoundingMode.HALF_UP);
        // If the author ratios add up to more than 100, the platform ratio is clamped at 0. The
        // remaining amount is then zero or negative, so no platform record is added.
        BigDecimal platformRatio = ONE_HUNDRED.subtract(allocatedRatio).max(BigDecimal.ZERO);
        if (platformAmount.compareTo(BigDecimal.ZERO) > 0) {
            allocations.add(AllocationSpec.forPlatform(order, targetType, targetName, sourceType, grossAmount, platformAmount, platformRatio));
        }
        return allocations;
    }

    /**
     * An existing record with the same revenue key is reused, not duplicated. If create fails with
     * DuplicateKeyException, the key is looked up again and the found record is used; only when
     * that lookup is still empty is the original error rethrown.
     */
    private Mono<AuthorRevenueRecord> materializeAllocation(AllocationSpec allocation) {
        String revenueRecordKey = allocation.record().getRevenueRecordKey();
        return authorRevenueService.getByRevenueRecordKey(revenueRecordKey)
            .switchIfEmpty(Mono.defer(() -> authorRevenueService.create(allocation.record())
                .onErrorResume(DuplicateKeyException.class, ex -> authorRevenueService.getByRevenueRecordKey(revenueRecordKey)
                    .switchIfEmpty(Mono.error(ex)))))
            .flatMap(record -> advanceRecord(record, allocation));
    }

    /**
     * Recipient type and amounts come from the freshly built allocation, while the phase is read
     * from the stored record. A phase already reached returns the record unchanged, so a repeated
     * call makes no second update.
     */
    private Mono<AuthorRevenueRecord> advanceRecord(AuthorRevenueRecord record, AllocationSpec allocation) {
        String recipientType = allocation.record().getSpec().getRecipientType();
        if ("internal".equals(recipientType)) {
            if ("wallet_credited".equals(record.getPhaseOrDefault())) {
                return Mono.just(record);
            }
            String username = allocation.record().getSpec().getRecipientUsername();
            String orderName = allocation.record().getSpec().getOrderName();
            String remark = "作者收益入账: " + allocation.productTitle();
            // The phase is written as wallet_credited only after creditBalance completes; if the
            // credit fails, the record keeps its earlier phase.
            return walletService.creditBalance(
                    username,
                    allocation.record().getSpec().getSettleAmount(),
                    "author_revenue",
                    orderName,
                    remark)
                .then(Mono.defer(() -> {
                    record.getSpec().setPhase("wallet_credited");
                    return authorRevenueService.update(record);
                }));
        }
        // New external records are created with the waiting_settlement phase and are therefore
        // returned unchanged; only records in some other phase are moved to it.
        if ("external".equals(recipientType)) {
            if ("waiting_settlement".equals(record.getPhaseOrDefault()) || "settled".equals(record.getPhaseOrDefault())) {
                return Mono.just(record);
            }
            record.getSpec().setPhase("waiting_settlement");
            return authorRevenueService.update(record);
        }
        // Anything that is neither internal nor external is treated as the platform share and ends
        // in the settled phase.
        if ("settled".equals(record.getPhaseOrDefault())) {
            return Mono.just(record);
        }
        record.getSpec().setPhase("settled");
        return authorRevenueService.update(record);
    }

    /**
     * Only question orders need a lookup. When the order's user is the question's asker, the
     * source is question_paid; any other buyer, or a question without an asker, gives
     * question_watch_paid.
     */
    private Mono<String> resolveSourceType(Order order, String targetType) {
        if (!"question".equals(targetType)) {
            return Mono.just("order_paid");
        }
        String questionName = order.getSpec().getProductId();
        return client.fetch(Question.class, questionName)
            .switchIfEmpty(Mono.error(new IllegalStateException("问答不存在: " + questionName)))
            .map(question -> {
                String asker = question.getSpec() != null ? question.getSpec().getAsker() : null;
                return StringUtils.hasText(asker) && asker.equals(order.getSpec().getUsername())
                    ? "question_paid"
                    : "question_watch_paid";
            });
    }

    /**
     * The paid amount takes precedence over the list amount, and both are rounded half-up to
     * cents, so 10.005 becomes 10.01. An order with neither amount yields 0.00, which
     * allocateForOrder then rejects.
     */
    private BigDecimal resolveGrossAmount(Order order) {
        BigDecimal paidAmount = order.getSpec().getPaidAmount();
        if (paidAmount != null) {
            return paidAmount.setScale(2, RoundingMode.HALF_UP);
        }
        BigDecimal amount = order.getSpec().getAmount();
        return amount != null
            ? amount.setScale(2, RoundingMode.HALF_UP)
            : BigDecimal.ZERO.setScale(2);
    }

    /**
     * Rounds down so author shares never exceed their exact percentage, e.g. 99.99 × 20.5 / 100 =
     * 20.49795 becomes 20.49.
     */
    private BigDecimal percentageAmount(BigDecimal grossAmount, BigDecimal ratio) {
        return grossAmount.multiply(ratio)
            .divide(ONE_HUNDRED, 2, RoundingMode.DOWN);
    }

    /**
     * Matching is exact and case-sensitive; any other product type, such as "Post", returns null
     * and makes the order ineligible.
     */
    private String normalizeTargetType(String productType) {
        if (!StringUtils.hasText(productType)) {
            return null;
        }
        return switch (productType) {
            case "column", "post", "question" -> productType;
            default -> null;
        };
    }

    /**
     * Pairs an unsaved record with the order's product title, which is used only in the wallet
     * remark for internal credits.
     */
    private record AllocationSpec(AuthorRevenueRecord record, String productTitle) {

        /**
         * Only an authorType of exactly "external" marks the recipient as external with phase
         * waiting_settlement. Any other value, null included, is treated as internal with phase
         * pending, ready for the wallet credit.
         */
        static AllocationSpec forBinding(Order order,
                                         String targetType,
                                         String targetName,
                                         String sourceType,
                                         BigDecimal grossAmount,
                                         EffectiveAuthorBinding binding,
                                         BigDecimal settleAmount,
                                         BigDecimal ratio) {
            AuthorRevenueRecord record = baseRecord(order, targetType, targetName, sourceType, grossAmount, settleAmount, ratio);
            record.getSpec().setAuthorProfileName(binding.authorProfileName());
            record.getSpec().setRecipientUsername(binding.username());
            record.getSpec().setRecipientType(isExternal(binding) ? "external" : "internal");
            record.getSpec().setSnapshotAuthorDisplayName(binding.displayName());
            record.getSpec().setSnapshotRole(binding.role());
            record.getSpec().setPhase(isExternal(binding) ? "waiting_settlement" : "pending");
            return new AllocationSpec(record, order.getSpec().getProductTitle());
        }

        /**
         * The platform share uses a fixed profile name and no recipient username, and starts as
         * settled, so advanceRecord leaves it unchanged.
         */
        static AllocationSpec forPlatform(Order order,
                                          String targetType,
                                          String targetName,
                                          String sourceType,
                                          BigDecimal grossAmount,
                                          BigDecimal settleAmount,
                                          BigDecimal ratio) {
            AuthorRevenueRecord record = baseRecord(order, targetType, targetName, sourceType, grossAmount, settleAmount, ratio);
            record.getSpec().setAuthorProfileName("__platform__");
            record.getSpec().setRecipientType("platform");
            record.getSpec().setSnapshotAuthorDisplayName("平台");
            record.getSpec().setSnapshotRole("platform");
            record.getSpec().setPhase("settled");
            record.getSpec().setRemark("平台留存收益快照");
            return new AllocationSpec(record, order.getSpec().getProductTitle());
        }

        /**
         * Fields shared by author and platform records; the name is generated on create from the
         * author-revenue- prefix.
         */
        private static AuthorRevenueRecord baseRecord(Order order,
                                                      String targetType,
                                                      String targetName,
                                                      String sourceType,
                                                      BigDecimal grossAmount,
                                                      BigDecimal settleAmount,
                                                      BigDecimal ratio) {
            AuthorRevenueRecord record = new AuthorRevenueRecord();
            record.setMetadata(new Metadata());
            record.getMetadata().setGenerateName("author-revenue-");
            AuthorRevenueRecord.AuthorRevenueRecordSpec spec = new AuthorRevenueRecord.AuthorRevenueRecordSpec();
            spec.setTargetType(targetType);
            spec.setTargetName(targetName);
            spec.setOrderName(order.getMetadata().getName());
            spec.setSourceType(sourceType);
            spec.setGrossAmount(grossAmount);
            spec.setRevenueRatio(ratio);
            spec.setSettleAmount(settleAmount);
            spec.setCreatedAt(Instant.now());
            record.setSpec(spec);
            return record;
        }

        private static boolean isExternal(EffectiveAuthorBinding binding) {
            return "external".equals(binding.authorType());
        }
    }
}
