/*
 * Provides the basic Setting group through a reactive getter; BasicConfig holds the field
 * defaults.
 */
package com.dravelor.knowsphere.core.service;

import lombok.Data;

import reactor.core.publisher.Mono;

/**
 * 配置获取器
 * 集中管理 Setting 配置的访问，提供缓存和默认值
 */
public interface SettingConfigGetter {

    /**
     * 基础配置分组名称
     */
    String BASIC_GROUP = "basic";

    /**
     * 获取基础配置
     *
     * @return 基础配置
     */
    Mono<BasicConfig> getBasicConfig();

    @Data
    class BasicConfig {
        private String currency = "CNY";
        private boolean showProFeatures = true;
        private String paymentPlugin = "";
    }
}
