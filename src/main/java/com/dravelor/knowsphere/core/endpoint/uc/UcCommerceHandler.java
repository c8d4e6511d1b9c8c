/*
 * Serves the logged-in user's commerce endpoints as WebFlux functional handlers: orders, payment,
 * membership, coupons, wallet, check-in and purchases. Every handler resolves the current username
 * through ReactiveAuthUtils and fails when none is present. It then either scopes a query by that
 * name or passes the name to a service. Paged lists go straight through ReactiveExtensionClient,
 * while single-entity work goes to the injected services, and results are written as JSON. Some
 * handlers map IllegalArgumentException or IllegalStateException to 400 bodies built by
 * ApiErrorResponses, while the rest let errors propagate.
 */
package com.dravelor.knowsphere.core.endpoint.uc;

import com.dravelor.knowsphere.core.endpoint.support.ApiErrorResponses;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.core.extension.WalletTransaction;
import com.dravelor.knowsphere.core.payment.PaymentRequestContext;
import com.dravelor.knowsphere.core.query.OrderQuery;
import com.dravelor.knowsphere.core.query.TransactionQuery;
import com.dravelor.knowsphere.core.query.UserAccessQuery;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.CheckinService;
import com.dravelor.knowsphere.core.service.CouponService;
import com.dravelor.knowsphere.core.service.MembershipService;
import com.dravelor.knowsphere.core.service.OrderService;
import com.dravelor.knowsphere.core.service.PaymentService;
import com.dravelor.knowsphere.core.service.WalletService;
import com.dravelor.knowsphere.core.util.ListResultUtils;
import com.dravelor.knowsphere.core.util.ReactiveAuthUtils;
import com.dravelor.knowsphere.core.vo.CreateOrderRequest;
import com.dravelor.knowsphere.core.vo.InitiatePaymentRequest;
import com.dravelor.knowsphere.core.vo.MembershipPlanListVo;

import java.math.BigDecimal;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 用户中心变现接口处理器。
 * <p>
 * 登录用户可访问自己的订单、会员状态、优惠券、余额和签到信息。
 * 创建订单后，0 元订单直接走免费订单完成流程，非 0 元订单等待用户继续发起支付。
 */
@Component
@RequiredArgsConstructor
public class UcCommerceHandler {

    private final OrderService orderService;
    private final PaymentService paymentService;
    private final MembershipService membershipService;
    private final CouponService couponService;
    private final WalletService walletService;
    private final CheckinService checkinService;
    private final AccessService accessService;
    /**
     * Used directly for the paged Order, WalletTransaction and UserAccess listings; other work
     * goes through the services above.
     */
    private final ReactiveExtensionClient client;

    /**
     * 查询当前用户的订单列表。
     * <p>
     * 查询条件带上当前用户名，按当前用户隔离订单。
     */
    public Mono<ServerResponse> listOrders(ServerRequest request) {
        // The query object combines paging and filter options read from the exchange with this
        // username. Each resulting page is then converted by orderListResponse.
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(username -> {
                    OrderQuery query = new OrderQuery(request.exchange(), username);
                    return client.listBy(Order.class, query.toListOptions(), query.toPageRequest());
                })
                .flatMap(this::orderListResponse);
    }

