/*
 * Declares the exchange order operations for mall products. An order is created from a product
 * name and a shipping address, orders are listed for admins or for one user, and an order moves
 * through shipping, receipt confirmation, completion and reconciliation. The nested records carry
 * the request, filter and shipment inputs. OrderQuery offers a fluent builder so callers set only
 * the filters they need.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.ExchangeOrder;
import com.dravelor.knowsphere.pro.extension.MallProduct;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 兑换订单服务接口
 * 
 */
public interface ExchangeOrderService {

    /**
     * 创建兑换订单
     * 
     * @param username 用户名
     * @param request  兑换请求
     * @return 兑换订单
     */
    Mono<ExchangeOrder> createExchange(String username, ExchangeRequest request);

    /**
     * 查询兑换订单列表
     * 
     * @param query 查询条件
     * @return 订单列表
     */
    Flux<ExchangeOrder> listOrders(OrderQuery query);

    /**
     * 查询用户的兑换订单
     * 
     * @param username 用户名
     * @return 订单列表
     */
    Flux<ExchangeOrder> listUserOrders(String username);

    /**
     * 发货
     * 
     * @param orderName    订单名称
     * @param shipmentInfo 物流信息
     * @return 更新后的订单
     */
    Mono<ExchangeOrder> shipOrder(String orderName, ShipmentInfo shipmentInfo);

    /**
     * 确认收货
     * 
     * @param username  用户名
     * @param orderName 订单名称
     * @return 更新后的订单
     */
    Mono<ExchangeOrder> confirmReceipt(String username, String orderName);

    /**
     * 完成订单
     * 
     * @param orderName 订单名称
     * @return 更新后的订单
     */
    Mono<ExchangeOrder> completeOrder(String orderName);

    /**
     * 执行对账
     *
     * @param orderName 订单名称
     * @return 对账后的订单
     */
    Mono<ExchangeOrder> reconcile(String orderName);

    /**
     * 兑换请求
     */
    record ExchangeRequest(
            String productName,
            ExchangeOrder.ShippingAddress shippingAddress
    ) {}

    /**
     * 订单查询条件
     */
    record OrderQuery(
            ExchangeOrder.OrderPhase phase,
            MallProduct.ProductType productType,
            String username,
            Integer page,
            Integer size
    ) {
        /**
         * Each call returns a fresh builder with every field null.
         */
        public static OrderQueryBuilder builder() {
            return new OrderQueryBuilder();
        }

        /**
         * Each setter overwrites one field and returns this builder for chaining. Setting a field
         * twice keeps the last value, and fields never set stay null.
         */
        public static class OrderQueryBuilder {
            private ExchangeOrder.OrderPhase phase;
            private MallProduct.ProductType productType;
            private String username;
            private Integer page;
            private Integer size;

            public OrderQueryBuilder phase(ExchangeOrder.OrderPhase phase) {
                this.phase = phase;
                return this;
            }

            public OrderQueryBuilder productType(MallProduct.ProductType productType) {
                this.productType = productType;
                return this;
            }

            public OrderQueryBuilder username(String username) {
                this.username = username;
                return this;
            }

            /**
             * Page and size are boxed types, so they can be left null like the other filters.
             */
            public OrderQueryBuilder page(Integer page) {
                this.page = page;
                return this;
            }

            public OrderQueryBuilder size(Integer size) {
                this.size = size;
                return this;
            }

            /**
             * Copies the current field values into a new OrderQuery. The builder can be changed
             * and built again without altering queries already built.
             */
            public OrderQuery build() {
                return new OrderQuery(phase, productType, username, page, size);
            }
        }
    }

    /**
     * 物流信息
     */
    record ShipmentInfo(
            String shippingCompany,
            String trackingNumber
    ) {}
}
