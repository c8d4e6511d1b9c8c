/*
 * Mutable data carrier for a payment status lookup, with Lombok @Data accessors and Swagger field
 * descriptions.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 支付状态查询结果 VO
 */
@Data
@Schema(name = "PaymentStatusVo", description = "支付状态查询结果")
public class PaymentStatusVo {

    @Schema(description = "订单号")
    private String orderNo;

    @Schema(description = "订单状态")
    private String phase;

    @Schema(description = "支付渠道")
    private String paymentChannel;

    @Schema(description = "第三方支付流水号")
    private String paymentNo;

    /**
     * Held as a String, so the payment time is carried as text rather than a typed time value.
     */
    @Schema(description = "支付时间")
    private String paidAt;

    @Schema(description = "网关状态")
    private String gatewayStatus;
}
