/*
 * Copies a gift package's name, texts, time window and reward items into a claim record's spec, so
 * the record holds the values themselves rather than a link to the package.
 */
package com.dravelor.knowsphere.core.gift;

import com.dravelor.knowsphere.core.extension.GiftClaimRecord;
import com.dravelor.knowsphere.core.extension.GiftPackage;

import java.util.List;

/**
 * 构建领取凭证快照.
 *
 * <p>凭证在领取时复制当时的礼包与奖励内容, 不引用礼包本身.</p>
 */
public final class GiftClaimSnapshotFactory {

    private GiftClaimSnapshotFactory() {
    }

    /**
     * 将领取时的礼包内容写入凭证规约.
     *
     * @param record 凭证
     * @param activity 礼包
     */
    public static void apply(GiftClaimRecord record, GiftPackage activity) {
        // The activity spec, the activity metadata and the record spec must all be non-null; if
        // any is null, a NullPointerException is thrown.
        GiftPackage.GiftPackageSpec activitySpec = activity.getSpec();
        GiftClaimRecord.GiftClaimRecordSpec claimSpec = record.getSpec();
        claimSpec.setCampaignName(activity.getMetadata().getName());
        claimSpec.setCampaignDisplayName(activitySpec.getDisplayName());
        claimSpec.setCampaignDescription(activitySpec.getDescription());
        claimSpec.setCampaignStartTime(activitySpec.getStartTime());
        claimSpec.setCampaignEndTime(activitySpec.getEndTime());
        claimSpec.setDistributedItems(copyItems(activitySpec.getGiftItems()));
    }

    private static List<GiftClaimRecord.DistributedItem> copyItems(List<GiftPackage.GiftItem> items) {
        // A package with no item list yields an empty, unmodifiable list rather than null.
        if (items == null) {
            return List.of();
        }
        // Each item keeps its reward type, value and description; the two middle constructor
        // arguments are passed as null.
        return items.stream()
                .map(item -> new GiftClaimRecord.DistributedItem(
                        item.getRewardType(),
                        item.getRewardValue(),
                        null,
                        null,
                        item.getDescription()))
                .toList();
    }
}
