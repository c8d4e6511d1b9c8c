/*
 * Bundles activity gift statuses, gift claim records and a pending count into one Lombok-built
 * object.
 */
package com.dravelor.knowsphere.core.vo;

import com.dravelor.knowsphere.core.extension.GiftClaimRecord;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@Schema(name = "UcActivityGiftOverviewVo")
public class UcActivityGiftOverviewVo {
    private List<ActivityGiftStatusVo> activities;
    private List<GiftClaimRecord> claimRecords;
    /**
     * Primitive long, so the builder leaves it 0 when unset.
     */
    private long pendingCount;
}
