/*
 * Defines a Halo extension resource that records which distributor referred a user, optionally
 * that distributor's own parent, and the channel and product through which the binding happened.
 * The create factory builds a new resource with fresh Metadata and stamps the bind time with the
 * current instant. createWithProduct calls create and then fills the product fields, so both
 * factories produce the same base spec. Every query helper returns false or null when spec is
 * absent, so callers need not null-check it first.
 */
package com.dravelor.knowsphere.pro.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.Metadata;

/**
 * 分销关系扩展模型
 * 记录用户与一级分销员、二级分销员的绑定关系
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
    group = "knowsphere.dravelor.com",
    version = "v1alpha1",
    kind = "DistributorRelation",
    plural = "distributorrelations",
    singular = "distributorrelation"
)
public class DistributorRelation extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private DistributorRelationSpec spec;

    // ========== 便捷方法 ==========

    /**
     * 是否有上级分销员
     */
    public boolean hasParentDistributor() {
        // An empty string counts as having no parent, the same as null.
        return spec != null 
            && spec.getParentDistributorUsername() != null 
            && !spec.getParentDistributorUsername().isEmpty();
    }

    /**
     * 是否通过链接绑定
     */
    public boolean isBoundByLink() {
        // Putting the literal first means a null bindSource returns false instead of throwing, and
        // so do the poster and code checks.
        return spec != null && "link".equals(spec.getBindSource());
    }

    /**
     * 是否通过海报绑定
     */
    public boolean isBoundByPoster() {
        return spec != null && "poster".equals(spec.getBindSource());
    }

    /**
     * 是否通过推荐码绑定
     */
    public boolean isBoundByCode() {
        return spec != null && "code".equals(spec.getBindSource());
    }

    /**
     * 是否有绑定时的来源商品
     */
    public boolean hasSourceProduct() {
        // This is true only when both type and ID are non-empty; a type with an empty ID gives
        // false.
        return spec != null 
            && spec.getSourceProductType() != null 
            && !spec.getSourceProductType().isEmpty()
            && spec.getSourceProductId() != null 
            && !spec.getSourceProductId().isEmpty();
    }

    /**
     * 获取一级分销员用户名
     */
    public String getLevel1Username() {
        return spec != null ? spec.getDistributorUsername() : null;
    }

    /**
     * 获取二级分销员用户名（可能为null）
     */
    public String getLevel2Username() {
        // Level two is the parent distributor and can be null even when spec exists.
        return spec != null ? spec.getParentDistributorUsername() : null;
    }

    /**
     * 创建分销关系
     */
    public static DistributorRelation create(String username, String distributorUsername, String parentDistributorUsername, String bindSource) {
        DistributorRelation relation = new DistributorRelation();
        // No name is set on the new Metadata here.
        relation.setMetadata(new Metadata());
        
        DistributorRelationSpec spec = new DistributorRelationSpec();
        spec.setUsername(username);
        spec.setDistributorUsername(distributorUsername);
        spec.setParentDistributorUsername(parentDistributorUsername);
        // The bind time is taken when the object is built and is not supplied by the caller.
        spec.setBindAt(Instant.now());
        // The source string is stored as given and is not checked against link, poster or code.
        spec.setBindSource(bindSource);
        
        relation.setSpec(spec);
        return relation;
    }

    /**
     * 创建分销关系（含绑定商品信息）
     */
    public static DistributorRelation createWithProduct(String username, String distributorUsername, String parentDistributorUsername,
                                                         String bindSource, String sourceProductType, String sourceProductId) {
        // create always sets spec, so getSpec() is non-null on the next two lines.
        DistributorRelation relation = create(username, distributorUsername, parentDistributorUsername, bindSource);
        relation.getSpec().setSourceProductType(sourceProductType);
        relation.getSpec().setSourceProductId(sourceProductId);
        return relation;
    }

    @Data
    @Schema(name = "DistributorRelationSpec")
    public static class DistributorRelationSpec {

        @Schema(description = "被推广用户", requiredMode = REQUIRED)
        private String username;

        @Schema(description = "一级分销员（直接推广人）", requiredMode = REQUIRED)
        private String distributorUsername;

        @Schema(description = "二级分销员（推广人的上级）")
        private String parentDistributorUsername;

        @Schema(description = "绑定时间", requiredMode = REQUIRED)
        private Instant bindAt;

        /**
         * The allowed values appear only in the schema, and the isBoundBy methods match these
         * exact lowercase strings.
         */
        @Schema(description = "绑定来源", allowableValues = {"link", "poster", "code"}, requiredMode = REQUIRED)
        private String bindSource;

        @Schema(description = "绑定时的商品类型（可选）")
        private String sourceProductType;

        @Schema(description = "绑定时的商品ID（可选）")
        private String sourceProductId;
    }
}
