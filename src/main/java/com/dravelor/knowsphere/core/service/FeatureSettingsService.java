package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.model.FeatureInfo;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 功能设置服务接口
 * 管理各功能模块的启用/禁用状态
 */
public interface FeatureSettingsService {

    /**
     * 检查功能是否启用
     *
     * @param featureId 功能标识
     * @return 是否启用
     */
    Mono<Boolean> isFeatureEnabled(String featureId);

    /**
     * 设置功能启用状态
     *
     * @param featureId 功能标识
     * @param enabled   是否启用
     * @return 无
     */
    Mono<Void> setFeatureEnabled(String featureId, boolean enabled);

    /**
     * 批量设置功能状态
     *
     * @param settings 功能ID -> 是否启用 的映射
     * @return 无
     */
    Mono<Void> batchSetFeatures(Map<String, Boolean> settings);

    /**
     * 获取所有功能设置
     *
     * @return 功能ID -> 是否启用 的映射
     */
    Mono<Map<String, Boolean>> getAllSettings();

    /**
     * 获取所有功能信息列表
     *
     * @return 功能信息列表
     */
    reactor.core.publisher.Flux<FeatureInfo> listAllFeatures();
}
