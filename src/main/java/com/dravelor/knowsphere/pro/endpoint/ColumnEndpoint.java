/*
 * Serves the console REST routes for columns under the
 * console.api.knowsphere.dravelor.com/v1alpha1 group. The routes list, create, read, update and
 * delete columns, list a column's chapters, preview its drip unlock schedule, and reorder chapter
 * posts. endpoint() binds each route to a private handler and attaches springdoc metadata. Every
 * handler first runs the column-basic gate and only then reads the body or calls ColumnService,
 * DripEngine, the extension client or AuthorFacadeService. Drip settings are cleared when
 * column-advanced is off and are checked by validateDripRule before a save, and each handler turns
 * failures into HTTP responses, most with JSON error bodies, through onErrorResume.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.service.PaidContentBoundaryConflictException;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.service.AuthorFacadeService;
import com.dravelor.knowsphere.pro.service.ColumnService;
import com.dravelor.knowsphere.pro.service.DripEngine;
import com.dravelor.knowsphere.pro.service.impl.ColumnServiceImpl;
import com.dravelor.knowsphere.pro.vo.AuthorDisplayVo;
import com.dravelor.knowsphere.pro.vo.ChapterVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Console API 端点 - 专栏管理
 *
 * <p>作为路由终点，使用 onErrorResume 处理异常，直接返回 JSON 格式错误。
 */
@Component
@RequiredArgsConstructor
public class ColumnEndpoint implements CustomEndpoint {

