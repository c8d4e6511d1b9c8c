/*
 * Serves three read-only user-center routes that return the signed-in author's profile, the
 * content bound to that profile, and the revenue records attributed to it. Every handler starts
 * with requireProfile, which checks the multi-author feature gate, then reads the user name from
 * the reactive security context, then loads the profile. A gate refusal or a missing login
 * surfaces as a ResponseStatusException, which errorResponse turns into a JSON error body. The two
 * list routes restrict their query to spec.authorProfileName equal to the profile's metadata name.
 * Each item on the returned page is then enriched by resolveTargetDisplay, which looks up the
 * bound column, question or post to get a display name and a preview path.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.pro.extension.AuthorProfile;
import com.dravelor.knowsphere.pro.extension.AuthorRevenueRecord;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.ContentAuthorBinding;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.query.AuthorRevenueQuery;
import com.dravelor.knowsphere.pro.query.ContentAuthorBindingQuery;
import com.dravelor.knowsphere.pro.service.AuthorProfileService;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 作者用户中心端端点
 */
@Component
@RequiredArgsConstructor
public class AuthorUcEndpoint implements CustomEndpoint {

    /**
     * Decides whether the "multi-author" feature is available; requireProfile consults it before
     * anything else.
     */
    private final FeatureGate featureGate;
    /**
     * Used both for the paged list queries and for the per-item fetches of columns, questions and
     * posts.
     */
    private final ReactiveExtensionClient client;
    /**
     * Maps the logged-in user name to that user's author profile.
     */
    private final AuthorProfileService authorProfileService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // All three routes share one documentation tag built from the group version, so they are
        // grouped together in the generated API docs.
        var tag = groupVersion() + "/KnowSphereAuthorUc";
        return SpringdocRouteBuilder.route()
            .GET("/author-profile/-/mine", this::getMyAuthorProfile,
                builder -> builder.operationId("GetMyAuthorProfile")
                    .description("获取当前用户的作者档案")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(AuthorProfileView.class)))
            .GET("/author-contents/-/mine", this::listMyAuthorContents,
                builder -> {
                    // The response schema is a ListResult wrapping AuthorContentItem, which
                    // matches what ListResultUtils.map produces in listMyAuthorContents.
                    builder.operationId("ListMyAuthorContents")
                        .description("获取当前用户绑定的作者内容")
                        .tag(tag)
                        .response(responseBuilder()
                            .implementation(ListResult.generateGenericClass(AuthorContentItem.class)));
                    // Lets the query class declare its own paging and filter parameters in the
                    // docs; the same class parses them at request time, so both stay in step.
                    ContentAuthorBindingQuery.buildParameters(builder);
                })
            .GET("/author-revenues/-/mine", this::listMyAuthorRevenues,
                builder -> {
                    builder.operationId("ListMyAuthorRevenues")
                        .description("获取当前用户的作者收益")
                        .tag(tag)
                        .response(responseBuilder()
                            .implementation(ListResult.generateGenericClass(AuthorRevenueItem.class)));
                    // Documents the revenue query parameters from the same class that reads them
                    // in listMyAuthorRevenues.
                    AuthorRevenueQuery.buildParameters(builder);
                })
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The "uc." group separates these routes from the public group used by
        // ColumnPublicEndpoint.
        return GroupVersion.parseAPIVersion("uc.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * Returns 200 with the profile view, or 204 when requireProfile completes without a profile; a
     * 403 or 401 from requireProfile becomes a JSON error.
     */
    private Mono<ServerResponse> getMyAuthorProfile(ServerRequest request) {
        return requireProfile()
            .map(AuthorProfileView::from)
            .flatMap(view -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(view))
            .switchIfEmpty(ServerResponse.noContent().build())
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    private Mono<ServerResponse> listMyAuthorContents(ServerRequest request) {
        // The query is parsed before the profile lookup, so paging and filter values come from the
        // request and only the author restriction is added afterwards.
        var query = new ContentAuthorBindingQuery(request.exchange());
        return requireProfile()
            .flatMap(profile -> {
                // The author filter is ANDed onto whatever filters the caller supplied, so a user
                // can narrow their own bindings but can never widen the result to other authors'
                // bindings.
                var options = ListOptions.builder(query.toListOptions())
                    .andQuery(Queries.equal("spec.authorProfileName", profile.getMetadata().getName()))
                    .build();
                // flatMapSequential resolves up to 8 items at a time but emits them in page order,
                // so the enriched list lines up with the original page before ListResultUtils.map
                // copies the page totals onto it.
                return client.listBy(ContentAuthorBinding.class, options, query.toPageRequest())
                    .flatMap(result -> Flux.fromIterable(result.getItems())
                        .flatMapSequential(this::toAuthorContentItem, 8, 1)
                        .collectList()
                        .flatMap(items -> ServerResponse.ok()
                            .contentType(MediaType.APPLICATION_JSON)
                            .bodyValue(ListResultUtils.map(result, items))));
            })
            .switchIfEmpty(emptyListResponse())
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * Mirrors listMyAuthorContents for revenue records: same author filter, same ordered
     * concurrent enrichment, and an empty ListResult when no profile is found.
     */
    private Mono<ServerResponse> listMyAuthorRevenues(ServerRequest request) {
        var query = new AuthorRevenueQuery(request.exchange());
        return requireProfile()
            .flatMap(profile -> {
                var options = ListOptions.builder(query.toListOptions())
                    .andQuery(Queries.equal("spec.authorProfileName", profile.getMetadata().getName()))
                    .build();
                return client.listBy(AuthorRevenueRecord.class, options, query.toPageRequest())
                    .flatMap(result -> Flux.fromIterable(result.getItems())
                        .flatMapSequential(this::toAuthorRevenueItem, 8, 1)
                        .collectList()
                        .flatMap(items -> ServerResponse.ok()
                            .contentType(MediaType.APPLICATION_JSON)
                            .bodyValue(ListResultUtils.map(result, items))));
            })
            .switchIfEmpty(emptyListResponse())
            .onErrorResume(ResponseStatusException.class, this::errorResponse);
    }

    /**
     * A binding without a spec still yields a row carrying its name and creation time, so one
     * malformed binding does not drop out of or break the page.
     */
    private Mono<AuthorContentItem> toAuthorContentItem(ContentAuthorBinding binding) {
        var spec = binding.getSpec();
        if (spec == null) {
            return Mono.just(new AuthorContentItem(
                binding.getMetadata() != null ? binding.getMetadata().getName() : null,
                null,
                null,
                null,
                null,
                null,
                binding.getMetadata() != null ? binding.getMetadata().getCreationTimestamp() : null));
        }
        // Only the display name and preview path come from the looked-up target; type, name and
        // role are copied from the binding itself.
        return resolveTargetDisplay(spec.getTargetType(), spec.getTargetName())
            .map(target -> new AuthorContentItem(
                binding.getMetadata() != null ? binding.getMetadata().getName() : null,
                spec.getTargetType(),
                spec.getTargetName(),
                target.displayName(),
                target.previewPath(),
                spec.getRole(),
                binding.getMetadata() != null ? binding.getMetadata().getCreationTimestamp() : null));
    }

    /**
     * The normal path takes createdAt from the spec, while the spec-less fallback uses the
     * metadata creation timestamp, the only time available there.
     */
    private Mono<AuthorRevenueItem> toAuthorRevenueItem(AuthorRevenueRecord record) {
        var spec = record.getSpec();
        if (spec == null) {
            return Mono.just(new AuthorRevenueItem(
                record.getMetadata() != null ? record.getMetadata().getName() : null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                record.getMetadata() != null ? record.getMetadata().getCreationTimestamp() : null));
        }
        // The record's own snapshot fields (role, author display name, settle amount) are passed
        // through as stored; only the target display is resolved live.
        return resolveTargetDisplay(spec.getTargetType(), spec.getTargetName())
            .map(target -> new AuthorRevenueItem(
                record.getMetadata() != null ? record.getMetadata().getName() : null,
                spec.getOrderName(),
                spec.getTargetType(),
                spec.getTargetName(),
                target.displayName(),
                target.previewPath(),
                spec.getSourceType(),
                spec.getPhase(),
                spec.getSnapshotRole(),
                spec.getSnapshotAuthorDisplayName(),
                spec.getSettleAmount(),
                spec.getCreatedAt()));
    }

    /**
     * Falls back to the raw target name whenever the target cannot be resolved. For example, type
     * "column" and name "c1" gives the column's displayName and "/columns/c1"; if c1 is missing it
     * gives "c1" and "/columns/c1".
     */
    private Mono<TargetDisplay> resolveTargetDisplay(String targetType, String targetName) {
        // Guards the switch below, because a switch on a null String throws a
        // NullPointerException.
        if (targetType == null || targetName == null) {
            return Mono.just(new TargetDisplay(targetName, null));
        }
        return switch (targetType) {
            // defaultIfEmpty keeps a usable link even when the column no longer exists, so the
            // list item is never dropped.
            case "column" -> client.fetch(Column.class, targetName)
                .map(column -> new TargetDisplay(
                    column.getSpec() != null ? column.getSpec().getDisplayName() : targetName,
                    "/columns/" + targetName))
                .defaultIfEmpty(new TargetDisplay(targetName, "/columns/" + targetName));
            // Questions link to the paid Q&A page, and their title is used as the display name.
            case "question" -> client.fetch(Question.class, targetName)
                .map(question -> new TargetDisplay(
                    question.getSpec() != null ? question.getSpec().getTitle() : targetName,
                    "/paid-qa-questions/" + targetName))
                .defaultIfEmpty(new TargetDisplay(targetName, "/paid-qa-questions/" + targetName));
            // Posts get a title but no preview path, so clients receive null for previewPath.
            case "post" -> client.fetch(Post.class, targetName)
                .map(post -> new TargetDisplay(
                    post.getSpec() != null ? post.getSpec().getTitle() : targetName,
                    null))
                .defaultIfEmpty(new TargetDisplay(targetName, null));
            // Unknown target types are echoed by name only, with no lookup and no path.
            default -> Mono.just(new TargetDisplay(targetName, null));
        };
    }

    /**
     * Errors with 403 when the feature is unavailable, using the gate's reason if it gives one,
     * and with 401 when no user is logged in; if the gate or the profile service emits nothing,
     * the result is empty.
     */
    private Mono<AuthorProfile> requireProfile() {
        return featureGate.getFeatureStatus("multi-author")
            .flatMap(result -> {
                if (!result.isAvailable()) {
                    return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN,
                        result.getReason() != null ? result.getReason() : "多作者功能不可用"));
                }

                // switchIfEmpty is placed before flatMap so that only a missing user name becomes
                // 401; an empty profile lookup stays empty and is handled by each caller.
                return getCurrentUsername()
                    .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
                    .flatMap(authorProfileService::getByUsername);
            });
    }

    /**
     * Returns empty, never an error, for unauthenticated requests; "anonymousUser" is the name
     * Spring Security gives anonymous authentication, so it is filtered out too.
     */
    private Mono<String> getCurrentUsername() {
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .filter(auth -> auth != null && auth.isAuthenticated())
            .map(Authentication::getName)
            .filter(name -> !"anonymousUser".equals(name));
    }

    /**
     * Used when there is no profile, so the list routes answer 200 with an empty ListResult
     * instead of 204.
     */
    private Mono<ServerResponse> emptyListResponse() {
        return ServerResponse.ok()
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(ListResult.emptyResult());
    }

    /**
     * Falls back to the exception message when no reason was given, so the error body always has
     * text.
     */
    private Mono<ServerResponse> errorResponse(ResponseStatusException e) {
        return ServerResponse.status(e.getStatusCode())
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(ApiErrorResponses.errorBody(e.getReason() != null ? e.getReason() : e.getMessage()));
    }

    /**
     * Public shape of the profile; every field is null-tolerant because from() checks metadata and
     * spec for null.
     */
    public record AuthorProfileView(
        String name,
        String displayName,
        String slug,
        String avatar,
        String bio,
        String title
    ) {
        static AuthorProfileView from(AuthorProfile profile) {
            var spec = profile.getSpec();
            return new AuthorProfileView(
                profile.getMetadata() != null ? profile.getMetadata().getName() : null,
                spec != null ? spec.getDisplayName() : null,
                spec != null ? spec.getSlug() : null,
                spec != null ? spec.getAvatar() : null,
                spec != null ? spec.getBio() : null,
                spec != null ? spec.getTitle() : null
            );
        }
    }

    /**
     * One row per content binding; fields other than bindingName and createdAt are null when the
     * binding has no spec.
     */
    public record AuthorContentItem(
        String bindingName,
        String targetType,
        String targetName,
        String targetDisplayName,
        String previewPath,
        String role,
        java.time.Instant createdAt
    ) {
    }

    /**
     * One row per revenue record; settleAmount keeps BigDecimal so amounts are not rounded through
     * a floating-point type.
     */
    public record AuthorRevenueItem(
        String recordName,
        String orderName,
        String targetType,
        String targetName,
        String targetDisplayName,
        String previewPath,
        String sourceType,
        String phase,
        String snapshotRole,
        String snapshotAuthorDisplayName,
        java.math.BigDecimal settleAmount,
        java.time.Instant createdAt
    ) {
    }

    /**
     * Internal pair produced by resolveTargetDisplay; previewPath is null for posts and for
     * unknown types.
     */
    private record TargetDisplay(String displayName, String previewPath) {
    }
}
