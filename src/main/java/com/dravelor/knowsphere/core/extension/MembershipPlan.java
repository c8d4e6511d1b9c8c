/*
 * Defines a membership plan that Halo stores as an extension record. The GVK annotation registers
 * it under group knowsphere.dravelor.com, version v1alpha1. The nested spec holds the sale terms.
 * Lombok generates accessors, and equals/hashCode also take in the superclass state.
 */
package com.dravelor.knowsphere.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 套餐 Extension - 存储到 Halo 数据库
 *
 * <p>这是套餐的数据库存储模型，用于 CRUD 操作
 *
 * <p>套餐代表一个完整的销售方案，包含：
 *
 * <ul>
 *   <li>绑定一个 MembershipLevel（定义权益）
 *   <li>指定时长类型（month/quarter/year/forever）及天数
 *   <li>定义售价和原价
 *   <li>可配置特有权益（补充等级权益）
 * </ul>
 *
 * <p>示例：
 *
 * <pre>{@code
 * apiVersion: knowsphere.dravelor.com/v1alpha1
 * kind: MembershipPlan
 * metadata:
 *   name: plan-gold-yearly
 * spec:
 *   displayName: "黄金会员年费"
 *   levelName: level-gold
 *   durationType: year
 *   duration: 365
 *   price: 99.00
 *   originalPrice: 199.00
 *   enabled: true
 * }</pre>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
        group = "knowsphere.dravelor.com",
        version = "v1alpha1",
        kind = "MembershipPlan",
        plural = "membershipplans",
        singular = "membershipplan")
public class MembershipPlan extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private MembershipPlanSpec spec;

    /**
     * Carries the editable plan data; its fields are boxed types, so any field left out of a
     * record deserializes to null rather than a default.
     */
    @Data
    @Schema(name = "MembershipPlanSpec")
    public static class MembershipPlanSpec {

        @Schema(description = "套餐名称", requiredMode = REQUIRED, maxLength = 100)
        private String displayName;

        @Schema(description = "套餐描述")
        private String description;

        /**
         * Links to a MembershipLevel only by the string value of its metadata.name.
         */
        @Schema(description = "关联的会员等级名称（MembershipLevel 的 metadata.name）", requiredMode = REQUIRED)
        private String levelName;

        @Schema(description = "时长类型", allowableValues = {"month", "quarter", "year", "forever"})
        private String durationType;

        /**
         * Stored in days alongside durationType, so a year plan carries 365 explicitly, as in the
         * class example.
         */
        @Schema(description = "时长（天）", minimum = "1")
        private Integer duration;

        @Schema(description = "价格", minimum = "0", requiredMode = REQUIRED)
        private BigDecimal price;

        /**
         * Shown struck through next to price, for example 199.00 beside 99.00.
         */
        @Schema(description = "原价（用于显示划线价）", minimum = "0")
        private BigDecimal originalPrice;

        /**
         * Adds to, rather than replaces, the benefits of the linked level.
         */
        @Schema(description = "套餐特有权益（补充等级权益）")
        private List<String> benefits;

        @Schema(description = "排序权重", minimum = "0")
        private Integer sortOrder;

        @Schema(description = "是否启用")
        private Boolean enabled;

        @Schema(description = "是否推荐")
        private Boolean recommended;
    }
}
