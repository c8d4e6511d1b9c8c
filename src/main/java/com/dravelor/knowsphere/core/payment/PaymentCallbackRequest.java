package com.dravelor.knowsphere.core.payment;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一支付回调请求上下文。
 *
 * <p>由回调端点从 HTTP 请求构建，交给对应的支付提供方验签与解析。</p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentCallbackRequest {

	/**
	 * HTTP 方法，例如 GET / POST。
	 */
	private String method;

	/**
	 * 查询参数与表单字段（单值）。
	 */
	@Builder.Default
	private Map<String, String> params = new LinkedHashMap<>();

	/**
	 * 请求头（单值）。
	 */
	@Builder.Default
	private Map<String, String> headers = new LinkedHashMap<>();

	/**
	 * 原始请求体，无请求体时为空字符串。
	 */
	@Builder.Default
	private String body = "";
}
