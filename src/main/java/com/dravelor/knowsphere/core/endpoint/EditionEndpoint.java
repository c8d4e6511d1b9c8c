/*
 * Serves four read-only GET routes that report the plugin edition, its enabled features,
 * per-feature status and the upgrade offer, all read from the injected FeatureGate at request
 * time. endpoint() registers each route with OpenAPI metadata, and each handler copies gate values
 * into a response object and writes it as JSON. The two feature-status handlers wait on the gate's
 * reactive results before building a body. The edition and upgrade handlers build their body
 * directly.
 */
package com.dravelor.knowsphere.core.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.dravelor.knowsphere.core.model.FeatureStatusResult;
import com.dravelor.knowsphere.core.service.FeatureGate;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * @description: 版本信息接口，提供当前版本及功能状态查询
 */
@Component
@RequiredArgsConstructor
public class EditionEndpoint implements CustomEndpoint {

    /**
     * Sole source of edition and feature state; handlers query it on every request and keep no
     * cached copy, so a change in the gate shows up on the next call.
     */
    private final FeatureGate featureGate;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // One tag groups all four operations in the generated API docs under the group-version
        // string plus a fixed suffix.
        var tag = groupVersion() + "/KnowSphereEdition";
        // Routes are tried in registration order, so the literal "/edition/-/features" is matched
        // before the "/edition/{feature}/features" template, which would otherwise take "-" as a
        // feature name.
        return SpringdocRouteBuilder.route()
            .GET(
                "/edition",
                this::getEditionInfo,
                builder ->
                    builder
                        .operationId("GetEditionInfo")
                        .description("获取当前插件版本信息")
                        .tag(tag)
                        .response(
                            responseBuilder().implementation(EditionInfoVo.class)
                        )
            )
            .GET(
                "/edition/-/features",
                this::getAllFeatureStatuses,
                builder ->
                    builder
                        .operationId("GetAllFeatureStatuses")
                        .description("获取所有功能的详细状态")
                        .tag(tag)
                        .response(
                            responseBuilder()
                                .implementation(FeatureStatusListVo.class)
                        )
            )
            .GET(
                "/edition/{feature}/features",
                this::getFeatureStatus,
                builder ->
                    builder
                        .operationId("GetFeatureStatus")
                        .description("获取指定功能的详细状态")
                        .tag(tag)
                        .parameter(
                            parameterBuilder()
                                .name("feature")
                                .in(ParameterIn.PATH)
                                .required(true)
                                .description("功能名称")
                        )
                        .response(
                            responseBuilder()
                                .implementation(FeatureStatusResult.class)
                        )
            )
            .GET(
                "/edition/-/upgrade",
                this::getUpgradeInfo,
                builder ->
                    builder
                        .operationId("GetUpgradeInfo")
                        .description("获取升级到 Pro 版本的信息")
                        .tag(tag)
                        .response(
                            responseBuilder().implementation(UpgradeInfoVo.class)
                        )
            )
            .build();
    }

    /**
     * Gives the API group and version under which the platform places these routes; the same value
     * prefixes the docs tag above.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion(
            "api.knowsphere.dravelor.com/v1alpha1"
        );
    }

    /**
     * 获取当前版本信息
     */
    private Mono<ServerResponse> getEditionInfo(ServerRequest request) {
        // A new object is filled on each call, so concurrent requests never share a body.
        EditionInfoVo info = new EditionInfoVo();
        info.setEdition(featureGate.getEdition());
        info.setDisplayName(featureGate.getDisplayName());
        // Holds only the enabled feature names; as a Set it carries no duplicates, and its JSON
        // order follows the set the gate returns.
        info.setFeatures(featureGate.getEnabledFeatures());
        info.setPro(featureGate.isPro());

        return ServerResponse.ok()
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(info);
    }

    /**
     * 获取所有功能的详细状态
     */
    private Mono<ServerResponse> getAllFeatureStatuses(ServerRequest request) {
        // collectList waits for every status before any response is written; an empty stream gives
        // an empty list and still answers 200.
        return featureGate.getAllFeatureStatuses()
            .collectList()
            .flatMap(statuses -> {
                var result = new FeatureStatusListVo();
                result.setFeatures(statuses);
                // Edition and pro flag are read once the statuses are gathered, so they reflect
                // the gate at that moment.
                result.setEdition(featureGate.getEdition());
                result.setPro(featureGate.isPro());
                
                return ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(result);
            });
    }

    /**
     * 获取指定功能的详细状态
     */
    private Mono<ServerResponse> getFeatureStatus(ServerRequest request) {
        // The template makes this segment mandatory, and the value goes to the gate unchecked.
        String feature = request.pathVariable("feature");
        // If the gate's Mono completes empty, flatMap never runs and this handler builds no body.
        return featureGate.getFeatureStatus(feature)
            .flatMap(status -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(status));
    }

    /**
     * 获取升级到 Pro 版本的信息
     */
    private Mono<ServerResponse> getUpgradeInfo(ServerRequest request) {
        UpgradeInfoVo info = new UpgradeInfoVo();
        info.setCurrentEdition(featureGate.getEdition());
        info.setCurrentDisplayName(featureGate.getDisplayName());

        // Only the base edition receives an offer; any other edition gets canUpgrade false with
        // the target names, benefits and upgrade address left null.
        if (featureGate.isBase()) {
            info.setCanUpgrade(true);
            info.setTargetEdition("pro");
            info.setTargetDisplayName("KnowSphere Pro 知识付费");
            // Fixed benefit texts in display order; List.of makes the list immutable.
            info.setBenefits(List.of(
                "高级专栏 - 阅读进度追踪、内容滴灌、学习统计",
                "分销系统 - 二级分销，自动佣金结算",
                "任务系统 - 自定义任务，积分奖励",
                "付费问答 - 一对一付费咨询",
                "订单导出 - Excel/CSV 导出",
                "积分商城 - 积分兑换商品",
                "API 访问 - Token 授权开放接口",
                "更多规划中功能 - 高级数据分析、自动续费等"
            ));
            info.setUpgradeUrl("https://vendor.example/knowsphere/upgrade");
        } else {
            info.setCanUpgrade(false);
        }

        return ServerResponse.ok()
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(info);
    }

    /**
     * 版本信息 VO
     */
    @Data
    public static class EditionInfoVo {
        private String edition;
        private String displayName;
        private Set<String> features;
        /**
         * With Lombok, this boolean gets isPro/setPro, which Jackson writes as "pro".
         */
        private boolean pro;
    }

    /**
     * 功能状态列表 VO
     */
    @Data
    public static class FeatureStatusListVo {
        private List<FeatureStatusResult> features;
        private String edition;
        private boolean pro;
    }

    /**
     * 升级信息 VO
     */
    @Data
    public static class UpgradeInfoVo {
        private String currentEdition;
        private String currentDisplayName;
        /**
         * True only on the base edition; the target fields below are set only when this is true.
         */
        private boolean canUpgrade;
        private String targetEdition;
        private String targetDisplayName;
        private List<String> benefits;
        private String upgradeUrl;
    }
}
