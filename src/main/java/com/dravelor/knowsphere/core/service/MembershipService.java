package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.extension.Membership;
import com.dravelor.knowsphere.core.extension.MembershipPlan;
import com.dravelor.knowsphere.core.vo.MembershipPlanVo;
import com.dravelor.knowsphere.core.vo.MembershipVo;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 会员服务接口
 */
public interface MembershipService {

    /**
     * 获取用户的会员状态
     *
     * @param username 用户名
     * @return 会员状态视图对象
     */
    Mono<MembershipVo> getMembershipStatus(String username);

    /**
     * 订阅会员计划
     *
     * @param username  用户名
     * @param planName  计划名称
     * @param orderName 订单名称
     * @return 创建的会员记录
     */
    Mono<Membership> subscribe(String username, String planName, String orderName);

    /**
     * 检查用户是否有会员权限访问指定资源
     *
     * @param username     用户名
     * @param resourceType 资源类型
     * @param resourceId   资源ID
     * @return 是否有会员权限
     */
    Mono<Boolean> checkMembershipAccess(String username, String resourceType, String resourceId);

    /**
     * 检查用户会员权限是否覆盖访问规则。
     *
     * @param username   用户名
     * @param accessRule 访问规则
     * @return 是否有会员权限
     */
    Mono<Boolean> checkMembershipAccess(String username, AccessRule accessRule);

    /**
     * 获取可用的会员计划列表
     *
     * @return 会员计划视图列表
     */
    Flux<MembershipPlanVo> listPlans();

    /**
     * 获取会员计划详情
     *
     * @param planId 计划ID
     * @return 会员计划
     */
    Mono<MembershipPlan> getPlan(String planId);

    /**
     * 延长会员有效期
     * 用于充值叠加场景
     *
     * @param username 用户名
     * @param days     天数
     * @return 更新后的会员记录
     */
    Mono<Membership> extendMembership(String username, int days);

    /**
     * 延长会员有效期
     * 传入 operationKey 时按持久化幂等键判重。
     */
    default Mono<Membership> extendMembership(String username, int days, String operationKey) {
        // This default drops operationKey and delegates to the two-argument extension. Nothing is
        // deduplicated here, so calling it twice with the same key extends the membership twice.
        // Keyed idempotency exists only where an implementation overrides this overload.
        return extendMembership(username, days);
    }

    /**
     * 撤销指定订单对应的会员开通或续期结果
     */
    Mono<Void> revokeByOrder(String orderNo);
}
