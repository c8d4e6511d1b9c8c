/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * PluginCacheManager: reads a plugin's settings for the payment provider. The plugin creates it by
 * reflection in base/config/PaymentPluginConfig (exact constructor parameter types) and calls
 * getAsyncConfig(pluginName, configMapName, settingClass) in PaymentPluginAdapterImpl. This
 * stand-in binds the named ConfigMap, every setting group merged, to the setting class.
 */
package site.muyin.core.cache;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.cache.CacheManager;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.PluginContext;

/**
 * Stand-in: settings reader of the core library.
 */
public class PluginCacheManager {

    private final ReactiveExtensionClient reactiveExtensionClient;
    private final ObjectMapper objectMapper;

    /**
     * Same parameter types as the outside library's constructor. The settings are read afresh on
     * every call, so the cache manager and the blocking client are not kept.
     */
    public PluginCacheManager(CacheManager cacheManager,
            ExtensionClient extensionClient,
            ReactiveExtensionClient reactiveExtensionClient,
            PluginContext pluginContext,
            ObjectMapper objectMapper) {
        this.reactiveExtensionClient = reactiveExtensionClient;
        this.objectMapper = objectMapper;
    }

    /**
     * The settings of the ConfigMap {@code configMapName} (kept by the plugin {@code pluginName}):
     * each entry holds one setting group as JSON; the groups' fields are merged and bound to
     * {@code type}, unknown fields ignored. Empty when the ConfigMap does not exist.
     */
    public <T> Mono<T> getAsyncConfig(String pluginName, String configMapName, Class<T> type) {
        return reactiveExtensionClient.fetch(ConfigMap.class, configMapName)
            .map(configMap -> {
                ObjectNode merged = objectMapper.createObjectNode();
                if (configMap.getData() != null) {
                    configMap.getData().values().forEach(json -> {
                        JsonNode group = readTree(json);
                        if (group instanceof ObjectNode fields) {
                            merged.setAll(fields);
                        }
                    });
                }
                try {
                    return objectMapper.readerFor(type)
                        .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                        .readValue(merged);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
    }

    private JsonNode readTree(String json) {
        try {
            return json == null ? null : objectMapper.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
