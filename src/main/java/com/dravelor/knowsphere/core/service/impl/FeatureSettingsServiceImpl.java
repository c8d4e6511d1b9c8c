/*
 * Keeps per-feature on/off switches in the same "feature-settings" resource and combines them with
 * the feature registry and the configured edition to report which features are usable. Every
 * public method starts from getOrCreateSettings, so even a read creates the resource on first use,
 * with every registry feature switched on. Writers change switches on the fetched resource and
 * save it back whole. The readers build their results from the registry's feature list rather than
 * from the stored keys.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.config.EditionConfig;
import com.dravelor.knowsphere.core.config.ProFeatureRegistry;
import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.model.FeatureInfo;
import com.dravelor.knowsphere.core.service.FeatureSettingsService;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

@Slf4j
@Service
@RequiredArgsConstructor
public class FeatureSettingsServiceImpl implements FeatureSettingsService {

    private final ReactiveExtensionClient client;
    /**
     * Only its edition value is read, and only by listAllFeatures.
     */
    private final EditionConfig editionConfig;

    @Override
    public Mono<Boolean> isFeatureEnabled(String feature) {
        // Even this read may persist the default resource when none exists yet.
        return getOrCreateSettings()
                .map(settings -> settings.isFeatureEnabled(feature));
    }

    @Override
    public Mono<Void> setFeatureEnabled(String feature, boolean enabled) {
        return getOrCreateSettings()
                .flatMap(settings -> {
                    settings.setFeatureEnabled(feature, enabled);
                    return client.update(settings);
                })
                .doOnSuccess(s -> log.info("功能设置已更新: {} = {}", feature, enabled))
                .then();
    }

    @Override
    public Mono<Void> batchSetFeatures(Map<String, Boolean> settingsMap) {
        return getOrCreateSettings()
                .flatMap(settings -> {
                    // All entries are applied to the one fetched resource in the map's iteration
                    // order and saved with a single update; an empty map still sends an update.
                    settingsMap.forEach(settings::setFeatureEnabled);
                    return client.update(settings);
                })
                .doOnSuccess(s -> log.info("批量更新功能设置: {}", settingsMap))
                .then();
    }

    @Override
    public Mono<Map<String, Boolean>> getAllSettings() {
        return getOrCreateSettings()
                .map(settings -> {
                    Map<String, Boolean> result = new HashMap<>();
                    // Keys come from the registry, so stored switches for ids the registry does
                    // not list are left out of the result.
                    for (String feature : ProFeatureRegistry.getAllFeatures().keySet()) {
                        result.put(feature, settings.isFeatureEnabled(feature));
                    }
                    return result;
                });
    }

    @Override
    public Flux<FeatureInfo> listAllFeatures() {
        return getOrCreateSettings()
                .flatMapMany(settings -> {
                    // Exact, case-sensitive match on "pro"; any other edition value, including
                    // null, counts as non-pro.
                    boolean isPro = "pro".equals(editionConfig.getEdition());

                    return Flux.fromIterable(ProFeatureRegistry.getAllFeatures().entrySet())
                            .map(entry -> {
                                String featureId = entry.getKey();
                                ProFeatureRegistry.FeatureMeta meta = entry.getValue();
                                boolean adminEnabled = settings.isFeatureEnabled(featureId);

                                boolean available;
                                String unavailableReason = null;

                                // Pro-only features need both the pro edition and the admin
                                // switch, and the edition is checked first. A pro-only feature
                                // that is also switched off under a non-pro edition reports
                                // "edition", not "disabled". Free features depend on the switch
                                // alone.
                                if (meta.isProOnly()) {
                                    // Pro 功能
                                    available = isPro && adminEnabled;
                                    if (!isPro) {
                                        unavailableReason = "edition";
                                    } else if (!adminEnabled) {
                                        unavailableReason = "disabled";
                                    }
                                } else {
                                    // 免费功能，只看 admin 开关
                                    available = adminEnabled;
                                    if (!adminEnabled) {
                                        unavailableReason = "disabled";
                                    }
                                }

                                // enabled carries the raw admin switch and available the combined
                                // outcome, so a pro-only feature under a non-pro edition can show
                                // enabled true and available false.
                                return FeatureInfo.builder()
                                        .id(featureId)
                                        .name(meta.getName())
                                        .description(meta.getDescription())
                                        .group(meta.getGroup().getId())
                                        .proOnly(meta.isProOnly())
                                        .enabled(adminEnabled)
                                        .available(available)
                                        .unavailableReason(unavailableReason)
                                        .dependencies(ProFeatureRegistry.getDependencies(featureId))
                                        .dependents(ProFeatureRegistry.getDependents(featureId))
                                        .build();
                            });
                });
    }

    /**
     * The duplicate-key recovery covers a create that lost the race; the re-fetch returns the copy
     * the other caller stored.
     */
    private Mono<FeatureSettings> getOrCreateSettings() {
        // The default object is built on every call, but it is only used when the fetch comes back
        // empty.
        // A concurrent first caller may create it meanwhile; its copy is then read.
        return client.fetch(FeatureSettings.class, "feature-settings")
                .switchIfEmpty(createDefaultSettings()
                        .onErrorResume(org.springframework.dao.DuplicateKeyException.class,
                                error -> client.fetch(FeatureSettings.class, "feature-settings")));
    }

    /**
     * Each feature the registry lists at creation time is stored as true; ids added to the
     * registry after the resource exists get no entry from this method.
     */
    private Mono<FeatureSettings> createDefaultSettings() {
        FeatureSettings settings = new FeatureSettings();
        Metadata metadata = new Metadata();
        metadata.setName("feature-settings");
        settings.setMetadata(metadata);

        FeatureSettings.FeatureSettingsSpec spec = new FeatureSettings.FeatureSettingsSpec();
        spec.setEnabledFeatures(new HashMap<>());
        // 默认全部开启
        for (String feature : ProFeatureRegistry.getAllFeatures().keySet()) {
            spec.getEnabledFeatures().put(feature, true);
        }
        settings.setSpec(spec);

        return client.create(settings)
                .doOnSuccess(s -> log.info("创建默认功能设置"));
    }
}
