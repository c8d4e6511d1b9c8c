/*
 * Checks the plugin at two levels. Starting it through HaloHost must throw IllegalStateException
 * and leave no Order scheme registered. PluginHost.behindLicenceCheck must register exactly one
 * scheme per @GVK class in the plugin's packages, and it must serve both a public route and an
 * authenticated one.
 */
package com.dravelor.knowsphere;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravelor.knowsphere.core.extension.Order;

import halo.standin.HaloHost;

import org.junit.jupiter.api.Test;

import run.halo.app.extension.GVK;
import run.halo.app.extension.Scheme;

class KnowSpherePluginTest {

    @Test
    void startIsRefusedByTheLicenceCheckAndRegistersNothing() {
        try (HaloHost host = HaloHost.load()) {
            assertThatThrownBy(() -> host.plugin().start()).isInstanceOf(IllegalStateException.class);
            // An empty fetch of Order's GVK shows nothing was registered before start() threw.
            assertThat(host.schemeManager().fetch(Scheme.buildFromType(Order.class).groupVersionKind()))
                .isEmpty();
        }
    }

    @Test
    void behindTheCheckEverySchemeIsRegisteredAndRoutesAnswer() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // Only schemes whose type lives in the plugin's package are counted, so the host's own
            // schemes do not change the total.
            long pluginSchemes = plugin.host.schemeManager().schemes().stream()
                .filter(s -> s.type().getPackageName().startsWith("com.dravelor.knowsphere"))
                .count();
            assertThat(pluginSchemes).isEqualTo(countGvkClasses());

            plugin.http.get().uri("/apis/api.knowsphere.dravelor.com/v1alpha1/edition")
                .exchange()
                .expectStatus().isOk()
                .expectBody().jsonPath("$.edition").isEqualTo("base");
            plugin.as("admin").get().uri("/apis/knowsphere.dravelor.com/v1alpha1/orders")
                .exchange()
                .expectStatus().isOk()
                .expectBody().jsonPath("$.total").isEqualTo(0);
            // The same list without credentials gets 401, which shows the admin 200 above depends
            // on the Basic header.
            plugin.http.get().uri("/apis/knowsphere.dravelor.com/v1alpha1/orders")
                .exchange()
                .expectStatus().isUnauthorized();
        }
    }

    private static long countGvkClasses() {
        // With default filters off, only the @GVK filter added below selects classes.
        var scanner = new org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new org.springframework.core.type.filter.AnnotationTypeFilter(GVK.class));
        return scanner.findCandidateComponents("com.dravelor.knowsphere").size();
    }
}
