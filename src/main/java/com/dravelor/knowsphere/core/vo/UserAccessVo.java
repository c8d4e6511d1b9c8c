/*
 * Holds one user's access to a purchased product, its order and its validity window, as an
 * OpenAPI-documented response object whose accessors, equality, toString and builder come from
 * Lombok.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

/**
 * Instances are built through the builder; with both annotations Lombok emits an all-args
 * constructor and no no-args one.
 */
@Data
@Builder
@Schema(name = "UserAccessVo", description = "用户已购内容信息")
public class UserAccessVo {

    @Schema(description = "访问记录名称")
    private String name;

    @Schema(description = "用户名")
    private String username;

    @Schema(description = "商品类型")
    private String productType;

    @Schema(description = "商品标识")
    private String productName;

    @Schema(description = "商品展示名称")
    private String productTitle;

    @Schema(description = "预览链接")
    private String permalink;

    @Schema(description = "获取方式")
    private String acquireType;

    @Schema(description = "订单号")
    private String orderNo;

    @Schema(description = "订单完成时间")
    private Instant orderCompletedAt;

    @Schema(description = "生效时间")
    private Instant effectiveAt;

    @Schema(description = "购买时间")
    private Instant purchasedAt;

    @Schema(description = "失效时间")
    private Instant expireAt;

    /**
     * Boxed Boolean, so it stays null unless set, which is distinct from false.
     */
    @Schema(description = "是否已过期")
    private Boolean expired;
}
