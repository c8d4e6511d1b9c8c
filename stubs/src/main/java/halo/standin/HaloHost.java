/*
 * Stand-in for the Halo 2.x server (no registry serves it, only its API jar). It loads the plugin
 * as Halo does: reads plugin.yaml, builds the plugin's Spring context by component scan with the
 * host beans the plugin injects, applies the plugin's extension resources, and calls start().
 * It does the host's part and no more. See README "Stand-ins".
 */
package halo.standin;

import halo.standin.extension.ExtensionStore;
import halo.standin.extension.HaloSchemes;
import halo.standin.extension.InMemoryExtensionClient;
import halo.standin.extension.InMemoryReactiveExtensionClient;
import halo.standin.extension.InMemorySchemeManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pf4j.RuntimeMode;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.yaml.snakeyaml.Yaml;

import reactor.netty.DisposableServer;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

public final class HaloHost implements AutoCloseable {

    static final String PLUGIN_PACKAGE = "com.dravelor.knowsphere";
    static final String PLUGIN_CLASS = PLUGIN_PACKAGE + ".KnowSpherePlugin";

    private final InMemorySchemeManager schemeManager;
    private final ReactiveExtensionClient client;
    private final ExtensionClient blockingClient;
    private final PluginContext pluginContext;
    private final HostBeans hostBeans;
    private final AnnotationConfigApplicationContext context;
    private final List<Controller> controllers = new ArrayList<>();
    private DisposableServer server;

    private HaloHost() {
        schemeManager = new InMemorySchemeManager();
        var store = new ExtensionStore(schemeManager);
        client = new InMemoryReactiveExtensionClient(store);
        blockingClient = new InMemoryExtensionClient(store);
        HaloSchemes.registerHaloSchemes(schemeManager);
        pluginContext = readPluginContext();
        hostBeans = new HostBeans(client, pluginContext);

        context = new AnnotationConfigApplicationContext();
        var factory = context.getBeanFactory();
        factory.registerSingleton("schemeManager", schemeManager);
        factory.registerSingleton("reactiveExtensionClient", client);
        factory.registerSingleton("extensionClient", blockingClient);
        factory.registerSingleton("pluginContext", pluginContext);
        hostBeans.registerInto(factory, context);
        context.scan(PLUGIN_PACKAGE);
    }

    /**
     * Step 1: loads the plugin as Halo does, without calling start(). The licence check is in
     * start(), so nothing the plugin registers there exists yet.
     */
    public static HaloHost load() {
        var host = new HaloHost();
        host.context.refresh();
        host.applyExtensionResources();
        return host;
    }

    public BasePlugin plugin() {
        try {
            return (BasePlugin) context.getBean(Class.forName(PLUGIN_CLASS));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Step 2 (tests and tries, behind the licence check): runs what start() runs after the check,
     * the plugin's scheme registration. It does not call start() and passes no check.
     */
    public HaloHost registerPluginSchemes() {
        try {
            Method register = plugin().getClass().getDeclaredMethod("registerSchemes");
            register.setAccessible(true);
            register.invoke(plugin());
            return this;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register the plugin's schemes", e);
        }
    }

    /** Step 3: a controller for each Reconciler bean, as Halo starts them. */
    @SuppressWarnings("unchecked")
    public HaloHost startControllers() {
        for (Reconciler<?> reconciler : context.getBeansOfType(Reconciler.class).values()) {
            var controller = reconciler.setupWith(
                new ControllerBuilder((Reconciler<Reconciler.Request>) reconciler, blockingClient));
            controller.start();
            controllers.add(controller);
        }
        return this;
    }

    /** Step 4: serves the plugin's routes on localhost (port 0 picks a free one). */
    public HaloHost serve(int port) {
        server = new HostHttpServer(this).start(port);
        hostBeans.setPort(server.port());
        return this;
    }

    public int port() {
        return server.port();
    }

    public AnnotationConfigApplicationContext context() {
        return context;
    }

    public ReactiveExtensionClient client() {
        return client;
    }

    public ExtensionClient blockingClient() {
        return blockingClient;
    }

    public InMemorySchemeManager schemeManager() {
        return schemeManager;
    }

    public PluginContext pluginContext() {
        return pluginContext;
    }

    public HostBeans hostBeans() {
        return hostBeans;
    }

    @Override
    public void close() {
        controllers.forEach(Controller::dispose);
        if (server != null) {
            server.disposeNow();
        }
        context.close();
    }

    private static PluginContext readPluginContext() {
        Map<String, Object> manifest = readYaml("plugin.yaml").get(0);
        Map<?, ?> metadata = (Map<?, ?>) manifest.get("metadata");
        Map<?, ?> spec = (Map<?, ?>) manifest.get("spec");
        return PluginContext.builder()
            .name((String) metadata.get("name"))
            .version(String.valueOf(spec.get("version")))
            .configMapName((String) spec.get("configMapName"))
            .runtimeMode(RuntimeMode.DEPLOYMENT)
            .build();
    }

    /** Halo creates the extensions a plugin ships under extensions/ when it loads the plugin. */
    private void applyExtensionResources() {
        try {
            Resource[] resources = new PathMatchingResourcePatternResolver(
                getClass().getClassLoader()).getResources("classpath*:extensions/*.yaml");
            for (Resource resource : resources) {
                try (InputStream in = resource.getInputStream()) {
                    for (Object document : new Yaml().loadAll(in)) {
                        if (document instanceof Map<?, ?> map) {
                            applyExtension(map);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the plugin's extensions", e);
        }
    }

    private void applyExtension(Map<?, ?> document) {
        String apiVersion = String.valueOf(document.get("apiVersion"));
        String kind = String.valueOf(document.get("kind"));
        var scheme = schemeManager.schemes().stream()
            .filter(s -> s.groupVersionKind().kind().equals(kind)
                && s.groupVersionKind().groupVersion().toString().equals(apiVersion))
            .findFirst();
        if (scheme.isEmpty()) {
            // Kinds of Halo's that this stand-in does not keep (e.g. extension definitions) are
            // read by the host where it needs them.
            hostBeans.acceptResource(document);
            return;
        }
        @SuppressWarnings("unchecked")
        Extension extension = JsonUtils.mapToObject((Map<String, ?>) document, scheme.get().type());
        blockingClient.create(extension);
    }

    static List<Map<String, Object>> readYaml(String classpathName) {
        try (InputStream in = HaloHost.class.getClassLoader().getResourceAsStream(classpathName)) {
            if (in == null) {
                throw new IllegalStateException(classpathName + " is missing from the classpath");
            }
            List<Map<String, Object>> documents = new ArrayList<>();
            for (Object document : new Yaml().loadAll(in)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) document;
                documents.add(map);
            }
            return documents;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The program's start: loads the plugin and calls start(), as Halo does. The licence check
     * in start() refuses here, so the start ends with that refusal and a non-zero exit.
     */
    public static void main(String[] args) throws InterruptedException {
        int port = Integer.getInteger("halo.port", 8090);
        HaloHost host;
        try {
            host = load();
        } catch (RuntimeException e) {
            System.err.println("The plugin could not be loaded: " + e.getMessage());
            System.exit(2);
            return;
        }
        try {
            host.plugin().start();
        } catch (RuntimeException e) {
            System.err.println("KnowSphere did not start: " + e.getMessage());
            host.close();
            System.exit(1);
            return;
        }
        host.startControllers().serve(port);
        System.out.println("Serving on http://localhost:" + host.port());
        Thread.currentThread().join();
    }
}
