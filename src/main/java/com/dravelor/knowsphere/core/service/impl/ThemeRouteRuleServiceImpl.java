/*
 * Supplies the site's theme route rules and builds URL paths from them. getRouteRules finds a bean
 * named systemConfigFetcher at runtime and calls its fetchRouteRules method by reflection. A
 * missing bean, a reflection failure, a non-Mono result, an empty result or an error all give
 * empty rules. The path builders normalize the slug and rule, substitute the slug into a
 * placeholder or append it, and collapse repeated slashes. Column and membership paths use fixed
 * prefixes.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.service.ThemeRouteRuleService;

import java.lang.reflect.Method;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.infra.SystemSetting;

@Slf4j
@Service
@RequiredArgsConstructor
public class ThemeRouteRuleServiceImpl implements ThemeRouteRuleService {

    private final ApplicationContext applicationContext;

    @Override
    public Mono<SystemSetting.ThemeRouteRules> getRouteRules() {
        Object fetcher;
        try {
            // getBean throws when no bean has this name, which the catch turns into empty rules.
            fetcher = applicationContext.getBean("systemConfigFetcher");
        } catch (Exception ex) {
            log.debug("SystemConfigFetcher bean not found, fallback to empty route rules");
            return Mono.just(SystemSetting.ThemeRouteRules.empty());
        }

        // The fetcher is looked up reflectively, so any failure falls back to empty rules.
        try {
            Method method = fetcher.getClass().getMethod("fetchRouteRules");
            Object result = method.invoke(fetcher);
            // A result that is not a Mono falls through to the empty rules at the end. If the Mono
            // emits something that is not ThemeRouteRules, cast fails when it is subscribed, and
            // onErrorResume handles that too.
            if (result instanceof Mono<?> mono) {
                return mono.cast(SystemSetting.ThemeRouteRules.class)
                        .defaultIfEmpty(SystemSetting.ThemeRouteRules.empty())
                        .onErrorResume(error -> {
                            log.warn("Failed to fetch Halo route rules, fallback to empty rules", error);
                            return Mono.just(SystemSetting.ThemeRouteRules.empty());
                        });
            }
        } catch (Exception ex) {
            log.warn("Failed to invoke SystemConfigFetcher.fetchRouteRules(), fallback to empty rules", ex);
        }

        return Mono.just(SystemSetting.ThemeRouteRules.empty());
    }

    @Override
    public String buildCategoryPath(SystemSetting.ThemeRouteRules rules, String slug) {
        // Null rules give a null rule, so buildPath returns just "/" plus the slug.
        return buildPath(rules != null ? rules.getCategories() : null, slug);
    }

    @Override
    public String buildTagPath(SystemSetting.ThemeRouteRules rules, String slug) {
        return buildPath(rules != null ? rules.getTags() : null, slug);
    }

    @Override
    public String buildPostPath(SystemSetting.ThemeRouteRules rules, String slug) {
        return buildPath(rules != null ? rules.getPost() : null, slug);
    }

    @Override
    public String buildColumnPath(String slug) {
        // Example: " /java/ " normalizes to "java" and gives "/columns/java". A blank slug or one
        // made only of slashes gives "/columns".
        String normalizedSlug = normalizeSlug(slug);
        return StringUtils.hasText(normalizedSlug) ? "/columns/" + normalizedSlug : "/columns";
    }

    @Override
    public String buildMembershipPath() {
        return "/membership";
    }

    /**
     * Example: rule "categories/{slug}" with slug "java" gives "/categories/java". Rule "/tags/"
     * has no placeholder, so it gives "/tags/java". A blank slug always gives "/", whatever the
     * rule.
     */
    private String buildPath(String rule, String slug) {
        String normalizedSlug = normalizeSlug(slug);
        if (!StringUtils.hasText(normalizedSlug)) {
            return "/";
        }

        String normalizedRule = normalizeRule(rule);
        if (!StringUtils.hasText(normalizedRule)) {
            return "/" + normalizedSlug;
        }

        String route = normalizedRule
            .replace("{slug}", normalizedSlug)
            .replace("{name}", normalizedSlug)
            .replace("${slug}", normalizedSlug)
            .replace("${name}", normalizedSlug)
            .replace(":slug", normalizedSlug)
            .replace(":name", normalizedSlug);

        // The route is unchanged only when the rule had no placeholder; the slug is then appended
        // as a final segment. The "/" check covers the root rule "/", which normalizeRule leaves
        // as it is.
        if (route.equals(normalizedRule)) {
            if (route.endsWith("/")) {
                route = route + normalizedSlug;
            } else {
                route = route + "/" + normalizedSlug;
            }
        }

        if (!route.startsWith("/")) {
            route = "/" + route;
        }
        // Collapses runs of slashes, so a rule like "//posts//{slug}" ends up as "/posts/java".
        return route.replaceAll("//+", "/");
    }

    /**
     * Adds a leading slash and removes one trailing slash, but keeps "/" on its own so the root
     * rule survives.
     */
    private String normalizeRule(String rule) {
        if (!StringUtils.hasText(rule)) {
            return null;
        }
        String normalized = rule.trim();
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        if (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Strips every leading and trailing slash after trimming. An input made only of slashes
     * becomes "", which callers treat as blank.
     */
    private String normalizeSlug(String slug) {
        if (!StringUtils.hasText(slug)) {
            return null;
        }
        return slug.trim().replaceAll("^/+", "").replaceAll("/+$", "");
    }
}
