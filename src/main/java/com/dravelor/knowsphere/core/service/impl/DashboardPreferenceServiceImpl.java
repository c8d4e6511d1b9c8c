/*
 * Keeps a single dashboard preference record per username and maps it to a response. get returns
 * an empty response when no record exists. upsert reads the current record, applies only the
 * non-null request fields, then updates it or creates a new one. The whole read-modify-write is
 * retried on optimistic lock or duplicate key failures. Lists and maps are normalized to drop
 * blank ids, blank keys and duplicates while keeping first-seen order.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.UserDashboardPreference;
import com.dravelor.knowsphere.core.service.DashboardPreferenceService;
import com.dravelor.knowsphere.core.vo.DashboardPreferenceRequest;
import com.dravelor.knowsphere.core.vo.DashboardPreferenceResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 用户工作台偏好 Service 实现。
 */
@Service
@RequiredArgsConstructor
public class DashboardPreferenceServiceImpl implements DashboardPreferenceService {

    /**
     * Retries after the first attempt; Reactor's backoff starts near this delay and grows
     * exponentially.
     */
    private static final int MAX_CONFLICT_RETRIES = 3;

    private static final Duration CONFLICT_RETRY_BACKOFF = Duration.ofMillis(50);

    private final ReactiveExtensionClient client;

    @Override
    public Mono<DashboardPreferenceResponse> get(String username) {
        return findByUsername(username)
            .map(this::toResponse)
            .defaultIfEmpty(new DashboardPreferenceResponse());
    }

    @Override
    public Mono<DashboardPreferenceResponse> upsert(String username, DashboardPreferenceRequest request) {
        // defer rebuilds save on each retry, so every attempt reads the latest version first. When
        // retries run out, the last conflict is rethrown instead of Reactor's exhaustion error;
        // any other error fails at once.
        return Mono.defer(() -> save(username, request))
            .retryWhen(Retry.backoff(MAX_CONFLICT_RETRIES, CONFLICT_RETRY_BACKOFF)
                .filter(this::isConcurrentWriteConflict)
                .onRetryExhaustedThrow((retrySpec, signal) -> signal.failure()))
            .map(this::toResponse);
    }

    private Mono<UserDashboardPreference> save(String username, DashboardPreferenceRequest request) {
        // Create runs only when no record was found, and defer keeps it from being assembled
        // otherwise.
        return findByUsername(username)
            .flatMap(preference -> update(preference, request))
            .switchIfEmpty(Mono.defer(() -> create(username, request)));
    }

    private Mono<UserDashboardPreference> findByUsername(String username) {
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.username", username))
            .build();
        // Takes the first match; with an unsorted listing, which record wins when several share a
        // username is not fixed.
        return client.listAll(UserDashboardPreference.class, options, Sort.unsorted()).next();
    }

    private Mono<UserDashboardPreference> update(
        UserDashboardPreference preference,
        DashboardPreferenceRequest request
    ) {
        preference.initDefaults();
        applyRequest(preference.getSpec(), request);
        return client.update(preference);
    }

    private Mono<UserDashboardPreference> create(String username, DashboardPreferenceRequest request) {
        UserDashboardPreference preference = new UserDashboardPreference();
        preference.setMetadata(new Metadata());
        preference.getMetadata().setGenerateName("uc-pref-");

        UserDashboardPreference.UserDashboardPreferenceSpec spec =
            new UserDashboardPreference.UserDashboardPreferenceSpec();
        spec.setUsername(username);
        preference.setSpec(spec);

        // initDefaults runs before the request is applied, so any field the request leaves null
        // keeps its default.
        preference.initDefaults();
        applyRequest(preference.getSpec(), request);
        return client.create(preference);
    }

    /**
     * 判断错误是否属于并发写入导致的可重试冲突。
     *
     * <p>并发更新时可能拿到旧版本导致乐观锁失败，并发首次创建时可能触发唯一性冲突；
     * 这两类失败重新读取最新版本后再提交即可。
     *
     * @param error 本轮保存触发的异常
     * @return 返回 true 表示异常是乐观锁或唯一性冲突；返回 false 表示异常属于真实错误，应立即失败
     */
    private boolean isConcurrentWriteConflict(Throwable error) {
        return error instanceof OptimisticLockingFailureException
            || error instanceof DuplicateKeyException;
    }

    private void applyRequest(
        UserDashboardPreference.UserDashboardPreferenceSpec spec,
        DashboardPreferenceRequest request
    ) {
        // A null request field leaves the stored value alone; an empty list replaces it with an
        // empty list.
        if (request.getConsoleModuleOrder() != null) {
            spec.setConsoleModuleOrder(normalizeEntryOrder(request.getConsoleModuleOrder()));
        }
        if (request.getUcEntryOrder() != null) {
            spec.setUcEntryOrder(normalizeEntryOrder(request.getUcEntryOrder()));
        }
        if (request.getLayoutPreferences() != null) {
            spec.setLayoutPreferences(normalizeStringListMap(request.getLayoutPreferences()));
        }
        if (request.getDisplayPreferences() != null) {
            spec.setDisplayPreferences(normalizeStringMap(request.getDisplayPreferences()));
        }
    }

    private DashboardPreferenceResponse toResponse(UserDashboardPreference preference) {
        preference.initDefaults();
        DashboardPreferenceResponse response = new DashboardPreferenceResponse();
        // New collections are copied in, so the response does not share the record's lists and
        // maps.
        response.setConsoleModuleOrder(new ArrayList<>(preference.getSpec().getConsoleModuleOrder()));
        response.setUcEntryOrder(new ArrayList<>(preference.getSpec().getUcEntryOrder()));
        response.setLayoutPreferences(new LinkedHashMap<>(preference.getSpec().getLayoutPreferences()));
        response.setDisplayPreferences(new LinkedHashMap<>(preference.getSpec().getDisplayPreferences()));
        return response;
    }

    /**
     * Example: ["a", " ", null, "b", "a"] becomes ["a", "b"].
     */
    private List<String> normalizeEntryOrder(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(new LinkedHashSet<>(ids.stream()
            .filter(id -> id != null && !id.isBlank())
            .toList()));
    }

    private Map<String, List<String>> normalizeStringListMap(Map<String, List<String>> values) {
        LinkedHashMap<String, List<String>> normalized = new LinkedHashMap<>();
        // Entries with a null or blank key are dropped; a null list value becomes an empty list.
        values.forEach((key, value) -> {
            if (key != null && !key.isBlank()) {
                normalized.put(key, normalizeEntryOrder(value));
            }
        });
        return normalized;
    }

    private Map<String, String> normalizeStringMap(Map<String, String> values) {
        LinkedHashMap<String, String> normalized = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            // Entries with a blank key or a null value are dropped; kept values are not trimmed.
            if (key != null && !key.isBlank() && value != null) {
                normalized.put(key, value);
            }
        });
        return normalized;
    }
}
