package com.dravelor.knowsphere.core.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 功能状态结果
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FeatureStatusResult {
	/**
	 * 功能标识
	 */
	private String feature;
	/**
	 * 状态
	 */
	private FeatureStatus status;
	/**
	 * 是否可用
	 */
	private boolean available;
	/**
	 * 原因
	 */
	private String reason;
	/**
	 * 升级链接（可选）
	 */
	private String upgradeUrl;
	/**
	 * 授权详情（可选）
	 */
	private FeatureInfo info;
}
