/*
 * Serves the console HTTP API for the distribution feature: distributor accounts, commission
 * records, withdrawal requests and a summary of totals. endpoint() maps each path and verb to a
 * private handler and describes it for the generated API docs. Every handler calls
 * checkFeatureGate() first, runs its service call after the gate with then(), turns the results
 * into view objects and writes JSON. A ResponseStatusException raised anywhere in that chain
 * becomes a response with its status and an error body. Distributor and withdrawal views also
 * fetch the matching User through the extension client to fill in display fields.
 */
package com.dravelor.knowsphere.pro.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.pro.extension.Distribution;
import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.extension.Withdrawal;
import com.dravelor.knowsphere.pro.query.DistributionQuery;
import com.dravelor.knowsphere.pro.query.DistributorQuery;
import com.dravelor.knowsphere.pro.query.WithdrawalQuery;
import com.dravelor.knowsphere.pro.service.CommissionService;
import com.dravelor.knowsphere.pro.service.DistributorService;
import com.dravelor.knowsphere.pro.service.WithdrawalService;
import com.dravelor.knowsphere.pro.vo.DistributionOverviewVo;
import com.dravelor.knowsphere.pro.vo.DistributionVo;
import com.dravelor.knowsphere.pro.vo.DistributorVo;
import com.dravelor.knowsphere.pro.vo.WithdrawalVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 分销商管理控制台 API
 */
@Component
@RequiredArgsConstructor
public class DistributorEndpoint implements CustomEndpoint {

    /**
     * Injected through the Lombok-generated constructor; the distributor service handles listing,
     * counting and the approve, reject, enable, disable and delete state changes.
     */
    private final DistributorService distributorService;
    /**
     * Supplies the commission records shown by listDistributions; its list and count take the same
     * query.
     */
    private final CommissionService commissionService;
    /**
     * Lists, counts and changes the phase of withdrawal requests; the statistics handler also uses
     * it to count pending ones.
     */
    private final WithdrawalService withdrawalService;
    /**
     * Read once per request by checkFeatureGate to decide whether any handler may proceed.
     */
    private final EditionConfig editionConfig;
    /**
     * Used only in the VO conversions, to look up the User named in a distributor's or
     * withdrawal's spec.
     */
    private final ReactiveExtensionClient client;

