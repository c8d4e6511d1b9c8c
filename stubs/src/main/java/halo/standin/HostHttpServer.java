/*
 * Part of the Halo host stand-in: the HTTP server on localhost. It routes each CustomEndpoint under
 * /apis/{group}/{version}, the generic CRUD of every registered scheme, Halo's public comment list
 * and post (with Halo's role template that opens them to every reader), the plugin's static
 * assets and the theme's routes; it puts the AdditionalWebFilters in front, stores the exchange
 * where Spring's ServerWebExchangeContextFilter stores it, signs users in through HTTP Basic and
 * authorises them by the role templates, as Halo's security chain does.
 */
package halo.standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.web.filter.reactive.ServerWebExchangeContextFilter;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import run.halo.app.core.extension.Role;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Comment;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Ref;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.router.SortableRequest;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.security.AdditionalWebFilter;

final class HostHttpServer {

    private static final String AGGREGATE_TO = "rbac.authorization.halo.run/aggregate-to-";
    private static final String COMMENTS = "/apis/api.halo.run/v1alpha1/comments";

    private final HaloHost host;
    private final HandlerStrategies strategies = HandlerStrategies.builder()
        .codecs(codecs -> {
            codecs.defaultCodecs().jackson2JsonEncoder(new Jackson2JsonEncoder(JsonUtils.DEFAULT_JSON_MAPPER));
            codecs.defaultCodecs().jackson2JsonDecoder(new Jackson2JsonDecoder(JsonUtils.DEFAULT_JSON_MAPPER));
        })
        .build();

    HostHttpServer(HaloHost host) {
        this.host = host;
    }

    DisposableServer start(int port) {
        var themeRenderer = new ThemeRenderer(host);
        host.blockingClient().create(commentRole());
        RouterFunction<ServerResponse> routes = RouterFunctions.route()
            .GET("/plugins/{name}/assets/**", this::asset)
            .GET(COMMENTS, this::listComments)
            .POST(COMMENTS, this::createComment)
            .build();
        for (CustomEndpoint endpoint : host.context().getBeansOfType(CustomEndpoint.class).values()) {
            routes = routes.and(RouterFunctions.nest(
                org.springframework.web.reactive.function.server.RequestPredicates.path(
                    "/apis/" + endpoint.groupVersion()), endpoint.endpoint()));
        }
        routes = routes.and(schemeCrud()).and(themeRenderer.routes());

        List<WebFilter> filters = new ArrayList<>();
        filters.add(new ServerWebExchangeContextFilter());
        filters.add(this::authenticate);
        filters.add(this::authorize);
        List<AdditionalWebFilter> additional = new ArrayList<>(
            host.context().getBeansOfType(AdditionalWebFilter.class).values());
        AnnotationAwareOrderComparator.sort(additional);
        filters.addAll(additional);

        var httpHandler = WebHttpHandlerBuilder
            .webHandler(RouterFunctions.toWebHandler(routes, strategies))
            .filters(list -> list.addAll(filters))
            .exceptionHandler(errorHandler())
            .codecConfigurer(strategiesConfigurer())
            .build();
        return HttpServer.create().host("localhost").port(port)
            .handle(new ReactorHttpHandlerAdapter(httpHandler))
            .bindNow();
    }

    private org.springframework.http.codec.ServerCodecConfigurer strategiesConfigurer() {
        var configurer = org.springframework.http.codec.ServerCodecConfigurer.create();
        configurer.defaultCodecs().jackson2JsonEncoder(new Jackson2JsonEncoder(JsonUtils.DEFAULT_JSON_MAPPER));
        configurer.defaultCodecs().jackson2JsonDecoder(new Jackson2JsonDecoder(JsonUtils.DEFAULT_JSON_MAPPER));
        return configurer;
    }

