package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.vo.CreateOrderRequest;
import com.dravelor.knowsphere.core.vo.ManualCreateOrderRequest;
import com.dravelor.knowsphere.core.vo.OrderVo;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;

/**
 * 订单服务接口
 * 核心业务层，处理订单生命周期管理
 */
public interface OrderService {

    /**
     * An interface constant, so implementations and callers compare against one shared provider id
     * instead of repeating the literal. Changing it changes that shared value everywhere it is
     * referenced.
     */
    String MANUAL_PROVIDER_ID = "manual-offline";

    /**
     * 创建订单
     * 根据请求创建新订单，支持组合支付（余额+积分+优惠券）
     *
     * @param request 创建订单请求
     * @param username        购买用户名
     * @return 创建的订单
     */
    Mono<Order> createOrder(CreateOrderRequest request, String username);

    /**
     * 管理员创建线下订单。
     */
    Mono<Order> createManualOrder(ManualCreateOrderRequest request);

    /**
     * 根据订单号获取订单
     *
     * @param orderNo 订单号
     * @return 订单
     */
    Mono<Order> getOrderByNo(String orderNo);

    /**
     * 根据ID获取订单
     *
     * @param orderId 订单ID
     * @return 订单
     */
    Mono<Order> getOrder(String orderId);

    /**
     * 查询用户的订单列表
     *
     * @param username 用户名
     * @param page      页码
     * @param size      每页数量
     * @return 订单列表
     */
    Mono<ListResult<Order>> listOrders(String username, int page, int size);

    /**
     * 管理员查询所有订单
     *
     * @param status  订单状态
     * @param page    页码
     * @param size    每页数量
     * @return 订单列表
     */
    Mono<ListResult<Order>> listAllOrders(String status, int page, int size);

    /**
     * 取消订单
     * 仅请求用户可取消PENDING状态的订单
     *
     * @param orderNo  订单号
     * @param username 用户名
     * @return 更新后的订单
     */
    Mono<Order> cancelOrder(String orderNo, String username);

    /**
     * 标记订单支付完成
     * 支付成功后调用，触发后续权益处理
     *
     * @param orderNo        订单号
     * @param paymentNo      支付流水号
     * @param paymentChannel 支付渠道
     * @return 更新后的订单
     */
    Mono<Order> markAsPaid(String orderNo, String paymentNo, String paymentChannel);

    /**
     * 订单退款
     *
     * @param orderId 订单号
     * @return 更新后的订单
     */
    Mono<Order> refundOrder(String orderId);

    /**
     * 将订单转换为视图对象
     *
     * @param order 订单
     * @return 订单视图对象
     */
    OrderVo toVo(Order order);

    /**
     * 将订单转换为展示视图
     * 填充商品名称、封面、支付网关名称等显示信息
     *
     * @param order 订单实体
     * @return 订单展示视图
     */
    Mono<OrderVo> toDisplayVo(Order order);
}
