/*
 * Defines a stored extension resource for an item that users redeem with points. It has an
 * editable spec (cost, stock, limits, and either reward fields or shipping fields) and a runtime
 * status (counters, reservation keys and per-key counts). getStatusOrDefault lazily creates the
 * status and fills any missing parts, taking remaining stock from the spec. It also recomputes
 * outOfStock on every call. isExchangeable calls it, so even a read-only check may create or
 * change the stored status.
 */
package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 积分商城商品扩展模型 - 支持虚拟物品与实体物品。
 * 
 * <p>用于定义用户可使用积分兑换的商品，支持两种类型：</p>
 * <ul>
 *   <li><b>虚拟物品</b>：优惠券、会员天数、积分奖励等数字化权益</li>
 *   <li><b>实体物品</b>：实物商品，需要发货处理</li>
 * </ul>
 * 
 * <p>创建方式：</p>
 * <ul>
 *   <li>plural: 小写复数名称（如 mallproducts）</li>
 *   <li>singular: 小写单数名称（如 mallproduct）</li>
 *   <li>kind: 大写驼峰命名（如 MallProduct）</li>
 * </ul>
 */
@EqualsAndHashCode(callSuper = true)
@Data
@GVK(group = "knowsphere.dravelor.com", version = "v1alpha1", kind = "MallProduct", plural = "mallproducts", singular = "mallproduct")
public class MallProduct extends AbstractExtension {

    /**
     * 商品规格
     */
    @Schema(requiredMode = REQUIRED)
    private MallProductSpec spec;

    /**
     * 商品状态
     */
    private MallProductStatus status;

    /**
     * 商品类型枚举
     */
    @Getter
    public enum ProductType {
        VIRTUAL("virtual", "虚拟物品"),
        PHYSICAL("physical", "实体物品");

        /**
         * The value is a lowercase identifier kept apart from the constant name, and the
         * description is a display label.
         */
        private final String value;
        private final String description;

        ProductType(String value, String description) {
            this.value = value;
            this.description = description;
        }
    }

    /**
     * 虚拟物品奖励类型枚举
     */
    @Getter
    public enum RewardType {
        COUPON("coupon", "优惠券"),
        MEMBERSHIP_DAYS("membership_days", "会员天数"),
        POINTS("points", "积分");

        /**
         * Values use snake_case, for example "membership_days" for MEMBERSHIP_DAYS, which differs
         * from the constant name's casing.
         */
        private final String value;
        private final String description;

        RewardType(String value, String description) {
            this.value = value;
            this.description = description;
        }
    }

    /**
     * 商品规格定义
     */
    @Data
    @Schema(name = "MallProductSpec")
    public static class MallProductSpec {

        @Schema(description = "商品名称", requiredMode = REQUIRED)
        private String displayName;

        @Schema(description = "商品描述")
        private String description;

        @Schema(description = "封面图片")
        private String cover;

        @Schema(description = "商品类型", requiredMode = REQUIRED)
        private ProductType productType;

        /**
         * The minimum of 1 is schema metadata only, and nothing in this class checks it.
         */
        @Schema(description = "所需积分", requiredMode = REQUIRED, minimum = "1")
        private Integer pointsCost;

        /**
         * Stock only seeds remainingStock when the status or its remainingStock is null. Later
         * edits to stock are not copied into an existing status here.
         */
        @Schema(description = "库存数量", requiredMode = REQUIRED, minimum = "0")
        private Integer stock;

        @Schema(description = "每人兑换上限")
        private Integer exchangeLimit;

        @Schema(description = "是否启用", requiredMode = REQUIRED)
        private Boolean enabled;

        @Schema(description = "排序权重")
        private Integer sortOrder;

        // === 虚拟物品字段 ===

        @Schema(description = "奖励类型（虚拟物品）")
        private RewardType rewardType;

        /**
         * This is one string whose meaning depends on rewardType, so numeric kinds such as days or
         * points must be parsed by whoever reads it.
         */
        @Schema(description = "奖励值（优惠券名称/天数/积分数）")
        private String rewardValue;

        // === 实体物品字段 ===

        @Schema(description = "规格说明（实体物品）")
        private String specifications;

        @Schema(description = "商品图片（实体物品）")
        private List<String> images;

        @Schema(description = "发货说明（实体物品）")
        private String shippingNotes;
    }

    /**
     * 商品状态定义
     */
    @Data
    @Schema(name = "MallProductStatus")
    public static class MallProductStatus {

        @Schema(description = "累计兑换数量")
        private Integer totalExchanged;

        @Schema(description = "剩余库存")
        private Integer remainingStock;

        @Schema(description = "是否售罄")
        private Boolean outOfStock;

        /**
         * When missing, this is filled with an insertion-ordered LinkedHashSet, so keys keep the
         * order in which they were added.
         */
        @Schema(description = "已处理的库存预留键，用于兑换幂等")
        private Set<String> stockReservationKeys;

        @Schema(description = "用户已预留兑换数量，用于并发限制")
        private Map<String, Integer> userExchangeCounts;
    }

    /**
     * 获取或创建状态对象
     */
    public MallProductStatus getStatusOrDefault() {
        if (this.status == null) {
            this.status = new MallProductStatus();
            this.status.setTotalExchanged(0);
            // For example, a spec with stock 10 starts with remainingStock 10 and totalExchanged
            // 0. A missing spec or stock gives 0.
            this.status.setRemainingStock(this.spec != null && this.spec.getStock() != null ? this.spec.getStock() : 0);
            this.status.setOutOfStock(false);
        }
        // 确保关键字段不为空
        if (this.status.getTotalExchanged() == null) {
            this.status.setTotalExchanged(0);
        }
        if (this.status.getRemainingStock() == null) {
            this.status.setRemainingStock(this.spec != null && this.spec.getStock() != null ? this.spec.getStock() : 0);
        }
        if (this.status.getStockReservationKeys() == null) {
            this.status.setStockReservationKeys(new LinkedHashSet<>());
        }
        if (this.status.getUserExchangeCounts() == null) {
            this.status.setUserExchangeCounts(new LinkedHashMap<>());
        }
        // 自动更新售罄状态
        this.status.setOutOfStock(this.status.getRemainingStock() <= 0);
        return this.status;
    }

    /**
     * 检查商品是否可兑换
     */
    public boolean isExchangeable() {
        // A null enabled counts as disabled. The spec is checked first, so a disabled product
        // returns without its status being created.
        if (spec == null || spec.getEnabled() == null || !spec.getEnabled()) {
            return false;
        }
        MallProductStatus currentStatus = getStatusOrDefault();
        // A product needs at least one remaining unit, so a product created without spec stock
        // starts at 0 and is not exchangeable.
        return currentStatus.getRemainingStock() != null && currentStatus.getRemainingStock() > 0;
    }

    /**
     * 检查是否为虚拟物品
     */
    public boolean isVirtual() {
        // With the constant on the left, a null productType makes both this and isPhysical return
        // false.
        return spec != null && ProductType.VIRTUAL == spec.getProductType();
    }

    /**
     * 检查是否为实体物品
     */
    public boolean isPhysical() {
        return spec != null && ProductType.PHYSICAL == spec.getProductType();
    }
}
