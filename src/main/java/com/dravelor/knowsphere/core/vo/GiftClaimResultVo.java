/*
 * Outcome of a gift claim, returned through the Lombok builder: a success flag, a phase string, a
 * message and the items handed out.
 */
package com.dravelor.knowsphere.core.vo;

import com.dravelor.knowsphere.core.extension.GiftClaimRecord;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 礼品领取结果
 */
@Data
@Builder
@Schema(name = "GiftClaimResultVo")
public class GiftClaimResultVo {

    /**
     * Primitive boolean, so it defaults to false if the builder never sets it.
     */
    @Schema(description = "是否成功")
    private boolean success;

    /**
     * Plain String; the three listed phases are documented, not checked.
     */
    @Schema(description = "领取状态", allowableValues = {"claimed", "partial", "failed"})
    private String phase;

    @Schema(description = "消息")
    private String message;

    @Schema(description = "已发放项目")
    private List<GiftClaimRecord.DistributedItem> distributedItems;
}
