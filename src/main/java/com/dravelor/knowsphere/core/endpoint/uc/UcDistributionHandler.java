/*
 * Serves the user-center distribution endpoints: applying as a distributor, binding to a promotion
 * code, the caller's distributor profile, commission records, direct team members, statistics and
 * withdrawals, plus one public settings read. Every handler except getDistributionSettings first
 * runs checkFeatureGate, then resolves the logged-in username and turns an empty username into
 * 401. Only after that does it read the body or call DistributorService, CommissionService,
 * WithdrawalService or the extension client. Results are mapped to view objects by the private
 * to*Vo helpers and written as JSON, and a ResponseStatusException anywhere in a chain becomes a
 * response with its own status through statusError.
 */
package com.dravelor.knowsphere.core.endpoint.uc;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.core.util.ReactiveAuthUtils;
import com.dravelor.knowsphere.pro.extension.Distribution;
import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.extension.DistributorRelation;
import com.dravelor.knowsphere.pro.extension.Withdrawal;
import com.dravelor.knowsphere.pro.query.DistributionQuery;
import com.dravelor.knowsphere.pro.service.CommissionService;
import com.dravelor.knowsphere.pro.service.DistributorService;
import com.dravelor.knowsphere.pro.service.WithdrawalService;
import com.dravelor.knowsphere.pro.vo.DistributionSettingsVo;
import com.dravelor.knowsphere.pro.vo.DistributionVo;
import com.dravelor.knowsphere.pro.vo.DistributorVo;
import com.dravelor.knowsphere.pro.vo.TeamMemberListVo;
import com.dravelor.knowsphere.pro.vo.TeamMemberVo;
import com.dravelor.knowsphere.pro.vo.WithdrawalVo;

import java.math.BigDecimal;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 用户中心分销 API 处理器。
 *
 * <p>提供分销入驻申请、绑定分销关系、个人资料查询、团队成员、
 * 佣金明细、提现申请等操作。
 */
@Component
@RequiredArgsConstructor
public class UcDistributionHandler {

    /**
     * Read only by checkFeatureGate, which asks it whether the "distribution" feature is present
     * in the running edition.
     */
    private final EditionConfig editionConfig;
    private final DistributorService distributorService;
    private final CommissionService commissionService;
    private final WithdrawalService withdrawalService;
    /**
     * Used directly, not through a service, to look up User records for display names and avatars
     * and to list DistributorRelation records for the team view.
     */
    private final ReactiveExtensionClient client;

    // ==================== 分销入驻 ====================

    /**
     * 申请成为分销员。
     */
    public Mono<ServerResponse> applyDistributor(ServerRequest request) {
        // then() subscribes to currentUsername only after the gate completes empty, so a 403 from
        // the gate skips login and body handling entirely. The ResponseStatusException handler
        // must stay before the generic Exception one; reversed, the 403 and 401 would also be
        // caught as Exception and reported as 400. An empty request body leaves the chain empty,
        // since no switchIfEmpty follows the body read.
        return checkFeatureGate()
            .then(ReactiveAuthUtils.currentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username ->
                request.bodyToMono(DistributorApplyRequest.class)
                    .flatMap(req -> distributorService.apply(
                        new DistributorService.DistributorApplyRequest(
                            username,
                            req.applyReason(),
                            req.realName(),
                            req.contactInfo(),
                            req.promotionCode()
                        )
                    ))
            )
            .flatMap(distributor -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(distributor))
            .onErrorResume(ResponseStatusException.class, this::statusError)
            .onErrorResume(Exception.class, this::badRequest);
    }

