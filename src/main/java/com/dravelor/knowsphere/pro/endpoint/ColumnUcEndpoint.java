/*
 * Serves the signed-in reader's column routes: columns the user holds a column-type access grant
 * for, reading progress for one column (read and write), and drip-unlock status for one column.
 * Every handler runs the same chain: feature gate(s), then the current username from the reactive
 * security context, with an empty result turned into 401, then service or client queries, then
 * mapping into the nested response records. ResponseStatusException is caught at the end of each
 * chain and becomes its status plus an error body. The purchased list needs only column-basic,
 * while the progress and drip routes also need column-advanced.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.UserDripState;
import com.dravelor.knowsphere.pro.extension.UserProgress;
import com.dravelor.knowsphere.pro.service.AuthorFacadeService;
import com.dravelor.knowsphere.pro.service.ColumnProgressPolicy;
import com.dravelor.knowsphere.pro.service.ColumnService;
import com.dravelor.knowsphere.pro.vo.AuthorDisplayVo;
import com.dravelor.knowsphere.pro.vo.UserDripStatusVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 用户侧（uc.api）专栏 API 端点
 * <p>
 * 面向 C 端用户，查询已购专栏列表、学习进度等
 * <p>
 * API 路径：uc.api.knowsphere.dravelor.com/v1alpha1/columns/*
 *
 */
@Component
@RequiredArgsConstructor
public class ColumnUcEndpoint implements CustomEndpoint {

    private final ColumnService columnService;
    private final AccessService accessService;
    private final EditionConfig editionConfig;
    /**
     * Used only by listPurchasedColumns, to list UserAccess grants directly by field query instead
     * of going through AccessService.
     */
    private final ReactiveExtensionClient client;
    private final AuthorFacadeService authorFacadeService;
    /**
     * Consulted before every progress write; its Violation reasons are turned into HTTP statuses
     * by progressViolationStatus.
     */
    private final ColumnProgressPolicy columnProgressPolicy;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // tag: {groupVersion}/KnowSphere{ApiType}（如 uc.api.knowsphere.dravelor.com/v1alpha1/KnowSphereColumnUc）
        var tag = groupVersion() + "/KnowSphereColumnUc";

