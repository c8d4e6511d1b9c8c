/*
 * Decides whether a feature may be used by combining the edition's static feature set with runtime
 * switches from FeatureSettingsService. isEnabled is a synchronous, edition-only check.
 * isFullyEnabled adds the runtime switch. getFeatureStatus walks edition, then switch, then the
 * direct dependencies listed in ProFeatureRegistry, and buildStatusResult attaches the matching
 * FeatureInfo. The require methods turn the checks into a thrown or signalled
 * FeatureNotAvailableException.
 */
package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.config.ProFeatureRegistry;
import com.dravelor.knowsphere.core.model.FeatureStatus;
import com.dravelor.knowsphere.core.model.FeatureStatusResult;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 功能开关统一入口
 * 1. 先检查版本（EditionConfig）
 * 2. 再检查功能设置（FeatureSettingsService）- 运行时控制
 * 3. 统一入口，避免逻辑分散
 */
@Service
@RequiredArgsConstructor
public class FeatureGate {

    /** 专业版升级地址。 */
    private static final String UPGRADE_URL = "https://vendor.example/upgrade";

    /**
     * Supplies the edition's feature set and its names; every check in this class starts from it.
     */
    private final EditionConfig editionConfig;
    private final FeatureSettingsService featureSettingsService;

    /**
     * 检查功能是否可用
     * 仅检查版本权限，性能高（无网络请求）
     *
     * @param feature 功能标识
     * @return 是否可用
     */
    public boolean isEnabled(String feature) {
        return editionConfig.hasFeature(feature);
    }

    /**
     * 检查功能是否启用
     * 先检查版本权限，再检查功能设置
     *
     * @param feature 功能标识（如 points, distribution）
     * @return 是否启用
     */
    public Mono<Boolean> isFullyEnabled(String feature) {
        // 1. 检查版本权限（同步，快速）
        if (!isEnabled(feature)) {
            // Returning here means a feature outside the edition never reaches the settings
            // service at all.
            return Mono.just(false);
        }
        // 2. 检查Setting功能开关（异步，可能需要缓存）
        return featureSettingsService.isFeatureEnabled(feature);
    }

    /**
     * 获取功能状态（详细信息）
     * 返回完整状态，包括不可用原因和升级链接
     *
     * @param feature 功能标识
     * @return 功能状态结果
     */
    public Mono<FeatureStatusResult> getFeatureStatus(String feature) {
        // 1. 检查版本权限
        if (!isEnabled(feature)) {
            // The edition is checked first, so a feature missing from the edition reports
            // EDITION_RESTRICTED even when its runtime switch is on.
            return buildStatusResult(feature, FeatureStatus.EDITION_RESTRICTED,
                    "此功能需要 Pro 版本");
        }

        // 2. 检查功能设置
        return featureSettingsService.isFeatureEnabled(feature)
                .flatMap(enabled -> {
                    if (!enabled) {
                        return buildStatusResult(feature, FeatureStatus.ADMIN_DISABLED,
                                "此功能已被管理员禁用");
                    }

                    // 3. 检查依赖
                    return checkDependencies(feature)
                            .flatMap(missingDeps -> {
                                // Any unmet dependency takes precedence over availability. The
                                // reason joins the missing dependencies with commas, so [a, b]
                                // gives "a, b".
                                if (!missingDeps.isEmpty()) {
                                    return buildStatusResult(feature, FeatureStatus.DEPENDENCY_MISSING,
                                            "依赖的功能未启用: " + String.join(", ", missingDeps));
                                }
                                return buildStatusResult(feature, FeatureStatus.AVAILABLE, null);
                            });
                });
    }

    /**
     * 获取所有功能的可用状态
     *
     * @return Pro 功能状态列表
     */
    public reactor.core.publisher.Flux<FeatureStatusResult> getAllFeatureStatuses() {
        // flatMap subscribes to every status lookup concurrently, so results can arrive in a
        // different order than the registry lists them.
        return reactor.core.publisher.Flux.fromIterable(ProFeatureRegistry.getAllProFeatures())
                .flatMap(this::getFeatureStatus);
    }

    /**
     * 检查依赖是否满足
     *
     * @param feature 功能标识
     * @return 未满足的依赖列表（空列表表示全部满足）
     */
    public Mono<List<String>> checkDependencies(String feature) {
        List<String> dependencies = ProFeatureRegistry.getDependencies(feature);
        if (dependencies.isEmpty()) {
            return Mono.just(List.of());
        }

        // Only direct dependencies are checked, each through isFullyEnabled, which does not look
        // at that dependency's own dependencies. filterWhen keeps the ones that are not enabled:
        // for dependencies [a, b] where only a is on, the result is [b].
        return reactor.core.publisher.Flux.fromIterable(dependencies)
                .filterWhen(dep -> isFullyEnabled(dep).map(enabled -> !enabled))
                .collectList();
    }

