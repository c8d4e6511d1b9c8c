/*
 * Models a redeemable recharge card as a Halo extension. The spec carries the unique code, batch,
 * card type, value and optional expiry, and the status records the phase and who used the card
 * when. isAvailable decides whether a card can be redeemed without changing it. getStatusOrDefault
 * creates the status lazily for callers that will then write to it.
 */
package com.dravelor.knowsphere.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 充值卡（卡密）Extension
 *
 * <p>一张卡密对应一个唯一的兑换码，兑换后为用户充值余额（type = balance）或积分（type = points）。
 * 兑换时 status 记录使用者与使用时间。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "RechargeCard",
     group = "knowsphere.dravelor.com",
     version = "v1alpha1",
     singular = "rechargecard",
     plural = "rechargecards")
public class RechargeCard extends AbstractExtension {

    /**
     * Required in the schema; isAvailable returns false when it is null.
     */
    @Schema(requiredMode = REQUIRED)
    private RechargeCardSpec spec;

    /**
     * Stays null until getStatusOrDefault or a redemption sets it; a null status reads as
     * available.
     */
    private RechargeCardStatus status;

    /**
     * Stores the default status on this card, so the first call on a null status changes the
     * extension. The default phase matches the "available" fallback of the status.phase index.
     */
    public RechargeCardStatus getStatusOrDefault() {
        // Only runs once; later calls return the same object, so changes made through it stay on
        // this card.
        if (status == null) {
            status = new RechargeCardStatus();
            status.setPhase("available");
        }
        return status;
    }

    /**
     * 判断卡密是否可兑换
     *
     * <p>A missing status or phase counts as "available", as in the index. Any other phase, such
     * as "used" or "expired", fails, and so does a card past its expireAt. A null expireAt never
     * expires, and the exact expiry instant still counts as available. Does not change the card.
     */
    public boolean isAvailable() {
        if (spec == null) {
            return false;
        }
        // Example: a status whose phase is null becomes "available" here and passes to the expiry
        // check.
        String phase = status != null && status.getPhase() != null ? status.getPhase() : "available";
        if (!"available".equals(phase)) {
            return false;
        }
        // With expireAt at 10:00:00, a check at exactly 10:00:00 is not after it and returns true,
        // while a check at 10:00:01 returns false.
        return spec.getExpireAt() == null || !Instant.now().isAfter(spec.getExpireAt());
    }

    @Data
    @Schema(name = "RechargeCardSpec")
    public static class RechargeCardSpec {

        /**
         * The value users type in to redeem; the schema marks it unique, but this class does not
         * enforce that.
         */
        @Schema(description = "卡密兑换码（唯一）", requiredMode = REQUIRED)
        private String code;

        @Schema(description = "批次号")
        private String batchNo;

        /**
         * Anything other than "balance" is redeemed as points.
         */
        @Schema(description = "卡密类型", allowableValues = {"balance", "points"}, requiredMode = REQUIRED)
        private String type;

        /**
         * Meaningful for balance cards; points cards use the points field instead.
         */
        @Schema(description = "充值金额（余额卡）", minimum = "0")
        private BigDecimal amount;

        @Schema(description = "充值积分（积分卡）", minimum = "0")
        private Integer points;

        @Schema(description = "过期时间，null 表示永不过期")
        private Instant expireAt;
    }

    @Data
    @Schema(name = "RechargeCardStatus")
    public static class RechargeCardStatus {

        /**
         * Null is treated as "available" by both isAvailable and getStatusOrDefault.
         */
        @Schema(description = "状态", allowableValues = {"available", "used", "expired"})
        private String phase;

        @Schema(description = "使用者用户名")
        private String usedBy;

        @Schema(description = "使用时间")
        private Instant usedAt;
    }
}
