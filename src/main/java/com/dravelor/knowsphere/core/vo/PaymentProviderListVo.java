/*
 * Response body listing the external payment providers, each with its ID, display details and
 * enabled flag. Lombok generates the accessors and both constructors, with no builder.
 */
package com.dravelor.knowsphere.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 外部支付提供方列表响应
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Schema(name = "PaymentProviderListVo", description = "外部支付提供方列表")
public class PaymentProviderListVo {

    /**
     * Serialized as null when the list is never set, since the field has no default.
     */
    @Schema(description = "支付提供方列表")
    private List<Item> items;

    /**
     * 支付提供方
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(name = "PaymentProviderListItem", description = "外部支付提供方")
    public static class Item {

        @Schema(description = "提供方 ID")
        private String name;

        @Schema(description = "显示名称")
        private String displayName;

        @Schema(description = "描述")
        private String description;

        @Schema(description = "图标")
        private String icon;

        /**
         * A primitive boolean, so a default-constructed item reads as disabled.
         */
        @Schema(description = "是否启用")
        private boolean enabled;
    }
}
