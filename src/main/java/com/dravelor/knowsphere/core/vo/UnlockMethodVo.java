/*
 * Describes one unlock method, where the type string decides which of the other fields apply;
 * fields that do not apply to that type stay null.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Data;

/**
 * 解锁方式 VO
 */
@Data
@Schema(name = "UnlockMethodVo", description = "解锁方式信息")
public class UnlockMethodVo {

    /**
     * allowableValues only documents the OpenAPI schema; nothing in this class rejects other
     * strings.
     */
    @Schema(description = "解锁方式类型", allowableValues = {"free", "paid", "membership", "level", "login", "password", "comment", "scheduled"})
    private String type;

    @Schema(description = "价格（paid 类型）")
    private BigDecimal price;

    @Schema(description = "原价（paid 类型）")
    private BigDecimal originalPrice;

    /**
     * Boxed Integer keeps null apart from 0, which means permanent.
     */
    @Schema(description = "有效天数，0=永久（paid 类型）")
    private Integer validDays;

    @Schema(description = "允许的会员等级（membership 类型，空=所有会员）")
    private List<String> allowedLevels;

    @Schema(description = "所需会员等级（level 类型）")
    private String requiredLevel;

    @Schema(description = "定时开放时间（scheduled 类型）")
    private Instant scheduledAccessAt;
}
