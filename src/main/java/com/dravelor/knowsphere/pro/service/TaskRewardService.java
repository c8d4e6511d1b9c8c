/*
 * Contract for granting task rewards to a user. It covers a whole task, or points, a coupon or
 * membership days directly, and each call returns a ClaimRewardVo.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.Task;
import com.dravelor.knowsphere.pro.vo.ClaimRewardVo;

import reactor.core.publisher.Mono;

/**
 * 任务奖励发放服务接口.
 */
public interface TaskRewardService {

    Mono<ClaimRewardVo> dispatchReward(String username, Task task);

    /**
     * Unless overridden, operationKey is dropped and the call goes to dispatchReward(username,
     * task).
     */
    default Mono<ClaimRewardVo> dispatchReward(String username, Task task, String operationKey) {
        return dispatchReward(username, task);
    }

    Mono<ClaimRewardVo> dispatchPoints(String username, int points, String reason);

    Mono<ClaimRewardVo> dispatchCoupon(String username, String couponName);

    Mono<ClaimRewardVo> dispatchMembershipDays(String username, int days);
}