    private Mono<Void> authenticate(ServerWebExchange exchange, WebFilterChain chain) {
        Authentication authentication = BasicAuthContextRepository.authenticate(exchange);
        var mutated = exchange.mutate().principal(Mono.just(authentication)).build();
        return chain.filter(mutated)
            .contextWrite(ReactiveSecurityContextHolder.withSecurityContext(
                Mono.just(new SecurityContextImpl(authentication))));
    }

    /** Halo's RBAC for /apis: the super role may do anything, others what their roles allow. */
    private Mono<Void> authorize(ServerWebExchange exchange, WebFilterChain chain) {
        String path = exchange.getRequest().getPath().value();
        if (!path.startsWith("/apis/")) {
            return chain.filter(exchange);
        }
        return exchange.getPrincipal().cast(Authentication.class).flatMap(authentication -> {
            var authorities = authentication.getAuthorities().stream()
                .map(a -> a.getAuthority()).toList();
            if (authorities.contains(BasicAuthContextRepository.SUPER_ROLE)
                || permitted(authorities.contains(BasicAuthContextRepository.AUTHENTICATED_ROLE),
                exchange.getRequest().getMethod(), path)) {
                return chain.filter(exchange);
            }
            boolean anonymous = !authorities.contains(BasicAuthContextRepository.AUTHENTICATED_ROLE);
            return Mono.error(new ResponseStatusException(
                anonymous ? HttpStatus.UNAUTHORIZED : HttpStatus.FORBIDDEN));
        });
    }

    private boolean permitted(boolean authenticated, HttpMethod method, String path) {
        // /apis/{group}/{version}/{resource}[/{name}[/{subresource}]]
        String[] parts = path.substring("/apis/".length()).split("/");
        if (parts.length < 3) {
            return false;
        }
        String group = parts[0];
        String resource = parts.length > 4 ? parts[2] + "/" + parts[4] : parts[2];
        String verb = verb(method, parts.length > 3);
        // Only role templates labelled aggregate-to-anonymous, plus aggregate-to-authenticated for
        // a signed-in user, are consulted, whereas Halo resolves a user's own roles through their
        // role bindings. So a role bound to a particular user grants nothing here.
        List<Role> roles = host.blockingClient().list(Role.class, role -> {
            Map<String, String> labels = Optional.ofNullable(role.getMetadata().getLabels()).orElse(Map.of());
            return "true".equals(labels.get(AGGREGATE_TO + "anonymous"))
                || authenticated && "true".equals(labels.get(AGGREGATE_TO + "authenticated"));
        }, Comparator.comparing(role -> role.getMetadata().getName()));
        // Rules are matched on API group, resource and verb only, and resourceNames are never
        // checked. A rule on the bare resource also grants its subresources here, while in Halo a
        // rule naming only the resource does not cover "resource/subresource".
        return roles.stream()
            .flatMap(role -> Optional.ofNullable(role.getRules()).orElse(List.of()).stream())
            .anyMatch(rule -> matches(rule.getApiGroups(), group)
                && (matches(rule.getResources(), resource) || matches(rule.getResources(), parts[2]))
                && matches(rule.getVerbs(), verb));
    }

    private static boolean matches(String[] allowed, String value) {
        return allowed != null && Arrays.stream(allowed).anyMatch(a -> "*".equals(a) || a.equals(value));
    }

    private static String verb(HttpMethod method, boolean named) {
        if (HttpMethod.GET.equals(method)) {
            return named ? "get" : "list";
        }
        if (HttpMethod.POST.equals(method)) {
            return "create";
        }
        if (HttpMethod.PUT.equals(method)) {
            return "update";
        }
        if (HttpMethod.PATCH.equals(method)) {
            return "patch";
        }
        return HttpMethod.DELETE.equals(method) ? "delete" : method.name().toLowerCase();
    }

