/*
 * Reward-claim response: outcome, reward kind, value as text, and a message.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "领取奖励响应")
public record ClaimRewardVo(
    @Schema(description = "是否成功") Boolean success,
    @Schema(description = "奖励类型", allowableValues = {"points", "coupon", "membership_days"}) String rewardType,
    @Schema(description = "奖励值") String rewardValue,
    @Schema(description = "提示消息") String message
) {}
