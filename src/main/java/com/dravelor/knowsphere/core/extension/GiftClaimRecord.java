/*
 * Defines a Halo extension resource recording one user's claim of a gift package. The spec
 * snapshots the campaign details, the claim time and the per-item results; the status holds phase,
 * completion time and failed items. The helper methods read the spec: isAllSuccess and
 * isPartialSuccess check each DistributedItem's success flag, and getUserClaimKey joins username
 * and campaign name. getStatusOrDefault creates the status on demand so callers can set its fields
 * without a null check.
 */
package com.dravelor.knowsphere.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 自定义扩展：礼包领取记录。
 *
 * <p>作用：记录用户领取礼包的记录。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
    group = "knowsphere.dravelor.com",
    version = "v1alpha1",
    kind = "GiftClaimRecord",
    plural = "giftclaimrecords",
    singular = "giftclaimrecord"
)
public class GiftClaimRecord extends AbstractExtension {

    /**
     * Marked required only in the generated schema; the helper methods still treat a null spec as
     * possible and return false or null.
     */
    @Schema(requiredMode = REQUIRED)
    private GiftClaimRecordSpec spec;

    private GiftClaimRecordStatus status;

    /**
     * 领取记录状态
     */
    @Data
    @Schema(name = "GiftClaimRecordStatus")
    public static class GiftClaimRecordStatus {

        /**
         * The allowed phases are listed for the schema only; the field is a plain String, and this
         * class does not check the value.
         */
        @Schema(description = "领取状态", allowableValues = {"claiming", "claimed", "partial", "failed"})
        private String phase;

        @Schema(description = "完成时间")
        private Instant completedAt;

        @Schema(description = "失败项目列表")
        private java.util.List<String> failedItems;
    }

    /**
     * 领取记录配置
     *
     * <p>保存领取时刻的信息：
     * <ul>
     *   <li>活动信息（名称、描述、开始/结束时间）</li>
     *   <li>领取时间</li>
     *   <li>发放结果（每个项目的权益类型、权益值、发放状态）</li>
     * </ul>
     */
    @Data
    @Schema(name = "GiftClaimRecordSpec")
    public static class GiftClaimRecordSpec {

        @Schema(description = "用户名", requiredMode = REQUIRED)
        private String username;

        @Schema(description = "活动标识（GiftPackage Extension name）")
        private String campaignName;

        // ===== 活动信息快照 =====

        @Schema(description = "领取时的活动名称")
        private String campaignDisplayName;

        @Schema(description = "领取时的活动描述")
        private String campaignDescription;

        @Schema(description = "领取时的活动开始时间")
        private Instant campaignStartTime;

        @Schema(description = "领取时的活动结束时间")
        private Instant campaignEndTime;

        // ===== 领取记录信息 =====

        @Schema(description = "领取时间")
        private Instant claimTime;

        @Schema(description = "已发放项目")
        private List<DistributedItem> distributedItems;
    }

    @Data
    @Schema(name = "DistributedItem")
    public static class DistributedItem {

        public DistributedItem() {
        }

        /**
         * Parameters are positional and all but success are Strings, so swapping rewardType,
         * rewardValue, errorMessage or description still compiles.
         */
        public DistributedItem(String rewardType, String rewardValue, Boolean success,
                                String errorMessage, String description) {
            this.rewardType = rewardType;
            this.rewardValue = rewardValue;
            this.success = success;
            this.errorMessage = errorMessage;
            this.description = description;
        }

        @Schema(description = "奖励类型", allowableValues = {"coupon", "points", "membership_days"})
        private String rewardType;

        @Schema(description = "奖励值")
        private String rewardValue;

        /**
         * A null flag counts as not successful in both isAllSuccess and isPartialSuccess.
         */
        @Schema(description = "是否成功")
        private Boolean success;

        @Schema(description = "错误信息")
        private String errorMessage;

        @Schema(description = "权益描述快照")
        private String description;
    }

    /**
     * 获取状态，如果为 null 则创建默认状态
     */
    public GiftClaimRecordStatus getStatusOrDefault() {
        // The new status is stored on this record, so later calls return the same object and
        // changes made through it stay on the record.
        if (status == null) {
            status = new GiftClaimRecordStatus();
        }
        return status;
    }

    /**
     * 判断是否全部成功
     */
    public boolean isAllSuccess() {
        // A null list returns false, but an empty list reaches allMatch, which returns true on an
        // empty stream.
        if (spec == null || spec.getDistributedItems() == null) {
            return false;
        }
        return spec.getDistributedItems().stream()
            .allMatch(item -> Boolean.TRUE.equals(item.getSuccess()));
    }

    /**
     * 判断是否部分成功
     */
    public boolean isPartialSuccess() {
        if (spec == null || spec.getDistributedItems() == null) {
            return false;
        }
        // For items with success [true, null], both flags are true, so the result is partial;
        // [true, true] or an empty list gives false.
        boolean hasSuccess = spec.getDistributedItems().stream()
            .anyMatch(item -> Boolean.TRUE.equals(item.getSuccess()));
        boolean hasFailed = spec.getDistributedItems().stream()
            .anyMatch(item -> !Boolean.TRUE.equals(item.getSuccess()));
        return hasSuccess && hasFailed;
    }

    /**
     * 获取用户+活动的标识
     */
    public String getUserClaimKey() {
        // For username "alice" and campaign "spring", the key is "alice/spring"; if either part is
        // missing, the key is null.
        if (spec == null || spec.getUsername() == null || spec.getCampaignName() == null) {
            return null;
        }
        return spec.getUsername() + "/" + spec.getCampaignName();
    }
}
