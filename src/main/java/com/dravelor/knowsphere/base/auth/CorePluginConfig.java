/*
 * Registers three beans that build on one another: a DiscoveredProviderGuard, a
 * DefaultAuthorizationProviderResolver built on that guard, and a PluginAuthManager built on that
 * resolver. Spring supplies the host's clients, URL supplier and plugin context, and each
 * @Qualifier picks the bean declared here under that method name. Because proxyBeanMethods is
 * false, bean methods are never called from one another, so all wiring goes through method
 * parameters. @EnableScheduling turns on scheduled-method processing for this context.
 */
package com.dravelor.knowsphere.base.auth;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.PluginsRootGetter;

import site.muyin.core.auth.PluginAuthManager;
import site.muyin.core.auth.ProviderRuntimeCacheRegistry;
import site.muyin.core.provider.AuthorizationProviderResolver;
import site.muyin.core.provider.DefaultAuthorizationProviderResolver;
import site.muyin.core.provider.DiscoveredProviderGuard;
import site.muyin.core.provider.InstalledProductIdentityResolver;

/**
 * 插件核心配置 - PluginAuthManager Bean 注册
 */
@EnableScheduling
@Configuration(proxyBeanMethods = false)
public class CorePluginConfig {

    /**
     * Installed-provider security stage state singleton.
     */
    @Bean
    DiscoveredProviderGuard knowSphereDiscoveredProviderGuard() {
        DiscoveredProviderGuard guard = new DiscoveredProviderGuard();
        // The same instance that becomes the bean is handed to the registry, once, when Spring
        // creates this singleton.
        ProviderRuntimeCacheRegistry.registerInvalidator(guard);
        return guard;
    }

    /**
     * 授权 Provider 解析器 - 用于解析已安装认证插件的 Provider
     */
    @Bean
    AuthorizationProviderResolver knowSphereAuthorizationProviderResolver(
        ExtensionClient extensionClient,
            @Qualifier("knowSphereDiscoveredProviderGuard")
            DiscoveredProviderGuard guard
    ) {
        // The identity resolver is created here for this resolver alone and is not shared as a
        // bean.
        return new DefaultAuthorizationProviderResolver(
            extensionClient,
            new InstalledProductIdentityResolver(),
            guard
        );
    }

    /**
     * 插件认证管理器 - 用于获取和刷新 access token
     */
    @Bean
    PluginAuthManager pluginAuthManager(
        ExternalUrlSupplier externalUrl,
        PluginContext pluginContext,
        PluginsRootGetter pluginsRootGetter,
        ExtensionClient extensionClient,
            ReactiveExtensionClient reactiveExtensionClient,
            @Qualifier("knowSphereAuthorizationProviderResolver")
            AuthorizationProviderResolver providerResolver
    ) {
        // The argument order differs from the parameter order above: the resolver comes before the
        // reactive client, matching the constructor.
        return new PluginAuthManager(
            externalUrl,
            pluginContext,
            pluginsRootGetter,
            extensionClient,
            providerResolver,
            reactiveExtensionClient
        );
    }

}
