/*
 * Part of the Halo host stand-in: the theme's part. It renders a post (/archives/{slug}), a
 * single page (/{slug}), a category (/categories/{slug}) or a tag (/tags/{slug}) as a plain theme
 * would: the released content passes through every content handler, the head gets what every
 * TemplateHeadProcessor adds, and a post's or page's <halo:comment> is rendered by the enabled
 * CommentWidget. Content is read from the released Snapshot, as Halo keeps it.
 */
package halo.standin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.MediaType;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementModelProcessor;
import org.thymeleaf.processor.element.AbstractElementTagProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.processor.element.IElementTagStructureHandler;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.StringTemplateResolver;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.context.ContextView;

import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.core.extension.content.Tag;
import run.halo.app.theme.ReactivePostContentHandler;
import run.halo.app.theme.ReactiveSinglePageContentHandler;
import run.halo.app.theme.dialect.CommentWidget;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

final class ThemeRenderer {

    private static final String REACTOR_CONTEXT = "_reactorContext";
    /**
     * Every page kind shares this one inline template, unlike a Halo theme, which supplies its own
     * template files (such as post.html, page.html or category.html) and passes them far more
     * variables than the title, the content and the comment element.
     */
    private static final String TEMPLATE = """
        <!DOCTYPE html>
        <html>
        <head>
        <meta charset="utf-8">
        <title th:text="${title}"></title>
        </head>
        <body>
        <h1 th:text="${title}"></h1>
        <article th:utext="${content}"></article>
        %s
        </body>
        </html>
        """;

    private final HaloHost host;
    // Halo's themes are rendered with the Spring dialect (SpEL expressions).
    private final TemplateEngine engine = new org.thymeleaf.spring6.SpringTemplateEngine();

    ThemeRenderer(HaloHost host) {
        this.host = host;
        engine.setTemplateResolver(new StringTemplateResolver());
        engine.addDialect(new HostDialect());
    }

    RouterFunction<ServerResponse> routes() {
        // These prefixes are fixed here, while Halo builds its post, category and tag routes from
        // the route rules in its system settings, where /archives/{slug}, /categories and /tags
        // are only the defaults.
        return RouterFunctions.route()
            .GET("/archives/{slug}", this::post)
            .GET("/categories/{slug}", request -> taxonomy(request, Category.class,
                c -> c.getSpec().getSlug(), c -> c.getSpec().getDisplayName(), "category"))
            .GET("/tags/{slug}", request -> taxonomy(request, Tag.class,
                t -> t.getSpec().getSlug(), t -> t.getSpec().getDisplayName(), "tag"))
            .GET("/{slug}", this::page)
            .build();
    }

    private Mono<ServerResponse> post(ServerRequest request) {
        String slug = request.pathVariable("slug");
        // Any post with this slug is served, whatever its publish state, unlike Halo, which serves
        // only published posts on this route. The snapshot's contentPatch and rawPatch are also
        // used as the whole content, whereas Halo applies a release snapshot's patches to the
        // post's base snapshot, so the two agree only when the release snapshot is the base one.
        return host.client().list(Post.class, p -> slug.equals(p.getSpec().getSlug()), byName()).next()
            .flatMap(post -> released(post.getSpec().getReleaseSnapshot())
                .flatMap(snapshot -> through(beans(ReactivePostContentHandler.class),
                    ReactivePostContentHandler.PostContentContext.builder()
                        .post(post)
                        .content(snapshot.getSpec().getContentPatch())
                        .raw(snapshot.getSpec().getRawPatch())
                        .rawType(snapshot.getSpec().getRawType())
                        .build(),
                    ReactivePostContentHandler::handle))
                .flatMap(context -> render("post", post.getSpec().getTitle(), context.getContent(),
                    Map.of("post", post, "kind", "Post", "name", post.getMetadata().getName()))));
    }

    private Mono<ServerResponse> page(ServerRequest request) {
        String slug = request.pathVariable("slug");
        // As with posts, the page's publish state is not checked, and the release snapshot's
        // patches are used as the whole content instead of being applied to the base snapshot as
        // Halo does.
        return host.client().list(SinglePage.class, p -> slug.equals(p.getSpec().getSlug()), byName()).next()
            .flatMap(page -> released(page.getSpec().getReleaseSnapshot())
                .flatMap(snapshot -> through(beans(ReactiveSinglePageContentHandler.class),
                    ReactiveSinglePageContentHandler.SinglePageContentContext.builder()
                        .singlePage(page)
                        .content(snapshot.getSpec().getContentPatch())
                        .raw(snapshot.getSpec().getRawPatch())
                        .rawType(snapshot.getSpec().getRawType())
                        .build(),
                    ReactiveSinglePageContentHandler::handle))
                .flatMap(context -> render("page", page.getSpec().getTitle(), context.getContent(),
                    Map.of("singlePage", page, "kind", "SinglePage", "name", page.getMetadata().getName()))));
    }

