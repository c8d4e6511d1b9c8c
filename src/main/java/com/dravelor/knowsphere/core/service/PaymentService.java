package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.payment.PaymentCallbackRequest;
import com.dravelor.knowsphere.core.payment.PaymentCallbackResult;
import com.dravelor.knowsphere.core.payment.PaymentRequestContext;
import com.dravelor.knowsphere.core.vo.PaymentInitVo;
import com.dravelor.knowsphere.core.vo.PaymentMethodVo;
import com.dravelor.knowsphere.core.vo.PaymentStatusVo;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 支付服务接口
 */
public interface PaymentService {

    /**
     * 获取可用的支付方式列表
     *
     * @return 支付方式列表
     */
    Flux<PaymentMethodVo> listAvailablePaymentMethods();

    /**
     * 发起支付
     *
     * @param orderNo    订单号
     * @param paymentMethod 支付方式
     * @param requestContext 支付请求上下文
     * @return 支付初始化信息
     */
    Mono<PaymentInitVo> initiatePayment(
            String orderNo,
            String paymentMethod,
            PaymentRequestContext requestContext
    );

    /**
     * 余额支付
     *
     * @param orderNo 订单号
     * @param username 用户名
     * @return 支付后的订单
     */
    Mono<Order> payWithBalance(
            String orderNo,
            String username
    );

    /**
     * 积分支付
     * 支付成功后触发权益下发（内容解锁、会员开通等）
     *
     * @param orderNo 订单号
     * @param username 用户名
     * @return 支付后的订单
     */
    Mono<Order> payWithPoints(
            String orderNo,
            String username
    );

    /**
     * 处理支付回调
     * 由 PaymentGateway 插件调用
     *
     * @param providerId 支付提供方 ID
     * @param request    回调数据
     * @return 处理结果
     */
    Mono<PaymentCallbackResult> handleCallback(
            String providerId,
            PaymentCallbackRequest request
    );

    /**
     * 查询支付状态
     *
     * @param orderNo 订单号
     * @return 支付状态
     */
    Mono<PaymentStatusVo> queryPaymentStatus(String orderNo);

    /**
     * 免费订单直接完成
     *
     * @param orderNo 订单号
     * @param username 用户名
     * @return 完成后的订单
     */
    Mono<Order> completeFreeOrder(
            String orderNo,
            String username
    );

    /**
     * 订单退款
     * 调用插件退款接口，成功后更新订单状态
     *
     * @param orderRef 订单名称或订单号
     * @return 退款后的订单
     */
    Mono<Order> refundOrder(String orderRef);

    /**
     * 关闭未支付订单
     *
     * @param orderNo 订单号
     * @param username 用户名或系统操作人
     * @param finalPhase 关单后的目标状态（cancelled 或 expired）
     * @return 关闭后的订单
     */
    Mono<Order> closePendingOrder(String orderNo, String username, String finalPhase);

    /**
     * 订单完成回调（异步）
     * 可继承此方法实现自定义逻辑
     *
     * @param order 已支付的订单
     * @return 处理结果
     */
    Mono<Order> completeOrder(Order order);

    /**
     * Takes a loaded Order rather than an id, unlike most methods here, so the caller must fetch
     * the order first.
     */
    Mono<Order> reconcileOrder(Order order);
}
