/*
 * Request body for creating an external author settlement: the author profile to settle and the
 * names of the pending revenue records it covers, plus an optional remark.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(
        name = "ExternalAuthorSettlementCreateRequest",
        description = "创建外部作者结算单请求"
)
public record ExternalAuthorSettlementCreateRequest(
        @Schema(description = "外部作者档案名称", requiredMode = Schema.RequiredMode.REQUIRED)
        String authorProfileName,
        @Schema(description = "待结算收益流水名称", requiredMode = Schema.RequiredMode.REQUIRED)
        List<String> recordNames,
        @Schema(description = "备注")
        String remark
) {
}
