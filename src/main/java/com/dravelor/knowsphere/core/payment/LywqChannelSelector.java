/*
 * Picks a payment channel code by walking a fixed priority list, chosen by payment method and
 * device type, and returning the first entry the merchant has enabled.
 */
package com.dravelor.knowsphere.core.payment;

import java.util.List;

/**
 * Lywq 支付通道选择器。
 *
 * <p>根据支付方式（alipay/wechat）和设备类型（PC/手机），从预设优先级列表中依次筛选，
 * 取商户已启用中的第一个通道。</p>
 */
public final class LywqChannelSelector {

	private LywqChannelSelector() {
	}

	/**
	 * 选择支付通道。
	 *
	 * @param method   支付方式："alipay" | "wechat"
	 * @param mobile   是否手机端
	 * @param enabled  商户已启用的通道类型列表，null 表示不过滤，直接取预设首项
	 * @return 启用中通道类型代码
	 * @throws IllegalStateException 商户未启用任何适用通道时抛出
	 * @throws IllegalArgumentException 不支持的支付方式
	 */
	public static String select(String method, boolean mobile, List<String> enabled) {
		// The lists differ by device: QUICK_WAP_WAY and WECHATPAY_H5 appear only in the mobile
		// lists, and PC alipay puts FACE_TO_FACE_PAYMENT first.
		List<String> candidates = switch (method) {
			case "alipay" -> mobile
					? List.of("QUICK_WAP_WAY", "FACE_TO_FACE_PAYMENT", "QR_CODE_OFFLINE",
					  "FAST_INSTANT_TRADE_PAY", "EPAY_ALIPAY", "YPAY_ALIPAY", "HUPIJIAO_ALIPAY", "CUSTOM_ALIPAY")
					: List.of("FACE_TO_FACE_PAYMENT", "FAST_INSTANT_TRADE_PAY", "QR_CODE_OFFLINE",
					  "EPAY_ALIPAY", "YPAY_ALIPAY", "HUPIJIAO_ALIPAY", "CUSTOM_ALIPAY");
			case "wechat" -> mobile
					? List.of("WECHATPAY_H5", "WECHATPAY_NATIVE", "EPAY_WECHAT", "YPAY_WECHAT",
					  "HUPIJIAO_WECHAT", "CUSTOM_WECHAT")
					: List.of("WECHATPAY_NATIVE", "EPAY_WECHAT", "YPAY_WECHAT",
					  "HUPIJIAO_WECHAT", "CUSTOM_WECHAT");
			default -> throw new IllegalArgumentException("不支持的支付方式: " + method);
		};

		// With no enabled list nothing is filtered, so mobile "wechat" yields "WECHATPAY_H5".
		if (enabled == null) {
			return candidates.getFirst();
		}

		// Priority follows the candidate order, not the order of enabled: for PC wechat with
		// enabled ["EPAY_WECHAT","WECHATPAY_NATIVE"], WECHATPAY_NATIVE wins, and with no overlap
		// an IllegalStateException is thrown.
		return candidates.stream()
				.filter(enabled::contains)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException(
						"商户未启用适用于当前设备的" + ("alipay".equals(method) ? "支付宝" : "微信") + "支付渠道"));
	}
}
