package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 发起支付请求
 */
@Data
@Schema(name = "InitiatePaymentRequest", description = "发起支付请求")
public class InitiatePaymentRequest {

    /**
     * 支付方式 ID
     */
    @Schema(description = "支付方式 ID", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank(message = "支付方式不能为空")
    private String paymentMethod;

    /**
     * 支付场景
     */
    @Schema(description = "支付场景", allowableValues = {"pc", "mobile", "native", "h5"})
    private String scene;

    /**
     * 支付完成后的返回地址
     */
    @Schema(description = "支付完成后的返回地址")
    private String returnUrl;
}
