/*
 * Projects a MallProduct extension into a read-only product view for the points mall API. The from
 * method merges configured spec values such as points cost, stock, exchange limit and reward with
 * counters from status (total exchanged, remaining stock, out-of-stock flag), so one response
 * shows both what was set and how much has been used. Enum fields are exposed as their constant
 * names.
 */
package com.dravelor.knowsphere.pro.vo;

import com.dravelor.knowsphere.pro.extension.MallProduct;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import run.halo.app.extension.MetadataOperator;

/**
 * 商品详情
 */
@Schema(description = "商品详情")
public record MallProductVo(
        @Schema(description = "商品名称（唯一标识）") String name,
        @Schema(description = "商品显示名称") String displayName,
        @Schema(description = "商品描述") String description,
        @Schema(description = "封面图片") String cover,
        @Schema(description = "商品类型", allowableValues = {"VIRTUAL", "PHYSICAL"}) String productType,
        @Schema(description = "所需积分") Integer pointsCost,
        @Schema(description = "库存数量") Integer stock,
        @Schema(description = "每人兑换上限") Integer exchangeLimit,
        @Schema(description = "是否启用") Boolean enabled,
        @Schema(description = "排序权重") Integer sortOrder,
        @Schema(description = "奖励类型", allowableValues = {"COUPON", "MEMBERSHIP_DAYS", "POINTS"}) String rewardType,
        @Schema(description = "奖励值（优惠券名称/天数/积分数）") String rewardValue,
        @Schema(description = "规格说明") String specifications,
        @Schema(description = "商品图片") List<String> images,
        @Schema(description = "发货说明") String shippingNotes,
        @Schema(description = "累计兑换数量") Integer totalExchanged,
        @Schema(description = "剩余库存") Integer remainingStock,
        @Schema(description = "是否售罄") Boolean outOfStock,
        @Schema(description = "创建时间") Instant createdAt
) {
    // Pure mapping with no validation: product, spec and metadata are dereferenced directly, so
    // none may be null.
    public static MallProductVo from(MallProduct product) {
        MallProduct.MallProductSpec spec = product.getSpec();
        // Status is read via getStatusOrDefault; stock is the configured quantity from spec while
        // remainingStock comes from status, and both are passed through as they are, without being
        // reconciled here.
        MallProduct.MallProductStatus status = product.getStatusOrDefault();
        MetadataOperator metadata = product.getMetadata();
        // Argument order mirrors the record components. productType and rewardType go through
        // name(), so PHYSICAL becomes "PHYSICAL" and a null enum stays null; rewardValue stays a
        // string whatever the reward type.
        return new MallProductVo(
                metadata.getName(),
                spec.getDisplayName(),
                spec.getDescription(),
                spec.getCover(),
                spec.getProductType() != null ? spec.getProductType().name() : null,
                spec.getPointsCost(),
                spec.getStock(),
                spec.getExchangeLimit(),
                spec.getEnabled(),
                spec.getSortOrder(),
                spec.getRewardType() != null ? spec.getRewardType().name() : null,
                spec.getRewardValue(),
                spec.getSpecifications(),
                spec.getImages(),
                spec.getShippingNotes(),
                status.getTotalExchanged(),
                status.getRemainingStock(),
                status.getOutOfStock(),
                metadata.getCreationTimestamp()
        );
    }
}
