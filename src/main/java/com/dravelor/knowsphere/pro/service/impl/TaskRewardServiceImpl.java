/*
 * Grants a task's reward to a user by reading the reward type and value from the task spec and
 * sending the call to the wallet, coupon or membership service. Each public method that takes no
 * operation key makes a random UUID-based key and hands off to a private overload that passes the
 * key downstream. The three-argument dispatchReward lets a caller supply its own key instead. Each
 * branch turns success into a ClaimRewardVo describing the grant and turns any downstream error
 * into an IllegalStateException that carries the original message.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.core.service.CouponService;
import com.dravelor.knowsphere.core.service.MembershipService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.pro.extension.Task;
import com.dravelor.knowsphere.pro.service.TaskRewardService;
import com.dravelor.knowsphere.pro.vo.ClaimRewardVo;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * 任务奖励管理服务实现
 * <p>负责将任务奖励分发给用户。
 * 
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaskRewardServiceImpl implements TaskRewardService {

    private final WalletService walletService;
    private final CouponService couponService;
    private final MembershipService membershipService;

    @Override
    public Mono<ClaimRewardVo> dispatchReward(String username, Task task) {
        // A new random key is made on every call, so two calls to this overload never share a key.
        return dispatchReward(username, task, "adhoc-task-reward:" + java.util.UUID.randomUUID());
    }

    @Override
    public Mono<ClaimRewardVo> dispatchReward(String username, Task task, String operationKey) {
        String rewardType = task.getSpec().getRewardType();
        String rewardValue = task.getSpec().getRewardValue();
        String taskDisplayName = task.getSpec().getDisplayName();

        return switch (rewardType) {
            case "points" -> {
                // parseIntValue throws directly, so a non-numeric value such as "abc" raises
                // IllegalArgumentException from this method itself instead of as an error signal
                // inside the returned Mono.
                int points = parseIntValue(rewardValue, "积分值");
                yield dispatchPoints(username, points, "任务奖励: " + taskDisplayName, operationKey);
            }
            // For coupons the reward value is used unparsed as the coupon name.
            case "coupon" -> dispatchCoupon(username, rewardValue, operationKey);
            case "membership_days" -> {
                int days = parseIntValue(rewardValue, "会员天数");
                yield dispatchMembershipDays(username, days, operationKey);
            }
            // An unknown type comes back as an error signal rather than a thrown exception, unlike
            // the parse failures above.
            default -> Mono.error(new IllegalArgumentException("未知的奖励类型: " + rewardType));
        };
    }

    @Override
    public Mono<ClaimRewardVo> dispatchPoints(String username, int points, String reason) {
        return dispatchPoints(username, points, reason, "adhoc-task-points:" + java.util.UUID.randomUUID());
    }

    /**
     * Stays private so the operation key can only be supplied through dispatchReward or made by
     * the public overload.
     */
    private Mono<ClaimRewardVo> dispatchPoints(String username, int points, String reason, String operationKey) {
        log.info("发放积分奖励: username={}, points={}, reason={}", username, points, reason);
        
        // thenReturn drops whatever the wallet call emits and reports the requested amount, so
        // points 50 yields rewardValue "50" and message "获得 50 积分".
        return walletService.addPoints(username, points, "gift", reason, operationKey)
                .thenReturn(new ClaimRewardVo(true, "points", String.valueOf(points), "获得 " + points + " 积分"))
                .doOnSuccess(v -> log.info("积分奖励发放成功: username={}, points={}", username, points))
                .onErrorResume(e -> {
                    log.error("积分奖励发放失败: username={}, points={}", username, points, e);
                    // The cause is not chained, so only its message survives here, and the full
                    // stack trace appears only in the log line above.
                    return Mono.error(new IllegalStateException("积分发放失败: " + e.getMessage()));
                });
    }

    @Override
    public Mono<ClaimRewardVo> dispatchCoupon(String username, String couponName) {
        return dispatchCoupon(username, couponName, "adhoc-task-coupon:" + java.util.UUID.randomUUID());
    }

    private Mono<ClaimRewardVo> dispatchCoupon(String username, String couponName, String operationKey) {
        log.info("发放优惠券奖励: username={}, couponName={}", username, couponName);
        
        // The coupon name is passed before the username here, the reverse of this method's own
        // parameter order.
        return couponService.claimCoupon(couponName, username, operationKey)
                .thenReturn(new ClaimRewardVo(true, "coupon", couponName, "获得优惠券"))
                .doOnSuccess(v -> log.info("优惠券奖励发放成功: username={}, couponName={}", username, couponName))
                .onErrorResume(e -> {
                    log.error("优惠券奖励发放失败: username={}, couponName={}", username, couponName, e);
                    return Mono.error(new IllegalStateException("优惠券发放失败: " + e.getMessage()));
                });
    }

    @Override
    public Mono<ClaimRewardVo> dispatchMembershipDays(String username, int days) {
        return dispatchMembershipDays(username, days, "adhoc-task-membership:" + java.util.UUID.randomUUID());
    }

    private Mono<ClaimRewardVo> dispatchMembershipDays(String username, int days, String operationKey) {
        log.info("发放会员天数奖励: username={}, days={}", username, days);
        
        // The success value echoes the requested day count, e.g. days 7 gives rewardValue "7",
        // whatever the membership call emits.
        return membershipService.extendMembership(username, days, operationKey)
                .thenReturn(new ClaimRewardVo(true, "membership_days", String.valueOf(days), "会员延长 " + days + " 天"))
                .doOnSuccess(v -> log.info("会员天数奖励发放成功: username={}, days={}", username, days))
                .onErrorResume(e -> {
                    log.error("会员天数奖励发放失败: username={}, days={}", username, days, e);
                    return Mono.error(new IllegalStateException("会员天数发放失败: " + e.getMessage()));
                });
    }

    // ========== 辅助方法 ==========

    private int parseIntValue(String value, String fieldName) {
        try {
            // Integer.parseInt accepts a leading sign, so "-5" parses. It rejects null, blank or
            // padded input such as "10 ", which becomes IllegalArgumentException with the field
            // label.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("无效的" + fieldName + ": " + value);
        }
    }
}
