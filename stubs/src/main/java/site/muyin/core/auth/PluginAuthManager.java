/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * PluginAuthManager: the licence manager whose pluginStartCheck() the plugin calls first thing in
 * start(). The real check asks a licence server; there is none here, so this stand-in's check
 * always refuses the start. Nothing lets it pass: no key, setting, flag, date or class.
 */
package site.muyin.core.auth;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.PluginsRootGetter;

import site.muyin.core.provider.AuthorizationProviderResolver;

/**
 * Stand-in: plugin licence manager.
 */
public class PluginAuthManager {

    private final PluginContext pluginContext;

    /**
     * Same parameter order as the outside library's constructor. Only the plugin context is kept,
     * to name the plugin in the refusal.
     */
    public PluginAuthManager(ExternalUrlSupplier externalUrlSupplier,
            PluginContext pluginContext,
            PluginsRootGetter pluginsRootGetter,
            ExtensionClient extensionClient,
            AuthorizationProviderResolver providerResolver,
            ReactiveExtensionClient reactiveExtensionClient) {
        this.pluginContext = pluginContext;
    }

    /**
     * Always refuses: there is no licence server to confirm a licence.
     *
     * @throws IllegalStateException every time
     */
    public void pluginStartCheck() {
        String plugin = pluginContext != null ? pluginContext.getName() : null;
        throw new IllegalStateException("Licence check refused to start plugin"
                + (plugin != null ? " '" + plugin + "'" : "")
                + ": no licence server is reachable, so no licence can be confirmed.");
    }
}
