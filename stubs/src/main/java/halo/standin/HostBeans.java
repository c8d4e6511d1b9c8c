/*
 * Part of the Halo host stand-in: the host beans the plugin injects (only those), each doing the
 * host's part over the in-memory extension store. See README "Stand-ins".
 */
package halo.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pf4j.ExtensionPoint;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpRequest;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.infra.SystemInfo;
import run.halo.app.infra.SystemInfoGetter;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotificationReasonEmitter;
import run.halo.app.notification.ReasonAttributes;
import run.halo.app.notification.ReasonPayload;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.PluginsRootGetter;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;

public final class HostBeans {

    private final ReactiveExtensionClient client;
    private final PluginContext pluginContext;
    private final List<Map<?, ?>> otherResources = new ArrayList<>();
    private volatile int port = Integer.getInteger("halo.port", 8090);
    private ApplicationContext context;

    HostBeans(ReactiveExtensionClient client, PluginContext pluginContext) {
        this.client = client;
        this.pluginContext = pluginContext;
    }

    void setPort(int port) {
        this.port = port;
    }

    /** Extension resources of kinds the store does not keep (e.g. extension definitions). */
    void acceptResource(Map<?, ?> document) {
        otherResources.add(document);
    }

    List<Map<?, ?>> otherResources() {
        return otherResources;
    }

    void registerInto(ConfigurableListableBeanFactory factory, ApplicationContext context) {
        this.context = context;
        factory.registerSingleton("reactiveSettingFetcher", new SettingFetcher());
        factory.registerSingleton("systemInfoGetter", (SystemInfoGetter) this::systemInfo);
        factory.registerSingleton("externalUrlSupplier", new ExternalUrl());
        factory.registerSingleton("extensionGetter", new BeanExtensionGetter());
        factory.registerSingleton("notificationReasonEmitter", new ReasonEmitter());
        factory.registerSingleton("pluginsRootGetter", (PluginsRootGetter) this::pluginsRoot);
        factory.registerSingleton("cacheManager", new ConcurrentMapCacheManager());
        factory.registerSingleton("serverSecurityContextRepository", new BasicAuthContextRepository());
    }

    private URI externalUri() {
        return URI.create("http://localhost:" + port + "/");
    }

    private Mono<SystemInfo> systemInfo() {
        try {
            // The title is always "Halo" and the URL is always the localhost address of the
            // current port, whereas Halo takes the title from its basic system setting and the URL
            // from its configured external URL.
            return Mono.just(new SystemInfo().setTitle("Halo").setUrl(externalUri().toURL()));
        } catch (MalformedURLException e) {
            return Mono.error(e);
        }
    }

    private Path pluginsRoot() {
        try {
            // A fixed folder under the JVM temp directory, created if absent on every call,
            // whereas Halo uses the plugins folder of its configured work directory.
            Path root = Path.of(System.getProperty("java.io.tmpdir"), "halo-standin", "plugins");
            return Files.createDirectories(root);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the plugin's settings from its ConfigMap: one JSON document per setting group. */
    final class SettingFetcher implements ReactiveSettingFetcher {
        @Override
        public <T> Mono<T> fetch(String group, Class<T> clazz) {
            return get(group).map(node -> JsonUtils.DEFAULT_JSON_MAPPER.convertValue(node, clazz));
        }

        @Override
        public Mono<JsonNode> get(String group) {
            return getValues().mapNotNull(values -> values.get(group));
        }

        @Override
        public Mono<Map<String, JsonNode>> getValues() {
            return client.fetch(ConfigMap.class, pluginContext.getConfigMapName())
                .map(configMap -> {
                    Map<String, JsonNode> values = new LinkedHashMap<>();
                    if (configMap.getData() != null) {
                        configMap.getData().forEach((group, json) ->
                            values.put(group, JsonUtils.jsonToObject(json, JsonNode.class)));
                    }
                    return values;
                })
                .defaultIfEmpty(Map.of());
        }
    }

    final class ExternalUrl implements ExternalUrlSupplier {
        @Override
        public URI get() {
            return externalUri();
        }

        @Override
        public URL getURL(HttpRequest request) {
            // The request is ignored, so this always returns the localhost URL, whereas Halo falls
            // back to the URL of the incoming request when no external URL is configured.
            return getRaw();
        }

        @Override
        public URL getRaw() {
            try {
                return externalUri().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Extension points are the plugin's beans of that type, all of them enabled. */
    final class BeanExtensionGetter implements ExtensionGetter {
        @Override
        public <T extends ExtensionPoint> Mono<T> getEnabledExtension(Class<T> type) {
            return getExtensions(type).next();
        }

        @Override
        public <T extends ExtensionPoint> Flux<T> getEnabledExtensions(Class<T> type) {
            return getExtensions(type);
        }

        @Override
        public <T extends ExtensionPoint> Flux<T> getExtensions(Class<T> type) {
            return Flux.fromIterable(getExtensionList(type));
        }

        @Override
        public <T extends ExtensionPoint> List<T> getExtensionList(Class<T> type) {
            return List.copyOf(context.getBeansOfType(type).values());
        }
    }

    /** Records each emitted reason as a Reason, as Halo does before it notifies subscribers. */
    final class ReasonEmitter implements NotificationReasonEmitter {
        @Override
        public Mono<Void> emit(String reasonType,
            java.util.function.Consumer<ReasonPayload.ReasonPayloadBuilder> builder) {
            var payloadBuilder = ReasonPayload.builder();
            builder.accept(payloadBuilder);
            ReasonPayload payload = payloadBuilder.build();
            var reason = new Reason();
            var metadata = new Metadata();
            metadata.setGenerateName("reason-");
            reason.setMetadata(metadata);
            var spec = new Reason.Spec();
            spec.setReasonType(reasonType);
            spec.setSubject(payload.getSubject());
            spec.setAuthor(payload.getAuthor() == null ? null : payload.getAuthor().name());
            var attributes = new ReasonAttributes();
            if (payload.getAttributes() != null) {
                attributes.putAll(payload.getAttributes());
            }
            spec.setAttributes(attributes);
            reason.setSpec(spec);
            return client.create(reason).then();
        }
    }
}
