/*
 * Checks the API access feature of a host started behind the licence check. The endpoint catalogue
 * and the security settings work as plain console routes, while scope and token routes and the
 * open API stop at the Pro edition gate. Each test starts its own host in try-with-resources, so
 * settings, rate counters and blocks never carry into the next test. Settings are changed through
 * putSettings and open-API calls are made through openGet; the message of each 403 or 429 then
 * shows which check stopped the request. A whitelist, rate limit or block answers with its own
 * message, while a request that passes them all ends with PRO_REQUIRED.
 */
package com.dravelor.knowsphere.pro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.pro.extension.ApiAccessToken;
import com.dravelor.knowsphere.pro.service.ApiAccessSecurityService;
import com.dravelor.knowsphere.pro.service.ApiAccessTokenService;
import com.dravelor.knowsphere.pro.vo.ApiAccessTokenCreateRequest;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.reactive.function.server.MockServerRequest;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.server.ResponseStatusException;

/**
 * API access (Pro): the catalogue and the security settings are plain console routes; scopes,
 * tokens and the open API refuse in the base edition at ApiAccessTokenService's gate, while the
 * open API's origin, IP and rate checks (ApiAccessSecurityService) run before that gate.
 */
class ApiAccessTest {

    static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1/api-access";
    static final String OPEN = "/apis/api.knowsphere.dravelor.com/v1alpha1/open-api";
    /**
     * Reason the edition gate answers with; comparing response messages with it shows whether a
     * request got past the earlier checks.
     */
    static final String PRO_REQUIRED = "此功能需要 Pro 版本";
    /**
     * Fixed key sent with open-API calls; these tests never store a token, so it only fills the
     * key header.
     */
    static final String TOKEN = "ks_AAAAAAAAAAAA.secretsecretsecretsecretsecretsecre";

