/*
 * Declares the reactive contract through which payments are handed to installed external payment
 * plugins. Every operation takes pluginName, which may be a plugin ID or a payment method such as
 * alipay, so implementations resolve either one to a plugin. The methods follow an order's payment
 * lifecycle: list or check availability, initiate with the request context, handle the provider
 * callback, query the status, and then refund or close. PaymentPlugin is the description of one
 * plugin returned by the listing, and as a class nested in an interface it is implicitly public
 * and static.
 */
package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.payment.PaymentCallbackRequest;
import com.dravelor.knowsphere.core.payment.PaymentCallbackResult;
import com.dravelor.knowsphere.core.payment.PaymentRequestContext;
import com.dravelor.knowsphere.core.vo.PaymentInitVo;
import com.dravelor.knowsphere.core.vo.PaymentStatusVo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 外部支付插件适配接口
 *
 * <p>把支付请求转交给已安装的外部支付插件处理，屏蔽插件的具体实现。
 */
public interface PaymentPluginAdapter {

    /**
     * 列出当前可用的外部支付插件
     *
     * @return 支付插件列表
     */
    Flux<PaymentPlugin> listAvailablePlugins();

    /**
     * 判断指定支付插件（或其支持的支付方式）是否可用
     *
     * @param pluginName 插件 ID 或支付方式
     * @return 是否可用
     */
    Mono<Boolean> isPluginAvailable(String pluginName);

    /**
     * 通过外部支付插件发起支付
     *
     * @param pluginName 插件 ID 或支付方式
     * @param order      订单
     * @param context    支付请求上下文
     * @return 支付初始化信息
     */
    Mono<PaymentInitVo> initiatePayment(String pluginName, Order order, PaymentRequestContext context);

    /**
     * 处理外部支付插件的回调
     *
     * @param pluginName 插件 ID 或支付方式
     * @param request    回调请求
     * @return 回调处理结果
     */
    Mono<PaymentCallbackResult> handleCallback(String pluginName, PaymentCallbackRequest request);

    /**
     * 查询支付状态
     *
     * @param pluginName 插件 ID 或支付方式
     * @param order      订单
     * @return 支付状态
     */
    Mono<PaymentStatusVo> queryPaymentStatus(String pluginName, Order order);

    /**
     * 退款
     *
     * @param pluginName   插件 ID 或支付方式
     * @param order        订单
     * @param refundAmount 退款金额
     */
    Mono<Void> refund(String pluginName, Order order, BigDecimal refundAmount);

    /**
     * 关闭支付
     *
     * @param pluginName 插件 ID 或支付方式
     * @param order      订单
     */
    Mono<Void> closePayment(String pluginName, Order order);

    /**
     * 外部支付插件信息
     */
    @Data
    @Schema(name = "PaymentPlugin")
    class PaymentPlugin {

        /**
         * The plugin ID; the same value can be passed back as pluginName to the methods above.
         */
        @Schema(description = "插件 ID")
        private String name;

        @Schema(description = "显示名称")
        private String displayName;

        @Schema(description = "描述")
        private String description;

        @Schema(description = "图标")
        private String icon;

        /**
         * A primitive boolean, so a plugin description that never sets it reads as false.
         */
        @Schema(description = "是否启用")
        private boolean enabled;

        /**
         * Each method becomes its own payment method entry in the payment method list.
         */
        @Schema(description = "支持的支付方式，例如 alipay / wechat")
        private List<String> supportedMethods = List.of();
    }
}
