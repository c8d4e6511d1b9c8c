/*
 * Maps comment and reply names to the badge levels configured in the feature settings. resolve
 * normalizes the requested names, fetches each one as a visible comment or reply, matches its
 * owner against the configured levels, and collects only the names that match, in request order.
 * toPublicConfig and toPublicLevel copy only the key, label and colours, so user lists and email
 * hashes never leave this class. hashAnonymousEmail produces the normalized MD5 that anonymous
 * owners are matched by. Apart from the injected client, no state is shared between calls.
 */
package com.dravelor.knowsphere.pro.comment;

import com.dravelor.knowsphere.core.extension.FeatureSettings;

import io.swagger.v3.oas.annotations.media.Schema;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Comment;
import run.halo.app.core.extension.content.Reply;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 评论徽章解析器
 *
 * <p>按功能设置中的评论徽章等级，为评论/回复的作者解析徽章：登录用户按用户名（userIds）匹配，
 * 匿名用户按邮箱 MD5 Hash（anonymousEmailHashes）匹配；按等级列表顺序取第一个匹配的等级。</p>
 */
@Component
@RequiredArgsConstructor
public class CommentBadgeResolver {

    /**
     * Owner kind for signed-in users; it is compared exactly, so any other kind is not matched by
     * username.
     */
    private static final String OWNER_KIND_USER = "User";

    /**
     * Used only to fetch comments and replies by name.
     */
    private final ReactiveExtensionClient client;

    /**
     * 批量解析评论/回复徽章。
     *
     * @param config 评论徽章配置
     * @param items 待解析的评论或回复资源名
     * @return 资源名 → 徽章，只包含有徽章的资源，顺序与请求一致；徽章未启用时为空
     */
    public Mono<Map<String, PublicCommentBadgeLevel>> resolve(FeatureSettings.CommentBadgeConfig config,
                                                              List<CommentBadgeResolveItem> items) {
        // A null or false enabled flag, an empty level list, or nothing to resolve all give an
        // empty map without any fetch.
        if (config == null || !Boolean.TRUE.equals(config.getEnabled())
            || config.getLevels().isEmpty() || items == null || items.isEmpty()) {
            // A mutable LinkedHashMap matches the map type returned on the main path.
            return Mono.just(new LinkedHashMap<>());
        }

        // Names are trimmed and de-duplicated before any lookup, so a repeated name costs one
        // fetch.
        List<String> names = items.stream()
            .filter(Objects::nonNull)
            .map(CommentBadgeResolveItem::getResourceName)
            .filter(StringUtils::hasText)
            .map(String::trim)
            .distinct()
            .toList();

        // flatMapSequential fetches concurrently but emits in the order of names, so the
        // LinkedHashMap keeps request order. Names with no visible owner or no matching level emit
        // nothing and are left out. Example: items "a", " a ", "b" give names [a, b]; if only b's
        // owner matches, the result is {b: level}.
        return Flux.fromIterable(names)
            .flatMapSequential(name -> findVisibleOwner(name)
                .flatMap(owner -> Mono.justOrEmpty(matchLevel(config, owner)))
                .map(level -> Map.entry(name, toPublicLevel(level))))
            .collectMap(Map.Entry::getKey, Map.Entry::getValue, LinkedHashMap::new);
    }

    /**
     * 转为可公开的徽章配置：只保留等级的标识、文案与颜色，不包含用户名与邮箱 Hash。
     *
     * @param config 评论徽章配置，可为 null（视为未启用）
     * @return 公开配置
     */
    public PublicCommentBadgeConfig toPublicConfig(FeatureSettings.CommentBadgeConfig config) {
        // Field defaults give enabled false and an empty levels list, which is what a null config
        // returns.
        PublicCommentBadgeConfig publicConfig = new PublicCommentBadgeConfig();
        if (config == null) {
            return publicConfig;
        }
        // A null enabled flag is published as false.
        publicConfig.setEnabled(Boolean.TRUE.equals(config.getEnabled()));
        List<PublicCommentBadgeLevel> levels = new ArrayList<>();
        for (FeatureSettings.CommentBadgeLevel level : config.getLevels()) {
            // Null entries in the configured list are skipped rather than published.
            if (level != null) {
                levels.add(toPublicLevel(level));
            }
        }
        publicConfig.setLevels(levels);
        return publicConfig;
    }

