package com.dravelor.knowsphere.core.payment;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.vo.PaymentInitVo;
import com.dravelor.knowsphere.core.vo.PaymentStatusVo;

import java.math.BigDecimal;

import reactor.core.publisher.Mono;

/**
 * 支付提供方抽象。
 *
 * <p>统一描述支付发起、状态查询、退款与回调等支付语义。</p>
 */
public interface PaymentProvider {

	/**
	 * 获取支付提供方 ID（唯一标识）。
	 *
	 * @return 提供方 ID
	 */
	String getId();

	/**
	 * 获取支付提供方显示名称。
	 *
	 * @return 显示名称
	 */
	String getDisplayName();

	/**
	 * 获取支付提供方描述信息。
	 *
	 * @return 提供方描述
	 */
	default String getDescription() {
		return "";
	}

	/**
	 * 获取支付提供方图标 URL。
	 *
	 * @return 图标 URL
	 */
	default String getIcon() {
		return "";
	}

	/**
	 * 检查该支付提供方是否可用。
	 *
	 * @return 是否可用
	 */
	Mono<Boolean> isAvailable();

	/**
	 * 根据订单发起支付。
	 *
	 * @param order         订单实体
	 * @param requestContext 支付请求上下文
	 *
	 * @return 支付发起结果
	 */
	Mono<PaymentInitVo> initiatePayment(Order order, PaymentRequestContext requestContext);

	/**
	 * 查询支付状态。
	 *
	 * @param order 订单实体
	 *
	 * @return 支付状态查询结果
	 */
	Mono<PaymentStatusVo> queryPaymentStatus(Order order);

	/**
	 * 发起退款。
	 *
	 * @param order  订单实体
	 * @param amount 退款金额
	 */
	Mono<Void> refund(Order order, BigDecimal amount);

	/**
	 * 关闭支付（如超时或取消）。
	 *
	 * <p>默认实现返回不支持关单的错误。</p>
	 *
	 * @param order 订单实体
	 */
	default Mono<Void> closePayment(Order order) {
		// The failure is emitted as an error signal, not thrown, so callers must handle it through
		// onError.
		return Mono.error(new IllegalStateException("支付提供方不支持关单: " + getId()));
	}

	/**
	 * 执行退款并确认，返回退款是否成功。
	 *
	 * <p>支持异步退款的支付提供方可重写此方法；默认实现退款请求成功即确认。</p>
	 */
	default Mono<Boolean> refundAndConfirm(Order order, BigDecimal amount) {
		// True is emitted only after refund completes. A refund error propagates instead, so this
		// default never emits false.
		return refund(order, amount).thenReturn(true);
	}

	/**
	 * 处理支付平台回调。
	 *
	 * @param request 统一回调请求上下文
	 *
	 * @return 回调处理结果
	 */
	default Mono<PaymentCallbackResult> handleCallback(PaymentCallbackRequest request) {
		// Providers that receive gateway callbacks must override this method. Otherwise every
		// callback ends in this error signal.
		return Mono.error(new IllegalStateException("支付提供方不支持回调处理: " + getId()));
	}
}