    /**
     * 查询当前用户自己的订单详情。
     * <p>
     * 订单归属校验是关键安全边界：即使 orderNo 可被枚举，也只能返回当前用户自己的订单。
     */
    public Mono<ServerResponse> getOrder(ServerRequest request) {
        // An order owned by someone else is filtered out and reported with the same 404 as a
        // missing one, so a guessed orderNo tells nothing about it. A missing login gives 401 here
        // rather than the IllegalStateException used by most handlers.
        return currentUsername()
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
                .flatMap(username -> orderService.getOrderByNo(request.pathVariable("orderNo"))
                        .filter(order -> username.equals(order.getSpec().getUsername()))
                        .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "订单不存在"))))
                .flatMap(orderService::toDisplayVo)
                .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo));
    }

    /**
     * 用户创建订单。
     * <p>
     * 创建后如果应付金额为 0，则直接走免费订单完成流程。
     */
    public Mono<ServerResponse> createOrder(ServerRequest request) {
        // The zero check runs on the order as created. When paidAmount is zero or negative,
        // completeFreeOrder runs and its result replaces the order in the response. The
        // missing-login IllegalStateException is also caught below, so an anonymous call gets a
        // 400 body. An empty request body leaves the chain empty and no order is created.
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(username -> request.bodyToMono(CreateOrderRequest.class)
                        .flatMap(req -> orderService.createOrder(req, username))
                        .flatMap(order -> isZeroPaidOrder(order)
                                ? paymentService.completeFreeOrder(order.getSpec().getOrderNo(), username)
                                : Mono.just(order))
                        .flatMap(orderService::toDisplayVo))
                .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo))
                .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
                .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * 取消当前用户自己的订单。
     */
    public Mono<ServerResponse> cancelOrder(ServerRequest request) {
        // The path variable is read before the login check. OrderService receives both orderNo and
        // the caller's name.
        String orderNo = request.pathVariable("orderNo");
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(username -> orderService.cancelOrder(orderNo, username))
                .flatMap(orderService::toDisplayVo)
                .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo));
    }

    /**
     * 查询当前可支付方式列表。
     */
    public Mono<ServerResponse> listPaymentMethods(ServerRequest request) {
        // The username only gates access: thenMany waits for it and then emits the methods, whose
        // lookup takes no user argument.
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .thenMany(paymentService.listAvailablePaymentMethods())
                .collectList()
                .flatMap(methods -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(methods));
    }

    /**
     * 发起订单支付，附带当前用户、场景、回跳地址、User-Agent 和客户端 IP。
     */
    public Mono<ServerResponse> initiateOrderPayment(ServerRequest request) {
        // A missing body falls back to an empty InitiatePaymentRequest, so payment method, scene
        // and return URL may reach PaymentService as null. The client IP is the host address of
        // the connection's remote peer, or null when that is unavailable.
        String orderNo = request.pathVariable("orderNo");
        return currentUsername()
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "请先登录")))
                .flatMap(username -> request.bodyToMono(InitiatePaymentRequest.class)
                        .defaultIfEmpty(new InitiatePaymentRequest())
                        .flatMap(payload -> paymentService.initiatePayment(
                                orderNo,
                                payload.getPaymentMethod(),
                                PaymentRequestContext.builder()
                                        .username(username)
                                        .scene(payload.getScene())
                                        .returnUrl(payload.getReturnUrl())
                                        .userAgent(request.headers().firstHeader(HttpHeaders.USER_AGENT))
                                        .clientIp(request.remoteAddress()
                                                .map(addr -> addr.getAddress().getHostAddress())
                                                .orElse(null))
                                        .build())))
                .flatMap(result -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(result))
                .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
                .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * 查询订单支付状态。
     * <p>
     * 该接口必须校验订单归属；订单编号在 URL 中，不能只看登录态。
     */
    public Mono<ServerResponse> getPaymentStatus(ServerRequest request) {
        // Ownership is checked before the status query: a foreign or missing order fails with
        // IllegalStateException and the query is skipped. queryPaymentStatus is called while the
        // lambda builds the chain, but its Mono is subscribed only after the check passes.
        String orderNo = request.pathVariable("orderNo");
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(username -> orderService.getOrderByNo(orderNo)
                        .filter(order -> username.equals(order.getSpec().getUsername()))
                        .switchIfEmpty(Mono.error(new IllegalStateException("订单不存在或无权查看")))
                        .then(paymentService.queryPaymentStatus(orderNo)))
                .flatMap(status -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(status));
    }

    /**
     * 查询当前用户会员状态。
     * <p>
     * 该接口只返回当前登录用户自己的会员状态，不接收用户名参数，避免用户中心出现越权查询。
     */
    public Mono<ServerResponse> getMembership(ServerRequest request) {
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(membershipService::getMembershipStatus)
                .flatMap(vo -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(vo));
    }

    /**
     * 查询会员套餐，要求登录。
     */
    public Mono<ServerResponse> listMembershipPlans(ServerRequest request) {
        // Every plan is collected at once, so total is just the list size; an empty list gives
        // total 0.
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .thenMany(membershipService.listPlans())
                .collectList()
                .map(items -> new MembershipPlanListVo(items, items.size()))
                .flatMap(result -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(result));
    }

    /**
     * 查询当前用户优惠券，可按状态过滤。
     */
    public Mono<ServerResponse> listCoupons(ServerRequest request) {
        // An absent status parameter becomes null and is passed on unchanged to CouponService.
        String status = request.queryParam("status").orElse(null);
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMapMany(username -> couponService.listUserCoupons(username, status))
                .collectList()
                .flatMap(list -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(list));
    }

    /**
     * 按商品类型和订单金额查询当前用户创建订单时可用的优惠券。
     */
    public Mono<ServerResponse> listAvailableCoupons(ServerRequest request) {
        // The amount is parsed before login is checked, so a malformed value answers 400 even to
        // anonymous callers. For example, amount=19.90 becomes 19.90, while amount= or no
        // parameter becomes null. amount=abc throws NumberFormatException and yields the error
        // body.
        String productType = request.queryParam("productType").orElse(null);
        BigDecimal amount;
        try {
            amount = request.queryParam("amount")
                    .filter(value -> !value.isBlank())
                    .map(BigDecimal::new)
                    .orElse(null);
        } catch (NumberFormatException e) {
            return badRequestResponse(new IllegalArgumentException("订单金额格式不正确"));
        }
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMapMany(username -> couponService.listAvailableCoupons(username, productType, amount))
                .collectList()
                .flatMap(list -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(list));
    }

    /**
     * 领取优惠券。只有开启公开领取的优惠券可由用户自行领取，其余优惠券经任务、礼包等渠道发放。
     */
    public Mono<ServerResponse> claimCoupon(ServerRequest request) {
        // Check order matters. A missing coupon fails first with IllegalArgumentException. Only an
        // existing coupon is tested for publicClaim, where null counts as false and gives
        // IllegalStateException. Both become 400 responses.
        String couponName = request.pathVariable("name");
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(username -> couponService.getCoupon(couponName)
                        .switchIfEmpty(Mono.error(new IllegalArgumentException("优惠券不存在")))
                        .filter(coupon -> Boolean.TRUE.equals(coupon.getSpec().getPublicClaim()))
                        .switchIfEmpty(Mono.error(new IllegalStateException("优惠券不可领取")))
                        .flatMap(coupon -> couponService.claimCoupon(couponName, username)))
                .flatMap(userCoupon -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(userCoupon))
                .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
                .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * 获取或创建当前用户钱包。
     */
    public Mono<ServerResponse> getOrCreateWallet(ServerRequest request) {
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(walletService::getOrCreateWallet)
                .flatMap(wallet -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(wallet));
    }

    /**
     * 查询当前用户钱包流水。
     * <p>
     * 与订单列表一样，查询条件带上当前用户名，避免越权查看他人流水。
     */
    public Mono<ServerResponse> listTransactions(ServerRequest request) {
        // Unlike listOrders, the raw ListResult of WalletTransaction extensions is returned
        // without conversion to display objects.
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(username -> {
                    TransactionQuery query = new TransactionQuery(request.exchange(), username);
                    return client.listBy(WalletTransaction.class, query.toListOptions(), query.toPageRequest());
                })
                .flatMap(result -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(result));
    }

    /**
     * 普通用户卡密充值，由 WalletService 处理。
     */
    public Mono<ServerResponse> rechargeByCard(ServerRequest request) {
        // The card code is passed as sent, null when absent from the JSON; an empty body leaves
        // the chain empty and no recharge runs.
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(username -> request.bodyToMono(RechargeRequest.class)
                        .flatMap(req -> walletService.rechargeByCard(username, req.getCardCode())))
                .flatMap(wallet -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(wallet))
                .onErrorResume(IllegalArgumentException.class, this::badRequestResponse)
                .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * 查询用户签到状态。
     */
    public Mono<ServerResponse> getCheckinStatus(ServerRequest request) {
        // Only IllegalStateException is mapped, which covers the missing-login case; other errors
        // from CheckinService propagate.
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(checkinService::getStatus)
                .flatMap(status -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(status))
                .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * 执行普通用户签到。
     */
    public Mono<ServerResponse> checkin(ServerRequest request) {
        // Any IllegalStateException from CheckinService.checkin becomes a 400 body, as the
        // missing-login one does.
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(checkinService::checkin)
                .flatMap(result -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(result))
                .onErrorResume(IllegalStateException.class, this::badRequestResponse);
    }

    /**
     * 查询当前用户自己的购买记录（UserAccess 列表），逐条转换为展示对象。
     */
    public Mono<ServerResponse> listPurchases(ServerRequest request) {
        // Each UserAccess item is converted by AccessService, with up to 8 conversions in flight.
        // flatMapSequential keeps the results in item order. The page, size and total of the
        // original result are copied into a new ListResult.
        return currentUsername()
                .switchIfEmpty(Mono.error(new IllegalStateException("请先登录")))
                .flatMap(username -> {
                    UserAccessQuery query = new UserAccessQuery(request.exchange(), username);
                    return client.listBy(UserAccess.class, query.toListOptions(), query.toPageRequest())
                            .flatMap(result -> Flux.fromIterable(result.getItems())
                                    .flatMapSequential(accessService::toDisplayVo, 8, 1)
                                    .collectList()
                                    .map(items -> new ListResult<>(
                                            result.getPage(),
                                            result.getSize(),
                                            result.getTotal(),
                                            items)));
                })
                .flatMap(result -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(result));
    }

    /**
     * Request body for rechargeByCard; Lombok's generated accessors let the JSON decoder fill
     * cardCode.
     */
    @lombok.Data
    public static class RechargeRequest {
        private String cardCode;
    }

    /**
     * compareTo is used rather than equals because BigDecimal equality counts scale. A paidAmount
     * of 0.00 compared with ZERO gives 0 and counts as free, while equals would be false. Negative
     * amounts also count as free, and a null spec or paidAmount counts as payable.
     */
    private boolean isZeroPaidOrder(Order order) {
        return order.getSpec() != null
                && order.getSpec().getPaidAmount() != null
                && order.getSpec().getPaidAmount().compareTo(BigDecimal.ZERO) <= 0;
    }

    /**
     * The body's code becomes BAD_REQUEST and its message is the exception's message, or the
     * default message when that is blank.
     */
    private Mono<ServerResponse> badRequestResponse(RuntimeException exception) {
        return ServerResponse.badRequest()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(ApiErrorResponses.errorBody(HttpStatus.BAD_REQUEST, exception));
    }

    /**
     * Up to 8 orders are converted concurrently with prefetch 1, and flatMapSequential keeps the
     * page order. The converted items go with the original result to ListResultUtils.map for the
     * response.
     */
    private Mono<ServerResponse> orderListResponse(ListResult<Order> result) {
        return Flux.fromIterable(result.getItems())
                .flatMapSequential(orderService::toDisplayVo, 8, 1)
                .collectList()
                .flatMap(items -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(ListResultUtils.map(result, items)));
    }

    /**
     * Emits the logged-in name; every handler treats an empty result as not logged in.
     */
    private Mono<String> currentUsername() {
        return ReactiveAuthUtils.currentUsername();
    }
}