    /**
     * Builds the route table. Each route gets an operationId and the shared tag for the docs, its
     * path parameter marked required where the path has one, and a request or response body type
     * where one exists. The handler is bound as a method reference.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // One tag string, built from the group version, groups every operation below together in
        // the generated docs.
        var tag = groupVersion() + "/KnowSphereDistributorConsole";
        return SpringdocRouteBuilder.route()
            .GET("/distributors", this::listDistributors, builder -> {
                // The response type is a generated ListResult class of DistributorVo, so the docs
                // show the page wrapper rather than a bare array.
                builder.operationId("ListDistributors").tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(DistributorVo.class)));
                // The query class adds its own request parameters to the docs, the same ones the
                // DistributorQuery constructor reads back from the exchange at runtime.
                DistributorQuery.buildParameters(builder);
            })
            .POST("/distributors", this::createDistributor, builder -> builder.operationId("CreateDistributor").tag(tag)
                .requestBody(requestBodyBuilder().implementation(CreateDistributorRequest.class))
                .response(responseBuilder().implementation(DistributorVo.class)))
            .DELETE("/distributors/{name}", this::deleteDistributor, builder -> builder.operationId("DeleteDistributor").tag(tag)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true)))
            .PUT("/distributors/{name}/approve", this::approveDistributor, builder -> builder
                .operationId("ApproveDistributor")
                .tag(tag)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true)))
            .PUT("/distributors/{name}/reject", this::rejectDistributor, builder -> builder
                .operationId("RejectDistributor")
                .tag(tag)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                .requestBody(requestBodyBuilder().implementation(RejectRequest.class)))
            .PUT("/distributors/{name}/disable", this::disableDistributor, builder -> builder
                .operationId("DisableDistributor")
                .tag(tag)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true)))
            .PUT("/distributors/{name}/enable", this::enableDistributor, builder -> builder
                .operationId("EnableDistributor")
                .tag(tag)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true)))
            // 分润记录
            .GET("/distributions", this::listDistributions, builder -> {
                // Documented as a paged ListResult of DistributionVo, matching what
                // listDistributions returns.
                builder.operationId("ListDistributions").tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(DistributionVo.class)));
                // Parameter docs come from DistributionQuery, whose phase, page and size the
                // handler copies into the service query.
                DistributionQuery.buildParameters(builder);
            })
            // 提现管理
            .GET("/withdrawals", this::listWithdrawals, builder -> {
                // Documented as a paged ListResult of WithdrawalVo; the handler fills it from
                // WithdrawalService.
                builder.operationId("ListWithdrawals").tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(WithdrawalVo.class)));
                // Withdrawal query parameters for the docs, described by WithdrawalQuery itself;
                // the handler reads phase, username, page and size from that query.
                WithdrawalQuery.buildParameters(builder, true);
            })
            .PUT("/withdrawals/{name}/approve", this::approveWithdrawal, builder -> builder
                .operationId("ApproveWithdrawal")
                .tag(tag)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true)))
            .PUT("/withdrawals/{name}/reject", this::rejectWithdrawal, builder -> builder
                .operationId("RejectWithdrawal")
                .tag(tag)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                .requestBody(requestBodyBuilder().implementation(RejectRequest.class)))
            .PUT("/withdrawals/{name}/complete", this::completeWithdrawal, builder -> builder
                .operationId("CompleteWithdrawal")
                .tag(tag)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true))
                .requestBody(requestBodyBuilder().implementation(CompleteWithdrawalRequest.class)))
            // 统计
            .GET("/distribution/-/statistics", this::getStatistics, builder -> builder
                .operationId("GetDistributionStatistics")
                .tag(tag)
                .response(responseBuilder().implementation(DistributionOverviewVo.class)))
            .build();
    }

    /**
     * The group and version this endpoint's routes are registered under with the platform.
     */
    @Override
    public GroupVersion groupVersion() {
        // Parsed from a fixed group/version string; the docs tag in endpoint() is derived from
        // this value as well.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    // ==================== Feature Gate ====================

    private Mono<Void> checkFeatureGate() {
        // The check runs when a handler builds its chain, not on subscription, so each request
        // reads the edition's feature set afresh.
        if (!editionConfig.hasFeature("distribution")) {
            // A 403 ResponseStatusException carrying the reason text; each handler's onErrorResume
            // turns it into a 403 response whose body is built from that reason.
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "分销功能需要 Pro 版本"));
        }
        // An empty Mono lets the following then(...) proceed; then() ignores the completion value
        // and subscribes to the next step only after this one completes.
        return Mono.empty();
    }

    // ==================== 分销商管理 ====================

    private Mono<ServerResponse> listDistributors(ServerRequest request) {
        return checkFeatureGate()
            .then(Mono.defer(() -> {
                // Page, size and filters are read from the exchange. The same query object drives
                // both list and count, so the total matches the filter and not just the current
                // page.
                var query = new DistributorQuery(request.exchange());
                // The mapped page is collected, and the count is paired with it through zipWith.
                // The ListResult gets page and size from the query, total from the count (T2) and
                // items from the list (T1).
                return distributorService.list(query)
                    .flatMap(this::toDistributorVo)
                    .collectList()
                    .zipWith(distributorService.count(query))
                    .map(tuple -> new ListResult<>(query.getPage(), query.getSize(), tuple.getT2(), tuple.getT1()))
                    .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result));
            }))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Request body for admin creation; its three fields go to createByAdmin in the order username,
     * level, promotionCode.
     */
    public record CreateDistributorRequest(String username, String level, String promotionCode) {}

    /**
     * Reads the body only after the gate passes. It creates the distributor, then returns its view
     * with the user's display fields.
     */
    private Mono<ServerResponse> createDistributor(ServerRequest request) {
        // Besides status exceptions, an IllegalArgumentException from the service becomes a 400
        // whose body carries the exception message.
        return checkFeatureGate()
            .then(request.bodyToMono(CreateDistributorRequest.class))
            .flatMap(body -> distributorService.createByAdmin(
                body.username(),
                body.level(),
                body.promotionCode()
            ))
            .flatMap(this::toDistributorVo)
            .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())))
            .onErrorResume(IllegalArgumentException.class, e ->
                ServerResponse.badRequest()
                    .bodyValue(ApiErrorResponses.errorBody(e.getMessage())));
    }

    /**
     * Responds 200 with an empty body once the service's delete completes; whatever delete emits
     * is ignored by then().
     */
    private Mono<ServerResponse> deleteDistributor(ServerRequest request) {
        // Mono.defer postpones calling distributorService.delete until the gate has completed, so
        // a failed gate never reaches the service method.
        return checkFeatureGate()
            .then(Mono.defer(() ->
                distributorService.delete(request.pathVariable("name"))
            ))
            .then(ServerResponse.ok().build())
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Returns the approved distributor as a view, so the console can refresh the row without
     * refetching.
     */
    private Mono<ServerResponse> approveDistributor(ServerRequest request) {
        // The deferred call reads the path name and invokes approve only after the gate passes;
        // the service's result then goes through toDistributorVo.
        return checkFeatureGate()
            .then(Mono.defer(() ->
                distributorService.approve(request.pathVariable("name"))
            ))
            .flatMap(this::toDistributorVo)
            .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * One body shape is shared by the distributor and withdrawal reject routes; only the reason
     * text is sent.
     */
    public record RejectRequest(String reason) {}

    /**
     * The path name is read up front, outside the deferred chain. The body is subscribed to only
     * after the gate completes, because then() subscribes its argument late.
     */
    private Mono<ServerResponse> rejectDistributor(ServerRequest request) {
        // Captured once here and closed over by the flatMap that calls reject with the body's
        // reason.
        var name = request.pathVariable("name");
        return checkFeatureGate()
            .then(request.bodyToMono(RejectRequest.class))
            .flatMap(body -> distributorService.reject(name, body.reason()))
            .flatMap(this::toDistributorVo)
            .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Same shape as approve: a deferred service call after the gate, then conversion to a view
     * with a user lookup.
     */
    private Mono<ServerResponse> disableDistributor(ServerRequest request) {
        // defer keeps disable from being called while the chain is built, so the gate runs first.
        return checkFeatureGate()
            .then(Mono.defer(() ->
                distributorService.disable(request.pathVariable("name"))
            ))
            .flatMap(this::toDistributorVo)
            .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Mirror of disableDistributor, calling enable; the response carries the updated distributor
     * view.
     */
    private Mono<ServerResponse> enableDistributor(ServerRequest request) {
        // The path variable is read inside defer, at subscription time, after the gate has
        // completed.
        return checkFeatureGate()
            .then(Mono.defer(() ->
                distributorService.enable(request.pathVariable("name"))
            ))
            .flatMap(this::toDistributorVo)
            .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    // ==================== 分润记录 ====================

    private Mono<ServerResponse> listDistributions(ServerRequest request) {
        // Commission rows need no user lookup, so they are converted synchronously with map,
        // unlike the distributor and withdrawal lists.
        return checkFeatureGate()
            .then(Mono.defer(() -> {
                // Built inside defer, so parsing query parameters happens only once the gate has
                // passed.
                var query = new DistributionQuery(request.exchange());
                // Phase, page and size are copied into the service query, and the same query
                // drives both list and count, as in listWithdrawals.
                var serviceQuery = CommissionService.DistributionQuery.builder()
                    .phase(query.getPhase())
                    .page(query.getPage())
                    .size(query.getSize())
                    .build();
                // The list is collected and paired with the count; a count of 0 with an empty list
                // yields a ListResult with no items and total 0.
                return commissionService.list(serviceQuery)
                    .map(this::toDistributionVo)
                    .collectList()
                    .zipWith(commissionService.count(serviceQuery))
                    .map(tuple -> new ListResult<>(query.getPage(), query.getSize(), tuple.getT2(), tuple.getT1()))
                    .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result));
            }))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    // ==================== 提现管理 ====================

    private Mono<ServerResponse> listWithdrawals(ServerRequest request) {
        // Same page assembly as the other lists, but each withdrawal becomes its view through an
        // asynchronous User fetch.
        return checkFeatureGate()
            .then(Mono.defer(() -> {
                // The console query carries phase, username, page and size from the request.
                var query = new WithdrawalQuery(request.exchange());
                // Unlike the commission query, this one also forwards a username filter, so the
                // console can narrow withdrawals to one user.
                var serviceQuery = WithdrawalService.WithdrawalQuery.builder()
                    .phase(query.getPhase())
                    .username(query.getUsername())
                    .page(query.getPage())
                    .size(query.getSize())
                    .build();
                // flatMap is needed because toWithdrawalVo returns a Mono. The count comes from
                // the same serviceQuery, so the total respects the phase and username filters.
                return withdrawalService.list(serviceQuery)
                    .flatMap(this::toWithdrawalVo)
                    .collectList()
                    .zipWith(withdrawalService.count(serviceQuery))
                    .map(tuple -> new ListResult<>(query.getPage(), query.getSize(), tuple.getT2(), tuple.getT1()))
                    .flatMap(result -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(result));
            }))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Approves the named withdrawal after the gate and returns the updated record as a view.
     */
    private Mono<ServerResponse> approveWithdrawal(ServerRequest request) {
        // defer delays the approve call until the gate completes; an error status raised by the
        // service is mapped to a response like any other.
        return checkFeatureGate()
            .then(Mono.defer(() ->
                withdrawalService.approve(request.pathVariable("name"))
            ))
            .flatMap(this::toWithdrawalVo)
            .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * The name comes from the path and the reason from the body. Both reach
     * withdrawalService.reject once the gate has passed.
     */
    private Mono<ServerResponse> rejectWithdrawal(ServerRequest request) {
        // Read before the chain starts; the closure below passes it to reject.
        var name = request.pathVariable("name");
        return checkFeatureGate()
            .then(request.bodyToMono(RejectRequest.class))
            .flatMap(body -> withdrawalService.reject(name, body.reason()))
            .flatMap(this::toWithdrawalVo)
            .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Body for marking a withdrawal complete; transactionNo is handed to the service, and the
     * returned view reads transactionNo from the withdrawal's status.
     */
    public record CompleteWithdrawalRequest(String transactionNo) {}

    /**
     * Completes the named withdrawal with the transaction number from the body and returns the
     * resulting view.
     */
    private Mono<ServerResponse> completeWithdrawal(ServerRequest request) {
        // Taken from the path eagerly; the body is read only after the gate passes.
        var name = request.pathVariable("name");
        return checkFeatureGate()
            .then(request.bodyToMono(CompleteWithdrawalRequest.class))
            .flatMap(body -> withdrawalService.complete(name, body.transactionNo()))
            .flatMap(this::toWithdrawalVo)
            .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    // ==================== 统计 ====================

    private Mono<ServerResponse> getStatistics(ServerRequest request) {
        // The counts and the commission sums run concurrently via Mono.zip. If any of them
        // errors, the whole statistics response errors. The distributor query built with no
        // fields set is the one counted as totalDistributors. The commission figures add up the
        // totals each distributor's status keeps: settled in totalCommission, unsettled in
        // pendingCommission.
        return checkFeatureGate()
            .then(Mono.defer(() -> {
                // An internal query with no fields set, used both for the total count and for each
                // commission sum.
                var allDistributorsQuery = DistributorService.InternalDistributorQuery.builder().build();
                // Restricted to phase "pending", so its count becomes pendingDistributors.
                var pendingDistributorQuery = DistributorService.InternalDistributorQuery.builder()
                    .phase("pending")
                    .build();
                // Pending withdrawals are counted across all users, since no username is set.
                var pendingWithdrawalQuery = WithdrawalService.WithdrawalQuery.builder()
                    .phase("pending")
                    .build();
                // The five results map to the tuple slots T1 to T5 in order. Counts are narrowed
                // with intValue. For example, results (12, 3, 2, 150.00, 40.00) give
                // totalDistributors 12, pendingDistributors 3, pendingWithdrawals 2,
                // totalCommission 150.00 and pendingCommission 40.00.
                return Mono.zip(
                    distributorService.count(allDistributorsQuery),
                    distributorService.count(pendingDistributorQuery),
                    withdrawalService.count(pendingWithdrawalQuery),
                    sumCommission(allDistributorsQuery, Distributor.DistributorStatus::getTotalCommission),
                    sumCommission(allDistributorsQuery, Distributor.DistributorStatus::getPendingCommission)
                )
                .map(tuple -> DistributionOverviewVo.builder()
                    .totalDistributors(tuple.getT1().intValue())
                    .pendingDistributors(tuple.getT2().intValue())
                    .pendingWithdrawals(tuple.getT3().intValue())
                    .totalCommission(tuple.getT4())
                    .pendingCommission(tuple.getT5())
                    .build())
                .flatMap(vo -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(vo));
            }))
            .onErrorResume(ResponseStatusException.class, e ->
                ServerResponse.status(e.getStatusCode())
                    .bodyValue(ApiErrorResponses.errorBody(e.getReason())));
    }

    /**
     * Adds one commission figure over every distributor; a missing status or amount counts as
     * zero.
     */
    private Mono<BigDecimal> sumCommission(DistributorService.InternalDistributorQuery query,
                                           Function<Distributor.DistributorStatus, BigDecimal> amount) {
        // Each call lists the distributors for the query on its own, so the statistics handler
        // walks that list once per sum. reduce seeds with ZERO, so an empty list gives 0. Amounts
        // 10.50, a missing status and 4.25 give 0 + 10.50 + 0 + 4.25 = 14.75.
        return distributorService.list(query)
            .map(d -> Optional.ofNullable(d.getStatus()).map(amount).orElse(BigDecimal.ZERO))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // ==================== VO 转换 ====================

    private DistributionVo toDistributionVo(Distribution distribution) {
        // The name and creation time come from metadata, the order and commission fields from
        // spec, and phase and settledAt from the status.
        var spec = distribution.getSpec();
        // Status is read through getStatusOrDefault, as in the other conversions, before phase and
        // settledAt are copied from it.
        var status = distribution.getStatusOrDefault();
        // Both level usernames and commissions are copied as stored; nothing is recomputed here.
        return DistributionVo.builder()
            .name(distribution.getMetadata().getName())
            .orderNo(spec.getOrderNo())
            .orderAmount(spec.getOrderAmount())
            .buyerUsername(spec.getBuyerUsername())
            .productType(spec.getProductType())
            .productTitle(spec.getProductTitle())
            .level1Username(spec.getLevel1Username())
            .level1Commission(spec.getLevel1Commission())
            .level2Username(spec.getLevel2Username())
            .level2Commission(spec.getLevel2Commission())
            .phase(status.getPhase())
            .createdAt(distribution.getMetadata().getCreationTimestamp())
            .settledAt(status.getSettledAt())
            .build();
    }

    /**
     * Looks up the User named in spec.username. When found, displayName and avatar come from the
     * user's spec; when the fetch is empty, defaultIfEmpty supplies a view whose displayName is
     * the username and whose avatar is unset. A field added to one builder must be added to the
     * other too, or it will only appear in one case.
     */
    private Mono<DistributorVo> toDistributorVo(Distributor d) {
        // Spec supplies identity, level, referral parent and application fields; status supplies
        // phase, money totals, counts and approvedAt.
        var spec = d.getSpec();
        // The same status value feeds both the found-user and fallback views below.
        var status = d.getStatusOrDefault();
        
        // 获取用户信息
        return client.fetch(User.class, spec.getUsername())
            .map(user -> DistributorVo.builder()
                .name(d.getMetadata().getName())
                .username(spec.getUsername())
                .displayName(user.getSpec().getDisplayName())
                .avatar(user.getSpec().getAvatar())
                .promotionCode(spec.getPromotionCode())
                .level(spec.getLevel())
                .phase(status.getPhase())
                .parentUsername(spec.getParentUsername())
                .applyReason(spec.getApplyReason())
                .rejectReason(spec.getRejectReason())
                .realName(spec.getRealName())
                .contactInfo(spec.getContactInfo())
                .totalCommission(status.getTotalCommission())
                .pendingCommission(status.getPendingCommission())
                .withdrawnAmount(status.getWithdrawnAmount())
                .directCount(status.getDirectCount())
                .teamCount(status.getTeamCount())
                .orderCount(status.getOrderCount())
                .createdAt(d.getMetadata().getCreationTimestamp())
                .approvedAt(status.getApprovedAt())
                .build())
            .defaultIfEmpty(DistributorVo.builder()
                .name(d.getMetadata().getName())
                .username(spec.getUsername())
                .displayName(spec.getUsername())
                .promotionCode(spec.getPromotionCode())
                .level(spec.getLevel())
                .phase(status.getPhase())
                .parentUsername(spec.getParentUsername())
                .applyReason(spec.getApplyReason())
                .rejectReason(spec.getRejectReason())
                .realName(spec.getRealName())
                .contactInfo(spec.getContactInfo())
                .totalCommission(status.getTotalCommission())
                .pendingCommission(status.getPendingCommission())
                .withdrawnAmount(status.getWithdrawnAmount())
                .directCount(status.getDirectCount())
                .teamCount(status.getTeamCount())
                .orderCount(status.getOrderCount())
                .createdAt(d.getMetadata().getCreationTimestamp())
                .approvedAt(status.getApprovedAt())
                .build());
    }

    /**
     * Same found-or-fallback pattern as toDistributorVo: the user's display name when the User
     * exists, otherwise the username, and no avatar in either case. Here rejectReason and
     * transactionNo come from status, whereas the distributor view takes rejectReason from spec.
     */
    private Mono<WithdrawalVo> toWithdrawalVo(Withdrawal w) {
        // Amount, withdrawal method and account info are read from spec and copied unchanged into
        // both views.
        var spec = w.getSpec();
        // Phase, reject reason, transaction number and the approved and completed times all come
        // from this status.
        var status = w.getStatusOrDefault();
        // An error from the user fetch is not covered by defaultIfEmpty; it propagates to the
        // calling handler.
        return client.fetch(User.class, spec.getUsername())
            .map(user -> WithdrawalVo.builder()
                .name(w.getMetadata().getName())
                .username(spec.getUsername())
                .displayName(user.getSpec().getDisplayName())
                .amount(spec.getAmount())
                .withdrawMethod(spec.getWithdrawMethod())
                .accountInfo(spec.getAccountInfo())
                .phase(status.getPhase())
                .rejectReason(status.getRejectReason())
                .transactionNo(status.getTransactionNo())
                .createdAt(w.getMetadata().getCreationTimestamp())
                .approvedAt(status.getApprovedAt())
                .completedAt(status.getCompletedAt())
                .build())
            .defaultIfEmpty(WithdrawalVo.builder()
                .name(w.getMetadata().getName())
                .username(spec.getUsername())
                .displayName(spec.getUsername())
                .amount(spec.getAmount())
                .withdrawMethod(spec.getWithdrawMethod())
                .accountInfo(spec.getAccountInfo())
                .phase(status.getPhase())
                .rejectReason(status.getRejectReason())
                .transactionNo(status.getTransactionNo())
                .createdAt(w.getMetadata().getCreationTimestamp())
                .approvedAt(status.getApprovedAt())
                .completedAt(status.getCompletedAt())
                .build());
    }
}
