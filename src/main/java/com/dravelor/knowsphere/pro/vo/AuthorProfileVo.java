/*
 * Carries an AuthorProfile extension across the API in both directions. from flattens the
 * profile's metadata and spec into one record, and toExtension rebuilds a new extension from the
 * record. The trip is lossy: only the name goes back into metadata, and createdAt is read but
 * never written.
 */
package com.dravelor.knowsphere.pro.vo;

import com.dravelor.knowsphere.pro.extension.AuthorProfile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataOperator;

@Schema(name = "AuthorProfileVo")
public record AuthorProfileVo(
    @Schema(description = "作者档案名称") String name,
    @Schema(description = "作者展示名") String displayName,
    @Schema(description = "作者短链标识") String slug,
    @Schema(description = "作者头像") String avatar,
    @Schema(description = "作者简介") String bio,
    @Schema(description = "作者头衔") String title,
    @Schema(description = "作者类型") String authorType,
    @Schema(description = "内部作者用户名") String username,
    @Schema(description = "联系人姓名") String contactName,
    @Schema(description = "联系邮箱") String email,
    @Schema(description = "联系电话") String phone,
    @Schema(description = "微信号") String wechat,
    @Schema(description = "结算方式") String settlementMethod,
    @Schema(description = "结算账号") String settlementAccount,
    @Schema(description = "收款账户名") String accountName,
    @Schema(description = "是否启用") Boolean enabled,
    @Schema(description = "创建时间") Instant createdAt) {

    /**
     * A null profile yields a record of all nulls rather than an exception. A profile with a null
     * spec or null metadata nulls only the fields read from that part.
     */
    public static AuthorProfileVo from(AuthorProfile profile) {
        // Each spec and metadata read below is guarded separately, so both null checks must stay
        // in place for the partial-null cases to work.
        AuthorProfile.AuthorProfileSpec spec = profile != null ? profile.getSpec() : null;
        MetadataOperator metadata = profile != null ? profile.getMetadata() : null;
        return new AuthorProfileVo(
            metadata != null ? metadata.getName() : null,
            spec != null ? spec.getDisplayName() : null,
            spec != null ? spec.getSlug() : null,
            spec != null ? spec.getAvatar() : null,
            spec != null ? spec.getBio() : null,
            spec != null ? spec.getTitle() : null,
            spec != null ? spec.getAuthorType() : null,
            spec != null ? spec.getUsername() : null,
            spec != null ? spec.getContactName() : null,
            spec != null ? spec.getEmail() : null,
            spec != null ? spec.getPhone() : null,
            spec != null ? spec.getWechat() : null,
            spec != null ? spec.getSettlementMethod() : null,
            spec != null ? spec.getSettlementAccount() : null,
            spec != null ? spec.getAccountName() : null,
            spec != null ? spec.getEnabled() : null,
            metadata != null ? metadata.getCreationTimestamp() : null);
    }

    /**
     * Always builds fresh objects instead of editing an existing extension, so a null field in the
     * record becomes a null field in the spec.
     */
    public AuthorProfile toExtension() {
        AuthorProfile profile = new AuthorProfile();
        // The new Metadata gets only the name. createdAt and any other metadata the source profile
        // had are not carried over, so the result is a new object, not a copy of the stored one.
        Metadata metadata = new Metadata();
        metadata.setName(name);
        profile.setMetadata(metadata);

        AuthorProfile.AuthorProfileSpec spec = new AuthorProfile.AuthorProfileSpec();
        spec.setDisplayName(displayName);
        spec.setSlug(slug);
        spec.setAvatar(avatar);
        spec.setBio(bio);
        spec.setTitle(title);
        spec.setAuthorType(authorType);
        spec.setUsername(username);
        spec.setContactName(contactName);
        spec.setEmail(email);
        spec.setPhone(phone);
        spec.setWechat(wechat);
        spec.setSettlementMethod(settlementMethod);
        spec.setSettlementAccount(settlementAccount);
        spec.setAccountName(accountName);
        spec.setEnabled(enabled);
        profile.setSpec(spec);
        return profile;
    }
}
