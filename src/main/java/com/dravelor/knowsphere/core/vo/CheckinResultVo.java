/*
 * Result of a single check-in: the points earned, the length of the streak including today, and
 * the part of the points that came from the streak bonus.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 签到结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(name = "CheckinResultVo")
public class CheckinResultVo {

    /**
     * Includes the bonus.
     */
    @Schema(description = "本次获得积分（含连续签到奖励）")
    private int points;

    /**
     * Example: points 15 with bonus 5 means 10 base points for the day.
     */
    @Schema(description = "连续签到天数（含今天）")
    private int consecutiveDays;

    @Schema(description = "连续签到奖励积分")
    private int bonus;
}