    /**
     * 检查依赖此功能的其他功能是否已启用
     * 用于禁用功能前的警告
     *
     * @param feature 功能标识
     * @return 依赖此功能的已启用功能列表
     */
    public Mono<List<String>> checkDependents(String feature) {
        List<String> dependents = ProFeatureRegistry.getDependents(feature);
        if (dependents.isEmpty()) {
            return Mono.just(List.of());
        }

        // This is the reverse of checkDependencies: it keeps dependents that are currently fully
        // enabled, so dependents [x, y] with only y on gives [y]. An empty list means switching
        // this feature off affects no enabled dependent.
        return reactor.core.publisher.Flux.fromIterable(dependents)
                .filterWhen(this::isFullyEnabled)
                .collectList();
    }

    /**
     * 确保功能可用，否则抛出异常
     * 主要用于内部服务调用，前端应使用 getFeatureStatus 获取友好的错误提示
     *
     * @param feature 功能标识
     */
    public void requireFeature(String feature) {
        // Consults the edition only and throws synchronously; the runtime switch is not checked
        // here.
        if (!isEnabled(feature)) {
            throw new FeatureNotAvailableException(feature, editionConfig.getEdition());
        }
    }

    /**
     * 确保功能完全可用（版本 + 开关）
     *
     * @param feature 功能标识
     */
    public Mono<Void> requireFullyEnabled(String feature) {
        return isFullyEnabled(feature)
                .flatMap(enabled -> {
                    // Completes empty on success so callers can chain with then(). A switched-off
                    // feature and a feature missing from the edition surface as the same
                    // exception.
                    if (!enabled) {
                        return Mono.error(new FeatureNotAvailableException(feature, editionConfig.getEdition()));
                    }
                    return Mono.empty();
                });
    }

    /**
     * 获取当前版本
     */
    public String getEdition() {
        return editionConfig.getEdition();
    }

    /**
     * 获取当前版本显示名称
     */
    public String getDisplayName() {
        return editionConfig.getDisplayName();
    }

    /**
     * 获取所有已启用的功能
     */
    public Set<String> getEnabledFeatures() {
        return editionConfig.getFeatures();
    }

    /**
     * 是否为专业版
     */
    public boolean isPro() {
        // Plain string comparison, so a null or unrecognised edition makes both isPro and isBase
        // return false.
        return "pro".equals(editionConfig.getEdition());
    }

    /**
     * 是否为基础版
     */
    public boolean isBase() {
        return "base".equals(editionConfig.getEdition());
    }

    // ==================== 私有方法 ====================

    /**
     * 构建功能状态结果
     */
    private Mono<FeatureStatusResult> buildStatusResult(String feature, FeatureStatus status, String reason) {
        // Takes the first entry from listAllFeatures whose id equals the feature. If none matches,
        // the same result is built without info. available is true only for AVAILABLE, and the
        // upgrade link is set only for EDITION_RESTRICTED.
        return featureSettingsService.listAllFeatures()
                .filter(info -> info.getId().equals(feature))
                .next()
                .map(info -> FeatureStatusResult.builder()
                        .feature(feature)
                        .status(status)
                        .available(status == FeatureStatus.AVAILABLE)
                        .reason(reason)
                        .upgradeUrl(status == FeatureStatus.EDITION_RESTRICTED ? UPGRADE_URL : null)
                        .info(info)
                        .build())
                .defaultIfEmpty(FeatureStatusResult.builder()
                        .feature(feature)
                        .status(status)
                        .available(status == FeatureStatus.AVAILABLE)
                        .reason(reason)
                        .upgradeUrl(status == FeatureStatus.EDITION_RESTRICTED ? UPGRADE_URL : null)
                        .build());
    }

    /**
     * 功能不可用异常
     */
    public static class FeatureNotAvailableException extends RuntimeException {
        /**
         * Kept alongside the message so handlers can read the feature and edition without parsing
         * the text.
         */
        private final String feature;
        private final String currentEdition;

        public FeatureNotAvailableException(String feature, String currentEdition) {
            super(String.format("功能 [%s] 需要 Pro 版本，当前版本: %s", feature, currentEdition));
            this.feature = feature;
            this.currentEdition = currentEdition;
        }

        public String getFeature() {
            return feature;
        }

        public String getCurrentEdition() {
            return currentEdition;
        }
    }
}
