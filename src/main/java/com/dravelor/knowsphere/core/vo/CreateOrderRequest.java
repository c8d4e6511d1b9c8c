/*
 * Request body for creating an order, naming the product by type and identifier, with an optional
 * title and coupon name.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "CreateOrderRequest", description = "创建订单请求")
public class CreateOrderRequest {

    /**
     * NotBlank rejects null, empty or whitespace-only text when the request is validated;
     * allowableValues only documents the accepted types and is not enforced on this String.
     */
    @NotBlank(message = "商品类型不能为空")
    @Schema(description = "商品类型", 
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = {"post", "column", "category", "tag", "singlePage", "membership", "question"})
    private String productType;

    /**
     * The description allows either an ID or a name here.
     */
    @NotBlank(message = "商品ID不能为空")
    @Schema(description = "商品ID/名称", requiredMode = Schema.RequiredMode.REQUIRED)
    private String productId;

    /**
     * No constraint, so both this and the coupon name may be null.
     */
    @Schema(description = "商品标题")
    private String productTitle;

    @Schema(description = "优惠券名称")
    private String couponName;
}