    /**
     * 计算匿名评论邮箱的 Hash：去除首尾空白并转为小写后取 MD5（32 位小写十六进制）。
     *
     * @param email 邮箱
     * @return Hash，邮箱为空时返回 null
     */
    public String hashAnonymousEmail(String email) {
        // Null, empty or whitespace-only input returns null.
        if (!StringUtils.hasText(email)) {
            return null;
        }
        String normalized = email.trim().toLowerCase(Locale.ROOT);
        // MD5 of the UTF-8 bytes, written as 32 lowercase hex characters.
        return DigestUtils.md5DigestAsHex(normalized.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Looks the name up as a comment first, then as a reply. Only approved, non-hidden entries
     * count, so the public endpoint reveals nothing about entries the public list does not show.
     */
    private Mono<Comment.CommentOwner> findVisibleOwner(String resourceName) {
        // A reply is fetched only when there is no visible comment with that name, which includes
        // a comment that exists but is hidden or unapproved. Mono.defer holds the reply fetch back
        // until that point.
        return client.fetch(Comment.class, resourceName)
            .filter(comment -> isVisible(comment.getSpec()))
            .map(comment -> comment.getSpec().getOwner())
            .switchIfEmpty(Mono.defer(() -> client.fetch(Reply.class, resourceName)
                .filter(reply -> isVisible(reply.getSpec()))
                .map(reply -> reply.getSpec().getOwner())));
    }

    /**
     * Requires the owner to be present so that matchLevel always receives one.
     */
    private boolean isVisible(Comment.BaseCommentSpec spec) {
        // A null approved flag fails the check, while a null hidden flag counts as not hidden.
        return spec != null
            && spec.getOwner() != null
            && Boolean.TRUE.equals(spec.getApproved())
            && !Boolean.TRUE.equals(spec.getHidden());
    }

    /**
     * The first level in configured order wins. Signed-in owners match only by username, and
     * anonymous (email) owners only by email hash.
     */
    private FeatureSettings.CommentBadgeLevel matchLevel(FeatureSettings.CommentBadgeConfig config,
                                                         Comment.CommentOwner owner) {
        // Without a name there is nothing to compare, so no badge is given.
        if (!StringUtils.hasText(owner.getName())) {
            return null;
        }
        if (OWNER_KIND_USER.equals(owner.getKind())) {
            // Both sides are trimmed but compared case-sensitively: a stored " alice " matches the
            // owner "alice", while "Alice" does not.
            String username = owner.getName().trim();
            for (FeatureSettings.CommentBadgeLevel level : config.getLevels()) {
                if (level != null && level.getUserIds().stream()
                    .filter(Objects::nonNull)
                    .anyMatch(userId -> username.equals(userId.trim()))) {
                    return level;
                }
            }
            return null;
        }
        // Kinds other than User and Email fall through to the final null.
        if (Comment.CommentOwner.KIND_EMAIL.equals(owner.getKind())) {
            // Never null here, because the owner name has already been checked for text.
            String hash = hashAnonymousEmail(owner.getName());
            for (FeatureSettings.CommentBadgeLevel level : config.getLevels()) {
                // Stored hashes may have been pasted in upper case or with spaces.
                if (level != null && level.getAnonymousEmailHashes().stream()
                    .filter(Objects::nonNull)
                    .anyMatch(stored -> hash.equals(stored.trim().toLowerCase(Locale.ROOT)))) {
                    return level;
                }
            }
        }
        return null;
    }

    /**
     * Copies only the display fields; user IDs and email hashes are never copied.
     */
    private PublicCommentBadgeLevel toPublicLevel(FeatureSettings.CommentBadgeLevel level) {
        PublicCommentBadgeLevel publicLevel = new PublicCommentBadgeLevel();
        publicLevel.setKey(level.getKey());
        publicLevel.setLabel(level.getLabel());
        publicLevel.setBackgroundColor(level.getBackgroundColor());
        publicLevel.setTextColor(level.getTextColor());
        publicLevel.setBorderColor(level.getBorderColor());
        return publicLevel;
    }

    /**
     * 徽章解析请求
     */
    @Data
    @Schema(name = "CommentBadgeResolveRequest")
    public static class CommentBadgeResolveRequest {
        /**
         * Defaults to an empty list; resolve treats null and empty items the same way.
         */
        @Schema(description = "待解析的评论/回复列表")
        private List<CommentBadgeResolveItem> items = new ArrayList<>();
    }

    /**
     * 待解析的评论或回复
     */
    @Data
    @Schema(name = "CommentBadgeResolveItem")
    public static class CommentBadgeResolveItem {
        @Schema(description = "评论或回复的资源名（metadata.name）")
        private String resourceName;
    }

    /**
     * 徽章解析结果
     */
    @Data
    @Schema(name = "CommentBadgeResolveResponse")
    public static class CommentBadgeResolveResponse {
        /**
         * Starts empty, so a response with no badges serializes as an empty object.
         */
        @Schema(description = "资源名 → 徽章，只包含有徽章的资源")
        private Map<String, PublicCommentBadgeLevel> badges = new LinkedHashMap<>();
    }

    /**
     * 可公开的评论徽章配置
     */
    @Data
    @Schema(name = "PublicCommentBadgeConfig")
    public static class PublicCommentBadgeConfig {
        @Schema(description = "是否启用评论徽章")
        private boolean enabled;

        /**
         * Defaults to an empty list, which is also what toPublicConfig leaves for a null config.
         */
        @Schema(description = "徽章等级列表（不含关联用户）")
        private List<PublicCommentBadgeLevel> levels = new ArrayList<>();
    }

    /**
     * 可公开的徽章等级
     */
    @Data
    @Schema(name = "PublicCommentBadgeLevel")
    public static class PublicCommentBadgeLevel {
        @Schema(description = "等级标识")
        private String key;

        @Schema(description = "徽章文案")
        private String label;

        @Schema(description = "背景色")
        private String backgroundColor;

        @Schema(description = "文字颜色")
        private String textColor;

        @Schema(description = "边框颜色")
        private String borderColor;
    }
}
