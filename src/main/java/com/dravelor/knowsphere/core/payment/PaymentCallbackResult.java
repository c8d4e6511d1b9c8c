/*
 * Carries the outcome of a payment gateway callback, including the reply body and content type to
 * send back to the gateway. textResponse builds a plain-text reply for either outcome. reject
 * turns an existing result into a failure in place and chooses its reply from paymentChannel, so
 * the channel should be set before calling it.
 */
package com.dravelor.knowsphere.core.payment;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一支付回调处理结果。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentCallbackResult {

	/**
	 * 签名与来源校验是否通过。
	 */
	private boolean valid;

	/**
	 * 是否表示支付成功。
	 */
	private boolean success;

	/**
	 * 平台业务订单号。
	 */
	private String orderNo;

	/**
	 * 网关支付流水号。
	 */
	private String paymentNo;

	/**
	 * 支付渠道 code，例如 alipay / wechat。
	 */
	private String paymentChannel;

	/**
	 * 网关回调中的支付金额。
	 */
	private BigDecimal amount;

	/**
	 * 网关回调中的币种。
	 */
	private String currency;

	/**
	 * appId。
	 */
	private String appId;

	/**
	 * 商户号。
	 */
	private String merchantId;

	/**
	 * 交易类型。
	 */
	private String tradeType;

	/**
	 * 网关响应状态字段（如 TRADE_SUCCESS / SUCCESS）。
	 */
	private String gatewayStatus;

	/**
	 * 回调回执内容。
	 */
	private String responseBody;

	/**
	 * 回调回执内容类型。
	 */
	private String contentType;

	/**
	 * 错误信息（校验失败或异常时）。
	 */
	private String errorMessage;

	/**
	 * Amount, currency, appId, merchantId, tradeType and errorMessage are left unset.
	 */
	public static PaymentCallbackResult textResponse(
			boolean valid,
			boolean success,
			String orderNo,
			String paymentNo,
			String paymentChannel,
			String gatewayStatus,
			String responseBody) {
		return PaymentCallbackResult.builder()
				.valid(valid)
				.success(success)
				.orderNo(orderNo)
				.paymentNo(paymentNo)
				.paymentChannel(paymentChannel)
				.gatewayStatus(gatewayStatus)
				.responseBody(responseBody)
				.contentType("text/plain")
				.build();
	}

	/**
	 * Returns the same instance, so a failed check can end a builder or mapping chain with
	 * reject(message).
	 */
	public PaymentCallbackResult reject(String message) {
		this.valid = false;
		this.success = false;
		this.errorMessage = message;
		// The match ignores case, so "WeChat" also gets the JSON FAIL body; any other channel,
		// including null, gets the plain "failure" reply.
		if ("wechat".equalsIgnoreCase(paymentChannel)) {
			this.responseBody = "{\"code\":\"FAIL\",\"message\":\"回调校验失败\"}";
			this.contentType = "application/json";
		} else {
			this.responseBody = "failure";
			this.contentType = "text/plain";
		}
		return this;
	}
}
