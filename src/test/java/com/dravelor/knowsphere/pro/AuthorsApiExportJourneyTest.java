package com.dravelor.knowsphere.pro;

import static com.dravelor.knowsphere.pro.AuthorsTest.CONSOLE;
import static com.dravelor.knowsphere.pro.AuthorsTest.PRO_REQUIRED;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.pro.extension.ApiAccessToken;
import com.dravelor.knowsphere.pro.extension.AuthorRevenueRecord;
import com.dravelor.knowsphere.pro.service.ApiAccessTokenService;
import com.dravelor.knowsphere.pro.service.AuthorProfileService;
import com.dravelor.knowsphere.pro.service.AuthorRevenueAllocatorService;
import com.dravelor.knowsphere.pro.service.AuthorRevenueService;
import com.dravelor.knowsphere.pro.service.ContentAuthorBindingService;
import com.dravelor.knowsphere.pro.service.ExternalAuthorSettlementService;
import com.dravelor.knowsphere.pro.service.OrderExportService;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenCreateRequest;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

/**
 * Authors, API tokens and order export, tried as a new admin would: every Pro route refuses in the base edition,
 * so past each refusal the job runs at the service that route calls after its gate.
 */
class AuthorsApiExportJourneyTest {

    @Test
    void authorsRevenueTokensAndExportBehindTheEditionGate() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var admin = plugin.as("admin");

            // two author profiles (the console route refuses in base; its service makes them)
            admin.post().uri(CONSOLE + "/author-profiles")
                .bodyValue(Map.of("spec", Map.of("displayName", "Alice", "authorType", "internal", "username", "alice")))
                .exchange().expectStatus().isForbidden();
            AuthorsTest.user(plugin, "alice", "Alice A.");
            var profiles = plugin.bean(AuthorProfileService.class);
            String alice = profiles.create(AuthorsTest.profile("Alice", "internal", "alice")).block().getMetadata().getName();
            String writer = profiles.create(AuthorsTest.profile("Ext Writer", "external", null)).block().getMetadata().getName();

            // bound to a column with 60/40 shares
            String column = AuthorsTest.columnWithoutAuthors(plugin, "java-course");
            plugin.bean(ContentAuthorBindingService.class).saveBindings("column", column, List.of(
                AuthorsTest.item(alice, "primary", "60"), AuthorsTest.item(writer, "coauthor", "40"))).block();

            // a paid column order splits revenue into their records and credits alice's wallet
            var order = AuthorsTest.paidColumnOrder(plugin, column, "buyer", "50.00");
            plugin.bean(AuthorRevenueAllocatorService.class).allocateForOrder(order).block();
            var revenues = plugin.bean(AuthorRevenueService.class);
            assertThat(revenues.listByOrderName(order.getMetadata().getName()).collectList().block())
                .extracting(r -> r.getSpec().getAuthorProfileName(), r -> AuthorsTest.money(r.getSpec().getSettleAmount()))
                .containsExactlyInAnyOrder(
                    org.assertj.core.groups.Tuple.tuple(alice, "30.00"),
                    org.assertj.core.groups.Tuple.tuple(writer, "20.00"));
            assertThat(AuthorsTest.balance(plugin, "alice")).isEqualByComparingTo("30.00");

            // the external author's records are settled
            var writerRecords = revenues.listByAuthorProfileName(writer).map(r -> r.getMetadata().getName())
                .collectList().block();
            var settlements = plugin.bean(ExternalAuthorSettlementService.class);
            var draft = settlements.createDraft(writer, writerRecords, "admin", null).block();
            settlements.markSettled(draft.getMetadata().getName(), "admin", "BANK-9", null).block();
            assertThat(revenues.listByAuthorProfileName(writer).map(AuthorRevenueRecord::getPhaseOrDefault)
                .collectList().block()).containsExactly("settled");

            // tokens: in base the token service itself holds the gate, so no token is made and the
            // open API refuses any token, with or without orders:read
            admin.post().uri(CONSOLE + "/api-access/tokens")
                .bodyValue(Map.of("displayName", "reader", "scopes", List.of("orders:read"))).exchange()
                .expectStatus().isForbidden();
            assertThatThrownBy(() -> plugin.bean(ApiAccessTokenService.class).createToken(
                new ApiAccessTokenCreateRequest("reader", null, List.of("orders:read"), null, null), "admin").block())
                .isInstanceOf(ResponseStatusException.class).hasMessageContaining(PRO_REQUIRED);
            plugin.http.get().uri("/apis/api.knowsphere.dravelor.com/v1alpha1/open-api/orders")
                .header("Origin", "https://shop.test").header("Authorization", "Bearer ks_AAAAAAAAAAAA.secret")
                .exchange().expectStatus().isForbidden()
                .expectBody().jsonPath("$.message").isEqualTo(PRO_REQUIRED);
            // behind the gate: a token made as createToken makes it (hashed secret, scopes) passes
            // the token check for orders:read, and a token without that scope is refused
            var tokens = plugin.bean(ApiAccessTokenService.class);
            String reader = behindGateToken(plugin, tokens, "orders:read");
            String buyer = behindGateToken(plugin, tokens, "purchases:read");
            assertThat(checkToken(plugin, tokens, reader, "orders:read").block().scopes())
                .containsExactly("orders:read");
            assertThatThrownBy(() -> checkToken(plugin, tokens, buyer, "orders:read").block())
                .isInstanceOf(ResponseStatusException.class).hasMessageContaining("orders:read");

            // an export of two orders gives a file with both
            admin.post().uri(CONSOLE + "/order-exports").bodyValue(Map.of("orderType", "order")).exchange()
                .expectStatus().isForbidden();
            var second = AuthorsTest.paidColumnOrder(plugin, column, "buyer", "10.00");
            var export = plugin.bean(OrderExportService.class).initiateExport(new OrderExportService.ExportRequest(
                "order", "csv", null, null, null, null, null, "buyer", "admin")).block();
            assertThat(new String(export.fileData(), StandardCharsets.UTF_8))
                .contains(order.getSpec().getOrderNo(), second.getSpec().getOrderNo());

            // in base a binding request with a blank target name answers the gate's refusal
            admin.get().uri(CONSOLE + "/author-bindings/-/detail?targetType=column&targetName=%20").exchange()
                .expectStatus().isForbidden().expectBody().jsonPath("$.message").isEqualTo(PRO_REQUIRED);
        }
    }

    /** The token createToken would make after its gate; returns the plain token. */
    private static String behindGateToken(PluginHost plugin, ApiAccessTokenService tokens, String scope) {
        Object bundle = ReflectionTestUtils.invokeMethod(tokens, "buildToken",
            new ApiAccessTokenCreateRequest(scope, null, List.of(scope), null, null), "admin");
        plugin.host.client().create((ApiAccessToken) ReflectionTestUtils.invokeMethod(bundle, "token")).block();
        return ReflectionTestUtils.invokeMethod(bundle, "plainToken");
    }

    /** What authenticate checks after its gate, for the stored token of that plain token. */
    private static Mono<ApiAccessTokenService.ApiAccessPrincipal> checkToken(PluginHost plugin,
        ApiAccessTokenService tokens, String plainToken, String scope) {
        String prefix = plainToken.substring(0, plainToken.indexOf('.'));
        ApiAccessToken stored = plugin.host.blockingClient()
            .list(ApiAccessToken.class, t -> prefix.equals(t.getSpec().getTokenPrefix()), null).get(0);
        return ReflectionTestUtils.invokeMethod(tokens, "authenticateToken", stored, plainToken, scope,
            "127.0.0.1");
    }
}
