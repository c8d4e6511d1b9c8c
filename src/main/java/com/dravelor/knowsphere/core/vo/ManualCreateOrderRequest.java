package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 后台代客创建订单请求
 * 用于线下支付（微信/转账/支付宝/现金）场景，管理员代替用户下单
 */
@Data
@Schema(name = "ManualCreateOrderRequest", description = "后台代客创建已支付订单请求")
public class ManualCreateOrderRequest {

    /**
     * 下单用户（Halo 用户名）
     */
    @Schema(description = "下单用户（Halo 用户名）", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank(message = "用户不能为空")
    private String username;

    /**
     * 商品类型
     */
    @Schema(description = "商品类型", allowableValues = {"post", "column", "category", "tag", "singlePage", "membership"}, requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank(message = "商品类型不能为空")
    private String productType;

    /**
     * 商品 ID
     */
    @Schema(description = "商品 ID/名称", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank(message = "商品 ID 不能为空")
    private String productId;

    /**
     * 商品标题（可选）
     */
    @Schema(description = "商品标题，可为空，服务端会自动回填")
    private String productTitle;

    /**
     * 线下支付渠道：offline-wechat / offline-alipay / offline-bank / offline-cash / manual
     */
    @Schema(description = "线下支付渠道", allowableValues = {"offline-wechat", "offline-alipay", "offline-bank", "offline-cash", "manual"}, requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank(message = "支付渠道不能为空")
    private String paymentChannel;

    /**
     * 流水号（微信转账单号、银行流水号等，选填）
     */
    @Schema(description = "线下支付流水号/备注号")
    private String paymentNo;

    /**
     * 管理员备注
     */
    @Schema(description = "后台备注")
    private String remark;

    /**
     * 订单状态，默认 paid
     * paid：已支付
     * pending：待支付
     */
    @Schema(description = "订单状态，paid=已支付，pending=待支付", allowableValues = {"paid", "pending"}, defaultValue = "paid")
    private String orderPhase;
}
