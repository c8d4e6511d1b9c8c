/*
 * Carries an access decision to clients. Granted factories set hasAccess with a grantedBy label
 * ("free", "paid", "membership" or a caller-supplied one). Denied factories copy preview settings
 * and unlock methods from an AccessRule's spec. No factory fills the resolved or purchase target
 * fields; callers set them through the Lombok setters.
 */
package com.dravelor.knowsphere.core.vo;

import com.dravelor.knowsphere.core.extension.AccessRule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 访问权限检查结果 VO。
 * <p>已授权时 {@link #granted} 标记 {@code hasAccess=true}；
 * 拒绝时携带解锁方式列表、试看配置及确定的权限目标信息。</p>
 */
@Data
@NoArgsConstructor
@Schema(name = "AccessCheckVo", description = "访问权限检查结果")
public class AccessCheckVo {

	@Schema(description = "是否有访问权限")
	private boolean hasAccess;

	/**
	 * Stays null on every denied result.
	 */
	@Schema(description = "授权方式类型（granted 时有值，标识哪种解锁方式放行）")
	private String grantedBy;

	/**
	 * Null when the rule is null or its spec has no unlock methods; the scheduled denial can also
	 * leave it empty.
	 */
	@Schema(description = "可用的解锁方式列表（拒绝时返回）")
	private List<UnlockMethodVo> unlockMethods;

	/**
	 * Copied as is from the rule spec, so it may be null.
	 */
	@Schema(description = "试看比例 0-100")
	private Integer previewRatio;

	@Schema(description = "试看字数")
	private Integer previewLength;

	@Schema(description = "命中的规则目标类型")
	private String resolvedTargetType;

	@Schema(description = "命中的规则目标名称")
	private String resolvedTargetName;

	/**
	 * Kept apart from the resolved target fields, so each pair can be set independently.
	 */
	@Schema(description = "下单/购买应使用的目标类型")
	private String purchaseTargetType;

	@Schema(description = "下单/购买应使用的目标名称")
	private String purchaseTargetName;

	/** 免费放行 */
	public static AccessCheckVo granted() {
		AccessCheckVo vo = new AccessCheckVo();
		vo.setHasAccess(true);
		vo.setGrantedBy("free");
		return vo;
	}

	/** 指定 grantedBy 标签的已授权结果 */
	public static AccessCheckVo granted(String grantedBy) {
		AccessCheckVo vo = new AccessCheckVo();
		vo.setHasAccess(true);
		vo.setGrantedBy(grantedBy);
		return vo;
	}

	/** 由购买行为（paid）授权 */
	public static AccessCheckVo grantedByPurchase() {
		return granted("paid");
	}

	/** 由会员权益（membership）授权 */
	public static AccessCheckVo grantedByMembership() {
		return granted("membership");
	}

	/** 访问拒绝，携带命中的 AccessRule 中的解锁方式与试看配置 */
	public static AccessCheckVo denied(AccessRule rule) {
		AccessCheckVo vo = new AccessCheckVo();
		vo.setHasAccess(false);
		// A null rule yields a bare denial with no preview settings and no unlock methods.
		if (rule != null) {
			var spec = rule.getSpec();
			vo.setPreviewRatio(spec.getPreviewRatio());
			vo.setPreviewLength(spec.getPreviewLength());
			if (spec.getUnlockMethods() != null) {
				// Each unlock method is copied field by field into a new UnlockMethodVo, keeping
				// the spec's order; toList returns an unmodifiable list.
				vo.setUnlockMethods(spec.getUnlockMethods().stream().map(m -> {
					UnlockMethodVo methodVo = new UnlockMethodVo();
					methodVo.setType(m.getType());
					methodVo.setPrice(m.getPrice());
					methodVo.setOriginalPrice(m.getOriginalPrice());
					methodVo.setValidDays(m.getValidDays());
					methodVo.setAllowedLevels(m.getAllowedLevels());
					methodVo.setRequiredLevel(m.getRequiredLevel());
					methodVo.setScheduledAccessAt(m.getScheduledAccessAt());
					return methodVo;
				}).toList());
			}
		}
		return vo;
	}

	/** 定时开放未到达：只携带定时开放方式 */
	public static AccessCheckVo deniedScheduled(AccessRule rule) {
		AccessCheckVo vo = new AccessCheckVo();
		vo.setHasAccess(false);
		if (rule != null) {
			var spec = rule.getSpec();
			vo.setPreviewRatio(spec.getPreviewRatio());
			vo.setPreviewLength(spec.getPreviewLength());
			if (spec.getUnlockMethods() != null) {
				// Only methods of type "scheduled" are kept, and each carries just its type and
				// open time, so price and level fields stay null; with no match the list is empty,
				// not null.
				vo.setUnlockMethods(spec.getUnlockMethods().stream()
					.filter(m -> "scheduled".equals(m.getType()))
					.map(m -> {
						UnlockMethodVo methodVo = new UnlockMethodVo();
						methodVo.setType("scheduled");
						methodVo.setScheduledAccessAt(m.getScheduledAccessAt());
						return methodVo;
					}).toList());
			}
		}
		return vo;
	}
}
