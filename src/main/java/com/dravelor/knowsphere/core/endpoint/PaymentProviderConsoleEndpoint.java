/*
 * Serves a console GET that lists the external payment providers reported by PaymentPluginAdapter.
 * listPaymentProviders maps each plugin to an Item holding its name, display name, description,
 * icon and enabled flag. It collects these into one list, wraps it in PaymentProviderListVo and
 * returns it as a JSON 200.
 */
package com.dravelor.knowsphere.core.endpoint;

import com.dravelor.knowsphere.core.service.PaymentPluginAdapter;
import com.dravelor.knowsphere.core.vo.PaymentProviderListVo;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * 可用的外部支付提供方列表。
 */
@Component
@RequiredArgsConstructor
public class PaymentProviderConsoleEndpoint implements CustomEndpoint {

    /**
     * The adapter is this endpoint's only data source; the endpoint keeps no state of its own.
     */
    private final PaymentPluginAdapter paymentPluginAdapter;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = groupVersion() + "/KnowSpherePaymentProvider";
        return SpringdocRouteBuilder.route()
            .GET("/payment-providers", this::listPaymentProviders, builder -> builder
                .operationId("ListPaymentProviders")
                .description("获取当前已注册的外部支付提供方列表")
                .tag(tag)
                .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                    .implementation(PaymentProviderListVo.class)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // This console group version separates the admin-facing listing from the public API group.
        return GroupVersion.parseAPIVersion("console.api.knowsphere.dravelor.com/v1alpha1");
    }

    private Mono<ServerResponse> listPaymentProviders(ServerRequest request) {
        // collectList always emits a list, so when no plugins are registered the response is still
        // 200 with an empty list. The mapping does not filter on isEnabled; the flag is passed
        // through so the console can show disabled providers.
        return paymentPluginAdapter.listAvailablePlugins()
            .map(plugin -> new PaymentProviderListVo.Item(
                plugin.getName(),
                plugin.getDisplayName(),
                plugin.getDescription(),
                plugin.getIcon(),
                plugin.isEnabled()))
            .collectList()
            .map(PaymentProviderListVo::new)
            .flatMap(result -> ServerResponse.ok()
                .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
                .bodyValue(result));
    }
}
