/*
 * Read-only view that combines a gift-package campaign's definition (title, cover, timing,
 * distribution mode, items) with the current user's position: whether they may claim it, whether
 * they have claimed it, and the claim record's time and phase. Lombok provides a builder and both
 * constructors.
 */
package com.dravelor.knowsphere.core.vo;

import com.dravelor.knowsphere.core.extension.GiftPackage;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户视角的活动礼包状态
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(name = "ActivityGiftStatusVo")
public class ActivityGiftStatusVo {

    @Schema(description = "活动名称（GiftPackage 的 metadata.name）")
    private String campaignName;

    @Schema(description = "活动标题")
    private String displayName;

    @Schema(description = "活动描述")
    private String description;

    @Schema(description = "活动封面")
    private String cover;

    /**
     * Limited to the listed values; "always_valid" stands apart from the start and end times shown
     * below.
     */
    @Schema(description = "时间状态",
            allowableValues = {"not_started", "active", "ended", "always_valid", "archived"})
    private String timeStatus;

    @Schema(description = "开始时间")
    private Instant startTime;

    @Schema(description = "结束时间")
    private Instant endTime;

    @Schema(description = "发放模式")
    private String distributionMode;

    /**
     * Reuses GiftPackage.GiftItem directly, so the response has the same item structure as the
     * extension.
     */
    @Schema(description = "活动权益")
    private List<GiftPackage.GiftItem> giftItems;

    /**
     * Primitive flags, so a builder that leaves them unset reads false.
     */
    @Schema(description = "当前用户是否可领取")
    private boolean eligible;

    /**
     * Set independently of eligible; this class does not keep the two flags consistent.
     */
    @Schema(description = "当前用户是否已领取")
    private boolean claimed;

    @Schema(description = "领取时间")
    private Instant claimTime;

    @Schema(description = "领取记录状态", allowableValues = {"claiming", "claimed", "partial", "failed"})
    private String claimPhase;
}
