/*
 * Loads the "basic" setting group as a BasicConfig, filling in CNY as the currency and an empty
 * payment plugin when either is unset. It returns a fresh BasicConfig when the group yields
 * nothing.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.service.SettingConfigGetter;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

@Component
@RequiredArgsConstructor
public class SettingConfigGetterImpl implements SettingConfigGetter {

    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<BasicConfig> getBasicConfig() {
        return settingFetcher.fetch("basic", BasicConfig.class)
            .map(this::normalizeBasicConfig)
            .defaultIfEmpty(new BasicConfig());
    }

    /**
     * Fills fields in place on the fetched object; values that are already set are kept.
     */
    private BasicConfig normalizeBasicConfig(BasicConfig config) {
        if (config == null) {
            return new BasicConfig();
        }
        if (config.getCurrency() == null) {
            config.setCurrency("CNY");
        }
        if (config.getPaymentPlugin() == null) {
            config.setPaymentPlugin("");
        }
        return config;
    }
}