    /**
     * columnService backs the list, get, create, update, delete and chapter-list calls, while the
     * client is used directly here only for category lookups and for the post priority writes in
     * reorderChapters.
     */
    private final ColumnService columnService;
    /**
     * Computes the drip schedule preview from a column's rule and its chapter count.
     */
    private final DripEngine dripEngine;
    /**
     * Answers the column-basic and column-advanced checks; it is asked again on every request, so
     * no gate result is kept in this class.
     */
    private final EditionConfig editionConfig;
    /**
     * Used for category display-name lookups and for fetching and updating posts during
     * reordering.
     */
    private final ReactiveExtensionClient client;
    private final AuthorFacadeService authorFacadeService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // All routes share this tag, built from the group-version string plus a suffix, so the
        // generated OpenAPI document groups them together.
        final var tag = groupVersion() + "/KnowSphereColumnConsole";
        // Each route gets an operationId, the shared tag, its path or query parameters and a
        // response type for the OpenAPI document; the six query parameters documented on
        // ListColumns are the ones listColumns reads.
        return SpringdocRouteBuilder.route()
                // GET /columns
                .GET("/columns", this::listColumns, builder -> builder.operationId("ListColumns")
                        .description("获取专栏列表")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("enabled")
                                .in(ParameterIn.QUERY)
                                .description("是否启用"))
                        .parameter(parameterBuilder()
                                .name("phase")
                                .in(ParameterIn.QUERY)
                                .description("状态: draft, published, archived"))
                        .parameter(parameterBuilder()
                                .name("authorUsername")
                                .in(ParameterIn.QUERY)
                                .description("作者用户名"))
                        .parameter(parameterBuilder()
                                .name("keyword")
                                .in(ParameterIn.QUERY)
                                .description("关键字（名称或显示名）"))
                        .parameter(parameterBuilder()
                                .name("page")
                                .in(ParameterIn.QUERY)
                                .description("页码，从 1 开始"))
                        .parameter(parameterBuilder()
                                .name("size")
                                .in(ParameterIn.QUERY)
                                .description("每页条数"))
                        .response(responseBuilder()
                                .implementation(ColumnListResponse.class)))

                // POST /columns
                .POST("/columns", this::createColumn, builder -> builder.operationId("CreateColumn")
                        .description("创建专栏")
                        .tag(tag)
                        .requestBody(requestBodyBuilder().implementation(ColumnCreateRequest.class))
                        .response(responseBuilder().implementation(Column.class)))

                // GET /columns/{name}
                .GET("/columns/{name}", this::getColumn, builder -> builder.operationId("GetColumn")
                        .description("获取专栏详情")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true)
                                .description("专栏名称"))
                        .response(responseBuilder()
                                .implementation(ColumnVo.class)))

                // PUT /columns/{name}
                .PUT("/columns/{name}", this::updateColumn, builder -> builder.operationId("UpdateColumn")
                        .description("更新专栏")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true)
                                .description("专栏名称"))
                        .requestBody(requestBodyBuilder().implementation(ColumnCreateRequest.class))
                        .response(responseBuilder().implementation(Column.class)))

                // DELETE /columns/{name}
                .DELETE("/columns/{name}", this::deleteColumn, builder -> builder.operationId("DeleteColumn")
                        .description("删除专栏")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true)
                                .description("专栏名称")))

                // GET /columns/{name}/chapters
                .GET("/columns/{name}/chapters", this::listChapters, builder -> builder.operationId("ListColumnChapters")
                        .description("获取专栏章节列表")
                        .tag(tag)
                        .parameter(parameterBuilder()
                                .name("name")
                                .in(ParameterIn.PATH)
                                .required(true)
                                .description("专栏名称"))
                        .response(responseBuilder()
                                .implementation(ChapterListResponse.class)))

                // GET /columns/{name}/drip-preview
                .GET(
                        "/columns/{name}/drip-preview",
                        this::getDripPreview,
                        builder -> builder.operationId("GetDripPreview")
                                .description("预览专栏滴灌计划")
                                .tag(tag)
                                .parameter(parameterBuilder()
                                        .name("name")
                                        .in(ParameterIn.PATH)
                                        .required(true)
                                        .description("专栏名称"))
                                .response(responseBuilder()
                                        .implementation(DripPreviewResponse.class)))

                // PUT /columns/{name}/chapter-reorder
                .PUT(
                        "/columns/{name}/chapter-reorder",
                        this::reorderChapters,
                        builder -> builder.operationId("ReorderColumnChapters")
                                .description("批量更新专栏章节排序优先级")
                                .tag(tag)
                                .parameter(parameterBuilder()
                                        .name("name")
                                        .in(ParameterIn.PATH)
                                        .required(true)
                                        .description("专栏名称"))
                                .requestBody(
                                        requestBodyBuilder().implementation(ReorderChaptersRequest.class))
                                .response(responseBuilder().implementation(Void.class)))
                .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The OpenAPI tag in endpoint() is built from this value.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    // --- Feature Gate 检查 ---

    private Mono<Void> checkFeatureGate() {
        // Returns an empty Mono so the caller's then(...) continues, or a 403 error that each
        // handler's ResponseStatusException branch turns into a JSON error body.
        if (!editionConfig.hasFeature("column-basic")) {
            return Mono.error(
                    new ResponseStatusException(HttpStatus.FORBIDDEN, "专栏功能需要启用 column-basic 功能"));
        }
        return Mono.empty();
    }

    private Mono<Void> checkAdvancedFeatureGate() {
        // Used only by getDripPreview; create and update do not fail on this feature but clear the
        // drip fields instead.
        if (!editionConfig.hasFeature("column-advanced")) {
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "此功能需要升级到 Pro 版本"));
        }
        return Mono.empty();
    }

    // --- 端点实现 ---

    private Mono<ServerResponse> listColumns(org.springframework.web.reactive.function.server.ServerRequest request) {
        // The query is parsed inside Mono.defer, so no query value is read and ColumnService is
        // not called unless the gate completes without error.
        return checkFeatureGate().then(Mono.defer(() -> {
            // An absent flag gives null, meaning no filter; any present value other than a
            // case-insensitive "true", including unreadable text, parses to false.
            Boolean enabled = request.queryParam("enabled")
                    .map(Boolean::parseBoolean)
                    .orElse(null);
            String phase = request.queryParam("phase").orElse(null);
            String authorUsername = request.queryParam("authorUsername").orElse(null);
            String keyword = request.queryParam("keyword").orElse(null);
            // Page falls back to 1 when it is missing, is not a number, or is not positive; for
            // example page=abc and page=-2 both give 1.
            int page = request.queryParam("page")
                    .map(v -> {
                        try {
                            return Integer.parseInt(v);
                        } catch (NumberFormatException e) {
                            return 1;
                        }
                    })
                    .filter(p -> p > 0)
                    .orElse(1);
            // Size falls back to 20 when it is missing, is not a number, or lies outside 1..200;
            // size=500 gives 20, not 200.
            int size = request.queryParam("size")
                    .map(v -> {
                        try {
                            return Integer.parseInt(v);
                        } catch (NumberFormatException e) {
                            return 20;
                        }
                    })
                    .filter(s -> s > 0 && s <= 200)
                    .orElse(20);
            var query = ColumnService.ColumnQuery.builder()
                    .enabled(enabled)
                    .phase(phase)
                    .authorUsername(authorUsername)
                    .keyword(keyword)
                    .build();
            // Paging is done in memory after every matching column has been converted, so each
            // request does a category fetch and an author lookup for every column in the full
            // result; flatMapSequential keeps the service's order while conversions run
            // concurrently.
            return columnService
                    .listColumns(query)
                    .flatMapSequential(this::toColumnVoAsync)
                    .collectList()
                    .map(allItems -> {
                        // total counts every matching column, not only the items on the returned
                        // page.
                        int total = allItems.size();
                        // Both indexes are clamped to total so subList stays in range; with total
                        // 45 and size 20, page 3 gives 40..45 (5 items) and page 5 gives 45..45,
                        // an empty list with total still 45.
                        int fromIndex = Math.min((page - 1) * size, total);
                        int toIndex = Math.min(fromIndex + size, total);
                        List<ColumnVo> pageItems = allItems.subList(fromIndex, toIndex);
                        return new ColumnListResponse(pageItems, total);
                    })
                    .flatMap(result -> ServerResponse.ok()
                            .contentType(MediaType.APPLICATION_JSON)
                            .bodyValue(result));
        }))
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode()).bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    private Mono<ServerResponse> createColumn(org.springframework.web.reactive.function.server.ServerRequest request) {
        // The body Mono is subscribed only after the gate completes, so a 403 is returned without
        // decoding the request.
        return checkFeatureGate()
                .then(request.bodyToMono(ColumnCreateRequest.class))
                .flatMap(req -> {
                    // 滴灌相关字段需要 column-advanced 功能
                    Boolean dripEnabled = req.dripEnabled();
                    // Without column-advanced the request's drip values are replaced by disabled
                    // and no rule, so a basic edition can still create a column but the service
                    // never receives a drip plan from it.
                    Column.DripRule dripRule = req.dripRule();
                    if (!editionConfig.hasFeature("column-advanced")) {
                        dripEnabled = false;
                        dripRule = null;
                    }

                    // 验证滴灌计划参数
                    if (Boolean.TRUE.equals(dripEnabled) && dripRule != null) {
                        try {
                            // A new column has no chapters yet, so 0 is passed and the
                            // free-chapter limit is skipped; only the interval and fixed-mode
                            // rules apply. A failed check is returned as an error signal that
                            // reaches the ResponseStatusException handler below as a 400.
                            validateDripRule(dripRule, 0);
                        } catch (ResponseStatusException e) {
                            return Mono.error(e);
                        }
                    }

                    // The endpoint DTO is copied field by field into the service's own request
                    // record, with the possibly cleared drip values in place of the request's.
                    var serviceRequest = new ColumnService.ColumnCreateRequest(
                            req.displayName(), req.description(), req.cover(), req.categoryName(),
                            req.authorUsername(), req.price(), req.originalPrice(), req.chapterOrderBy(),
                            req.allowChapterPurchase(), req.chapterPrice(), req.enabled(), req.sortOrder(), req.phase(),
                            dripEnabled, dripRule);
                    // Errors then pass the handlers below in order: the three service conflict
                    // types become 400 with a code and details, a ResponseStatusException keeps
                    // its status, and any other error becomes a 400 carrying the exception
                    // message.
                    return columnService.createColumn(serviceRequest);
                })
                .flatMap(column -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(column))
                .onErrorResume(ColumnServiceImpl.CategoryAlreadyLinkedException.class, this::categoryAlreadyLinkedError)
                .onErrorResume(ColumnServiceImpl.ConflictingAccessRuleException.class, this::conflictingAccessRuleError)
                .onErrorResume(PaidContentBoundaryConflictException.class, this::paidCategoryOverlapError)
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode()).bodyValue(ApiErrorResponses.errorBody(e.getReason())))
                .onErrorResume(e ->
                        ServerResponse.badRequest().bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    private Mono<ServerResponse> getColumn(org.springframework.web.reactive.function.server.ServerRequest request) {
        // The name is the column's metadata name, taken from the path.
        String name = request.pathVariable("name");
        // An absent column reaches switchIfEmpty and becomes a 404 without a body; the gate's 403
        // skips that step and is caught by the ResponseStatusException handler that follows it.
        return checkFeatureGate()
                .then(columnService.getColumn(name))
                .flatMap(this::toColumnVoAsync)
                .flatMap(column -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(column))
                .switchIfEmpty(ServerResponse.notFound().build())
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode()).bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    private Mono<ServerResponse> updateColumn(org.springframework.web.reactive.function.server.ServerRequest request) {
        String name = request.pathVariable("name");
        return checkFeatureGate()
                .then(request.bodyToMono(ColumnCreateRequest.class))
                .flatMap(req -> {
                    // 滴灌相关字段需要 column-advanced 功能
                    Boolean dripEnabled;
                    Column.DripRule dripRule;
                    // Unlike create, which reads the request first and then overrides it, update
                    // takes drip values from the request only when column-advanced is on;
                    // otherwise the service receives dripEnabled false and no rule.
                    if (!editionConfig.hasFeature("column-advanced")) {
                        dripEnabled = false;
                        dripRule = null;
                    } else {
                        dripEnabled = req.dripEnabled();
                        dripRule = req.dripRule();
                    }

                    // 验证滴灌计划参数
                    Mono<Void> validationMono = Mono.empty();
                    if (Boolean.TRUE.equals(dripEnabled) && dripRule != null) {
                        // On update the free-chapter limit is checked against this column's
                        // current chapter count; with 5 chapters, freeChapterCount 6 fails with
                        // 400, while a column with no chapters gives 0 and skips that check.
                        validationMono = columnService
                                .listChapters(name)
                                .count()
                                .flatMap(totalChapters -> {
                                    try {
                                        validateDripRule(dripRule, totalChapters.intValue());
                                        // Returning empty rather than a value lets then() reduce
                                        // the count step to a plain completion signal.
                                        return Mono.empty();
                                    } catch (ResponseStatusException e) {
                                        return Mono.error(e);
                                    }
                                })
                                .then();
                    }

                    // Mono.defer builds the service request only after validation completes, so a
                    // rule that fails a check never reaches updateColumn.
                    return validationMono.then(Mono.defer(() -> {
                        var serviceRequest = new ColumnService.ColumnCreateRequest(
                                req.displayName(), req.description(), req.cover(), req.categoryName(),
                                req.authorUsername(), req.price(), req.originalPrice(), req.chapterOrderBy(),
                                req.allowChapterPurchase(), req.chapterPrice(), req.enabled(), req.sortOrder(),
                                req.phase(), dripEnabled, dripRule);
                        // In the chain below, an IllegalArgumentException becomes a bodiless 404;
                        // it is placed before the catch-all, which would otherwise report it as a
                        // 400 with the exception message.
                        return columnService.updateColumn(name, serviceRequest);
                    }));
                })
                .flatMap(column -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(column))
                .onErrorResume(ColumnServiceImpl.CategoryAlreadyLinkedException.class, this::categoryAlreadyLinkedError)
                .onErrorResume(ColumnServiceImpl.ConflictingAccessRuleException.class, this::conflictingAccessRuleError)
                .onErrorResume(PaidContentBoundaryConflictException.class, this::paidCategoryOverlapError)
                .onErrorResume(IllegalArgumentException.class, e -> ServerResponse.notFound().build())
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode()).bodyValue(ApiErrorResponses.errorBody(e.getReason())))
                .onErrorResume(e ->
                        ServerResponse.badRequest().bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    private Mono<ServerResponse> deleteColumn(org.springframework.web.reactive.function.server.ServerRequest request) {
        String name = request.pathVariable("name");
        // Answers 200 with an empty body once the service Mono completes; an
        // IllegalArgumentException becomes a 404, a ResponseStatusException keeps its status, and
        // any other error becomes a 400 with its message.
        return checkFeatureGate()
                .then(columnService.deleteColumn(name))
                .then(ServerResponse.ok().build())
                .onErrorResume(IllegalArgumentException.class, e -> ServerResponse.notFound().build())
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode()).bodyValue(ApiErrorResponses.errorBody(e.getReason())))
                .onErrorResume(e ->
                        ServerResponse.badRequest().bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    private Mono<ServerResponse> listChapters(org.springframework.web.reactive.function.server.ServerRequest request) {
        String name = request.pathVariable("name");
        // Mono.defer keeps listChapters from being called before the gate passes; chapters are not
        // paged, so total is just the size of the full list.
        return checkFeatureGate()
                .then(Mono.defer(() -> columnService
                        .listChapters(name)
                        .collectList()
                        .map(chapters -> new ChapterListResponse(chapters, chapters.size()))
                        .flatMap(result -> ServerResponse.ok()
                                .contentType(MediaType.APPLICATION_JSON)
                                .bodyValue(result))))
                .onErrorResume(IllegalArgumentException.class, e -> ServerResponse.notFound().build())
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode()).bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    private Mono<ServerResponse> getDripPreview(
            org.springframework.web.reactive.function.server.ServerRequest request) {
        String name = request.pathVariable("name");
        // Both gates must pass, each failing with 403; a missing column raises a 404
        // ResponseStatusException, so all three cases end in the same JSON error handler.
        return checkFeatureGate()
                .then(checkAdvancedFeatureGate())
                .then(columnService
                        .getColumn(name)
                        .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "专栏不存在")))
                        .flatMap(column -> {
                            // Only the presence of a rule is checked, not spec.dripEnabled, so a
                            // column with drip turned off but a stored rule still gets a full
                            // preview.
                            var dripRule = column.getSpec().getDripRule();
                            if (dripRule == null) {
                                // With no rule the response has no items and reports totalChapters
                                // and freeChapterCount as 0, and the chapter list is not fetched.
                                var emptyResponse = new DripPreviewResponse(List.of(), 0, 0);
                                return ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(emptyResponse);
                            }
                            return columnService.listChapters(name).collectList().flatMap(chapters -> {
                                int totalChapters = chapters.size();
                                // A missing freeChapterCount is reported as 1; this value only
                                // goes into the response, while the engine receives the whole
                                // rule.
                                int freeChapterCount =
                                        dripRule.getFreeChapterCount() != null ? dripRule.getFreeChapterCount() : 1;
                                // The engine works from the rule and the chapter count alone;
                                // chapter titles are matched to its items afterwards by position.
                                var engineItems = dripEngine.computeSchedulePreview(dripRule, totalChapters);
                                var items = new ArrayList<DripPreviewResponse.DripPreviewItem>();
                                for (var engineItem : engineItems) {
                                    String chapterTitle = null;
                                    // chapterIndex is treated as 1-based, so index 1 maps to
                                    // chapters.get(0); an index past the end, such as 5 with three
                                    // chapters, leaves the title null.
                                    if (engineItem.chapterIndex() - 1 < chapters.size()) {
                                        chapterTitle =
                                                chapters.get(engineItem.chapterIndex() - 1).title();
                                    }
                                    items.add(new DripPreviewResponse.DripPreviewItem(
                                            engineItem.chapterIndex(),
                                            chapterTitle,
                                            engineItem.unlockDaysAfterSubscription()));
                                }
                                var response = new DripPreviewResponse(items, totalChapters, freeChapterCount);
                                return ServerResponse.ok()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .bodyValue(response);
                            });
                        }))
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode()).bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    private Mono<ServerResponse> reorderChapters(
            org.springframework.web.reactive.function.server.ServerRequest request) {
        request.pathVariable("name");
        // The path variable is read but plays no part in which posts are updated; only the body's
        // items decide that.
        return checkFeatureGate()
                .then(request.bodyToMono(ReorderChaptersRequest.class))
                .flatMap(body -> {
                    // A null or empty item list is rejected with 400 before any post is fetched.
                    if (body.items() == null || body.items().isEmpty()) {
                        return ServerResponse.badRequest()
                                .bodyValue(ApiErrorResponses.errorBody("排序列表不能为空"));
                    }
                    // concatMap runs one fetch-then-update at a time in the given order; an item
                    // whose fetch completes empty produces no update, and the response is still
                    // success once all items are done.
                    return Flux.fromIterable(body.items())
                            .concatMap(item -> client.fetch(Post.class, item.postName())
                                    .flatMap(post -> {
                                        // Only the priority on the fetched post's spec is changed
                                        // before the post is written back through the client.
                                        post.getSpec().setPriority(item.priority());
                                        return client.update(post);
                                    }))
                            .then(ServerResponse.ok()
                                    .contentType(MediaType.APPLICATION_JSON)
                                    .bodyValue(Map.of("success", true)));
                })
                .onErrorResume(ResponseStatusException.class, e ->
                        ServerResponse.status(e.getStatusCode()).bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Keeps the service exception's own message and reports both the category and the column
     * already bound to it.
     */
    private Mono<ServerResponse> categoryAlreadyLinkedError(ColumnServiceImpl.CategoryAlreadyLinkedException error) {
        return badRequest(
                "CATEGORY_ALREADY_LINKED",
                error.getMessage(),
                Map.of("categoryName", error.getCategoryName(), "existingColumnName", error.getExistingColumnName()));
    }

    private Mono<ServerResponse> conflictingAccessRuleError(ColumnServiceImpl.ConflictingAccessRuleException error) {
        // Falls back to the target's name when it has no display name, so targetDisplayName gets a
        // value; Map.of does not accept null values.
        String displayName =
                error.getTargetDisplayName() != null ? error.getTargetDisplayName() : error.getTargetName();
        return badRequest(
                "CONFLICTING_ACCESS_RULE",
                "该分类或其下的文章已存在访问规则，请先删除相关访问规则后再创建专栏",
                Map.of(
                        "targetType", error.getTargetType(),
                        "targetName", error.getTargetName(),
                        "targetDisplayName", displayName));
    }

    private Mono<ServerResponse> paidCategoryOverlapError(PaidContentBoundaryConflictException error) {
        // The message is fixed here, and the exception's list of conflicts is passed through
        // unchanged as a detail.
        return badRequest(
                "PAID_CATEGORY_OVERLAP",
                "该分类下存在文章同时属于其他付费内容边界，请先调整文章分类",
                Map.of("categoryName", error.getCategoryName(), "conflicts", error.getConflicts()));
    }

    private Mono<ServerResponse> badRequest(String code, String message, Map<String, Object> details) {
        // The three conflict handlers all end here, producing a 400 with a JSON content type and
        // an error body built from a code, a message and a details map.
        return ServerResponse.badRequest()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(ApiErrorResponses.errorBody(code, message, details));
    }

    // --- 辅助方法 ---

    /**
     * 验证滴灌计划参数。
     *
     * @param dripRule 滴灌计划
     * @param totalChapters 总章节数
     * @throws ResponseStatusException 验证失败时抛出
     */
    static void validateDripRule(Column.DripRule dripRule, int totalChapters) {
        // A null rule passes. The checks run in order and the first failure throws a 400: interval
        // mode needs intervalDays of at least 1, freeChapterCount may not exceed totalChapters
        // when totalChapters is positive, and fixed mode needs a non-empty schedule. For example,
        // interval mode with intervalDays 0 fails, while freeChapterCount 3 with totalChapters 0
        // passes because 0 turns the second check off. Other mode strings face only the
        // free-chapter check.
        if (dripRule == null) {
            return;
        }

        // 间隔天数必须为正整数
        String mode = dripRule.getMode();
        if ("interval".equals(mode)
                && (dripRule.getIntervalDays() == null || dripRule.getIntervalDays() <= 0)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "间隔天数须为正整数");
        }

        // 免费章节数不能超过总章节数
        Integer freeChapterCount = dripRule.getFreeChapterCount();
        if (freeChapterCount != null && totalChapters > 0 && freeChapterCount > totalChapters) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "免费章节数不能超过总章节数");
        }

        // 固定日期模式下 schedule 不能为空
        if ("fixed".equals(mode)
                && (dripRule.getSchedule() == null || dripRule.getSchedule().isEmpty())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "固定日期模式须配置解锁计划");
        }
    }

    /** 异步将专栏 Column 转换为 VO，查询分类显示名和关联作者。 */
    private Mono<ColumnVo> toColumnVoAsync(Column column) {
        // Status is taken from getStatusOrDefault, and phase and the counters in the VO are read
        // from it.
        Column.ColumnSpec spec = column.getSpec();
        Column.ColumnStatus status = column.getStatusOrDefault();

        // 查询分类显示名
        String categoryName = spec.getCategoryName();
        // The category display name falls back to the category name when the fetch completes
        // empty, and to an empty string when the column has no category.
        Mono<String> categoryDisplayNameMono = categoryName != null
                ? client.fetch(Category.class, categoryName)
                        .map(cat -> cat.getSpec().getDisplayName())
                        .defaultIfEmpty(categoryName)
                : Mono.just("");

        // 查询关联作者
        Mono<List<AuthorDisplayVo>> authorsMono = authorFacadeService
                .listAuthors(column)
                .defaultIfEmpty(List.of());

        // Both lookups run together, and the VO is built once both have produced a value;
        // dripEnabled is normalised so null becomes false.
        return Mono.zip(categoryDisplayNameMono, authorsMono)
                .map(tuple -> new ColumnVo(
                        column.getMetadata().getName(),
                        spec.getDisplayName(),
                        spec.getDescription(),
                        spec.getCover(),
                        spec.getCategoryName(),
                        tuple.getT1(),
                        spec.getAuthorUsername(),
                        tuple.getT2(),
                        spec.getPrice(),
                        spec.getOriginalPrice(),
                        spec.getAllowChapterPurchase(),
                        spec.getChapterPrice(),
                        spec.getEnabled(),
                        spec.getSortOrder(),
                        status.getPhase(),
                        status.getArticleCount(),
                        status.getSubscriberCount(),
                        status.getTotalViews(),
                        Boolean.TRUE.equals(spec.getDripEnabled())));
    }

    /** 将专栏 Column 转换为 VO（同步版本，不查询分类显示名和作者）。 */
    private ColumnVo toColumnVo(Column column) {
        // Builds the same VO without lookups: categoryDisplayName repeats the category name,
        // authors is an empty list, and the drip flag is normalised the same way.
        Column.ColumnSpec spec = column.getSpec();
        Column.ColumnStatus status = column.getStatusOrDefault();
        return new ColumnVo(
                column.getMetadata().getName(),
                spec.getDisplayName(),
                spec.getDescription(),
                spec.getCover(),
                spec.getCategoryName(),
                spec.getCategoryName(), // 暂用 name 作为回退
                spec.getAuthorUsername(),
                List.of(),
                spec.getPrice(),
                spec.getOriginalPrice(),
                spec.getAllowChapterPurchase(),
                spec.getChapterPrice(),
                spec.getEnabled(),
                spec.getSortOrder(),
                status.getPhase(),
                status.getArticleCount(),
                status.getSubscriberCount(),
                status.getTotalViews(),
                Boolean.TRUE.equals(spec.getDripEnabled()));
    }

    // --- DTO ---

    public record ColumnListResponse(List<ColumnVo> items, Integer total) {}

    /**
     * As filled by listChapters, total equals the number of items, since chapters are returned
     * without paging.
     */
    public record ChapterListResponse(List<ChapterVo> items, Integer total) {}

    /**
     * Read model for the list and detail routes: categoryDisplayName and authors come from
     * lookups, phase and the counters from the column status, and the other fields from the spec.
     */
    public record ColumnVo(
            String name,
            String displayName,
            String description,
            String cover,
            String categoryName,
            String categoryDisplayName,
            String authorUsername,
            List<AuthorDisplayVo> authors,
            BigDecimal price,
            BigDecimal originalPrice,
            Boolean allowChapterPurchase,
            BigDecimal chapterPrice,
            Boolean enabled,
            Integer sortOrder,
            String phase,
            Integer articleCount,
            Integer subscriberCount,
            Long totalViews,
            Boolean dripEnabled) {}

    /**
     * Body for both POST and PUT; on PUT the column name comes from the path, and dripEnabled and
     * dripRule are ignored unless column-advanced is enabled.
     */
    public record ColumnCreateRequest(
            String displayName,
            String description,
            String cover,
            String categoryName,
            String authorUsername,
            BigDecimal price,
            BigDecimal originalPrice,
            String chapterOrderBy,
            Boolean allowChapterPurchase,
            BigDecimal chapterPrice,
            Boolean enabled,
            Integer sortOrder,
            String phase,
            Boolean dripEnabled,
            Column.DripRule dripRule) {}

    /**
     * totalChapters is the number of chapters listed for the column, and freeChapterCount is the
     * rule's value, or 1 when the rule leaves it unset.
     */
    public record DripPreviewResponse(
            List<DripPreviewItem> items, Integer totalChapters, Integer freeChapterCount) {

        /**
         * chapterIndex is 1-based, chapterTitle is null when no chapter sits at that position, and
         * the day count comes straight from the engine.
         */
        public record DripPreviewItem(
                int chapterIndex, String chapterTitle, int unlockDaysAfterSubscription) {}
    }

    /**
     * Each item names a post by its metadata name and gives the priority to write to it; items are
     * applied in list order.
     */
    public record ReorderChaptersRequest(List<ReorderItem> items) {

        /**
         * A null priority is passed to the post spec unchanged.
         */
        public record ReorderItem(String postName, Integer priority) {}
    }
}
