/*
 * Request body for saving a list of author bindings, each naming an author profile plus its role,
 * order and revenue-share settings, mapped by Lombok getters and setters.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@Schema(name = "AuthorBindingSaveRequest")
public class AuthorBindingSaveRequest {

    /**
     * items starts as an empty list, so a body that omits it yields an empty list rather than
     * null, unless a setter call replaces it.
     */
    @Schema(description = "作者绑定项")
    private List<AuthorBindingItem> items = new ArrayList<>();

    @Data
    @Schema(name = "AuthorBindingItem")
    public static class AuthorBindingItem {
        @Schema(description = "作者档案名称", requiredMode = Schema.RequiredMode.REQUIRED)
        private String authorProfileName;

        /**
         * allowableValues here and the 0–100 bounds on revenueRatio only describe the API schema;
         * nothing in this class checks them.
         */
        @Schema(description = "作者角色", allowableValues = {"primary", "coauthor"})
        private String role;

        @Schema(description = "展示顺序")
        private Integer displayOrder;

        @Schema(description = "是否参与收益分成")
        private Boolean participatesInRevenue;

        @Schema(description = "收益分成比例", minimum = "0", maximum = "100")
        private BigDecimal revenueRatio;

        @Schema(description = "备注")
        private String remark;
    }
}
