/*
 * Serves a console HTTP API that links author profiles to content items of type column, question
 * or post, with routes to list, inspect, save and delete those links. Each handler first waits for
 * the multi-author feature gate, then calls the binding service or extension client, and finally
 * turns errors into JSON bodies. A ResponseStatusException keeps its own status, and an
 * IllegalArgumentException or IllegalStateException becomes 400. Detail and save both end in
 * buildBindingDetail, which combines target, effective and explicit bindings into one view.
 * Listing enriches each stored binding with target and author summaries and falls back to raw
 * names when a lookup finds nothing.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.service.FeatureGate;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.ContentAuthorBinding;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.query.ContentAuthorBindingQuery;
import com.dravelor.knowsphere.pro.service.AuthorProfileService;
import com.dravelor.knowsphere.pro.service.ContentAuthorBindingService;
import com.dravelor.knowsphere.pro.vo.AuthorBindingEditorVo;
import com.dravelor.knowsphere.pro.vo.AuthorBindingSaveRequest;
import com.dravelor.knowsphere.pro.vo.ContentAuthorBindingDetailVo;
import com.dravelor.knowsphere.pro.vo.ContentAuthorBindingVo;
import com.dravelor.knowsphere.pro.vo.EffectiveAuthorBinding;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 内容作者绑定控制台 API 端点。
 *
 * <p>提供内容作者绑定的查询、保存和删除功能。</p>
 */
@Component
@RequiredArgsConstructor
public class ContentAuthorBindingConsoleEndpoint implements CustomEndpoint {

    /**
     * All four collaborators are final and injected through the Lombok-generated constructor, and
     * none of them holds per-request state here.
     */
    private final ReactiveExtensionClient client;
    private final FeatureGate featureGate;
    private final AuthorProfileService authorProfileService;
    private final ContentAuthorBindingService contentAuthorBindingService;