    private WebExceptionHandler errorHandler() {
        return (exchange, error) -> {
            HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
            String detail = error.getMessage();
            if (error instanceof ResponseStatusException rse) {
                status = HttpStatus.valueOf(rse.getStatusCode().value());
                detail = rse.getReason();
            } else if (error instanceof org.springframework.dao.OptimisticLockingFailureException
                || error instanceof org.springframework.dao.DuplicateKeyException) {
                status = HttpStatus.CONFLICT;
            } else if (error instanceof IllegalArgumentException) {
                status = HttpStatus.BAD_REQUEST;
            } else {
                System.err.println("Request " + exchange.getRequest().getPath() + " failed: " + error);
            }
            var response = exchange.getResponse();
            if (response.isCommitted()) {
                return Mono.error(error);
            }
            response.setStatusCode(status);
            response.getHeaders().setContentType(MediaType.APPLICATION_PROBLEM_JSON);
            byte[] body = JsonUtils.objectToJson(Map.of(
                "status", status.value(),
                "title", status.getReasonPhrase(),
                "detail", detail == null ? "" : detail)).getBytes(StandardCharsets.UTF_8);
            return response.writeWith(Mono.just(response.bufferFactory().wrap(body)));
        };
    }

    /** Halo serves a plugin's static/ and console/ resources under /plugins/{name}/assets/. */
    private Mono<ServerResponse> asset(ServerRequest request) {
        String name = request.pathVariable("name");
        String prefix = "/plugins/" + name + "/assets/";
        String resourcePath = request.path().substring(prefix.length());
        if (!name.equals(host.pluginContext().getName()) || resourcePath.contains("..")
            || !(resourcePath.startsWith("static/") || resourcePath.startsWith("console/"))) {
            return ServerResponse.notFound().build();
        }
        var resource = new ClassPathResource(resourcePath, getClass().getClassLoader());
        if (!resource.exists()) {
            return ServerResponse.notFound().build();
        }
        return ServerResponse.ok()
            .contentType(MediaTypeFactory.getMediaType(resource).orElse(MediaType.APPLICATION_OCTET_STREAM))
            .body(BodyInserters.fromResource(resource));
    }

    /** Halo's own role template that lets every reader list and post comments through its comment API. */
    private static Role commentRole() {
        var role = new Role();
        role.setMetadata(new Metadata());
        role.getMetadata().setName("role-template-anonymous-comment");
        role.getMetadata().setLabels(Map.of("halo.run/role-template", "true", AGGREGATE_TO + "anonymous", "true"));
        role.setRules(List.of(new Role.PolicyRule(new String[] {"api.halo.run"},
            new String[] {"comments", "comments/reply"}, null, null, new String[] {"create", "list"})));
        return role;
    }

    /** Halo's public comment list: a page of the subject's approved, visible comments, newest first. */
    private Mono<ServerResponse> listComments(ServerRequest request) {
        var subject = new Ref();
        subject.setGroup(request.queryParam("group").orElse(""));
        subject.setKind(request.queryParam("kind").orElse(""));
        subject.setName(request.queryParam("name").orElse(""));
        String subjectKey = Comment.toSubjectRefKey(subject);
        var comments = host.blockingClient().list(Comment.class,
            comment -> subjectKey.equals(Comment.toSubjectRefKey(comment.getSpec().getSubjectRef()))
                && Boolean.TRUE.equals(comment.getSpec().getApproved())
                && !Boolean.TRUE.equals(comment.getSpec().getHidden()),
            Comparator.comparing((Comment comment) -> comment.getMetadata().getCreationTimestamp()).reversed(),
            Integer.parseInt(request.queryParam("page").orElse("1")),
            Integer.parseInt(request.queryParam("size").orElse("10")));
        return ServerResponse.ok().bodyValue(comments);
    }

