/*
 * Carries who is paying and from which client, so that each payment provider can choose a flow.
 * The raw scene is kept as sent; getNormalizedScene maps it onto one of four known scenes with
 * "pc" as the fallback, and isMobileScene builds on that result. Lombok supplies a builder, both
 * constructors and the accessors.
 */
package com.dravelor.knowsphere.core.payment;

import java.util.Locale;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 支付请求上下文。
 *
 * <p>携带发起支付时的用户、场景与客户端信息，供各支付提供方选择支付流程。</p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentRequestContext {

	/**
	 * Scenes the request may name; see InitiatePaymentRequest.scene.
	 */
	private static final Set<String> KNOWN_SCENES = Set.of("pc", "mobile", "native", "h5");

	/**
	 * 当前登录用户名。
	 */
	private String username;

	/**
	 * 支付场景（pc / mobile / native / h5），原样保存请求中的值。
	 */
	private String scene;

	/**
	 * 支付完成后的返回地址。
	 */
	private String returnUrl;

	/**
	 * 客户端 User-Agent。
	 */
	private String userAgent;

	/**
	 * 客户端 IP。
	 */
	private String clientIp;

	/**
	 * Returns the scene trimmed and lower-cased. A blank or unknown scene gives "pc", the desktop
	 * flow.
	 */
	public String getNormalizedScene() {
		// A null or blank scene returns before any trimming.
		if (scene == null || scene.isBlank()) {
			return "pc";
		}
		// Example: " H5 " becomes "h5" and is kept; "tablet" becomes "tablet", which is unknown,
		// so the result is "pc".
		String normalized = scene.trim().toLowerCase(Locale.ROOT);
		return KNOWN_SCENES.contains(normalized) ? normalized : "pc";
	}

	/**
	 * Only the "mobile" and "h5" scenes count as mobile; "native" is the desktop QR flow.
	 */
	public boolean isMobileScene() {
		// Normalizing first means that " Mobile " also counts as mobile.
		String normalized = getNormalizedScene();
		return "mobile".equals(normalized) || "h5".equals(normalized);
	}
}
