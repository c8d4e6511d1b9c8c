/*
 * Builds the browser URLs for the theme's stylesheet and script bundle served from this plugin's
 * static assets. It picks the pro or base bundle from the configured edition, and adds the plugin
 * version to each URL as a query parameter.
 */
package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.config.EditionConfig;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.plugin.PluginContext;

/**
 * 解析主题资源地址
 */
@Component
@RequiredArgsConstructor
public class ThemeAssetResolver {

    static final String BASE_ASSET_NAME = "know-sphere";
    static final String PRO_ASSET_NAME = "know-sphere-pro";

    private final PluginContext pluginContext;
    private final EditionConfig editionConfig;

    public ThemeAssets resolve() {
        var pluginName = pluginContext.getName();
        // Only the exact string "pro" selects the pro bundle; any other edition value, including
        // null, falls back to the base bundle.
        var assetName = "pro".equals(editionConfig.getEdition()) ? PRO_ASSET_NAME : BASE_ASSET_NAME;
        var version = pluginContext.getVersion();
        var assetsBaseUrl = "/plugins/" + pluginName + "/assets/static";

        // Example: plugin "demo", version "1.0.0" and edition "pro" give cssUrl
        // "/plugins/demo/assets/static/know-sphere-pro.css?version=1.0.0". The version is appended
        // as is, without encoding.
        return new ThemeAssets(
            pluginName,
            assetName,
            version,
            assetsBaseUrl,
            assetsBaseUrl + "/" + assetName + ".css?version=" + version,
            assetsBaseUrl + "/" + assetName + ".iife.js?version=" + version
        );
    }

    public record ThemeAssets(
        String pluginName,
        String assetName,
        String version,
        String assetsBaseUrl,
        String cssUrl,
        String jsUrl
    ) {
    }
}
