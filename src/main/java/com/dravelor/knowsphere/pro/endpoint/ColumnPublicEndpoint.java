/*
 * Serves anonymous-accessible routes that list enabled columns, return one column's detail, and
 * list a column's visible chapters. Every handler first runs checkFeatureGate, which fails with
 * 403 when the edition lacks "column-basic". It then keeps only columns whose phase is not
 * "archived"; the detail and chapter routes also require spec.enabled to be true. Columns are
 * converted to ColumnVo through toColumnVoAsync, which adds the author list. Chapters are computed
 * per user when a login is present and without a user otherwise.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.service.AuthorFacadeService;
import com.dravelor.knowsphere.pro.service.ColumnService;
import com.dravelor.knowsphere.pro.vo.AuthorDisplayVo;
import com.dravelor.knowsphere.pro.vo.ChapterVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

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

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * 专栏公开API端点
 */
@Component
@RequiredArgsConstructor
public class ColumnPublicEndpoint implements CustomEndpoint {

    /**
     * Supplies columns and their chapters, including drip-release state per user.
     */
    private final ColumnService columnService;
    /**
     * Source of the edition's enabled features, checked synchronously in checkFeatureGate.
     */
    private final EditionConfig editionConfig;
    /**
     * Resolves the author display list attached to each ColumnVo.
     */
    private final AuthorFacadeService authorFacadeService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Groups the three public routes under one tag in the generated docs.
        var tag = this.groupVersion() + "/KnowSphereColumnPublic";
        return SpringdocRouteBuilder.route()
            .GET("/columns", this::listColumns,
                builder -> builder.operationId("ListPublicColumns")
                    .description("获取已启用专栏列表（自动过滤未启用和已归档专栏）")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ColumnListResponse.class))
            )
            .GET("/columns/{name}", this::getColumnDetail,
                builder -> builder.operationId("GetPublicColumnDetail")
                    .description("获取专栏详情")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .description("专栏名称"))
                    .response(responseBuilder()
                        .implementation(ColumnVo.class))
            )
            .GET("/columns/{name}/chapters", this::listChapters,
                builder -> builder.operationId("ListPublicColumnChapters")
                    .description("获取专栏章节列表（仅已发布章节）")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .description("专栏名称"))
                    .response(responseBuilder()
                        .implementation(ChapterListResponse.class))
            )
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The public group, with no "uc." prefix, unlike the user-center endpoint.
        return GroupVersion.parseAPIVersion("api.knowsphere.dravelor.com/v1alpha1");
    }

    /**
     * 检查功能门控
     */
    private Mono<Void> checkFeatureGate() {
        // The check is synchronous and happens when the handler builds its pipeline, but the
        // failure is delivered as an error signal, so the onErrorResume in each handler turns it
        // into a 403 response.
        if (!editionConfig.hasFeature("column-basic")) {
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN,
                "专栏功能需要启用 column-basic 功能"));
        }
        // Completing without a value lets the following then() subscribe to the real work.
        return Mono.empty();
    }

    /**
     * 获取专栏列表（过滤已启用且未归档的专栏）
     */
    private Mono<ServerResponse> listColumns(ServerRequest request) {
        // defer keeps the list query from being built until the gate has completed.
        return checkFeatureGate()
            .then(Mono.defer(() -> {
                // The service filters on enabled; the archived phase is filtered afterwards in the
                // stream.
                var query = ColumnService.ColumnQuery.builder()
                    .enabled(true)
                    .build();

                return columnService.listColumns(query)
                    // 只返回已启用且未归档的专栏
                    .filter(column -> {
                        var status = column.getStatusOrDefault();
                        // Compares against the status from getStatusOrDefault, so the filter does
                        // not need its own null check on status.
                        return !"archived".equals(status.getPhase());
                    })
                    .flatMap(this::toColumnVoAsync)
                    .collectList()
                    .map(columns -> new ColumnListResponse(columns, columns.size()))
                    .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result));
            }))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * 获取专栏详情（只返回已启用且未归档的专栏）
     */
    private Mono<ServerResponse> getColumnDetail(ServerRequest request) {
        // The name is used as-is to fetch the column; an unknown name leads to 404 through
        // switchIfEmpty.
        var name = request.pathVariable("name");

        // getColumn(name) is called while the pipeline is assembled, but it is only subscribed
        // after the gate completes, so no lookup runs when the gate fails.
        return checkFeatureGate()
            .then(columnService.getColumn(name))
            // 只返回已启用且未归档的专栏
            .filter(column -> {
                var spec = column.getSpec();
                var status = column.getStatusOrDefault();
                // Boolean.TRUE.equals treats a null enabled flag as disabled, so only columns with
                // enabled set to true are shown.
                return Boolean.TRUE.equals(spec.getEnabled()) 
                    && !"archived".equals(status.getPhase());
            })
            .flatMap(this::toColumnVoAsync)
            .flatMap(column -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(column))
            .switchIfEmpty(ServerResponse.notFound().build())
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * 获取专栏章节列表（已发布或待解锁章节）
     * 允许未登录用户访问
     */
    private Mono<ServerResponse> listChapters(ServerRequest request) {
        // The chapter query uses the path name directly, not the fetched column, so the column
        // lookup here serves only as the visibility check.
        var name = request.pathVariable("name");

        return checkFeatureGate()
            .then(columnService.getColumn(name))
            // 只返回已启用且未归档的专栏
            .filter(column -> {
                var spec = column.getSpec();
                var status = column.getStatusOrDefault();
                // A disabled or archived column filters to empty and yields 404, the same as a
                // missing one.
                return Boolean.TRUE.equals(spec.getEnabled()) 
                    && !"archived".equals(status.getPhase());
            })
            .flatMap(column -> {
                // 尝试获取当前用户
                return getCurrentUsername()
                    .flatMap(username -> 
                        // 已登录用户，按当前用户计算章节
                        columnService.listChaptersWithDrip(name, username)
                            .filter(chapter -> Boolean.TRUE.equals(chapter.published()) 
                                || Boolean.TRUE.equals(chapter.isPendingUnlock()))
                            .collectList()
                            .map(chapters -> new ChapterListResponse(chapters, chapters.size()))
                    )
                    .switchIfEmpty(
                        // 未登录用户，不带用户名查询章节
                        Mono.defer(() ->
                            columnService.listChaptersWithDrip(name, null)
                                .filter(chapter -> Boolean.TRUE.equals(chapter.published())
                                    || Boolean.TRUE.equals(chapter.isPendingUnlock()))
                                .collectList()
                                .map(chapters -> new ChapterListResponse(chapters, chapters.size()))
                        )
                    );
            })
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .switchIfEmpty(ServerResponse.notFound().build())
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * 获取当前用户名（未登录返回空）
     */
    private Mono<String> getCurrentUsername() {
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .filter(auth -> auth != null && auth.isAuthenticated())
            .map(Authentication::getName)
            .filter(name -> !"anonymousUser".equals(name));
    }

    /**
     * 转换为VO
     */
    private Mono<ColumnVo> toColumnVoAsync(Column column) {
        var spec = column.getSpec();
        var status = column.getStatusOrDefault();

        // defaultIfEmpty makes sure a column with no resolved authors still produces a ColumnVo,
        // with an empty authors list, rather than being dropped from the results.
        return authorFacadeService.listAuthors(column)
            .defaultIfEmpty(java.util.List.of())
            .map(authors -> new ColumnVo(
                column.getMetadata().getName(),
                spec.getDisplayName(),
                spec.getDescription(),
                spec.getCover(),
                spec.getCategoryName(),
                spec.getAuthorUsername(),
                authors,
                spec.getPrice(),
                spec.getOriginalPrice(),
                spec.getAllowChapterPurchase(),
                spec.getChapterPrice(),
                spec.getSortOrder(),
                status.getPhase(),
                status.getArticleCount(),
                status.getSubscriberCount(),
                status.getTotalViews()
            ));
    }

    // VO 记录类

    public record ColumnListResponse(java.util.List<ColumnVo> items, Integer total) {}

    /**
     * total is the size of the filtered list, not a server-side count, so there is no paging.
     */
    public record ChapterListResponse(java.util.List<ChapterVo> items, Integer total) {}

    /**
     * Flattens spec fields (pricing, category, sort order) and status counters (phase, article,
     * subscriber and view counts) into one public view.
     */
    public record ColumnVo(
        String name,
        String displayName,
        String description,
        String cover,
        String categoryName,
        String authorUsername,
        java.util.List<AuthorDisplayVo> authors,
        java.math.BigDecimal price,
        java.math.BigDecimal originalPrice,
        Boolean allowChapterPurchase,
        java.math.BigDecimal chapterPrice,
        Integer sortOrder,
        String phase,
        Integer articleCount,
        Integer subscriberCount,
        Long totalViews
    ) {}
}
