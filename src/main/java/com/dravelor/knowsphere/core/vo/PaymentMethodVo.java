/*
 * One entry in the payment method list shown to the user, identifying where the method comes from
 * and whether it can be used.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 支付方式 VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(name = "PaymentMethodVo", description = "支付方式")
public class PaymentMethodVo {

    /**
     * The value sent back as paymentMethod when a payment is initiated, e.g. "balance",
     * "points", "alipay" or "wechat". The method list keeps one entry per id.
     */
    @Schema(description = "支付方式 ID")
    private String id;

    @Schema(description = "支付方式名称")
    private String name;

    @Schema(description = "支付方式描述")
    private String description;

    @Schema(description = "图标")
    private String icon;

    /**
     * One of "internal", "builtin" or "plugin", naming the kind of provider behind this method.
     */
    @Schema(description = "提供方类型", allowableValues = {"internal", "builtin", "plugin"})
    private String providerType;

    /**
     * A primitive boolean, so a builder that leaves it unset produces a disabled method.
     */
    @Schema(description = "是否启用")
    private boolean enabled;
}