    /** A category or tag page, given to the head processors as the `category` or `tag` variable. */
    private <E extends run.halo.app.extension.Extension> Mono<ServerResponse> taxonomy(ServerRequest request,
        Class<E> type, java.util.function.Function<E, String> slug, java.util.function.Function<E, String> title,
        String templateId) {
        String wanted = request.pathVariable("slug");
        // The category or tag page gets empty content and no list of its posts, unlike Halo, whose
        // category and tag templates also receive a paged list of the matching posts.
        return host.client().list(type, e -> wanted.equals(slug.apply(e)), byName()).next()
            .flatMap(e -> render(templateId, title.apply(e), "", Map.of(templateId, e)));
    }

    /** The content passes through every content handler in turn, as Halo chains them. */
    private static <H, C> Mono<C> through(List<H> handlers, C context,
        java.util.function.BiFunction<H, C, Mono<C>> handle) {
        Mono<C> result = Mono.just(context);
        for (H handler : handlers) {
            result = result.flatMap(current -> handle.apply(handler, current));
        }
        return result;
    }

    private Mono<Snapshot> released(String snapshotName) {
        return snapshotName == null ? Mono.empty() : host.client().fetch(Snapshot.class, snapshotName);
    }

    private Mono<ServerResponse> render(String templateId, String title, String content,
        Map<String, Object> variables) {
        return Mono.deferContextual(reactorContext -> Mono.fromCallable(() -> {
                var context = new Context();
                context.setVariables(variables);
                context.setVariable("_templateId", templateId);
                context.setVariable("title", title);
                context.setVariable("content", content);
                context.setVariable(REACTOR_CONTEXT, reactorContext);
                return engine.process(TEMPLATE.formatted(!variables.containsKey("kind") ? ""
                    : "<halo:comment group=\"content.halo.run\" kind=\"%s\" name=\"%s\"></halo:comment>".formatted(
                        HtmlUtils.htmlEscape(String.valueOf(variables.get("kind"))),
                        HtmlUtils.htmlEscape(String.valueOf(variables.get("name"))))), context);
            }).subscribeOn(Schedulers.boundedElastic()))
            .flatMap(html -> ServerResponse.ok().contentType(MediaType.TEXT_HTML).bodyValue(html));
    }

    private static <E extends run.halo.app.extension.Extension> java.util.Comparator<E> byName() {
        return java.util.Comparator.comparing(e -> e.getMetadata().getName());
    }

    private <T> List<T> beans(Class<T> type) {
        return List.copyOf(host.context().getBeansOfType(type).values());
    }

    private static ContextView reactorContext(ITemplateContext context) {
        return (ContextView) context.getVariable(REACTOR_CONTEXT);
    }

    private final class HostDialect extends AbstractProcessorDialect {
        HostDialect() {
            super("Halo", "halo", 1000);
        }

        @Override
        public Set<IProcessor> getProcessors(String dialectPrefix) {
            return Set.of(new HeadProcessor(), new CommentProcessor(dialectPrefix));
        }
    }

    /** Adds what every TemplateHeadProcessor contributes at the end of <head>. */
    private final class HeadProcessor extends AbstractElementModelProcessor {
        HeadProcessor() {
            super(TemplateMode.HTML, null, "head", false, null, false, 1000);
        }

        @Override
        protected void doProcess(ITemplateContext context, IModel model,
            IElementModelStructureHandler structureHandler) {
            // The changed model is processed again; the flag keeps the additions to one pass.
            if (context.containsVariable("_headProcessed")) {
                return;
            }
            structureHandler.setLocalVariable("_headProcessed", true);
            IModel additions = context.getModelFactory().createModel();
            for (TemplateHeadProcessor processor : beans(TemplateHeadProcessor.class)) {
                processor.process(context, additions, structureHandler)
                    .contextWrite(reactorContext(context))
                    .block();
            }
            model.insertModel(model.size() - 1, additions);
        }
    }

    /** Renders <halo:comment> through the enabled comment widget. */
    private final class CommentProcessor extends AbstractElementTagProcessor {
        CommentProcessor(String prefix) {
            super(TemplateMode.HTML, prefix, "comment", true, null, false, 1000);
        }

        @Override
        protected void doProcess(ITemplateContext context, IProcessableElementTag tag,
            IElementTagStructureHandler structureHandler) {
            List<CommentWidget> widgets = beans(CommentWidget.class);
            if (widgets.isEmpty()) {
                structureHandler.removeElement();
                return;
            }
            widgets.get(0).render(context, tag, structureHandler);
        }
    }
}
