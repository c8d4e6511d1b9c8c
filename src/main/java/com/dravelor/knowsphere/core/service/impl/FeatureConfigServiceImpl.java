/*
 * Reads and writes the single FeatureSettings resource named "feature-settings" through the
 * reactive extension client, with a getter and an updater for each of its nine spec sections.
 * Getters start from getFeatureSettings, which falls back to an unsaved default when nothing is
 * stored. Updaters start from getOrCreateFeatureSettings, which persists a default first. They
 * then replace one section on the fetched resource and save the whole object back. Payment reads
 * also fill a blank callback domain from the system's external URL, minus one trailing slash,
 * without writing that value back.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.extension.FeatureSettings.ApiAccessConfig;
import com.dravelor.knowsphere.core.extension.FeatureSettings.CommentBadgeConfig;
import com.dravelor.knowsphere.core.extension.FeatureSettings.CommentRewardConfig;
import com.dravelor.knowsphere.core.extension.FeatureSettings.ContentRatingConfig;
import com.dravelor.knowsphere.core.extension.FeatureSettings.DistributionConfig;
import com.dravelor.knowsphere.core.extension.FeatureSettings.PaidQaConfig;
import com.dravelor.knowsphere.core.extension.FeatureSettings.PaymentConfig;
import com.dravelor.knowsphere.core.extension.FeatureSettings.PaywallConfig;
import com.dravelor.knowsphere.core.extension.FeatureSettings.PointsConfig;
import com.dravelor.knowsphere.core.service.FeatureConfigService;

import java.net.URL;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.SystemInfo;
import run.halo.app.infra.SystemInfoGetter;

@Service
@RequiredArgsConstructor
public class FeatureConfigServiceImpl implements FeatureConfigService {

    /**
     * Fetches, creates and updates the "feature-settings" resource; every getter and updater goes
     * through it.
     */
    private final ReactiveExtensionClient client;
    /**
     * Supplies the site's external URL, used only as the fallback callback domain in
     * getPaymentConfig.
     */
    private final SystemInfoGetter systemInfoGetter;

    @Override
    public Mono<FeatureSettings> getFeatureSettings() {
        // When nothing is stored, the default from createDefaultFeatureSettings is handed out but
        // never created, so a read never writes; the first stored copy comes from an updater.
        return client.fetch(FeatureSettings.class, "feature-settings")
                .switchIfEmpty(Mono.fromSupplier(this::createDefaultFeatureSettings));
    }

    @Override
    public Mono<PointsConfig> getPointsConfig() {
        // Each section getter fetches the resource afresh on every subscription, so a change saved
        // by an updater is seen on the next read with nothing cached in between.
        return getFeatureSettings()
                .map(FeatureSettings::getPointsConfig);
    }

    @Override
    public Mono<DistributionConfig> getDistributionConfig() {
        return getFeatureSettings()
                .map(FeatureSettings::getDistributionConfig);
    }

    @Override
    public Mono<PaywallConfig> getPaywallConfig() {
        return getFeatureSettings()
                .map(FeatureSettings::getPaywallConfig);
    }

    @Override
    public Mono<PaymentConfig> getPaymentConfig() {
        // The callback-domain default is applied after the section is read; the filled value
        // exists only on the returned object and is not saved with client.update.
        return getFeatureSettings()
                .map(FeatureSettings::getPaymentConfig)
                .flatMap(this::fillDefaultCallbackDomain);
    }

    @Override
    public Mono<Void> updatePointsConfig(PointsConfig config) {
        // Updaters use getOrCreateFeatureSettings rather than getFeatureSettings because
        // client.update needs a resource that exists in storage, and the read fallback is never
        // stored.
        return getOrCreateFeatureSettings()
                .flatMap(settings -> {
                    // A stored resource may come back without a spec; an empty one is attached so
                    // the setter below has somewhere to write.
                    if (settings.getSpec() == null) {
                        settings.setSpec(new FeatureSettings.FeatureSettingsSpec());
                    }
                    // Replaces the whole points section with the given object; a null config
                    // stores null for it. Other sections are kept because the full fetched
                    // resource is sent back.
                    settings.getSpec().setPoints(config);
                    return client.update(settings);
                })
                .then();
    }

    @Override
    public Mono<Void> updateDistributionConfig(DistributionConfig config) {
        return getOrCreateFeatureSettings()
                .flatMap(settings -> {
                    if (settings.getSpec() == null) {
                        settings.setSpec(new FeatureSettings.FeatureSettingsSpec());
                    }
                    settings.getSpec().setDistribution(config);
                    return client.update(settings);
                })
                .then();
    }

    @Override
    public Mono<Void> updatePaywallConfig(PaywallConfig config) {
        return getOrCreateFeatureSettings()
                .flatMap(settings -> {
                    if (settings.getSpec() == null) {
                        settings.setSpec(new FeatureSettings.FeatureSettingsSpec());
                    }
                    settings.getSpec().setPaywall(config);
                    return client.update(settings);
                })
                .then();
    }

    @Override
    public Mono<Void> updatePaymentConfig(PaymentConfig config) {
        return getOrCreateFeatureSettings()
                .flatMap(settings -> {
                    if (settings.getSpec() == null) {
                        settings.setSpec(new FeatureSettings.FeatureSettingsSpec());
                    }
                    // The payment section is replaced whole; if the callback domain saved here is
                    // blank, getPaymentConfig fills it again on every read.
                    settings.getSpec().setPayment(config);
                    return client.update(settings);
                })
                .then();
    }

    private Mono<PaymentConfig> fillDefaultCallbackDomain(PaymentConfig config) {
        // A missing payment section yields a fresh, empty PaymentConfig that is returned as is,
        // without the system-URL fallback.
        if (config == null) {
            return Mono.just(new PaymentConfig());
        }

        // An explicit non-blank domain wins over the system URL and is returned untouched,
        // trailing slash included.
        if (hasText(config.getCallbackDomain())) {
            return Mono.just(config);
        }

        // Takes the system URL if set, turns it into a string, trims it and drops one trailing
        // slash, discards a blank result, then stores it on config. If any step yields nothing,
        // defaultIfEmpty returns config with its domain still blank.
        return systemInfoGetter.get()
                .mapNotNull(SystemInfo::getUrl)
                .map(URL::toString)
                .map(this::normalizeUrl)
                .filter(this::hasText)
                .map(defaultUrl -> {
                    config.setCallbackDomain(defaultUrl);
                    return config;
                })
                .defaultIfEmpty(config);
    }

    private boolean hasText(String value) {
        // Whitespace-only counts as no text; null returns false before trim is reached.
        return value != null && !value.trim().isEmpty();
    }

    private String normalizeUrl(String url) {
        if (!hasText(url)) {
            return "";
        }

        String normalized = url.trim();
        // Only one trailing slash is cut, after trimming: " host/ " becomes "host", while "host//"
        // keeps one slash as "host/".
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public Mono<PaidQaConfig> getPaidQaConfig() {
        return getFeatureSettings()
                .map(FeatureSettings::getPaidQaConfig);
    }

    @Override
    public Mono<Void> updatePaidQaConfig(PaidQaConfig config) {
        return getOrCreateFeatureSettings()
                .flatMap(settings -> {
                    if (settings.getSpec() == null) {
                        settings.setSpec(new FeatureSettings.FeatureSettingsSpec());
                    }
                    settings.getSpec().setPaidQa(config);
                    return client.update(settings);
                })
                .then();
    }

    @Override
    public Mono<CommentRewardConfig> getCommentRewardConfig() {
        return getFeatureSettings()
                .map(FeatureSettings::getCommentRewardConfig);
    }

    @Override
    public Mono<Void> updateCommentRewardConfig(CommentRewardConfig config) {
        return getOrCreateFeatureSettings()
                .flatMap(settings -> {
                    if (settings.getSpec() == null) {
                        settings.setSpec(new FeatureSettings.FeatureSettingsSpec());
                    }
                    settings.getSpec().setCommentReward(config);
                    return client.update(settings);
                })
                .then();
    }

    @Override
    public Mono<CommentBadgeConfig> getCommentBadgeConfig() {
        return getFeatureSettings()
                .map(FeatureSettings::getCommentBadgeConfig);
    }

    @Override
    public Mono<Void> updateCommentBadgeConfig(CommentBadgeConfig config) {
        return getOrCreateFeatureSettings()
                .flatMap(settings -> {
                    if (settings.getSpec() == null) {
                        settings.setSpec(new FeatureSettings.FeatureSettingsSpec());
                    }
                    settings.getSpec().setCommentBadge(config);
                    return client.update(settings);
                })
                .then();
    }

    @Override
    public Mono<ApiAccessConfig> getApiAccessConfig() {
        return getFeatureSettings()
                .map(FeatureSettings::getApiAccessConfig);
    }

    @Override
    public Mono<Void> updateApiAccessConfig(ApiAccessConfig config) {
        return getOrCreateFeatureSettings()
                .flatMap(settings -> {
                    if (settings.getSpec() == null) {
                        settings.setSpec(new FeatureSettings.FeatureSettingsSpec());
                    }
                    settings.getSpec().setApiAccess(config);
                    return client.update(settings);
                })
                .then();
    }

    @Override
    public Mono<ContentRatingConfig> getContentRatingConfig() {
        return getFeatureSettings()
                .map(FeatureSettings::getContentRatingConfig);
    }

    @Override
    public Mono<Void> updateContentRatingConfig(ContentRatingConfig config) {
        return getOrCreateFeatureSettings()
                .flatMap(settings -> {
                    if (settings.getSpec() == null) {
                        settings.setSpec(new FeatureSettings.FeatureSettingsSpec());
                    }
                    settings.getSpec().setContentRating(config);
                    return client.update(settings);
                })
                .then();
    }

    /**
     * 获取或创建 FeatureSettings 对象
     */
    private Mono<FeatureSettings> getOrCreateFeatureSettings() {
        // Mono.defer makes sure create is only called when the fetch is empty. The created
        // resource is persisted before the caller modifies it and updates it again.
        // A concurrent first caller may create it meanwhile; its copy is then read.
        return client.fetch(FeatureSettings.class, "feature-settings")
                .switchIfEmpty(Mono.defer(() -> client.create(createDefaultFeatureSettings())
                        .onErrorResume(org.springframework.dao.DuplicateKeyException.class,
                                error -> client.fetch(FeatureSettings.class, "feature-settings"))));
    }

    /**
     * Builds the default with the fixed name that every fetch uses and an empty spec with no
     * section values. It serves as the unsaved read fallback and as the object
     * getOrCreateFeatureSettings creates.
     */
    private FeatureSettings createDefaultFeatureSettings() {
        FeatureSettings settings = new FeatureSettings();
        settings.setMetadata(new Metadata());
        settings.getMetadata().setName("feature-settings");
        settings.setSpec(new FeatureSettings.FeatureSettingsSpec());
        return settings;
    }
}
