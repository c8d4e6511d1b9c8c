/*
 * Pairs the matched AccessRule with the target type and name it matched on, plus the target type
 * and name used for purchasing.
 */
package com.dravelor.knowsphere.core.vo;

import com.dravelor.knowsphere.core.extension.AccessRule;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AccessRuleResolution {

	private AccessRule rule;
	private String resolvedTargetType;
	private String resolvedTargetName;
	private String purchaseTargetType;
	private String purchaseTargetName;
}