    /**
     * Registers four routes under this endpoint's group version, each with springdoc metadata
     * sharing one tag. The detail route takes its target from query parameters, while save and
     * delete take it from path segments.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag combines the group version with a fixed suffix, so every operation below is
        // grouped under one heading in the generated docs.
        final var tag = groupVersion() + "/KnowSphereContentAuthorBindingConsole";
        return SpringdocRouteBuilder.route()
                .GET("/author-bindings", this::listBindings, builder -> {
                    // Paging, sorting and filter parameters for the list operation are declared by
                    // the query class itself, so its docs follow whatever that class parses.
                    builder.operationId("ListContentAuthorBindings")
                            .description("获取内容作者绑定列表")
                            .tag(tag)
                            .response(responseBuilder()
                                    .implementation(
                                            ListResult.generateGenericClass(ContentAuthorBindingVo.class)));
                    ContentAuthorBindingQuery.buildParameters(builder);
                })
                .GET("/author-bindings/-/detail", this::getBindingDetail, builder -> builder
                        .operationId("GetContentAuthorBindingDetail")
                        .description("获取指定内容的作者绑定详情")
                        .tag(tag)
                        .parameter(parameterBuilder().name("targetType").in(ParameterIn.QUERY).required(true))
                        .parameter(parameterBuilder().name("targetName").in(ParameterIn.QUERY).required(true))
                        .response(responseBuilder().implementation(ContentAuthorBindingDetailVo.class)))
                .PUT("/author-bindings/{targetType}/{targetName}", this::saveBindings, builder -> builder
                        .operationId("SaveContentAuthorBindings")
                        .description("保存指定内容的作者绑定")
                        .tag(tag)
                        .parameter(parameterBuilder().name("targetType").in(ParameterIn.PATH).required(true))
                        .parameter(parameterBuilder().name("targetName").in(ParameterIn.PATH).required(true))
                        .requestBody(requestBodyBuilder().implementation(AuthorBindingSaveRequest.class))
                        .response(responseBuilder().implementation(ContentAuthorBindingDetailVo.class)))
                .DELETE("/author-bindings/{targetType}/{targetName}", this::deleteBindings, builder -> builder
                        .operationId("DeleteContentAuthorBindings")
                        .description("删除指定内容的作者绑定")
                        .tag(tag)
                        .parameter(parameterBuilder().name("targetType").in(ParameterIn.PATH).required(true))
                        .parameter(parameterBuilder().name("targetName").in(ParameterIn.PATH).required(true)))
                .build();
    }

    /**
     * Fixed group and version for the console API; the route paths above are resolved relative to
     * it.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * Parses paging and filters from the exchange, reads one page of stored bindings, and replaces
     * each item with a view object while keeping the page's totals.
     */
    private Mono<ServerResponse> listBindings(ServerRequest request) {
        // The query is built before the feature gate is checked, so malformed parameters can throw
        // here rather than inside the reactive chain.
        final var query = new ContentAuthorBindingQuery(request.exchange());
        return ensureFeatureEnabled()
                .then(client.listBy(ContentAuthorBinding.class, query.toListOptions(), query.toPageRequest()))
                .flatMap(result -> Flux.fromIterable(result.getItems())
                        .flatMapSequential(this::toBindingVo, 8, 1)
                        .collectList()
                        .flatMap(items -> ServerResponse.ok()
                                .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
                                .bodyValue(ListResultUtils.map(result, items))))
                .onErrorResume(ResponseStatusException.class, this::errorResponse)
                .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
                .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * Missing query parameters become null here; resolveTargetSummary then rejects them with
     * IllegalArgumentException, which surfaces as a 400.
     */
    private Mono<ServerResponse> getBindingDetail(ServerRequest request) {
        final var targetType = request.queryParam("targetType").orElse(null);
        final var targetName = request.queryParam("targetName").orElse(null);

        // Mono.defer makes buildBindingDetail run only after the gate completes, so no target
        // lookup happens when the feature is unavailable.
        return ensureFeatureEnabled()
                .then(Mono.defer(() -> buildBindingDetail(targetType, targetName)))
                .flatMap(detail -> ServerResponse.ok()
                        .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
                        .bodyValue(detail))
                .onErrorResume(ResponseStatusException.class, this::errorResponse)
                .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
                .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * Saves the submitted author rows for one target and answers with the freshly rebuilt detail,
     * so the client receives the stored state instead of an echo of its request.
     */
    private Mono<ServerResponse> saveBindings(ServerRequest request) {
        final var targetType = request.pathVariable("targetType");
        final var targetName = request.pathVariable("targetName");

        // Order matters: the gate comes first, then the body is read, then the save runs, and only
        // after the save completes is the detail rebuilt.
        return ensureFeatureEnabled()
                .then(request.bodyToMono(AuthorBindingSaveRequest.class)
                        .switchIfEmpty(Mono.error(
                                new ResponseStatusException(HttpStatus.BAD_REQUEST, "请求体不能为空"))))
                .flatMap(body -> contentAuthorBindingService.saveBindings(
                        targetType,
                        targetName,
                        body.getItems()
                ))
                .then(Mono.defer(() -> buildBindingDetail(targetType, targetName)))
                .flatMap(detail -> ServerResponse.ok()
                        .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
                        .bodyValue(detail))
                .onErrorResume(ResponseStatusException.class, this::errorResponse)
                .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
                .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * Deletes all bindings of one target and replies 200 with an empty body; the delete call is
     * deferred so it is only made once the gate passes.
     */
    private Mono<ServerResponse> deleteBindings(ServerRequest request) {
        final var targetType = request.pathVariable("targetType");
        final var targetName = request.pathVariable("targetName");

        return ensureFeatureEnabled()
                .then(Mono.defer(() -> contentAuthorBindingService.deleteBindings(targetType, targetName)))
                .then(ServerResponse.ok().build())
                .onErrorResume(ResponseStatusException.class, this::errorResponse)
                .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
                .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * Converts a stored binding to its list view. A binding without a spec still yields a row
     * carrying only its name and creation time, so a page never drops items.
     */
    private Mono<ContentAuthorBindingVo> toBindingVo(ContentAuthorBinding binding) {
        final var spec = binding.getSpec();
        if (spec == null) {
            return Mono.just(new ContentAuthorBindingVo(
                    binding.getMetadata() != null ? binding.getMetadata().getName() : null,
                    null, null, null, null, null, null, null, null, null, null, null, null, null,
                    binding.getMetadata() != null
                            ? binding.getMetadata().getCreationTimestamp()
                            : null));
        }

        // Target lookup is non-strict, so a deleted target shows its raw name instead of failing.
        // An unsupported type or blank names still error, and that 400 fails the whole page.
        return Mono.zip(
                        resolveTargetSummary(spec.getTargetType(), spec.getTargetName(), false),
                        resolveAuthorSummary(spec.getAuthorProfileName())
                )
                .map(tuple -> {
                    final var targetSummary = tuple.getT1();
                    final var authorSummary = tuple.getT2();
                    return new ContentAuthorBindingVo(
                            binding.getMetadata() != null ? binding.getMetadata().getName() : null,
                            spec.getTargetType(),
                            spec.getTargetName(),
                            targetSummary.displayName(),
                            targetSummary.previewPath(),
                            spec.getAuthorProfileName(),
                            authorSummary.displayName(),
                            authorSummary.authorType(),
                            authorSummary.username(),
                            spec.getRole(),
                            spec.getDisplayOrder(),
                            spec.getParticipatesInRevenue(),
                            spec.getRevenueRatio(),
                            spec.getRemark(),
                            binding.getMetadata() != null
                                    ? binding.getMetadata().getCreationTimestamp()
                                    : null);
                });
    }

    /**
     * Builds the editor view for one target. The lookup is strict, so an unknown target gives 404.
     * Effective bindings are passed through as given, while editor rows come from explicit
     * bindings when any exist.
     */
    private Mono<ContentAuthorBindingDetailVo> buildBindingDetail(String targetType, String targetName) {
        return Mono.zip(
                        resolveTargetSummary(targetType, targetName, true),
                        contentAuthorBindingService.listEffectiveBindings(targetType, targetName),
                        contentAuthorBindingService.listBindings(targetType, targetName).collectList()
                )
                .flatMap(tuple -> {
                    final var targetSummary = tuple.getT1();
                    final var effectiveBindings = tuple.getT2();
                    // Example: a post with no stored bindings but two effective ones yields two
                    // fallback editor rows; once a binding is saved, rows come only from stored
                    // bindings.
                    final var explicitBindings = tuple.getT3();
                    // 没有显式绑定时，编辑项从生效的绑定推导
                    final Mono<List<AuthorBindingEditorVo>> editorItemsMono = explicitBindings.isEmpty()
                            ? Flux.fromIterable(effectiveBindings)
                            .concatMap(this::toFallbackEditorItem)
                            .collectList()
                            : Flux.fromIterable(explicitBindings)
                            .concatMap(this::toExplicitEditorItem)
                            .collectList();
                    return editorItemsMono.map(editorItems -> new ContentAuthorBindingDetailVo(
                            targetType,
                            targetName,
                            targetSummary.displayName(),
                            targetSummary.previewPath(),
                            effectiveBindings,
                            editorItems));
                });
    }

    /**
     * Builds one editor row from a stored binding, taking the display name, author type and
     * username from the author profile when it exists.
     */
    private Mono<AuthorBindingEditorVo> toExplicitEditorItem(ContentAuthorBinding binding) {
        final var spec = binding.getSpec();
        // A binding without a spec produces an all-null row whose final flag is true, the same
        // flag used below when the profile is missing.
        if (spec == null) {
            return Mono.just(new AuthorBindingEditorVo(
                    null, null, null, null, null, null, null, null, null, false, true));
        }

        return authorProfileService.get(spec.getAuthorProfileName())
                .map(profile -> new AuthorBindingEditorVo(
                        spec.getAuthorProfileName(),
                        profile.getSpec() != null
                                && StringUtils.hasText(profile.getSpec().getDisplayName())
                                ? profile.getSpec().getDisplayName()
                                : spec.getAuthorProfileName(),
                        profile.getSpec() != null ? profile.getSpec().getAuthorType() : null,
                        profile.getSpec() != null ? profile.getSpec().getUsername() : null,
                        spec.getRole(),
                        spec.getDisplayOrder(),
                        spec.getParticipatesInRevenue(),
                        spec.getRevenueRatio(),
                        spec.getRemark(),
                        false,
                        false))
                .switchIfEmpty(Mono.just(new AuthorBindingEditorVo(
                        spec.getAuthorProfileName(),
                        spec.getAuthorProfileName(),
                        null,
                        null,
                        spec.getRole(),
                        spec.getDisplayOrder(),
                        spec.getParticipatesInRevenue(),
                        spec.getRevenueRatio(),
                        spec.getRemark(),
                        false,
                        true)));
    }

    /**
     * Turns an effective binding into an editor row when nothing is stored. Real bindings keep
     * their profile name; virtual ones may need a profile looked up by username.
     */
    private Mono<AuthorBindingEditorVo> toFallbackEditorItem(EffectiveAuthorBinding binding) {
        if (binding == null) {
            return Mono.just(new AuthorBindingEditorVo(
                    null, null, null, null, null, null, null, null, null, false, true));
        }
        // A binding that is not virtual already references a profile, so its name is reused
        // directly with the final flag false.
        if (!binding.virtualBinding()) {
            return Mono.just(AuthorBindingEditorVo.from(binding, binding.authorProfileName(), false));
        }

        // A virtual internal author with a username is matched to a profile by username. When none
        // exists, the row gets a null profile name and the final flag set to true.
        if ("internal".equals(binding.authorType()) && StringUtils.hasText(binding.username())) {
            return authorProfileService.getByUsername(binding.username())
                    .map(profile -> AuthorBindingEditorVo.from(
                            binding,
                            profile.getMetadata().getName(),
                            false
                    ))
                    .switchIfEmpty(Mono.just(AuthorBindingEditorVo.from(binding, null, true)));
        }

        // Virtual bindings that are external or have no username keep whatever profile name they
        // carry.
        return Mono.just(AuthorBindingEditorVo.from(binding, binding.authorProfileName(), false));
    }

    /**
     * Resolves a display name for a target, preferring the column display name or the question or
     * post title and falling back to targetName. The preview path is always null here. The strict
     * flag chooses between 404 and fallback when the target is missing.
     */
    private Mono<TargetSummary> resolveTargetSummary(
        String targetType,
        String targetName,
        boolean strict
    ) {
        // Blank type or name fails before any fetch; the handlers map the IllegalArgumentException
        // to 400.
        if (!StringUtils.hasText(targetType) || !StringUtils.hasText(targetName)) {
            return Mono.error(new IllegalArgumentException("目标内容类型和名称不能为空"));
        }

        // Only the three literal types are accepted and matching is case-sensitive, so "Post"
        // reaches the default branch and fails as unsupported.
        return switch (targetType) {
            case "column" -> client.fetch(Column.class, targetName)
                    .map(column -> new TargetSummary(
                            column.getSpec() != null && StringUtils.hasText(column.getSpec().getDisplayName())
                                    ? column.getSpec().getDisplayName()
                                    : targetName,
                            null)
                    )
                    .switchIfEmpty(targetNotFound("专栏不存在: " + targetName, strict, targetName));
            case "question" -> client.fetch(Question.class, targetName)
                    .map(question -> new TargetSummary(
                            question.getSpec() != null && StringUtils.hasText(question.getSpec().getTitle())
                                    ? question.getSpec().getTitle()
                                    : targetName,
                            null)
                    )
                    .switchIfEmpty(targetNotFound("问答不存在: " + targetName, strict, targetName));
            case "post" -> client.fetch(Post.class, targetName)
                    .map(post -> new TargetSummary(
                            post.getSpec() != null && StringUtils.hasText(post.getSpec().getTitle())
                                    ? post.getSpec().getTitle()
                                    : targetName,
                            null)
                    )
                    .switchIfEmpty(targetNotFound("文章不存在: " + targetName, strict, targetName));
            default -> Mono.error(new IllegalArgumentException("不支持的内容类型: " + targetType));
        };
    }

    /**
     * Chooses what a missing target means: strict callers (detail, save) get a 404 with the given
     * message, while non-strict callers (list) get a summary showing the raw name.
     */
    private Mono<TargetSummary> targetNotFound(
        String message,
        boolean strict,
        String fallbackDisplayName
    ) {
        if (strict) {
            return Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, message));
        }
        return Mono.just(new TargetSummary(fallbackDisplayName, null));
    }

    /**
     * Resolves author display data for a list row. A blank profile name gives an all-null summary,
     * and a missing profile gives its name with null type and username, so the zip in toBindingVo
     * always receives a value.
     */
    private Mono<AuthorSummary> resolveAuthorSummary(String authorProfileName) {
        if (!StringUtils.hasText(authorProfileName)) {
            return Mono.just(new AuthorSummary(null, null, null));
        }

        return authorProfileService.get(authorProfileName)
                .map(profile -> new AuthorSummary(
                        profile.getSpec() != null && StringUtils.hasText(profile.getSpec().getDisplayName())
                                ? profile.getSpec().getDisplayName()
                                : authorProfileName,
                        profile.getSpec() != null ? profile.getSpec().getAuthorType() : null,
                        profile.getSpec() != null ? profile.getSpec().getUsername() : null
                ))
                .switchIfEmpty(Mono.just(new AuthorSummary(authorProfileName, null, null)));
    }

    /**
     * Completes empty when the multi-author feature is available and fails with 403 otherwise. The
     * gate's own reason is used when present, otherwise a default message.
     */
    private Mono<Void> ensureFeatureEnabled() {
        return featureGate.getFeatureStatus("multi-author")
                .flatMap(result -> {
                    if (result.isAvailable()) {
                        return Mono.empty();
                    }
                    final var reason = result.getReason() != null
                            ? result.getReason()
                            : "多作者功能不可用";
                    return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, reason));
                });
    }

    /**
     * Keeps the exception's status and prefers its reason; getMessage is only a fallback when no
     * reason was set.
     */
    private Mono<ServerResponse> errorResponse(ResponseStatusException e) {
        return ServerResponse.status(e.getStatusCode())
                .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
                .bodyValue(ApiErrorResponses.errorBody(e.getReason() != null ? e.getReason() : e.getMessage()));
    }

    /**
     * Shared by both IllegalArgumentException and IllegalStateException; a null message is
     * replaced by a generic failure text.
     */
    private Mono<ServerResponse> badRequestResponse(RuntimeException e) {
        return ServerResponse.badRequest()
                .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
                .bodyValue(ApiErrorResponses.errorBody(e.getMessage() != null ? e.getMessage() : "请求失败"));
    }

    /**
     * Target data shared by the list and detail views; previewPath is never filled in within this
     * class.
     */
    private record TargetSummary(String displayName, String previewPath) {
    }

    /**
     * Author data for a list row; every field may be null when the profile name is blank or the
     * profile is missing.
     */
    private record AuthorSummary(String displayName, String authorType, String username) {
    }
}
