/*
 * Mutable data carrier for the details of a started payment: Lombok's @Data generates accessors,
 * equals, hashCode and toString, and the Swagger annotations document each field in the API
 * schema.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;

/**
 * 支付初始化信息 VO
 */
@Data
@Schema(name = "PaymentInitVo", description = "支付初始化信息")
public class PaymentInitVo {

    @Schema(description = "订单号")
    private String orderNo;

    @Schema(description = "支付金额")
    private BigDecimal amount;

    @Schema(description = "支付方式")
    private String paymentMethod;

    @Schema(description = "支付渠道")
    private String paymentChannel;

    @Schema(description = "订单阶段")
    private String phase;

    /**
     * Per their schema notes, the URL, page content, parameter map and QR-code fields each serve a
     * different checkout style.
     */
    @Schema(description = "支付链接（H5/PC跳转支付时使用）")
    private String paymentUrl;

    @Schema(description = "支付页面内容（如支付宝表单 HTML）")
    private String paymentPageContent;

    @Schema(description = "支付参数（小程序/APP支付时使用）")
    private Map<String, String> paymentParams;

    @Schema(description = "二维码内容（扫码支付时使用）")
    private String qrCode;

    /**
     * Boxed Long, so it can be null when unset.
     */
    @Schema(description = "过期时间戳")
    private Long expireAt;
}
