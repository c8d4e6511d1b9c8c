/*
 * Snapshot for the check-in view: whether today is already checked, the current streak, the
 * configured daily and streak-bonus points, and the days of this month already checked.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 签到状态
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(name = "CheckinStatusVo")
public class CheckinStatusVo {

    /**
     * A primitive boolean, so a builder that leaves it unset reads false.
     */
    @Schema(description = "今日是否已签到")
    private boolean todayChecked;

    @Schema(description = "连续签到天数")
    private int consecutiveDays;

    @Schema(description = "每日签到积分")
    private int checkinPoints;

    /**
     * The configured bonus amount, as opposed to the bonus actually earned, which CheckinResultVo
     * reports.
     */
    @Schema(description = "连续签到奖励积分")
    private int continuousBonus;

    /**
     * Days of the current month, as sorted day-of-month numbers.
     */
    @Schema(description = "本月已签到日期（日）")
    private List<Integer> checkedDays;
}