    /**
     * Halo's public comment post. The owner is the signed-in user, or for an anonymous reader the
     * given e-mail and name; the stand-in keeps no review setting, so the comment is approved at once.
     */
    private Mono<ServerResponse> createComment(ServerRequest request) {
        return Mono.zip(request.principal().cast(Authentication.class),
                request.bodyToMono(CommentRequest.class))
            .flatMap(tuple -> {
                var body = tuple.getT2();
                var owner = new Comment.CommentOwner();
                if (tuple.getT1() instanceof AnonymousAuthenticationToken) {
                    owner.setKind(Comment.CommentOwner.KIND_EMAIL);
                    owner.setName(body.owner().email());
                    owner.setDisplayName(body.owner().displayName());
                } else {
                    owner.setKind(User.KIND);
                    owner.setName(tuple.getT1().getName());
                }
                var spec = new Comment.CommentSpec();
                spec.setRaw(body.raw());
                spec.setContent(body.content());
                spec.setAllowNotification(body.allowNotification());
                spec.setSubjectRef(body.subjectRef());
                spec.setOwner(owner);
                spec.setCreationTime(Instant.now());
                spec.setApproved(true);
                spec.setApprovedTime(spec.getCreationTime());
                spec.setHidden(false);
                spec.setTop(false);
                spec.setPriority(0);
                var comment = new Comment();
                comment.setMetadata(new Metadata());
                comment.getMetadata().setGenerateName("comment-");
                comment.setSpec(spec);
                return host.client().create(comment);
            })
            .flatMap(comment -> ServerResponse.ok().bodyValue(comment));
    }

    /** Halo's comment request; an anonymous reader's owner carries the e-mail and name. */
    private record CommentRequest(String raw, String content, Boolean allowNotification, Ref subjectRef,
                                  CommentEmailOwner owner) {
    }

    private record CommentEmailOwner(String email, String displayName) {
    }

    /** The generic CRUD Halo offers for every registered scheme. */
    private RouterFunction<ServerResponse> schemeCrud() {
        return request -> {
            String[] parts = request.path().split("/");
            // "", "apis", group, version, plural[, name]
            if (parts.length < 5 || parts.length > 6 || !"apis".equals(parts[1])) {
                return Mono.empty();
            }
            Optional<Scheme> scheme = host.schemeManager().schemes().stream()
                .filter(s -> s.groupVersionKind().group().equals(parts[2])
                    && s.groupVersionKind().version().equals(parts[3])
                    && s.plural().equals(parts[4]))
                .findFirst();
            if (scheme.isEmpty()) {
                return Mono.empty();
            }
            String name = parts.length == 6 ? parts[5] : null;
            return Mono.just(r -> crud(r, scheme.get(), name));
        };
    }

    @SuppressWarnings("unchecked")
    private Mono<ServerResponse> crud(ServerRequest request, Scheme scheme, String name) {
        var client = host.client();
        Class<Extension> type = (Class<Extension>) scheme.type();
        HttpMethod method = request.method();
        if (HttpMethod.GET.equals(method) && name == null) {
            var query = new SortableRequest(request.exchange());
            ListOptions options = query.toListOptions();
            return client.listBy(type, options, query.toPageRequest())
                .flatMap(result -> ServerResponse.ok().bodyValue(result));
        }
        if (HttpMethod.GET.equals(method)) {
            return client.get(type, name).flatMap(e -> ServerResponse.ok().bodyValue(e));
        }
        if (HttpMethod.POST.equals(method) && name == null) {
            return request.bodyToMono(type).flatMap(client::create)
                .flatMap(e -> ServerResponse.ok().bodyValue(e));
        }
        if (HttpMethod.PUT.equals(method) && name != null) {
            return request.bodyToMono(type)
                .filter(e -> name.equals(e.getMetadata().getName()))
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "metadata.name must match the path")))
                .flatMap(client::update)
                .flatMap(e -> ServerResponse.ok().bodyValue(e));
        }
        if (HttpMethod.DELETE.equals(method) && name != null) {
            return client.get(type, name).flatMap(client::delete)
                .flatMap(e -> ServerResponse.ok().bodyValue(e));
        }
        return ServerResponse.status(HttpStatus.METHOD_NOT_ALLOWED).build();
    }
}
