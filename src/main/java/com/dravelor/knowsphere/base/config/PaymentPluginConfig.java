/*
 * Builds the payment cache manager and the payment auto-provider only when both site.muyin.core
 * classes are on the classpath. It names those classes only as strings, creates them by reflection
 * and exposes them as plain Object beans. The cache manager must exist first, because the
 * auto-provider receives it by qualifier. @ConditionalOnMissingBean lets an existing bean with the
 * same name take precedence over either one.
 */
package com.dravelor.knowsphere.base.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;

@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(name = {
    "site.muyin.core.cache.PluginCacheManager",
    "site.muyin.core.payment.provider.PaymentAutoProvider"
})
public class PaymentPluginConfig {

    // This name is used both to register the cache manager and to inject it into
    // paymentAutoProvider, so the two must stay identical.
    public static final String PAYMENT_CACHE_MANAGER_BEAN = "lywqPaymentCacheManager";

    @Bean(name = PAYMENT_CACHE_MANAGER_BEAN)
    @ConditionalOnMissingBean(name = PAYMENT_CACHE_MANAGER_BEAN)
    public Object lywqPaymentCacheManager(
        CacheManager cacheManager,
        ExtensionClient extensionClient,
        ReactiveExtensionClient reactiveExtensionClient,
        PluginContext pluginContext
    ) throws ReflectiveOperationException {
        // This mapper is private to the cache manager. JavaTimeModule adds java.time support, and
        // disabling timestamps makes dates serialize as ISO-8601 strings instead of numbers.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        // A missing class or a constructor with a different signature fails here as a
        // ReflectiveOperationException, which aborts creation of this bean.
        Class<?> pluginCacheManagerClass = Class.forName("site.muyin.core.cache.PluginCacheManager");
        return pluginCacheManagerClass
            .getConstructor(
                CacheManager.class,
                ExtensionClient.class,
                ReactiveExtensionClient.class,
                PluginContext.class,
                ObjectMapper.class
            )
            .newInstance(cacheManager, extensionClient, reactiveExtensionClient, pluginContext, objectMapper);
    }

    @Bean(name = "paymentAutoProvider")
    @ConditionalOnMissingBean(name = "paymentAutoProvider")
    public Object paymentAutoProvider(
        ExtensionGetter extensionGetter,
        @Qualifier(PAYMENT_CACHE_MANAGER_BEAN) Object pluginCacheManager
    ) throws ReflectiveOperationException {
        // getConstructor needs the exact parameter class, so PluginCacheManager is loaded again.
        // The injected Object must be an instance of it, or newInstance throws
        // IllegalArgumentException.
        Class<?> pluginCacheManagerClass = Class.forName("site.muyin.core.cache.PluginCacheManager");
        Class<?> paymentAutoProviderClass = Class.forName("site.muyin.core.payment.provider.PaymentAutoProvider");
        return paymentAutoProviderClass
            .getConstructor(ExtensionGetter.class, pluginCacheManagerClass)
            .newInstance(extensionGetter, pluginCacheManager);
    }
}