        // Each route also carries OpenAPI metadata. The response implementation classes name the
        // nested records below, so renaming or reshaping a record changes the published schema
        // too.
        return SpringdocRouteBuilder.route()
                .GET("/columns/-/purchased", this::listPurchasedColumns, builder -> builder
                        .operationId("ListPurchasedColumns")
                        .description("获取用户已购专栏列表")
                        .tag(tag)
                        .response(responseBuilder()
                                .implementation(PurchasedColumnListResponse.class)))
                .GET("/columns/{name}/progress", this::getProgress, builder -> builder
                        .operationId("GetColumnProgress")
                        .description("获取用户对指定专栏的学习进度")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true)
                                .description("专栏名称"))
                        .response(responseBuilder()
                                .implementation(UserProgressVo.class)))
                .PUT("/columns/{name}/progress", this::updateProgress, builder -> builder
                        .operationId("UpdateColumnProgress")
                        .description("更新用户学习进度")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true)
                                .description("专栏名称"))
                        .requestBody(requestBodyBuilder()
                                .implementation(UpdateProgressRequest.class))
                        .response(responseBuilder()
                                .implementation(UserProgressVo.class)))
                .GET("/columns/{name}/drip-status", this::getDripStatus, builder -> builder
                        .operationId("GetColumnDripStatus")
                        .description("获取用户在指定专栏的滴灌解锁状态")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true)
                                .description("专栏名称"))
                        .response(responseBuilder()
                                .implementation(UserDripStatusVo.class)))
                .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The route prefix and the tag built in endpoint() both come from this value, so changing
        // it moves every route and its documentation group.
        return GroupVersion.parseAPIVersion("uc.api.knowsphere.dravelor.com/v1alpha1");
    }

    // ==================== Feature Gates ====================

    private Mono<Void> checkFeatureGate() {
        // Returns an error Mono instead of throwing, so callers can chain it with then(). The
        // handler's onErrorResume then turns it into a 403 response with this reason as the body.
        if (!editionConfig.hasFeature("column-basic")) {
            return Mono.error(new ResponseStatusException(
                HttpStatus.FORBIDDEN,
                "专栏功能需要启用 column-basic 功能"
            ));
        }
        return Mono.empty();
    }

    /**
     * Handlers chain this after checkFeatureGate, and then() subscribes them in order. A
     * deployment lacking column-basic therefore gets the basic-feature message, and this gate is
     * never evaluated.
     */
    private Mono<Void> checkAdvancedFeatureGate() {
        if (!editionConfig.hasFeature("column-advanced")) {
            return Mono.error(new ResponseStatusException(
                HttpStatus.FORBIDDEN,
                "此功能需要升级到 Pro 版本"
            ));
        }
        return Mono.empty();
    }

    /**
     * 获取当前登录用户名
     */
    private Mono<String> getCurrentUsername() {
        // Completes empty, not with an error, when there is no security context, no
        // authentication, an unauthenticated one, or Spring Security's default anonymous principal
        // name. Callers rely on that emptiness to produce their 401.
        return ReactiveSecurityContextHolder.getContext()
                .map(SecurityContext::getAuthentication)
                .filter(auth -> auth != null && auth.isAuthenticated())
                .map(auth -> auth.getName())
                .filter(name -> !"anonymousUser".equals(name));
    }

    // ==================== API Implementation ====================

    /**
     * 获取用户已购专栏列表
     */
    private Mono<ServerResponse> listPurchasedColumns(ServerRequest request) {
        // The switchIfEmpty sits after the username step, so a gate error passes through it
        // unchanged. Only a missing username becomes the 401.
        return checkFeatureGate()
                .then(getCurrentUsername())
                .switchIfEmpty(Mono.error(new ResponseStatusException(
                        HttpStatus.UNAUTHORIZED, "请先登录")))
                .flatMap(username ->
                        // 查询用户的所有 column 类型授权
                        client.listAll(UserAccess.class, ListOptions.builder()
                                        .fieldQuery(Queries.and(
                                                Queries.equal("spec.username", username),
                                                Queries.equal("spec.targetType", "column")))
                                        .build(), Sort.unsorted())
                                .flatMap(access -> {
                                    // 获取每个授权对应的专栏信息
                                    var columnName = access.getSpec().getTargetName();
                                    // If getColumn completes empty for a grant, that grant yields
                                    // no item. Because flatMap may interleave the inner results,
                                    // item order need not follow grant order. Nothing
                                    // de-duplicates by column name, so each grant produces its own
                                    // entry.
                                    return columnService.getColumn(columnName)
                                            .flatMap(column -> enrichColumnWithProgress(column, username));
                                })
                                .collectList()
                                .map(columns -> new PurchasedColumnListResponse(
                                        columns,
                                        columns.size()
                                ))
                )
                .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result))
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode()).bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * 获取用户对指定专栏的学习进度
     */
    private Mono<ServerResponse> getProgress(ServerRequest request) {
        var columnName = request.pathVariable("name");

        // The gate order is basic, then advanced, then login. A reader who is not signed in on a
        // deployment without column-advanced gets 403, not 401.
        return checkFeatureGate()
                .then(checkAdvancedFeatureGate())
                .then(getCurrentUsername())
                .switchIfEmpty(Mono.error(new ResponseStatusException(
                        HttpStatus.UNAUTHORIZED, "请先登录")))
                .flatMap(username ->
                        columnService.getUserProgress(username, columnName)
                                .map(this::toUserProgressVo)
                                .switchIfEmpty(Mono.defer(() ->
                                        // 如果没有进度记录，返回默认值
                                        columnService.getColumn(columnName)
                                                .flatMap(column ->
                                                        columnService.listChapters(columnName).count()
                                                                .map(totalCount -> new UserProgressVo(
                                                                        columnName,
                                                                        null,
                                                                        null,
                                                                        0,
                                                                        totalCount.intValue(),
                                                                        0,
                                                                        List.of()
                                                                ))
                                                )
                                ))
                )
                .flatMap(progress -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(progress))
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode()).bodyValue(ApiErrorResponses.errorBody(e.getReason())))
                .onErrorResume(IllegalArgumentException.class, e ->
                        ServerResponse.notFound().build());
    }

    /**
     * 更新用户学习进度
     * <p>
     * 请求体：{ "postName": "文章名称" }
     */
    private Mono<ServerResponse> updateProgress(ServerRequest request) {
        // The path variable is read before the gates run, but it is only used once the login check
        // has passed.
        var columnName = request.pathVariable("name");

        return checkFeatureGate()
                .then(checkAdvancedFeatureGate())
                .then(getCurrentUsername())
                .switchIfEmpty(Mono.error(new ResponseStatusException(
                        HttpStatus.UNAUTHORIZED, "请先登录")))
                .flatMap(username ->
                        request.bodyToMono(UpdateProgressRequest.class)
                                .flatMap(body -> {
                                    // Rejects a missing, empty or whitespace-only postName with
                                    // 400 before any policy or service call.
                                    if (body.postName() == null || body.postName().isBlank()) {
                                        return Mono.error(new ResponseStatusException(
                                            HttpStatus.BAD_REQUEST, "postName 不能为空"
                                        ));
                                    }
                                    // Trimming means a body of " intro " is checked and stored as
                                    // "intro".
                                    var postName = body.postName().trim();
                                    // The update Mono is subscribed only after
                                    // requireReadableChapter completes without error. A Violation
                                    // raised by the policy skips the write entirely.
                                    return columnProgressPolicy.requireReadableChapter(username, columnName, postName)
                                            .then(columnService.updateProgress(username, columnName, postName));
                                })
                )
                .map(this::toUserProgressVo)
                .flatMap(progress -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(progress))
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode()).bodyValue(ApiErrorResponses.errorBody(e.getReason())))
                .onErrorResume(ColumnProgressPolicy.Violation.class, e ->
                        ServerResponse.status(progressViolationStatus(e.getReason()))
                                .bodyValue(ApiErrorResponses.errorBody(e.getMessage())))
                .onErrorResume(IllegalArgumentException.class, e ->
                        ServerResponse.badRequest().bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * Access problems (ACCESS_REQUIRED, CHAPTER_LOCKED) map to 403 and bad chapter references
     * (CHAPTER_NOT_FOUND, CHAPTER_UNAVAILABLE) map to 400. As a switch expression with no default,
     * it must cover every Reason constant, so adding a constant stops this from compiling until it
     * is mapped here.
     */
    private HttpStatus progressViolationStatus(
            ColumnProgressPolicy.Reason reason
    ) {
        return switch (reason) {
            case ACCESS_REQUIRED, CHAPTER_LOCKED -> HttpStatus.FORBIDDEN;
            case CHAPTER_NOT_FOUND, CHAPTER_UNAVAILABLE -> HttpStatus.BAD_REQUEST;
        };
    }

    /**
     * 获取用户在指定专栏的滴灌解锁状态
     * <p>
     * GET /columns/{name}/drip-status
     */
    private Mono<ServerResponse> getDripStatus(ServerRequest request) {
        var columnName = request.pathVariable("name");

        return checkFeatureGate()
                .then(checkAdvancedFeatureGate())
                .then(getCurrentUsername())
                .switchIfEmpty(Mono.error(new ResponseStatusException(
                        HttpStatus.UNAUTHORIZED, "请先登录")))
                .flatMap(username ->
                        accessService.hasAccess(username, "column", columnName)
                                .flatMap(hasAccess -> {
                                    // Ownership is checked explicitly here through AccessService,
                                    // and a reader without access gets 403 before any drip data is
                                    // loaded.
                                    if (!hasAccess) {
                                        return Mono.error(new ResponseStatusException(
                                                HttpStatus.FORBIDDEN, "您尚未购买该专栏"));
                                    }
                                    var stateMono = columnService.getUserDripState(username, columnName);
                                    // Keeps only chapters that are published or pending unlock.
                                    // Boolean.TRUE.equals treats a null flag as false, so a
                                    // chapter with both flags null is dropped.
                                    var chaptersMono = columnService.listChaptersWithDrip(columnName, username)
                                            .filter(ch -> Boolean.TRUE.equals(ch.published())
                                                    || Boolean.TRUE.equals(ch.isPendingUnlock()))
                                            .collectList();
                                    // zip emits only if both sources emit. collectList always
                                    // yields a list, possibly empty, and defaultIfEmpty gives the
                                    // state side a placeholder, so a reader with no stored drip
                                    // state still gets a response.
                                    return Mono.zip(
                                            stateMono.defaultIfEmpty(emptyDripState()),
                                            chaptersMono
                                    ).map(tuple -> {
                                        var state = tuple.getT1();
                                        var chapters = tuple.getT2();
                                        // Subscription anchor and next unlock time are reported
                                        // only when the state has a spec with a username;
                                        // otherwise both are null.
                                        var hasState = state.getSpec() != null
                                                && state.getSpec().getUsername() != null;
                                        var chapterItems = chapters.stream()
                                                .map(ch -> new UserDripStatusVo.ChapterDripItem(
                                                        ch.name(),
                                                        ch.title(),
                                                        ch.dripStatus(),
                                                        ch.unlockTime()
                                                ))
                                                .toList();
                                        // Counts only chapters whose dripStatus is exactly
                                        // "unlocked", while the total is the filtered chapter
                                        // count. For example, five kept chapters with three
                                        // unlocked and two pending give unlockedCount 3 of 5.
                                        var unlockedCount = (int) chapters.stream()
                                                .filter(ch -> "unlocked".equals(ch.dripStatus()))
                                                .count();
                                        return new UserDripStatusVo(
                                                hasState ? state.getSpec().getSubscriptionAnchor() : null,
                                                unlockedCount,
                                                chapters.size(),
                                                hasState ? state.getSpec().getNextUnlockTime() : null,
                                                chapterItems
                                        );
                                    });
                                })
                )
                .flatMap(vo -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(vo))
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode())
                                .bodyValue(ApiErrorResponses.errorBody(e.getReason() != null ? e.getReason() : "Unknown error")));
    }

    /**
     * Placeholder supplied to defaultIfEmpty so the zip in getDripStatus always has a state value.
     */
    private UserDripState emptyDripState() {
        return new UserDripState();
    }

    // ==================== Helper Methods ====================

    /**
     * 将专栏转换为已购专栏 VO（包含学习进度）
     */
    private Mono<PurchasedColumnVo> enrichColumnWithProgress(Column column, String username) {
        var columnName = column.getMetadata().getName();

        // An empty author result becomes an empty list so the progress step still runs. A missing
        // progress record yields the VO built with null progress.
        return authorFacadeService.listAuthors(column)
                .defaultIfEmpty(List.of())
                .flatMap(authors ->
                        columnService.getUserProgress(username, columnName)
                                .map(progress -> toPurchasedColumnVo(column, progress, authors))
                                .defaultIfEmpty(toPurchasedColumnVo(column, null, authors))
                );
    }

    private PurchasedColumnVo toPurchasedColumnVo(Column column, UserProgress progress, List<AuthorDisplayVo> authors) {
        var spec = column.getSpec();
        var status = column.getStatusOrDefault();

        int progressPercent = 0;
        int completedCount = 0;
        // Without a progress record, totalCount falls back to the column's article count, or 0
        // when that is null. For example, articleCount 8 and no record give progress 0, completed
        // 0, total 8.
        int totalCount = status.getArticleCount() != null ? status.getArticleCount() : 0;
        String lastReadPostName = null;
        Instant lastReadAt = null;

        // Once a record exists, its own counts replace the article-count fallback, so totalCount
        // can differ from the articleCount field sent next to it.
        if (progress != null) {
            progressPercent = progress.calculateProgressPercent();
            completedCount = progress.getCompletedCountOrDefault();
            totalCount = progress.getTotalCountOrDefault();
            lastReadPostName = progress.getSpec().getLastReadPostName();
            lastReadAt = progress.getSpec().getLastReadAt();
        }

        // Arguments are positional. articleCount is passed as stored and may be null, whereas
        // totalCount is always set.
        return new PurchasedColumnVo(
                column.getMetadata().getName(),
                spec.getDisplayName(),
                spec.getDescription(),
                spec.getCover(),
                spec.getCategoryName(),
                spec.getAuthorUsername(),
                authors != null ? authors : List.of(),
                spec.getPrice(),
                spec.getOriginalPrice(),
                status.getArticleCount(),
                progressPercent,
                completedCount,
                totalCount,
                lastReadPostName,
                lastReadAt
        );
    }

    /**
     * Arguments match the UserProgressVo components by position. completedCount, totalCount and
     * progressPercent are all Integer, so swapping two of them would still compile.
     */
    private UserProgressVo toUserProgressVo(UserProgress progress) {
        var spec = progress.getSpec();
        return new UserProgressVo(
                spec.getColumnName(),
                spec.getLastReadPostName(),
                spec.getLastReadAt(),
                progress.getCompletedCountOrDefault(),
                progress.getTotalCountOrDefault(),
                progress.calculateProgressPercent(),
                progress.getReadPostNamesOrDefault()
        );
    }

    // ==================== Response Records ====================

    /**
     * 已购专栏列表响应
     */
    public record PurchasedColumnListResponse(
            List<PurchasedColumnVo> items,
            Integer total
    ) {}

    /**
     * 已购专栏 VO（包含用户进度信息）
     */
    public record PurchasedColumnVo(
            String name,
            String displayName,
            String description,
            String cover,
            String categoryName,
            String authorUsername,
            List<AuthorDisplayVo> authors,
            BigDecimal price,
            BigDecimal originalPrice,
            Integer articleCount,
            // 进度信息
            Integer progressPercent,
            Integer completedCount,
            Integer totalCount,
            String lastReadPostName,
            Instant lastReadAt
    ) {}

    /**
     * 用户学习进度 VO
     */
    public record UserProgressVo(
            String columnName,
            String lastReadPostName,
            Instant lastReadAt,
            Integer completedCount,
            Integer totalCount,
            Integer progressPercent,
            List<String> readPostNames
    ) {}

    /**
     * 更新进度请求
     */
    public record UpdateProgressRequest(
            String postName
    ) {}
}