    @Test
    void theEndpointCatalogueListsTheOpenApiWithItsScopes() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // The catalogue holds four entries, and the third and fourth are the open orders and
            // purchases routes with their scopes.
            plugin.as("admin").get().uri(CONSOLE + "/endpoints").exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.length()").isEqualTo(4)
                .jsonPath("$[2].path").isEqualTo(OPEN + "/orders")
                .jsonPath("$[2].requiredScope").isEqualTo("orders:read")
                .jsonPath("$[3].requiredScope").isEqualTo("purchases:read");
        }
    }

    @Test
    void securitySettingsAreNormalisedStoredAndValidated() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var admin = plugin.as("admin");
            // Defaults before anything is stored: rate limiting on, 120 requests per IP per
            // minute.
            admin.get().uri(CONSOLE + "/settings").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.rateLimitEnabled").isEqualTo(true)
                .jsonPath("$.ipRequestsPerMinute").isEqualTo(120);

            // Normalising keeps only the lowercased host of a URL, drops the blank entry and the
            // duplicate "example.com", and lowercases the wildcard, giving ["example.com",
            // "*.example.com"]. IPs are trimmed and IPv6 is lowercased and compressed, so
            // "2001:DB8:0::/32" becomes "2001:db8::/32".
            admin.put().uri(CONSOLE + "/settings").bodyValue(Map.of(
                    "allowedDomains", List.of("https://Example.COM:8443/app?x=1", " ", "*.Example.com", "example.com"),
                    "allowedIps", List.of(" 192.168.1.0/24 ", "2001:DB8:0::/32"),
                    "blockMinutes", 10))
                .exchange().expectStatus().isOk();
            admin.get().uri(CONSOLE + "/settings").exchange().expectStatus().isOk()
                .expectBody()
                .jsonPath("$.allowedDomains").isEqualTo(List.of("example.com", "*.example.com"))
                .jsonPath("$.allowedIps").isEqualTo(List.of("192.168.1.0/24", "2001:db8::/32"))
                .jsonPath("$.blockMinutes").isEqualTo(10);

            // A /33 prefix exceeds the 32 bits of IPv4, a wildcard inside a name is not allowed,
            // and blockMinutes must be above 0; each is a 400.
            admin.put().uri(CONSOLE + "/settings").bodyValue(Map.of("allowedIps", List.of("10.0.0.0/33")))
                .exchange().expectStatus().isBadRequest();
            admin.put().uri(CONSOLE + "/settings").bodyValue(Map.of("allowedDomains", List.of("exa*mple.com")))
                .exchange().expectStatus().isBadRequest();
            admin.put().uri(CONSOLE + "/settings").bodyValue(Map.of("blockMinutes", 0))
                .exchange().expectStatus().isBadRequest();
            // a rejected update is not stored
            admin.get().uri(CONSOLE + "/settings").exchange()
                .expectBody().jsonPath("$.blockMinutes").isEqualTo(10);
        }
    }

    @Test
    void scopeAndTokenRoutesRefuseInBaseAtTheTokenService() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var admin = plugin.as("admin");
            // Every scope and token route answers 403 with PRO_REQUIRED, whether it reads,
            // creates, updates, revokes or deletes.
            forbidden(admin.get().uri(CONSOLE + "/scopes").exchange());
            forbidden(admin.get().uri(CONSOLE + "/tokens").exchange());
            forbidden(admin.post().uri(CONSOLE + "/tokens")
                .bodyValue(Map.of("displayName", "board", "scopes", List.of("orders:read"))).exchange());
            forbidden(admin.put().uri(CONSOLE + "/tokens/t1").bodyValue(Map.of("enabled", false)).exchange());
            forbidden(admin.put().uri(CONSOLE + "/tokens/t1/revoke").exchange());
            forbidden(admin.delete().uri(CONSOLE + "/tokens/t1").exchange());

            // The service itself refuses, not only the route: createToken throws FORBIDDEN, and
            // authenticate throws with the same reason.
            var tokens = plugin.bean(ApiAccessTokenService.class);
            var request = new ApiAccessTokenCreateRequest("board", null, List.of("orders:read"), null, null);
            assertThatThrownBy(() -> tokens.createToken(request, "admin").block())
                .isInstanceOfSatisfying(ResponseStatusException.class,
                    e -> assertThat(e.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN));
            assertThatThrownBy(() -> tokens.authenticate(TOKEN, "orders:read", "127.0.0.1").block())
                .isInstanceOfSatisfying(ResponseStatusException.class,
                    e -> assertThat(e.getReason()).isEqualTo(PRO_REQUIRED));
            // Nothing was stored by the refused creations.
            assertThat(plugin.host.blockingClient().list(ApiAccessToken.class, t -> true, null)).isEmpty();
        }
    }

    @Test
    void theOpenApiChecksOriginAndIpWhitelistsBeforeTheEditionGate() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // in base every open route ends at the edition gate, whatever the token
            for (String path : List.of("/-/profile", "/stats/-/overview", "/orders", "/purchases")) {
                openGet(plugin, path, "https://shop.test", TOKEN).expectStatus().isForbidden()
                    .expectBody().jsonPath("$.message").isEqualTo(PRO_REQUIRED);
            }
            // Without an Origin header the request is refused before the gate, with a message
            // naming Origin.
            plugin.http.get().uri(OPEN + "/orders").header("Authorization", "Bearer " + TOKEN).exchange()
                .expectStatus().isForbidden().expectBody().jsonPath("$.message").value(m ->
                    assertThat((String) m).contains("Origin"));

            // "*.example.com" rejects the bare domain but admits a subdomain; the path in the
            // second Origin is ignored, and that request reaches the gate.
            putSettings(plugin, Map.of("allowedDomains", List.of("*.example.com")));
            openGet(plugin, "/orders", "https://example.com", TOKEN).expectStatus().isForbidden()
                .expectBody().jsonPath("$.message").value(m -> assertThat((String) m).contains("域名白名单"));
            openGet(plugin, "/orders", "https://api.example.com/page", TOKEN).expectStatus().isForbidden()
                .expectBody().jsonPath("$.message").isEqualTo(PRO_REQUIRED);

            putSettings(plugin, Map.of("allowedIps", List.of("10.0.0.0/8")));
            openGet(plugin, "/orders", "https://shop.test", TOKEN).expectStatus().isForbidden()
                .expectBody().jsonPath("$.message").value(m -> assertThat((String) m).contains("IP 不在白名单"));
            putSettings(plugin, Map.of("allowedIps", List.of("127.0.0.0/8", "::1")));
            openGet(plugin, "/orders", "https://shop.test", TOKEN).expectStatus().isForbidden()
                .expectBody().jsonPath("$.message").isEqualTo(PRO_REQUIRED);
        }
    }

    @Test
    void theOpenApiLimitsRequestsPerIpAndPerToken() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // With 3 requests per IP and 2 per token, the first two calls reach the gate. Requests
            // refused by the gate still count, so the third is the key's third and trips the token
            // limit. The fourth uses another key but is the IP's fourth, so it trips the IP limit.
            putSettings(plugin, Map.of("ipRequestsPerMinute", 3, "tokenRequestsPerMinute", 2));
            openGet(plugin, "/orders", "https://shop.test", TOKEN).expectStatus().isForbidden();
            openGet(plugin, "/orders", "https://shop.test", TOKEN).expectStatus().isForbidden();
            openGet(plugin, "/orders", "https://shop.test", TOKEN).expectStatus().isEqualTo(HttpStatus.TOO_MANY_REQUESTS)
                .expectBody().jsonPath("$.message").value(m -> assertThat((String) m).contains("API 密钥"));
            openGet(plugin, "/orders", "https://shop.test", "ks_BBBBBBBBBBBB.other").expectStatus()
                .isEqualTo(HttpStatus.TOO_MANY_REQUESTS)
                .expectBody().jsonPath("$.message").value(m -> assertThat((String) m).contains("IP"));

            // With rate limiting off, even a 1-per-minute IP limit is ignored after four requests,
            // and the call reaches the gate.
            putSettings(plugin, Map.of("rateLimitEnabled", false, "ipRequestsPerMinute", 1));
            openGet(plugin, "/orders", "https://shop.test", TOKEN).expectStatus().isForbidden()
                .expectBody().jsonPath("$.message").isEqualTo(PRO_REQUIRED);
        }
    }

    @Test
    void repeatedFailedAuthenticationsBlockTheIp() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // Two failed authentications per minute trigger a five-minute block.
            putSettings(plugin, Map.of("invalidAuthAttemptsPerMinute", 2, "blockMinutes", 5));
            var security = plugin.bean(ApiAccessSecurityService.class);

            // validate returns a context carrying the remote IP and the configured block length,
            // and recordAuthenticationFailure counts against that context.
            var context = security.validate(request("203.0.113.7"), TOKEN).block();
            assertThat(context.remoteIp()).isEqualTo("203.0.113.7");
            assertThat(context.blockMinutes()).isEqualTo(5);
            security.recordAuthenticationFailure(context).block();
            // One failure is still under the threshold of 2, so validation succeeds.
            assertThat(security.validate(request("203.0.113.7"), TOKEN).block()).isNotNull();
            security.recordAuthenticationFailure(context).block();

            // After the second failure the IP is blocked and validation throws 429 with the block
            // message.
            assertThatThrownBy(() -> security.validate(request("203.0.113.7"), TOKEN).block())
                .isInstanceOfSatisfying(ResponseStatusException.class, e -> {
                    assertThat(e.getStatusCode()).isEqualTo(HttpStatus.TOO_MANY_REQUESTS);
                    assertThat(e.getReason()).contains("封禁");
                });
            // another address is not affected
            assertThat(security.validate(request("203.0.113.8"), TOKEN).block()).isNotNull();
        }
    }

    @Test
    void aTokenGrantsOnlyItsScopesUntilItExpiresOrIsDisabled() {
        // Only scopes are set, so expiry, the enabled flag and revocation all fall back to their
        // defaults.
        var token = new ApiAccessToken();
        token.setSpec(new ApiAccessToken.ApiAccessTokenSpec());
        token.getSpec().setScopes(List.of("orders:read"));

        assertThat(token.hasScope("orders:read")).isTrue();
        assertThat(token.hasScope("purchases:read")).isFalse();
        // A null required scope is granted, so a check that needs no scope passes any token.
        assertThat(token.hasScope(null)).isTrue();
        assertThat(token.isExpired()).isFalse();
        // No expiresAt means not expired; a time one second in the past means expired.
        token.getSpec().setExpiresAt(Instant.now().minusSeconds(1));
        assertThat(token.isExpired()).isTrue();
        assertThat(token.isEnabled()).isTrue();
        // An unset enabled flag counts as enabled, and only an explicit false disables the token;
        // revoked stays false throughout.
        token.getSpec().setEnabled(false);
        assertThat(token.isEnabled()).isFalse();
        assertThat(token.isRevoked()).isFalse();
    }

    // ---------------------------------------------------------------------------------------------

    static void forbidden(WebTestClient.ResponseSpec response) {
        // Requires both the 403 and the edition gate's message, so a refusal for any other reason
        // fails the test.
        response.expectStatus().isForbidden().expectBody().jsonPath("$.message").isEqualTo(PRO_REQUIRED);
    }

    static WebTestClient.ResponseSpec openGet(PluginHost plugin, String path, String origin, String token) {
        // Sends the Origin and the X-KnowSphere-Api-Key headers over the unauthenticated client,
        // which is the path the open API's origin, IP and rate checks see.
        return plugin.http.get().uri(OPEN + path)
            .header("Origin", origin)
            .header("X-KnowSphere-Api-Key", token)
            .exchange();
    }

    static void putSettings(PluginHost plugin, Map<String, Object> settings) {
        // Requires a 200, so a setting the server rejects fails the test where it was applied.
        plugin.as("admin").put().uri(CONSOLE + "/settings").bodyValue(settings).exchange().expectStatus().isOk();
    }

    static MockServerRequest request(String ip) {
        // A mock request with a fixed allowed Origin and a chosen remote address, so
        // ApiAccessSecurityService can be called directly for any IP; the port has no effect on
        // the checks.
        return MockServerRequest.builder()
            .header("Origin", "https://shop.test")
            .remoteAddress(new InetSocketAddress(ip, 40000))
            .build();
    }
}
