/*
 * Test helper that loads HaloHost with the plugin's schemes and controllers and serves it on a
 * port. It pairs the host with a WebTestClient bound to that port. bean exposes the context's
 * beans, as returns a signed-in client, and close shuts the host down.
 */
package com.dravelor.knowsphere;

import halo.standin.HaloHost;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Test support: the plugin loaded by the Halo stand-in and run behind the licence check (what
 * start() runs after the check, the controllers, the served routes). Nothing passes the check.
 */
public final class PluginHost implements AutoCloseable {

    public final HaloHost host;
    public final WebTestClient http;

    private PluginHost(HaloHost host) {
        this.host = host;
        // Bound to the live server over HTTP, so requests go through the host's routing and
        // security. Responses may take up to 30 seconds.
        this.http = WebTestClient.bindToServer()
            .baseUrl("http://localhost:" + host.port())
            .responseTimeout(java.time.Duration.ofSeconds(30))
            .build();
    }

    public static PluginHost behindLicenceCheck() {
        return new PluginHost(HaloHost.load().registerPluginSchemes().startControllers().serve(0));
    }

    public <T> T bean(Class<T> type) {
        return host.context().getBean(type);
    }

    /** A client signed in as the given user (HTTP Basic; the stand-in trusts the user name). */
    public WebTestClient as(String username) {
        // The password part is always "x"; only the user name varies.
        String basic = Base64.getEncoder()
            .encodeToString((username + ":x").getBytes(StandardCharsets.UTF_8));
        return http.mutate().defaultHeader("Authorization", "Basic " + basic).build();
    }

    @Override
    public void close() {
        host.close();
    }
}
