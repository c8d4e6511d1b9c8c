/*
 * Builds a paywall preview for a column, category or post: a summary of the requested target, a
 * summary of its surrounding context, and a short list of related published articles. getPreview
 * clamps the limit and picks a builder by type. Category names are first resolved from a slug,
 * display name or permalink. A post takes its context from one of its categories, either the
 * column that category belongs to or the category itself. Related articles come from the column's
 * published chapters or from the category's visible posts, newest first. Excerpts and descriptions
 * have HTML tags stripped and whitespace collapsed.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.service.PaywallTargetPreviewService;
import com.dravelor.knowsphere.core.service.ThemeRouteRuleService;
import com.dravelor.knowsphere.core.vo.PaywallTargetPreviewVo;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.service.ColumnService;
import com.dravelor.knowsphere.pro.vo.ChapterVo;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

@Service
public class PaywallTargetPreviewServiceImpl implements PaywallTargetPreviewService {

    /**
     * normalizeLimit returns DEFAULT_LIMIT when no positive limit is given and caps larger
     * requests at MAX_LIMIT.
     */
    private static final int DEFAULT_LIMIT = 4;
    private static final int MAX_LIMIT = 8;
    /**
     * Number of characters kept from an excerpt before it is cut and an ellipsis is added.
     */
    private static final int EXCERPT_LENGTH = 92;

    private final ReactiveExtensionClient client;
    private final ColumnService columnService;
    private final ThemeRouteRuleService themeRouteRuleService;

    public PaywallTargetPreviewServiceImpl(ReactiveExtensionClient client,
                                           ColumnService columnService,
                                           ThemeRouteRuleService themeRouteRuleService) {
        this.client = client;
        this.columnService = columnService;
        this.themeRouteRuleService = themeRouteRuleService;
    }

    /**
     * A blank type or name, or an unknown type, gives an empty Mono rather than an error. For
     * "category" the name is resolved first, so a slug or permalink tail also works. No post is
     * excluded from the related list for column and category targets.
     */
    @Override
    public Mono<PaywallTargetPreviewVo> getPreview(String type, String name, Integer limit) {
        if (!StringUtils.hasText(type) || !StringUtils.hasText(name)) {
            return Mono.empty();
        }

        int normalizedLimit = normalizeLimit(limit);
        return switch (type) {
            case "column" -> buildColumnPreview(name, normalizedLimit);
            case "category" -> normalizeCategoryName(name)
                .flatMap(normalizedName -> buildCategoryPreview(normalizedName, normalizedLimit, null));
            case "post" -> buildPostPreview(name, normalizedLimit);
            default -> Mono.empty();
        };
    }

    /**
     * If the column fetch yields nothing the result is empty. The column summary serves as both
     * target and context.
     */
    private Mono<PaywallTargetPreviewVo> buildColumnPreview(String columnName, int limit) {
        return client.fetch(Column.class, columnName)
            .flatMap(column -> {
                PaywallTargetPreviewVo.TargetSummary summary = toColumnSummary(column);
                return listColumnArticles(column, limit, null)
                    .collectList()
                    .map(items -> new PaywallTargetPreviewVo(summary, summary, items));
            });
    }

    /**
     * The target keeps the category's own fields. If the category belongs to a column, its
     * description is replaced by the column's and the column becomes the context. If the category
     * fetch yields nothing, no preview is emitted.
     */
    private Mono<PaywallTargetPreviewVo> buildCategoryPreview(String categoryName, int limit, String excludePostName) {
        return client.fetch(Category.class, categoryName)
            .flatMap(category -> {
                PaywallTargetPreviewVo.TargetSummary summary = toCategorySummary(category);
                return resolveCategoryContextSummary(categoryName, summary)
                    .flatMap(context -> listCategoryArticles(categoryName, limit, excludePostName)
                        .collectList()
                        .map(items -> new PaywallTargetPreviewVo(withColumnDescription(summary, context), context, items)));
            });
    }

    /**
     * Uses the owning column's summary when columnService finds one. Otherwise it falls back to
     * the category summary that was passed in, so the context is never empty.
     */
    private Mono<PaywallTargetPreviewVo.TargetSummary> resolveCategoryContextSummary(String categoryName,
                                                                                     PaywallTargetPreviewVo.TargetSummary summary) {
        return columnService.getColumnByCategory(categoryName)
            .map(this::toColumnSummary)
            .defaultIfEmpty(summary);
    }

    /**
     * If the post yields no context, the preview still has the post as its target, with a null
     * context and an empty list. The post itself is left out of its related articles.
     */
    private Mono<PaywallTargetPreviewVo> buildPostPreview(String postName, int limit) {
        return client.fetch(Post.class, postName)
            .flatMap(post -> {
                PaywallTargetPreviewVo.TargetSummary target = toPostSummary(post);
                return resolvePostContext(post)
                    .flatMap(context -> listContextArticles(context, limit, postName)
                        .collectList()
                        .map(items -> new PaywallTargetPreviewVo(target, context.summary(), items)))
                    .defaultIfEmpty(new PaywallTargetPreviewVo(target, null, List.of()));
            });
    }

    // The first category that belongs to a column wins; otherwise the first existing category is used.
    private Mono<ResolvedContext> resolvePostContext(Post post) {
        var categories = post.getSpec() != null ? post.getSpec().getCategories() : null;
        if (categories == null || categories.isEmpty()) {
            return Mono.empty();
        }

        // concatMap checks categories in list order and next() stops at the first one that yields
        // a context. For each category it tries the owning column, then the category itself. A
        // category with neither is skipped. Example: categories [a, b], where a exists without a
        // column and b is in a column, gives a category context from a.
        return Flux.fromIterable(categories)
            .concatMap(categoryName -> columnService.getColumnByCategory(categoryName)
                .map(column -> new ResolvedContext("column", column.getMetadata().getName(), categoryName,
                    toColumnSummary(column)))
                .switchIfEmpty(client.fetch(Category.class, categoryName)
                    .map(category -> new ResolvedContext("category", categoryName, categoryName,
                        toCategorySummary(category)))))
            .next();
    }

    /**
     * A column context re-fetches the column by its name, so a column that can no longer be
     * fetched gives no related articles.
     */
    private Flux<PaywallTargetPreviewVo.RelatedPostSummary> listContextArticles(ResolvedContext context,
                                                                               int limit,
                                                                               String excludePostName) {
        return switch (context.type()) {
            case "column" -> client.fetch(Column.class, context.referenceName())
                .flatMapMany(column -> listColumnArticles(column, limit, excludePostName));
            case "category" -> listCategoryArticles(context.categoryName(), limit, excludePostName);
            default -> Flux.empty();
        };
    }

    /**
     * Chapters keep the order listChapters gives them. Only published chapters whose name differs
     * from the excluded post are kept. take(limit) runs before the per-chapter post fetch, so at
     * most limit posts are fetched. concatMap keeps their order.
     */
    private Flux<PaywallTargetPreviewVo.RelatedPostSummary> listColumnArticles(Column column, int limit, String excludePostName) {
        var columnName = column.getMetadata().getName();
        return columnService.listChapters(columnName)
            .filter(chapter -> Boolean.TRUE.equals(chapter.published()))
            .filter(chapter -> !matchesName(chapter.name(), excludePostName))
            .take(limit)
            .concatMap(this::toRelatedPostSummary);
    }

    /**
     * Posts arrive newest first. The excluded post is removed before take, so it does not use up
     * one of the limit slots.
     */
    private Flux<PaywallTargetPreviewVo.RelatedPostSummary> listCategoryArticles(String categoryName,
                                                                                 int limit,
                                                                                 String excludePostName) {
        return listPublishedPostsByCategory(categoryName)
            .filter(post -> !matchesName(post.getMetadata().getName(), excludePostName))
            .take(limit)
            .map(this::toRelatedPostSummary);
    }

    /**
     * The field query narrows posts to the category and to non-deleted ones. Visibility is checked
     * in memory afterwards. The sort buffers every matching post before emitting, so cost grows
     * with the category's size.
     */
    private Flux<Post> listPublishedPostsByCategory(String categoryName) {
        var options = ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.categories", categoryName),
                Queries.equal("spec.deleted", "false")
            ))
            .build();

        return client.listAll(Post.class, options, Sort.unsorted())
            .filter(this::isVisiblePublishedPost)
            .sort(Comparator.comparing(
                    (Post post) -> firstNonNull(
                        post.getSpec() != null ? post.getSpec().getPublishTime() : null,
                        post.getMetadata() != null ? post.getMetadata().getCreationTimestamp() : null,
                        Instant.EPOCH))
                .reversed());
    }

    // Resolves a category by its metadata name, falling back to slug, display name or permalink.
    private Mono<String> normalizeCategoryName(String targetName) {
        // An exact metadata-name fetch is tried first. All categories are scanned only when it
        // yields nothing, and the first match wins. If nothing matches, the original name is
        // returned unchanged, so the later fetch decides whether a preview exists.
        return client.fetch(Category.class, targetName)
            .map(category -> category.getMetadata().getName())
            .switchIfEmpty(client.listAll(Category.class, null, Sort.unsorted())
                .filter(category -> matchesRouteIdentifier(targetName,
                    category.getMetadata() != null ? category.getMetadata().getName() : null,
                    category.getSpec() != null ? category.getSpec().getSlug() : null,
                    category.getSpec() != null ? category.getSpec().getDisplayName() : null,
                    category.getStatusOrDefault().getPermalink()))
                .next()
                .map(category -> category.getMetadata().getName()))
            .defaultIfEmpty(targetName);
    }

    /**
     * A post counts as visible only when publish is TRUE, a publish time is set and not in the
     * future, and hideFromList is not TRUE. A null publish flag or null publish time excludes the
     * post.
     */
    private boolean isVisiblePublishedPost(Post post) {
        if (post == null || post.getSpec() == null) {
            return false;
        }
        if (!Boolean.TRUE.equals(post.getSpec().getPublish())) {
            return false;
        }

        Instant publishTime = post.getSpec().getPublishTime();
        return publishTime != null
            && !publishTime.isAfter(Instant.now())
            && !Boolean.TRUE.equals(post.getStatusOrDefault().getHideFromList());
    }

    /**
     * The description is the column's own text with tags stripped. If that is blank, fixed text is
     * used, which includes the article count when it is above zero. allowChapterPurchase is true
     * only for an explicit TRUE.
     */
    private PaywallTargetPreviewVo.TargetSummary toColumnSummary(Column column) {
        var columnName = column.getMetadata().getName();
        Integer articleCount = column.getStatusOrDefault().getArticleCount();
        String description = firstNonBlank(
            normalizeText(column.getSpec().getDescription()),
            articleCount != null && articleCount > 0
                ? "专栏已整理 " + articleCount + " 篇文章，解锁后可按主题连续阅读。"
                : "解锁后可进入专栏查看完整内容。"
        );

        return new PaywallTargetPreviewVo.TargetSummary(
            "column",
            columnName,
            "专栏",
            firstNonBlank(column.getSpec().getDisplayName(), columnName),
            description,
            themeRouteRuleService.buildColumnPath(columnName),
            column.getSpec().getCover(),
            articleCount,
            Boolean.TRUE.equals(column.getSpec().getAllowChapterPurchase()),
            column.getSpec().getChapterPrice()
        );
    }

    /**
     * The count falls back from visiblePostCount to postCount to 0, so it is never null and the >
     * 0 check cannot fail on unboxing. Category summaries have no purchase fields.
     */
    private PaywallTargetPreviewVo.TargetSummary toCategorySummary(Category category) {
        Integer articleCount = firstNonNull(
            category.getStatusOrDefault().getVisiblePostCount(),
            category.getStatusOrDefault().getPostCount(),
            0
        );
        String description = firstNonBlank(
            normalizeText(category.getSpec().getDescription()),
            articleCount > 0
                ? "该分类已整理 " + articleCount + " 篇文章，解锁后可继续浏览完整内容。"
                : "解锁后可查看该分类下的完整内容。"
        );

        return new PaywallTargetPreviewVo.TargetSummary(
            "category",
            category.getMetadata().getName(),
            "分类",
            firstNonBlank(category.getSpec().getDisplayName(), category.getMetadata().getName()),
            description,
            category.getStatusOrDefault().getPermalink(),
            category.getSpec().getCover(),
            articleCount,
            null,
            null
        );
    }

    /**
     * The category summary is rebuilt with the column's description only when the context is a
     * column and the description differs. Every other field stays the category's. Example:
     * category text "A" and column text "B" give a copy with "B". If both are "A", the same object
     * is returned.
     */
    private PaywallTargetPreviewVo.TargetSummary withColumnDescription(
        PaywallTargetPreviewVo.TargetSummary categorySummary,
        PaywallTargetPreviewVo.TargetSummary context) {
        if (categorySummary == null || context == null || !"column".equals(context.type())) {
            return categorySummary;
        }
        String description = firstNonBlank(context.description(), categorySummary.description());
        if (description == null || description.equals(categorySummary.description())) {
            return categorySummary;
        }
        return new PaywallTargetPreviewVo.TargetSummary(
            categorySummary.type(),
            categorySummary.name(),
            categorySummary.label(),
            categorySummary.displayName(),
            description,
            categorySummary.permalink(),
            categorySummary.cover(),
            categorySummary.articleCount(),
            categorySummary.allowChapterPurchase(),
            categorySummary.chapterPrice()
        );
    }

    /**
     * Uses the shortened excerpt, or fixed text when the post has none. Posts carry no article
     * count or purchase fields.
     */
    private PaywallTargetPreviewVo.TargetSummary toPostSummary(Post post) {
        var postName = post.getMetadata().getName();
        String description = firstNonBlank(
            extractPostExcerpt(post),
            "解锁后可阅读当前文章的完整内容。"
        );
        return new PaywallTargetPreviewVo.TargetSummary(
            "post",
            postName,
            "文章",
            firstNonBlank(post.getSpec().getTitle(), postName),
            description,
            post.getStatusOrDefault().getPermalink(),
            post.getSpec().getCover(),
            null,
            null,
            null
        );
    }

    /**
     * If the chapter's post cannot be fetched, the summary is built from the chapter's own fields,
     * with no excerpt or cover.
     */
    private Mono<PaywallTargetPreviewVo.RelatedPostSummary> toRelatedPostSummary(ChapterVo chapter) {
        return client.fetch(Post.class, chapter.name())
            .map(this::toRelatedPostSummary)
            .defaultIfEmpty(new PaywallTargetPreviewVo.RelatedPostSummary(
                chapter.name(),
                chapter.title(),
                null,
                chapter.permalink(),
                null,
                chapter.publishTime(),
                chapter.isFreePreview()
            ));
    }

    /**
     * Whether the post is a free preview is decided by columnService, not by this class.
     */
    private PaywallTargetPreviewVo.RelatedPostSummary toRelatedPostSummary(Post post) {
        return new PaywallTargetPreviewVo.RelatedPostSummary(
            post.getMetadata().getName(),
            firstNonBlank(post.getSpec().getTitle(), post.getMetadata().getName()),
            extractPostExcerpt(post),
            post.getStatusOrDefault().getPermalink(),
            post.getSpec().getCover(),
            post.getSpec().getPublishTime(),
            columnService.isFreePreviewChapter(post)
        );
    }

    /**
     * The status excerpt is preferred over the raw spec excerpt; both are tag-stripped. Example: a
     * 100-character excerpt becomes its first 92 characters, trimmed, plus "…".
     */
    private String extractPostExcerpt(Post post) {
        if (post == null) {
            return null;
        }

        String excerpt = firstNonBlank(
            normalizeText(post.getStatusOrDefault().getExcerpt()),
            post.getSpec() != null && post.getSpec().getExcerpt() != null
                ? normalizeText(post.getSpec().getExcerpt().getRaw())
                : null
        );
        if (!StringUtils.hasText(excerpt)) {
            return null;
        }
        if (excerpt.length() <= EXCERPT_LENGTH) {
            return excerpt;
        }
        // The trim after cutting can drop trailing spaces, so the result may be shorter than 92
        // characters before the ellipsis.
        return excerpt.substring(0, EXCERPT_LENGTH).trim() + "…";
    }

    /**
     * Tags become spaces before whitespace is collapsed, so "<p>Hi</p><p>there</p>" gives "Hi
     * there" and not "Hithere". Blank input gives null, so firstNonBlank moves on to its next
     * candidate.
     */
    private String normalizeText(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        return value.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Returns the first non-null argument, or null when all are null.
     */
    @SafeVarargs
    private final <T> T firstNonNull(T... values) {
        if (values == null) {
            return null;
        }
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Whitespace-only strings count as missing, so descriptions and titles fall back past them.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (StringUtils.hasText(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Example: null, 0 or -3 gives 4; 5 stays 5; 20 is capped to 8.
     */
    private int normalizeLimit(Integer limit) {
        if (limit == null || limit <= 0) {
            return DEFAULT_LIMIT;
        }
        return Math.min(limit, MAX_LIMIT);
    }

    /**
     * A blank value on either side never matches, so a null exclude name keeps every item.
     */
    private boolean matchesName(String left, String right) {
        return StringUtils.hasText(left)
            && StringUtils.hasText(right)
            && left.equals(right);
    }

    /**
     * The request is trimmed and its trailing slashes removed. It is then compared exactly
     * (case-sensitive) with the name, slug and display name, then with the full permalink, then
     * with the permalink's last segment. Example: "tech/" becomes "tech", and "/categories/tech/"
     * ends in "tech", so they match.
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
        if (normalizedRequested.equals(normalizedPermalink)) {
            return true;
        }

        int lastSlashIndex = normalizedPermalink.lastIndexOf('/');
        String pathTail = lastSlashIndex >= 0
            ? normalizedPermalink.substring(lastSlashIndex + 1)
            : normalizedPermalink;
        return normalizedRequested.equals(pathTail);
    }

    /**
     * Blank input becomes "". A value of only slashes also ends up as "".
     */
    private String trimTrailingSlash(String value) {
        if (!StringUtils.hasText(value)) {
            return "";
        }
        return value.replaceAll("/+$", "");
    }

    /**
     * type is "column" or "category". referenceName is the column or category to list from.
     * categoryName is the post category that produced this context.
     */
    private record ResolvedContext(String type,
                                   String referenceName,
                                   String categoryName,
                                   PaywallTargetPreviewVo.TargetSummary summary) {
    }
}
