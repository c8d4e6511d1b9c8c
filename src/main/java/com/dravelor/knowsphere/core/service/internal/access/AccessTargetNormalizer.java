/*
 * Maps a category or tag reference to the extension's metadata.name. It first tries a direct
 * fetch, then scans every category or tag for a match on name, slug, display name, permalink or
 * the permalink's last segment. Other types and blank input pass through unchanged. An unmatched
 * name is returned as given, so normalize always emits exactly one target.
 */
package com.dravelor.knowsphere.core.service.internal.access;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Tag;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 把路由中的 slug/displayName/permalink 等入口，统一归一化为 metadata.name。
 */
@Component
@RequiredArgsConstructor
public class AccessTargetNormalizer {
    private final ReactiveExtensionClient client;

    public Mono<NormalizedTarget> normalize(String targetType, String targetName) {
        if (!StringUtils.hasText(targetType) || !StringUtils.hasText(targetName)) {
            return Mono.just(new NormalizedTarget(targetType, targetName));
        }
        return switch (targetType) {
            case "category" -> normalizeCategoryName(targetName)
                    .map(name -> new NormalizedTarget(targetType, name))
                    .defaultIfEmpty(new NormalizedTarget(targetType, targetName));
            case "tag" -> normalizeTagName(targetName)
                    .map(name -> new NormalizedTarget(targetType, name))
                    .defaultIfEmpty(new NormalizedTarget(targetType, targetName));
            default -> Mono.just(new NormalizedTarget(targetType, targetName));
        };
    }

    /**
     * The full scan runs only when no category has exactly this metadata.name. When several match,
     * the first in listing order wins, and with none the input is kept.
     */
    private Mono<String> normalizeCategoryName(String targetName) {
        return client.fetch(Category.class, targetName)
                .map(category -> category.getMetadata().getName())
                .switchIfEmpty(client.listAll(Category.class, null, Sort.unsorted())
                        .filter(category -> matchesRouteIdentifier(targetName,
                                category.getMetadata() == null ? null : category.getMetadata().getName(),
                                category.getSpec() == null ? null : category.getSpec().getSlug(),
                                category.getSpec() == null ? null : category.getSpec().getDisplayName(),
                                category.getStatusOrDefault().getPermalink()))
                        .next()
                        .map(category -> category.getMetadata().getName()))
                .defaultIfEmpty(targetName);
    }

    /**
     * Same lookup as for categories, applied to tags.
     */
    private Mono<String> normalizeTagName(String targetName) {
        return client.fetch(Tag.class, targetName)
                .map(tag -> tag.getMetadata().getName())
                .switchIfEmpty(client.listAll(Tag.class, null, Sort.unsorted())
                        .filter(tag -> matchesRouteIdentifier(targetName,
                                tag.getMetadata() == null ? null : tag.getMetadata().getName(),
                                tag.getSpec() == null ? null : tag.getSpec().getSlug(),
                                tag.getSpec() == null ? null : tag.getSpec().getDisplayName(),
                                tag.getStatusOrDefault().getPermalink()))
                        .next()
                        .map(tag -> tag.getMetadata().getName()))
                .defaultIfEmpty(targetName);
    }

    /**
     * The request is trimmed and stripped of trailing slashes, then compared exactly and
     * case-sensitively with name, slug and display name. The permalink, normalized the same way,
     * matches whole or by its last segment. For example, /categories/java/ becomes
     * /categories/java, so a request of java/, normalized to java, matches its last segment.
     */
    private boolean matchesRouteIdentifier(String requestedName,
                                           String metadataName,
                                           String slug,
                                           String displayName,
                                           String permalink) {
        if (!StringUtils.hasText(requestedName)) {
            return false;
        }
        String normalizedRequested = trimTrailingSlash(requestedName.trim());
        if (normalizedRequested.equals(metadataName)
                || normalizedRequested.equals(slug)
                || normalizedRequested.equals(displayName)) {
            return true;
        }
        if (!StringUtils.hasText(permalink)) {
            return false;
        }
        String normalizedPermalink = trimTrailingSlash(permalink.trim());
        return normalizedRequested.equals(normalizedPermalink)
                || normalizedRequested.equals(extractLastPathSegment(normalizedPermalink));
    }

    /**
     * Removes every trailing slash but keeps a lone one, so a// becomes a and / stays /. Null or
     * blank input comes back unchanged.
     */
    private String trimTrailingSlash(String value) {
        if (!StringUtils.hasText(value)) {
            return value;
        }
        String normalized = value.trim();
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Returns the text after the last slash, or the whole value when there is none; for example,
     * /a/b gives b.
     */
    private String extractLastPathSegment(String value) {
        if (!StringUtils.hasText(value)) {
            return value;
        }
        int idx = value.lastIndexOf('/');
        return idx >= 0 ? value.substring(idx + 1) : value;
    }

    /**
     * For category and tag, name is a metadata.name whenever a match was found.
     */
    public record NormalizedTarget(String type, String name) { }
}
