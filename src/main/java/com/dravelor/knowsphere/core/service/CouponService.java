package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.extension.Coupon;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.extension.UserCoupon;
import com.dravelor.knowsphere.core.vo.CouponVo;

import java.math.BigDecimal;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 优惠券服务接口
 */
public interface CouponService {

    /**
     * 获取可用的优惠券列表
     *
     * @param username 用户名
     * @param productType 商品类型
     * @param orderAmount 订单金额
     * @return 可用优惠券列表
     */
    Flux<CouponVo> listAvailableCoupons(String username, String productType, BigDecimal orderAmount);

    /**
     * 获取用户的优惠券列表
     *
     * @param username 用户名
     * @param status 优惠券状态（可选）
     * @return 用户优惠券列表
     */
    Flux<CouponVo> listUserCoupons(String username, String status);

    /**
     * 领取优惠券
     *
     * @param couponName 优惠券名称
     * @param username 用户名
     * @return 用户优惠券
     */
    Mono<UserCoupon> claimCoupon(String couponName, String username);

    /**
     * 领取优惠券。
     * 传入 operationKey 时按持久化幂等键判重。
     */
    default Mono<UserCoupon> claimCoupon(String couponName, String username, String operationKey) {
        // This default ignores operationKey and just delegates to the two-argument claim. No
        // duplicate check by key happens here, so repeated calls with the same key claim again.
        // Only an implementation that overrides this overload gets the keyed idempotency the
        // Javadoc describes, and that implementation must keep the two-argument form consistent
        // with it.
        return claimCoupon(couponName, username);
    }

    /**
     * 使用优惠券
     *
     * @param order 订单
     * @param couponName 优惠券名称
     * @param username 用户名
     * @return 更新后的订单
     */
    Mono<Order> applyCoupon(Order order, String couponName, String username);

    /**
     * 标记优惠券为已使用
     *
     * @param couponName 优惠券名称
     * @param username 用户名
     * @param orderNo 订单号
     * @return 用户优惠券
     */
    Mono<UserCoupon> useCoupon(String couponName, String username, String orderNo);

    /**
     * 释放待支付订单的优惠券预占状态
     */
    Mono<Void> releaseCouponReservation(String couponName, String username, String orderNo);

    /**
     * 计算优惠后的金额
     *
     * @param coupon 优惠券
     * @param originalAmount 原始金额
     * @return 优惠后金额
     */
    BigDecimal calculateDiscount(Coupon coupon, BigDecimal originalAmount);

    /**
     * 获取优惠券详情
     *
     * @param couponName 优惠券名称
     * @return 优惠券
     */
    Mono<Coupon> getCoupon(String couponName);
}
