/*
 * Manages coupon templates and each user's claimed copies through the reactive extension client. A
 * user claims a copy, an order reserves it by locking it to the order number, payment turns it to
 * used, and a release returns a locked copy to available. A claim with an operation key gets a
 * fixed record name, so a retry with the same key returns the existing record instead of claiming
 * again. "expired" is never stored; it is derived for available copies past their expiry. The
 * template's claimedCount and usedCount rise only when a copy is newly created or newly used.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.Coupon;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.extension.UserCoupon;
import com.dravelor.knowsphere.core.service.CouponService;
import com.dravelor.knowsphere.core.vo.CouponVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

@Slf4j
@Service
@RequiredArgsConstructor
public class CouponServiceImpl implements CouponService {

    /**
     * Stored status values of a user coupon; STATUS_EXPIRED is only ever computed, by
     * effectiveUserCouponStatus.
     */
    private static final String STATUS_AVAILABLE = "available";
    private static final String STATUS_LOCKED = "locked";
    private static final String STATUS_USED = "used";
    private static final String STATUS_EXPIRED = "expired";

    private final ReactiveExtensionClient client;

    @Override
    public Flux<CouponVo> listAvailableCoupons(String username, String productType, BigDecimal amount) {
        // Keeps copies whose stored status is available and that also pass UserCoupon.isAvailable,
        // then joins each to its template. A copy is dropped if its template is missing or fails
        // isCouponValid for this product type and amount. Because of flatMap, results need not
        // arrive in listing order.
        return listUserCouponsInternal(username)
            .filter(uc -> STATUS_AVAILABLE.equals(uc.getSpec().getStatus()))
            .filter(UserCoupon::isAvailable)
            .flatMap(uc -> getCoupon(uc.getSpec().getCouponName())
                .filter(coupon -> isCouponValid(coupon, productType, amount))
                .map(coupon -> toVo(coupon, uc, amount)));
    }

    @Override
    public Flux<CouponVo> listUserCoupons(String username, String status) {
        // A caller's "unused" maps to the stored "available"; a blank status turns the filter off.
        String normalizedStatus = normalizeUserCouponStatus(status);

        // Compares against the effective status, so filtering by "expired" finds available copies
        // past expiry and "available" leaves them out; a null order amount leaves
        // estimatedDiscount unset.
        return listUserCouponsInternal(username)
            .filter(uc -> !StringUtils.hasText(normalizedStatus)
                || normalizedStatus.equals(effectiveUserCouponStatus(uc)))
            .flatMap(uc -> getCoupon(uc.getSpec().getCouponName())
                .map(coupon -> toVo(coupon, uc, null)));
    }

    private Flux<UserCoupon> listUserCouponsInternal(String username) {
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.username", username))
            .build();
        return client.listAll(UserCoupon.class, options, null);
    }

    private boolean isCouponValid(Coupon coupon, String productType, BigDecimal amount) {
        // A null enabled flag counts as disabled.
        if (coupon.getSpec().getEnabled() == null || !coupon.getSpec().getEnabled()) {
            return false;
        }

        // The checks are strict, so the exact start or expiry instant still counts as valid.
        Instant now = Instant.now();
        if (coupon.getSpec().getStartAt() != null && now.isBefore(coupon.getSpec().getStartAt())) {
            return false;
        }
        if (coupon.getSpec().getExpireAt() != null && now.isAfter(coupon.getSpec().getExpireAt())) {
            return false;
        }

        // A null scope or "all" matches any product type; any other scope must equal productType
        // exactly, so a null productType fails a scoped coupon.
        String scope = coupon.getSpec().getScope();
        if (scope != null && !"all".equals(scope)) {
            if (!scope.equals(productType)) {
                return false;
            }
        }

        BigDecimal minAmount = coupon.getSpec().getMinAmount();
        // A null amount skips the minimum check. Example: minAmount 100 rejects 99.99 and accepts
        // 100.
        return minAmount == null || amount == null || amount.compareTo(minAmount) >= 0;
    }

    private CouponVo toVo(Coupon coupon, UserCoupon userCoupon, BigDecimal orderAmount) {
        CouponVo vo = new CouponVo();
        vo.setName(coupon.getMetadata().getName());
        vo.setTitle(coupon.getSpec().getDisplayName());
        vo.setType(coupon.getSpec().getType());
        vo.setDiscountValue(coupon.getSpec().getValue());
        vo.setMinAmount(coupon.getSpec().getMinAmount());
        vo.setMaxDiscount(coupon.getSpec().getMaxDiscount());
        vo.setScope(coupon.getSpec().getScope());
        vo.setStartTime(coupon.getSpec().getStartAt());
        vo.setEndTime(coupon.getSpec().getExpireAt());

        // Without a user copy the user-facing fields stay unset; the status shown is "unused" or
        // "expired" rather than the stored value.
        if (userCoupon != null) {
            vo.setUserCouponStatus(toVoUserCouponStatus(userCoupon));
            vo.setReceivedAt(userCoupon.getSpec().getClaimedAt());
            vo.setUsedAt(userCoupon.getSpec().getUsedAt());
        }

        if (orderAmount != null) {
            BigDecimal discount = calculateDiscount(coupon, orderAmount);
            vo.setEstimatedDiscount(discount);
        }

        return vo;
    }

    @Override
    public Mono<UserCoupon> claimCoupon(String couponName, String username) {
        // With no operation key the record gets a generated name, so every call that passes the
        // limit check creates a new copy.
        return claimCouponInternal(couponName, username, null);
    }

    @Override
    public Mono<UserCoupon> claimCoupon(String couponName, String username, String operationKey) {
        // The key is trimmed before naming, so "k" and " k " resolve to the same record.
        if (!StringUtils.hasText(operationKey)) {
            return Mono.error(new IllegalArgumentException("优惠券领取幂等键不能为空"));
        }

        String name = userCouponName(username, couponName, operationKey.trim());
        // An existing record under the derived name is returned after verifyClaim, without
        // touching counters. An IllegalStateException from claiming triggers one more fetch, so a
        // losing concurrent claim returns the winner's record.
        return client.fetch(UserCoupon.class, name)
            .flatMap(existing -> verifyClaim(existing, username, couponName, operationKey)
                .thenReturn(existing))
            .switchIfEmpty(Mono.defer(() -> claimCouponInternal(couponName, username, operationKey.trim())
                // A concurrent claim with the same key may have created the record first, which the
                // limit check then counts: that record is the answer.
                .onErrorResume(IllegalStateException.class, error -> client.fetch(UserCoupon.class, name)
                    .flatMap(existing -> verifyClaim(existing, username, couponName, operationKey)
                        .thenReturn(existing))
                    .switchIfEmpty(Mono.error(error)))));
    }

    /**
     * Error order: a missing template gives IllegalArgumentException, and a template failing
     * Coupon.isAvailable gives IllegalStateException; only then is the per-user limit checked and
     * a record built.
     */
    private Mono<UserCoupon> claimCouponInternal(String couponName, String username, String operationKey) {

        return getCoupon(couponName)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("优惠券不存在")))
            .filter(Coupon::isAvailable)
            .switchIfEmpty(Mono.error(new IllegalStateException("优惠券不可领取")))
            .flatMap(coupon -> checkClaimLimit(coupon, username))
            .flatMap(coupon -> {
                UserCoupon uc = new UserCoupon();
                uc.setMetadata(new Metadata());
                // A keyed record has a fixed name, so a repeated key makes create fail with a
                // duplicate; unkeyed records use the "uc-" generated name.
                if (StringUtils.hasText(operationKey)) {
                    uc.getMetadata().setName(userCouponName(username, couponName, operationKey));
                } else {
                    uc.getMetadata().setGenerateName("uc-");
                }

                UserCoupon.UserCouponSpec spec = new UserCoupon.UserCouponSpec();
                spec.setUsername(username);
                spec.setCouponName(couponName);
                spec.setStatus(STATUS_AVAILABLE);
                spec.setClaimedAt(Instant.now());
                spec.setOperationKey(operationKey);

                // The copy stores its own expiry taken from the template at claim time, and
                // isExpired reads that stored value.
                if (coupon.getSpec().getExpireAt() != null) {
                    spec.setExpireAt(coupon.getSpec().getExpireAt());
                }

                uc.setSpec(spec);

                // With a key, a duplicate create fetches the existing record and marks it not
                // created now, so claimedCount is incremented only for a new record; without a key
                // the duplicate error is rethrown. A failed counter update fails the claim even
                // though the copy already exists.
                return client.create(uc)
                    .map(created -> new CouponClaim(created, true))
                    .onErrorResume(DuplicateKeyException.class, error -> {
                        if (!StringUtils.hasText(operationKey)) {
                            return Mono.error(error);
                        }
                        return client.fetch(
                                UserCoupon.class,
                                userCouponName(username, couponName, operationKey)
                            )
                            .switchIfEmpty(Mono.error(error))
                            .map(existing -> new CouponClaim(existing, false));
                    })
                    .flatMap(claim -> claim.createdNow()
                        ? updateCouponClaimedCount(coupon).thenReturn(claim.userCoupon())
                        : Mono.just(claim.userCoupon()));
            });
    }

    /**
     * Completes empty on a match so callers can use thenReturn. Username, coupon name and trimmed
     * key must all match exactly, and a null spec also fails.
     */
    private Mono<Void> verifyClaim(
        UserCoupon userCoupon,
        String username,
        String couponName,
        String operationKey
    ) {
        if (userCoupon.getSpec() == null
            || !Objects.equals(username, userCoupon.getSpec().getUsername())
            || !Objects.equals(couponName, userCoupon.getSpec().getCouponName())
            || !Objects.equals(operationKey.trim(), userCoupon.getSpec().getOperationKey())) {
            return Mono.error(new IllegalStateException("优惠券领取幂等键已被其他操作使用"));
        }
        return Mono.empty();
    }

    /**
     * Builds a name-based UUID from "username/couponName/key" in UTF-8, so the same three values
     * always yield the same record name.
     */
    private String userCouponName(String username, String couponName, String operationKey) {
        return "user-coupon-" + UUID.nameUUIDFromBytes(
            (username + "/" + couponName + "/" + operationKey)
                .getBytes(StandardCharsets.UTF_8)
        );
    }

    private Mono<Coupon> checkClaimLimit(Coupon coupon, String username) {
        // A null perUserLimit means one copy per user.
        int limit = coupon.getSpec().getPerUserLimit() != null
            ? coupon.getSpec().getPerUserLimit()
            : 1;

        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.username", username),
                Queries.equal("spec.couponName", coupon.getMetadata().getName())
            ))
            .build();

        // Counts every copy of this coupon the user holds, whatever its status, so used or expired
        // copies still use up the limit. Example: with limit 2 and two copies, the count is 2 >= 2
        // and the claim fails.
        return client.listAll(UserCoupon.class, options, null)
            .count()
            .flatMap(count -> {
                if (count >= limit) {
                    return Mono.error(new IllegalStateException("已达到领取上限"));
                }
                return Mono.just(coupon);
            });
    }

    private Mono<Coupon> updateCouponClaimedCount(Coupon coupon) {
        // Increments the count on the template instance fetched at the start of the flow, then
        // writes it back.
        Coupon.CouponStatus status = coupon.getStatusOrDefault();
        status.setClaimedCount(status.getClaimedCount() + 1);
        return client.update(coupon);
    }

    @Override
    public Mono<Order> applyCoupon(Order order, String couponName, String username) {
        // The template must exist before a copy is looked up; with no stored-available copy that
        // passes isAvailable, the IllegalStateException is raised.
        return getCoupon(couponName)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("优惠券不存在")))
            .flatMap(coupon -> findAvailableUserCoupon(couponName, username)
                .switchIfEmpty(Mono.error(new IllegalStateException("优惠券不可用、尚未领取或已被待支付订单占用")))
                .flatMap(userCoupon -> applyAndReserveCoupon(order, coupon, userCoupon))
            );
    }

    private Mono<Order> applyAndReserveCoupon(Order order, Coupon coupon, UserCoupon userCoupon) {
        if (order.getSpec().getAmount() == null) {
            return Mono.error(new IllegalStateException("订单金额不存在，无法使用优惠券"));
        }

        // Validity is checked again against the order's own product type and amount.
        if (!isCouponValid(coupon, order.getSpec().getProductType(), order.getSpec().getAmount())) {
            return Mono.error(new IllegalStateException("优惠券不可用"));
        }

        // Example: order 80 with fixed value 100 gives discount 80 and paidAmount 0; order 200 at
        // 15 percent gives discount 30.00 and paidAmount 170.00.
        BigDecimal discount = calculateDiscount(coupon, order.getSpec().getAmount());
        BigDecimal paidAmount = order.getSpec().getAmount().subtract(discount);
        if (paidAmount.compareTo(BigDecimal.ZERO) < 0) {
            paidAmount = BigDecimal.ZERO;
        }

        // The order is changed in memory and returned without being saved here.
        order.getSpec().setCouponName(coupon.getMetadata().getName());
        order.getSpec().setDiscountAmount(discount);
        order.getSpec().setPaidAmount(paidAmount);

        // Locking records the order number, which useCoupon and releaseCouponReservation match on;
        // usedAt stays null until payment.
        userCoupon.getSpec().setStatus(STATUS_LOCKED);
        userCoupon.getSpec().setUsedOrderName(order.getSpec().getOrderNo());
        userCoupon.getSpec().setUsedAt(null);

        // The order is emitted only after the copy's update succeeds.
        return client.update(userCoupon).thenReturn(order);
    }

    private Mono<UserCoupon> findAvailableUserCoupon(String couponName, String username) {
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.username", username),
                Queries.equal("spec.couponName", couponName),
                Queries.equal("spec.status", STATUS_AVAILABLE)
            ))
            .build();

        // Takes the first matching copy, or completes empty when there is none.
        return client.listAll(UserCoupon.class, options, null)
            .filter(UserCoupon::isAvailable)
            .next();
    }

    @Override
    public Mono<UserCoupon> useCoupon(String couponName, String username, String orderNo) {
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.username", username),
                Queries.equal("spec.couponName", couponName)
            ))
            .build();

        // The copy locked (or already used) for this order comes first, so with perUserLimit > 1
        // it is that copy, not another available one, that turns into used.
        return client.listAll(UserCoupon.class, options, null)
            .filter(uc -> isUsableForOrder(uc, orderNo))
            .sort(Comparator.comparing(uc -> !Objects.equals(orderNo, uc.getSpec().getUsedOrderName())))
            .next()
            .switchIfEmpty(Mono.error(new IllegalStateException("优惠券不可用或已被其他待支付订单占用")))
            .flatMap(uc -> {
                // Repeating useCoupon for a copy already used by this order returns it unchanged
                // and flags it as not newly used, so usedCount is not incremented twice.
                boolean alreadyUsedForOrder = STATUS_USED.equals(uc.getSpec().getStatus())
                    && Objects.equals(orderNo, uc.getSpec().getUsedOrderName());
                if (alreadyUsedForOrder) {
                    return Mono.just(new CouponUsage(uc, false));
                }

                // Either the copy locked to this order or an available copy becomes used and is
                // bound to orderNo.
                uc.getSpec().setStatus(STATUS_USED);
                uc.getSpec().setUsedAt(Instant.now());
                uc.getSpec().setUsedOrderName(orderNo);
                return client.update(uc).map(updated -> new CouponUsage(updated, true));
            })
            .flatMap(usage -> {
                if (!usage.consumedNow()) {
                    return Mono.just(usage.userCoupon());
                }

                // A missing template or a failed counter update is swallowed, and the updated copy
                // is still returned.
                return getCoupon(couponName)
                    .flatMap(this::updateCouponUsedCount)
                    // 优惠券模板的使用次数统计失败只记录日志，不影响已完成的用户优惠券使用结果。
                    .doOnError(e -> log.warn("更新优惠券使用次数失败: couponName={}, orderNo={}", couponName, orderNo, e))
                    .onErrorResume(e -> Mono.empty())
                    .thenReturn(usage.userCoupon());
            });
    }

    /**
     * 释放订单已经占用的优惠券。
     *
     * <p>这里只释放 locked 状态且占用订单号匹配的优惠券，状态已经进入 used 的优惠券不会回滚。</p>
     *
     * @param couponName 优惠券名称。
     * @param username 优惠券所属用户。
     * @param orderNo 当前占用该优惠券的订单号。
     * @return 异步完成信号；参数为空或没有匹配占用记录时直接完成。
     */
    @Override
    public Mono<Void> releaseCouponReservation(String couponName, String username, String orderNo) {
        // Blank arguments complete at once without querying.
        if (!StringUtils.hasText(couponName) || !StringUtils.hasText(username) || !StringUtils.hasText(orderNo)) {
            return Mono.empty();
        }

        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.username", username),
                Queries.equal("spec.couponName", couponName),
                Queries.equal("spec.status", STATUS_LOCKED)
            ))
            .build();

        // Every locked copy bound to this order is reset to available, and its order link and
        // usedAt are cleared; used copies are not matched by the query.
        return client.listAll(UserCoupon.class, options, null)
            .filter(uc -> Objects.equals(orderNo, uc.getSpec().getUsedOrderName()))
            .flatMap(uc -> {
                uc.getSpec().setStatus(STATUS_AVAILABLE);
                uc.getSpec().setUsedAt(null);
                uc.getSpec().setUsedOrderName(null);
                return client.update(uc);
            })
            .then();
    }

    /**
     * Same read-increment-write as the claimed counter, applied to the template just fetched.
     */
    private Mono<Coupon> updateCouponUsedCount(Coupon coupon) {
        Coupon.CouponStatus status = coupon.getStatusOrDefault();
        status.setUsedCount(status.getUsedCount() + 1);
        return client.update(coupon);
    }

    @Override
    public BigDecimal calculateDiscount(Coupon coupon, BigDecimal amount) {
        BigDecimal discount;

        // Only "fixed" is an absolute amount; any other type is read as a percentage, and
        // maxDiscount caps only that branch.
        if ("fixed".equals(coupon.getSpec().getType())) {
            discount = coupon.getSpec().getValue();
        } else {
            // Example: 199.99 at 15 percent is 29.9985, rounded HALF_UP at two decimals to 30.00;
            // with maxDiscount 20 the result is 20.
            discount = amount
                .multiply(coupon.getSpec().getValue())
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);

            BigDecimal maxDiscount = coupon.getSpec().getMaxDiscount();
            if (maxDiscount != null && discount.compareTo(maxDiscount) > 0) {
                discount = maxDiscount;
            }
        }

        // The discount never exceeds the amount, so a fixed 100 on an amount of 60 yields 60.
        return discount.min(amount);
    }

    @Override
    public Mono<Coupon> getCoupon(String name) {
        // Callers treat an empty result as "not found".
        return client.fetch(Coupon.class, name);
    }

    /**
     * 判断用户优惠券是否可绑定到指定订单。
     *
     * <p>状态为 locked/used 且占用订单号与当前订单一致时，属于同一订单的重复处理，允许继续确认；
     * locked/used 但占用订单号不同时一律拒绝。其余情况仅在未过期且状态为 available 时可用。
     *
     * @param userCoupon 用户领取的优惠券实例。
     * @param orderNo 当前准备使用或继续处理的订单号。
     * @return 优惠券可被指定订单处理时返回 true。
     */
    private boolean isUsableForOrder(UserCoupon userCoupon, String orderNo) {
        if (userCoupon == null || userCoupon.getSpec() == null) {
            return false;
        }

        String status = userCoupon.getSpec().getStatus();
        // The order match is checked before expiry, so a copy already bound to this order can
        // still be confirmed after it expires.
        if ((STATUS_LOCKED.equals(status) || STATUS_USED.equals(status))
            && Objects.equals(orderNo, userCoupon.getSpec().getUsedOrderName())) {
            return true;
        }
        if (isExpired(userCoupon)) {
            return false;
        }
        return STATUS_AVAILABLE.equals(status);
    }

    /**
     * Blank input returns null, meaning no filter.
     */
    private String normalizeUserCouponStatus(String status) {
        if (!StringUtils.hasText(status)) {
            return null;
        }
        if ("unused".equals(status)) {
            return STATUS_AVAILABLE;
        }
        return status;
    }

    /**
     * Only available copies can read as expired; locked and used copies keep their stored status.
     */
    private String effectiveUserCouponStatus(UserCoupon userCoupon) {
        String status = userCoupon.getSpec().getStatus();
        if (STATUS_AVAILABLE.equals(status) && isExpired(userCoupon)) {
            return STATUS_EXPIRED;
        }
        return status;
    }

    /**
     * Stored "available" is shown as "unused"; other statuses pass through.
     */
    private String toVoUserCouponStatus(UserCoupon userCoupon) {
        String status = effectiveUserCouponStatus(userCoupon);
        if (STATUS_AVAILABLE.equals(status)) {
            return "unused";
        }
        return status;
    }

    /**
     * A null expiry never expires, and the comparison is strict.
     */
    private boolean isExpired(UserCoupon userCoupon) {
        return userCoupon != null
            && userCoupon.getSpec() != null
            && userCoupon.getSpec().getExpireAt() != null
            && Instant.now().isAfter(userCoupon.getSpec().getExpireAt());
    }

    /**
     * createdNow is false when a duplicate create returned the already existing record.
     */
    private record CouponClaim(UserCoupon userCoupon, boolean createdNow) {
    }

    /**
     * consumedNow is false when the copy was already used for the same order.
     */
    private record CouponUsage(UserCoupon userCoupon, boolean consumedNow) {
    }
}
