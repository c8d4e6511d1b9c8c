/*
 * Request body confirming an existing settlement identified by its number, with an optional
 * remark; Schema marks only settlementNo as required.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
        name = "ExternalAuthorSettlementSettleRequest",
        description = "确认外部作者结算请求"
)
public record ExternalAuthorSettlementSettleRequest(
        @Schema(description = "结算单号", requiredMode = Schema.RequiredMode.REQUIRED)
        String settlementNo,
        @Schema(description = "备注")
        String remark
) {
}
