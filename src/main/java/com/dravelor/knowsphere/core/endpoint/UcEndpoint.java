/*
 * Exposes the signed-in user's center API as one WebFlux router. Each route binds an HTTP method
 * and path to a method on one of four injected handlers, and attaches springdoc metadata that
 * describes it. Orders, payments, membership, coupons, wallet, check-in and purchases go to the
 * commerce handler. Dashboard preference and feature settings go to the preference handler, and
 * task listing and reward claims go to the task handler. Distributor, commission, team, withdrawal
 * and distribution-settings routes go to the distribution handler. groupVersion() supplies the
 * path prefix the host platform mounts the router under, and endpoint() uses it to build the
 * documentation tag shared by every operation.
 */
package com.dravelor.knowsphere.core.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import com.dravelor.knowsphere.core.endpoint.uc.UcCommerceHandler;
import com.dravelor.knowsphere.core.endpoint.uc.UcDistributionHandler;
import com.dravelor.knowsphere.core.endpoint.uc.UcPreferenceHandler;
import com.dravelor.knowsphere.core.endpoint.uc.UcTaskHandler;
import com.dravelor.knowsphere.core.extension.UserCoupon;
import com.dravelor.knowsphere.core.extension.WalletTransaction;
import com.dravelor.knowsphere.core.query.OrderQuery;
import com.dravelor.knowsphere.core.query.TransactionQuery;
import com.dravelor.knowsphere.core.query.UserAccessQuery;
import com.dravelor.knowsphere.core.vo.CheckinResultVo;
import com.dravelor.knowsphere.core.vo.CheckinStatusVo;
import com.dravelor.knowsphere.core.vo.CreateOrderRequest;
import com.dravelor.knowsphere.core.vo.DashboardPreferenceRequest;
import com.dravelor.knowsphere.core.vo.DashboardPreferenceResponse;
import com.dravelor.knowsphere.core.vo.InitiatePaymentRequest;
import com.dravelor.knowsphere.core.vo.MembershipPlanListVo;
import com.dravelor.knowsphere.core.vo.MembershipVo;
import com.dravelor.knowsphere.core.vo.OrderVo;
import com.dravelor.knowsphere.core.vo.PaymentInitVo;
import com.dravelor.knowsphere.core.vo.PaymentMethodVo;
import com.dravelor.knowsphere.core.vo.PaymentStatusVo;
import com.dravelor.knowsphere.core.vo.UserAccessVo;
import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.query.DistributionQuery;
import com.dravelor.knowsphere.pro.vo.ClaimRewardVo;
import com.dravelor.knowsphere.pro.vo.DistributionSettingsVo;
import com.dravelor.knowsphere.pro.vo.DistributionStatisticsVo;
import com.dravelor.knowsphere.pro.vo.DistributionVo;
import com.dravelor.knowsphere.pro.vo.DistributorVo;
import com.dravelor.knowsphere.pro.vo.TaskListVo;
import com.dravelor.knowsphere.pro.vo.TeamMemberListVo;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;

/**
 * Registered as a Spring bean. Lombok generates a constructor over the four final fields, so
 * Spring supplies each handler through constructor injection. Adding another handler only needs
 * another private final field.
 */
@Component
@RequiredArgsConstructor
public class UcEndpoint implements CustomEndpoint {

    /**
     * Backs every order, payment, membership, coupon, wallet, check-in and purchase route. It also
     * declares the nested RechargeRequest type that documents the card-recharge body.
     */
    private final UcCommerceHandler commerceHandler;
    /**
     * Backs the GET and PUT dashboard-preference routes and the feature-settings read. That read
     * is documented with the response type nested in FeatureSettingsEndpoint, not with a type of
     * its own.
     */
    private final UcPreferenceHandler preferenceHandler;
    /**
     * Backs only two routes: the task list and the per-task reward claim.
     */
    private final UcTaskHandler taskHandler;
    /**
     * Backs every route under /distributors/- and /distribution/-. Its nested request and response
     * types describe the apply, bind and withdraw bodies in the generated docs.
     */
    private final UcDistributionHandler distributionHandler;

