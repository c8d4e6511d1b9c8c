/*
 * Response value with claim counts over four time windows, built through the Lombok builder, which
 * also gets getters and setters from @Data.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@Schema(name = "ClaimStatisticsVo")
public class ClaimStatisticsVo {

    /**
     * Primitive long, so any count left unset in the builder reads as 0 rather than null.
     */
    @Schema(description = "累计领取数")
    private long totalClaims;

    @Schema(description = "今日领取数")
    private long todayClaims;

    @Schema(description = "本周领取数")
    private long weekClaims;

    @Schema(description = "本月领取数")
    private long monthClaims;
}