    /**
     * 绑定分销关系。
     */
    public Mono<ServerResponse> bindDistribution(ServerRequest request) {
        // The onErrorResume inside the body flatMap wraps only bindRelation and its mapping, so a
        // service failure becomes 200 with success false and the error's message instead of an
        // error status. For example, if bindRelation fails with message "X", the body is {success:
        // false, message: "X", distributorUsername: null}. Gate and login failures sit outside
        // that scope and still reach statusError.
        return checkFeatureGate()
            .then(ReactiveAuthUtils.currentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username ->
                request.bodyToMono(BindDistributorRequest.class)
                    .flatMap(req -> distributorService.bindRelation(
                        username,
                        req.promotionCode(),
                        req.source(),
                        req.productType(),
                        req.productId()
                    )
                    .map(relation -> new BindDistributorResponse(
                        true,
                        "绑定成功",
                        relation.getSpec().getDistributorUsername()
                    ))
                    .onErrorResume(error -> Mono.just(
                        new BindDistributorResponse(false, error.getMessage(), null)
                    )))
            )
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::statusError);
    }

    // ==================== 分销个人中心 ====================

    /**
     * 获取分销用户信息。
     */
    public Mono<ServerResponse> getDistributorProfile(ServerRequest request) {
        // The 401 switchIfEmpty sits right after currentUsername, so the later switchIfEmpty to
        // 404 fires only when getByUsername finds no distributor. toDistributorVo never completes
        // empty because of its defaultIfEmpty, so a missing User record does not produce 404.
        return checkFeatureGate()
            .then(ReactiveAuthUtils.currentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(distributorService::getByUsername)
            .flatMap(this::toDistributorVo)
            .flatMap(vo -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(vo))
            .switchIfEmpty(ServerResponse.notFound().build())
            .onErrorResume(ResponseStatusException.class, this::statusError);
    }

    /**
     * 获取佣金明细。
     */
    public Mono<ServerResponse> listCommissions(ServerRequest request) {
        // Only the phase filter reaches the service; every matching record is loaded, mapped and
        // collected, and page and size are applied in memory by ListResultUtils.paginate
        // afterwards.
        return checkFeatureGate()
            .then(ReactiveAuthUtils.currentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username -> {
                // Parses the request's query parameters through the exchange; the same object
                // supplies phase for the service call and page and size for the later slicing.
                DistributionQuery query = new DistributionQuery(request.exchange());

                CommissionService.DistributionQuery serviceQuery = CommissionService.DistributionQuery.builder()
                    .phase(query.getPhase())
                    .build();

                // Each Distribution is converted to a DistributionVo before collection, so
                // paginate works on the already mapped list.
                return commissionService.listByDistributor(username, serviceQuery)
                    .map(this::toDistributionVo)
                    .collectList()
                    .map(list -> ListResultUtils.paginate(list, query.getPage(), query.getSize()));
            })
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::statusError);
    }

    /**
     * 获取团队成员。
     */
    public Mono<ServerResponse> listTeamMembers(ServerRequest request) {
        // Lists every DistributorRelation whose spec.distributorUsername equals the caller, sorted
        // newest first, and labels each member "direct". There is no paging, and the count in
        // TeamMemberListVo is simply the size of the collected list.
        return checkFeatureGate()
            .then(ReactiveAuthUtils.currentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username -> client.listAll(
                DistributorRelation.class,
                ListOptions.builder()
                    .fieldQuery(Queries.equal("spec.distributorUsername", username))
                    .build(),
                Sort.by(Sort.Order.desc("metadata.creationTimestamp"))
            )
            .flatMap(relation -> toTeamMemberVo(relation, "direct"))
            .collectList()
            .map(list -> new TeamMemberListVo(list, list.size())))
            .flatMap(result -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result))
            .onErrorResume(ResponseStatusException.class, this::statusError);
    }

    /**
     * 获取分销数据概览。
     */
    public Mono<ServerResponse> getDistributorStatistics(ServerRequest request) {
        // Passes the username straight to CommissionService.getStatistics and writes whatever
        // object it returns, unchanged, as the body.
        return checkFeatureGate()
            .then(ReactiveAuthUtils.currentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(commissionService::getStatistics)
            .flatMap(stats -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(stats))
            .onErrorResume(ResponseStatusException.class, this::statusError);
    }

    // ==================== 提现 ====================

    /**
     * 申请提现。
     */
    public Mono<ServerResponse> applyWithdraw(ServerRequest request) {
        // Same shape as applyDistributor: the gate and the login check run first, then the body is
        // decoded into a WithdrawRequest for WithdrawalService.apply. Any non-status exception the
        // service raises is answered with 400 through badRequest.
        return checkFeatureGate()
            .then(ReactiveAuthUtils.currentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMap(username ->
                request.bodyToMono(WithdrawApplyRequest.class)
                    .flatMap(req -> withdrawalService.apply(
                        new WithdrawalService.WithdrawRequest(
                            username,
                            req.amount(),
                            req.withdrawMethod(),
                            req.accountInfo(),
                            req.remark()
                        )
                    ))
            )
            .flatMap(withdrawal -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(withdrawal))
            .onErrorResume(ResponseStatusException.class, this::statusError)
            .onErrorResume(Exception.class, this::badRequest);
    }

    /**
     * 获取提现历史。
     */
    public Mono<ServerResponse> listMyWithdrawals(ServerRequest request) {
        // flatMapMany turns the single username into the user's stream of withdrawals. collectList
        // emits an empty list when there are none, so a user with no history gets 200 with []
        // rather than an empty response.
        return checkFeatureGate()
            .then(ReactiveAuthUtils.currentUsername())
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
            .flatMapMany(withdrawalService::listByUser)
            .map(this::toWithdrawalVo)
            .collectList()
            .flatMap(list -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(list))
            .onErrorResume(ResponseStatusException.class, this::statusError);
    }

    // ==================== 公开接口 ====================

    /**
     * 获取分销设置（公开接口）。
     */
    public Mono<ServerResponse> getDistributionSettings(ServerRequest request) {
        // Needs neither the feature gate nor a login. When the service yields no settings, the
        // body is a settings object with enabled set to false, so callers always receive JSON.
        return distributorService.getDistributionSettings()
            .flatMap(settings -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(settings))
            .switchIfEmpty(ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(DistributionSettingsVo.builder().enabled(false).build()));
    }

    // ==================== Helper Methods ====================

    private Mono<Void> checkFeatureGate() {
        // The check runs when a handler builds its chain, not on subscription. It returns an empty
        // Mono on success so that the caller's then() moves on to the username lookup.
        if (!editionConfig.hasFeature("distribution")) {
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "分销功能需要 Pro 版本"));
        }
        return Mono.empty();
    }

    /**
     * When the User record is missing, the fallback uses the username as the display name and
     * fills only identity, code, level, phase and the apply and reject reasons. Avatar, parent,
     * commission totals, counts and timestamps are left unset in that case.
     */
    private Mono<DistributorVo> toDistributorVo(Distributor distributor) {
        return client.fetch(User.class, distributor.getSpec().getUsername())
            .map(user -> DistributorVo.builder()
                .name(distributor.getMetadata().getName())
                .username(distributor.getSpec().getUsername())
                .displayName(user.getSpec().getDisplayName())
                .avatar(user.getSpec().getAvatar())
                .promotionCode(distributor.getSpec().getPromotionCode())
                .level(distributor.getSpec().getLevel())
                .phase(distributor.getStatusOrDefault().getPhase())
                .parentUsername(distributor.getSpec().getParentUsername())
                .applyReason(distributor.getSpec().getApplyReason())
                .rejectReason(distributor.getSpec().getRejectReason())
                .totalCommission(distributor.getStatusOrDefault().getTotalCommission())
                .pendingCommission(distributor.getStatusOrDefault().getPendingCommission())
                .withdrawnAmount(distributor.getStatusOrDefault().getWithdrawnAmount())
                .directCount(distributor.getStatusOrDefault().getDirectCount())
                .teamCount(distributor.getStatusOrDefault().getTeamCount())
                .orderCount(distributor.getStatusOrDefault().getOrderCount())
                .createdAt(distributor.getMetadata().getCreationTimestamp())
                .approvedAt(distributor.getStatusOrDefault().getApprovedAt())
                .build())
            .defaultIfEmpty(DistributorVo.builder()
                .name(distributor.getMetadata().getName())
                .username(distributor.getSpec().getUsername())
                .displayName(distributor.getSpec().getUsername())
                .promotionCode(distributor.getSpec().getPromotionCode())
                .level(distributor.getSpec().getLevel())
                .phase(distributor.getStatusOrDefault().getPhase())
                .applyReason(distributor.getSpec().getApplyReason())
                .rejectReason(distributor.getSpec().getRejectReason())
                .build());
    }

    /**
     * A synchronous field-by-field copy. Both level-one and level-two beneficiaries and
     * commissions are copied whichever of them the caller is, with phase and settledAt taken from
     * getStatusOrDefault.
     */
    private DistributionVo toDistributionVo(Distribution distribution) {
        return DistributionVo.builder()
            .name(distribution.getMetadata().getName())
            .orderNo(distribution.getSpec().getOrderNo())
            .orderAmount(distribution.getSpec().getOrderAmount())
            .buyerUsername(distribution.getSpec().getBuyerUsername())
            .productType(distribution.getSpec().getProductType())
            .productTitle(distribution.getSpec().getProductTitle())
            .level1Username(distribution.getSpec().getLevel1Username())
            .level1Commission(distribution.getSpec().getLevel1Commission())
            .level2Username(distribution.getSpec().getLevel2Username())
            .level2Commission(distribution.getSpec().getLevel2Commission())
            .phase(distribution.getStatusOrDefault().getPhase())
            .createdAt(distribution.getMetadata().getCreationTimestamp())
            .settledAt(distribution.getStatusOrDefault().getSettledAt())
            .build();
    }

    /**
     * Unlike the distributor and team helpers, this one does no User lookup; displayName is filled
     * with the username itself.
     */
    private WithdrawalVo toWithdrawalVo(Withdrawal withdrawal) {
        return WithdrawalVo.builder()
            .name(withdrawal.getMetadata().getName())
            .username(withdrawal.getSpec().getUsername())
            .displayName(withdrawal.getSpec().getUsername())
            .amount(withdrawal.getSpec().getAmount())
            .withdrawMethod(withdrawal.getSpec().getWithdrawMethod())
            .accountInfo(withdrawal.getSpec().getAccountInfo())
            .phase(withdrawal.getStatusOrDefault().getPhase())
            .rejectReason(withdrawal.getStatusOrDefault().getRejectReason())
            .transactionNo(withdrawal.getStatusOrDefault().getTransactionNo())
            .createdAt(withdrawal.getMetadata().getCreationTimestamp())
            .approvedAt(withdrawal.getStatusOrDefault().getApprovedAt())
            .completedAt(withdrawal.getStatusOrDefault().getCompletedAt())
            .build();
    }

    /**
     * The level label is whatever the caller passes; listTeamMembers passes only "direct".
     * Contribution is always BigDecimal.ZERO, and a missing User falls back to the username as
     * display name with no avatar.
     */
    private Mono<TeamMemberVo> toTeamMemberVo(DistributorRelation relation, String level) {
        String username = relation.getSpec().getUsername();
        return client.fetch(User.class, username)
            .map(user -> TeamMemberVo.builder()
                .username(username)
                .displayName(user.getSpec().getDisplayName())
                .avatar(user.getSpec().getAvatar())
                .level(level)
                .bindAt(relation.getSpec().getBindAt())
                .contribution(BigDecimal.ZERO)
                .build())
            .defaultIfEmpty(TeamMemberVo.builder()
                .username(username)
                .displayName(username)
                .level(level)
                .bindAt(relation.getSpec().getBindAt())
                .contribution(BigDecimal.ZERO)
                .build());
    }

    /**
     * Keeps the exception's own status code, for example 401 from the login check or 403 from the
     * feature gate, and builds the body with ApiErrorResponses.
     */
    private Mono<ServerResponse> statusError(ResponseStatusException error) {
        return ServerResponse.status(error.getStatusCode())
            .bodyValue(ApiErrorResponses.errorBody(error));
    }

    /**
     * Turns any other exception into 400; only applyDistributor and applyWithdraw attach it, after
     * their status handler.
     */
    private Mono<ServerResponse> badRequest(Exception error) {
        return ServerResponse.badRequest()
            .bodyValue(ApiErrorResponses.errorBody(HttpStatus.BAD_REQUEST, error));
    }

    // ==================== Request/Response Records ====================

    public record DistributorApplyRequest(
        String applyReason,        // 申请理由
        String realName,           // 真实姓名
        String contactInfo,        // 联系方式
        String promotionCode       // 推荐码
    ) {}

    /**
     * Its fields are passed in this order as the last four arguments to
     * DistributorService.bindRelation, after the caller's username.
     */
    public record BindDistributorRequest(
        String promotionCode,      // 推荐码
        String source,             // 来源
        String productType,        // 商品类型
        String productId           // 商品ID
    ) {}

    /**
     * On success, message is "绑定成功" and distributorUsername comes from the relation's spec; on
     * failure, message is the error's message and distributorUsername is null.
     */
    public record BindDistributorResponse(
        boolean success,
        String message,
        String distributorUsername
    ) {}

    /**
     * The amount is not checked here; it is passed unchanged into
     * WithdrawalService.WithdrawRequest together with the caller's username.
     */
    public record WithdrawApplyRequest(
        java.math.BigDecimal amount,     // 提现金额
        String withdrawMethod,           // 提现方式
        String accountInfo,              // 账户信息
        String remark                    // 备注
    ) {}
}