    /**
     * Each route call takes three arguments: the method and path pattern, a handler method
     * reference, and a consumer that fills in springdoc's operation builder. The handler reference
     * must accept a ServerRequest and return a Mono of ServerResponse. The consumer only shapes
     * the generated OpenAPI document. The operationId, description, tag, parameters, body and
     * response types it sets do not validate or convert anything at request time.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag is derived from groupVersion(), which gives
        // "uc.api.knowsphere.dravelor.com/v1alpha1/KnowSphereUc". Changing the group or version
        // also regroups these operations in the generated docs. Routes are matched in the order
        // they are added, and the first match wins. A literal "-" segment therefore never competes
        // with a path variable at the same depth in the routes below.
        final var tag = groupVersion() + "/KnowSphereUc";
        // build() folds the whole chain into one RouterFunction. A request that matches no route
        // yields an empty result rather than an error, so other routers stay free to serve it. The
        // names given to parameterBuilder, such as orderNo, name and taskName, only describe the
        // path placeholders correctly when they equal the template text. For example, GET
        // /orders/A1 matches the first route with orderNo "A1", while GET /orders reaches only the
        // list route because the two templates differ in depth.
        return SpringdocRouteBuilder.route()
            .GET("/orders/{orderNo}", commerceHandler::getOrder, builder -> builder
                .operationId("GetMyOrder")
                .description("获取当前用户的订单详情")
                .tag(tag)
                .parameter(parameterBuilder()
                    .name("orderNo")
                    .in(ParameterIn.PATH)
                    .required(true))
                .response(responseBuilder().implementation(OrderVo.class)))
            .GET("/orders", commerceHandler::listOrders, builder -> {
                // A block lambda is used here instead of an expression because a second statement
                // follows the chained metadata. The response is documented as a ListResult of
                // OrderVo, built through generateGenericClass so that the schema shows the item
                // type, not a bare wrapper.
                builder.operationId("ListMyOrders")
                    .description("获取当前用户的订单列表")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(OrderVo.class)));
                // Passes this operation's builder to OrderQuery.buildParameters, which extends the
                // same documentation entry. Routing and the handler are unaffected by it.
                OrderQuery.buildParameters(builder);
            })
            .POST("/orders", commerceHandler::createOrder, builder -> builder
                .operationId("CreateOrder")
                .description("创建订单")
                .tag(tag)
                .requestBody(requestBodyBuilder()
                    .implementation(CreateOrderRequest.class))
                .response(responseBuilder().implementation(OrderVo.class)))
            .POST("/orders/{orderNo}/cancel", commerceHandler::cancelOrder, builder -> builder
                .operationId("CancelOrder")
                .description("取消当前用户的待支付订单")
                .tag(tag)
                .parameter(parameterBuilder()
                    .name("orderNo")
                    .in(ParameterIn.PATH)
                    .required(true))
                .response(responseBuilder().implementation(OrderVo.class)))
            .GET("/payments/-/methods", commerceHandler::listPaymentMethods, builder -> builder
                .operationId("ListAvailablePaymentMethods")
                .description("获取当前可用的支付方式列表")
                .tag(tag)
                .response(responseBuilder()
                    .implementation(ListResult.generateGenericClass(PaymentMethodVo.class))))
            .POST("/orders/{orderNo}/payments", commerceHandler::initiateOrderPayment, builder -> builder
                .operationId("InitiateOrderPayment")
                .description("发起订单支付")
                .tag(tag)
                .parameter(parameterBuilder()
                    .name("orderNo")
                    .in(ParameterIn.PATH)
                    .required(true))
                .requestBody(requestBodyBuilder()
                    .implementation(InitiatePaymentRequest.class))
                .response(responseBuilder().implementation(PaymentInitVo.class)))
            .GET("/payments/{orderNo}/status", commerceHandler::getPaymentStatus, builder -> builder
                .operationId("GetOrderPaymentStatus")
                .description("查询订单支付状态")
                .tag(tag)
                .parameter(parameterBuilder()
                    .name("orderNo")
                    .in(ParameterIn.PATH)
                    .required(true))
                .response(responseBuilder().implementation(PaymentStatusVo.class)))
            .GET("/membership/plans", commerceHandler::listMembershipPlans, builder -> builder
                .operationId("ListMembershipPlansForUser")
                .description("获取当前用户可见的会员套餐列表")
                .tag(tag)
                .response(responseBuilder().implementation(MembershipPlanListVo.class)))
            .GET("/membership", commerceHandler::getMembership, builder -> builder
                .operationId("GetMyMembership")
                .description("获取当前用户的会员状态")
                .tag(tag)
                .response(responseBuilder().implementation(MembershipVo.class)))
            .GET("/coupons", commerceHandler::listCoupons, builder -> builder
                .operationId("ListMyCoupons")
                .description("获取当前用户的优惠券列表")
                .tag(tag))
            .GET("/coupons/-/available", commerceHandler::listAvailableCoupons, builder -> builder
                .operationId("ListAvailableCoupons")
                .description("获取当前订单场景可用的优惠券列表")
                .tag(tag)
                .parameter(parameterBuilder()
                    .name("productType")
                    .in(ParameterIn.QUERY))
                .parameter(parameterBuilder()
                    .name("amount")
                    .in(ParameterIn.QUERY))
                .response(responseBuilder().implementation(List.class)))
            .POST("/coupons/{name}/claim", commerceHandler::claimCoupon, builder -> builder
                .operationId("ClaimCoupon")
                .description("领取公开领取的优惠券")
                .tag(tag)
                .parameter(parameterBuilder()
                    .name("name")
                    .in(ParameterIn.PATH)
                    .required(true))
                .response(responseBuilder().implementation(UserCoupon.class)))
            .GET("/wallet", commerceHandler::getOrCreateWallet, builder -> builder
                .operationId("GetOrCreateMyWallet")
                .description("获取或创建当前用户的钱包")
                .tag(tag))
            .GET("/dashboard-preference", preferenceHandler::getDashboardPreference, builder -> builder
                .operationId("GetMyDashboardPreference")
                .description("获取当前用户的个人中心入口排序偏好")
                .tag(tag)
                .response(responseBuilder().implementation(DashboardPreferenceResponse.class)))
            .GET("/featuresettings", preferenceHandler::getFeatureSettings, builder -> builder
                .operationId("GetUcFeatureSettings")
                .description("获取用户中心可见的 Pro 功能设置")
                .tag(tag)
                .response(responseBuilder().implementation(FeatureSettingsEndpoint.FeatureSettingsResponse.class)))
            .PUT("/dashboard-preference", preferenceHandler::updateDashboardPreference, builder -> builder
                .operationId("UpdateMyDashboardPreference")
                .description("更新当前用户的个人中心入口排序偏好")
                .tag(tag)
                .requestBody(requestBodyBuilder()
                    .implementation(DashboardPreferenceRequest.class))
                .response(responseBuilder().implementation(DashboardPreferenceResponse.class)))
            .GET("/wallet/transactions", commerceHandler::listTransactions, builder -> {
                // Same pattern as the order list, except that the item schema is the
                // WalletTransaction extension itself rather than a view object.
                builder.operationId("ListMyTransactions")
                    .description("获取当前用户的钱包交易记录")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(WalletTransaction.class)));
                // TransactionQuery extends the documentation for the transaction list. The wallet
                // itself is served by the separate GET /wallet route, which declares no response
                // type.
                TransactionQuery.buildParameters(builder);
            })
            .POST("/wallet/recharge", commerceHandler::rechargeByCard, builder -> builder
                .operationId("RechargeByCard")
                .description("使用卡密充值")
                .tag(tag)
                .requestBody(requestBodyBuilder()
                    .implementation(UcCommerceHandler.RechargeRequest.class)))
            .GET("/checkin/status", commerceHandler::getCheckinStatus, builder -> builder
                .operationId("GetMyCheckinStatus")
                .description("获取当前用户签到状态")
                .tag(tag)
                .response(responseBuilder().implementation(CheckinStatusVo.class)))
            .POST("/checkin", commerceHandler::checkin, builder -> builder
                .operationId("DoCheckin")
                .description("执行每日签到")
                .tag(tag)
                .response(responseBuilder().implementation(CheckinResultVo.class)))
            .GET("/purchases", commerceHandler::listPurchases, builder -> {
                // Purchases are documented as a ListResult of UserAccessVo, the same
                // generic-wrapper approach used for orders and transactions.
                builder.operationId("ListMyPurchases")
                    .description("获取当前用户的已购内容列表")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(UserAccessVo.class)));
                // UserAccessQuery extends the purchase list's documentation in the same way.
                UserAccessQuery.buildParameters(builder);
            })
            .GET("/tasks", taskHandler::listTasks, builder -> builder
                .operationId("ListMyTasks")
                .description("获取当前用户可用的任务列表")
                .tag(tag)
                .response(responseBuilder().implementation(TaskListVo.class)))
            .POST("/tasks/{taskName}/claim", taskHandler::claimReward, builder -> builder
                .operationId("ClaimTaskReward")
                .description("领取任务奖励")
                .tag(tag)
                .parameter(parameterBuilder()
                    .name("taskName")
                    .in(ParameterIn.PATH)
                    .required(true))
                .response(responseBuilder().implementation(ClaimRewardVo.class)))
            .POST("/distributors/-/apply", distributionHandler::applyDistributor, builder -> builder
                .operationId("ApplyDistributor")
                .description("申请成为分销员")
                .tag(tag)
                .requestBody(requestBodyBuilder()
                    .implementation(UcDistributionHandler.DistributorApplyRequest.class))
                .response(responseBuilder().implementation(Distributor.class)))
            .POST("/distribution/-/bind", distributionHandler::bindDistribution, builder -> builder
                .operationId("BindDistribution")
                .description("绑定推广关系")
                .tag(tag)
                .requestBody(requestBodyBuilder()
                    .implementation(UcDistributionHandler.BindDistributorRequest.class))
                .response(responseBuilder().implementation(UcDistributionHandler.BindDistributorResponse.class)))
            .GET("/distributors/-/profile", distributionHandler::getDistributorProfile, builder -> builder
                .operationId("GetDistributorProfile")
                .description("获取当前用户的分销员信息")
                .tag(tag)
                .response(responseBuilder().implementation(DistributorVo.class)))
            .GET("/distributors/-/commissions", distributionHandler::listCommissions, builder -> {
                // Commissions are the only distribution route documented as a ListResult with a
                // query helper. The team and withdrawal lists after it use neither.
                builder.operationId("ListMyCommissions")
                    .description("获取当前用户的佣金明细")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(DistributionVo.class)));
                // DistributionQuery comes from the pro package, like the distribution view types,
                // while the other three query helpers used here come from the core package.
                DistributionQuery.buildParameters(builder);
            })
            .GET("/distributors/-/team", distributionHandler::listTeamMembers, builder -> builder
                .operationId("ListMyTeam")
                .description("获取当前用户的团队成员")
                .tag(tag)
                .response(responseBuilder().implementation(TeamMemberListVo.class)))
            .GET("/distributors/-/statistics", distributionHandler::getDistributorStatistics, builder -> builder
                .operationId("GetMyDistributorStatistics")
                .description("获取当前用户的分销统计数据")
                .tag(tag)
                .response(responseBuilder().implementation(DistributionStatisticsVo.class)))
            .POST("/distributors/-/withdraw", distributionHandler::applyWithdraw, builder -> builder
                .operationId("ApplyWithdraw")
                .description("申请提现")
                .tag(tag)
                .requestBody(requestBodyBuilder()
                    .implementation(UcDistributionHandler.WithdrawApplyRequest.class)))
            .GET("/distributors/-/withdrawals", distributionHandler::listMyWithdrawals, builder -> builder
                .operationId("ListMyWithdrawals")
                .description("获取当前用户的提现记录")
                .tag(tag))
            .GET("/distribution/-/settings", distributionHandler::getDistributionSettings, builder -> builder
                .operationId("GetDistributionSettings")
                .description("获取分销系统设置")
                .tag(tag)
                .response(responseBuilder().implementation(DistributionSettingsVo.class)))
            .build();
    }

    /**
     * The value is read twice: by endpoint(), to build the documentation tag, and by the host
     * platform, to mount this router. Keeping both on the same constant keeps the documented
     * grouping and the served paths in step.
     */
    @Override
    public GroupVersion groupVersion() {
        // parseAPIVersion splits the group from the version at the last slash. Here it yields
        // group "uc.api.knowsphere.dravelor.com" and version "v1alpha1". Changing either one moves
        // every route above to a new path.
        return GroupVersion.parseAPIVersion("uc.api.knowsphere.dravelor.com/v1alpha1");
    }
}
