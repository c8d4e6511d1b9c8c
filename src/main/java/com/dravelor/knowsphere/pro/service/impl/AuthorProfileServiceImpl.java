/*
 * Stores author profiles through the reactive extension client and enforces their spec rules
 * before every create or update. Both writes go through validateForUpsert, which first trims every
 * text field in place (blank becomes null) and then checks display name, author type and username
 * binding, then uniqueness of username and slug. The uniqueness checks take the profile's own name
 * so that an update may keep its current values, while a create passes null and so conflicts with
 * any existing match. Lookups by name or username return an empty Mono for blank input instead of
 * querying.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.pro.extension.AuthorProfile;
import com.dravelor.knowsphere.pro.service.AuthorProfileService;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 作者档案服务实现。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AuthorProfileServiceImpl implements AuthorProfileService {

    /**
     * Backing store for every read and write here; no state is cached in this class.
     */
    private final ReactiveExtensionClient client;

    /**
     * Validation runs first and mutates the incoming spec, so the persisted profile carries the
     * trimmed values; the deferred block only touches metadata once validation has completed
     * without error.
     */
    @Override
    public Mono<AuthorProfile> create(AuthorProfile authorProfile) {
        return validateForUpsert(null, authorProfile)
            .then(Mono.defer(() -> {
                if (authorProfile.getMetadata() == null) {
                    authorProfile.setMetadata(new Metadata());
                }
                // A generated name is assigned only when the caller supplied neither a fixed name
                // nor its own prefix, so explicit names are kept as given.
                if (!StringUtils.hasText(authorProfile.getMetadata().getGenerateName())
                    && !StringUtils.hasText(authorProfile.getMetadata().getName())) {
                    authorProfile.getMetadata().setGenerateName("author-profile-");
                }
                return client.create(authorProfile);
            }));
    }

    /**
     * Fails when no profile has this name; otherwise validates the incoming profile against the
     * existing one's name, so the profile's own username or slug does not count as a clash.
     */
    @Override
    public Mono<AuthorProfile> update(String name, AuthorProfile authorProfile) {
        return client.fetch(AuthorProfile.class, name)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("作者档案不存在: " + name)))
            .flatMap(existing -> validateForUpsert(name, authorProfile).then(Mono.defer(() -> {
                // Only the spec is copied onto the fetched object, so the stored metadata (name,
                // version and so on) is kept and the caller's metadata is ignored.
                existing.setSpec(authorProfile.getSpec());
                return client.update(existing);
            })));
    }

    @Override
    public Mono<Void> delete(String name) {
        // Goes through getRequired so that deleting a missing or blank name fails with an error
        // instead of completing silently.
        return getRequired(name)
            .flatMap(client::delete)
            .then();
    }

    @Override
    public Mono<AuthorProfile> get(String name) {
        // A blank name short-circuits to empty without calling the client.
        if (!StringUtils.hasText(name)) {
            return Mono.empty();
        }
        return client.fetch(AuthorProfile.class, name);
    }

    @Override
    public Mono<AuthorProfile> getRequired(String name) {
        return get(name).switchIfEmpty(Mono.error(new IllegalArgumentException("作者档案不存在: " + name)));
    }

    @Override
    public Mono<AuthorProfile> getByUsername(String username) {
        String normalizedUsername = trimToNull(username);
        if (!StringUtils.hasText(normalizedUsername)) {
            return Mono.empty();
        }
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.username", normalizedUsername))
            .build();
        return client.listAll(AuthorProfile.class, options, Sort.unsorted()).next();
    }

    @Override
    public Flux<AuthorProfile> list() {
        // Returns every profile, oldest first by creation timestamp.
        return client.listAll(
            AuthorProfile.class,
            ListOptions.builder().build(),
            Sort.by(Sort.Order.asc("metadata.creationTimestamp"))
        );
    }

    /**
     * Checks run in a fixed order and stop at the first failure: spec present, display name,
     * author type, then the username rule for that type, then username and slug uniqueness. For
     * example, authorType " external " is trimmed to "external" and passes, but an external author
     * that still has a username is rejected.
     */
    private Mono<Void> validateForUpsert(String currentName, AuthorProfile authorProfile) {
        if (authorProfile == null || authorProfile.getSpec() == null) {
            return Mono.error(new IllegalArgumentException("作者档案内容不能为空"));
        }
        normalizeSpec(authorProfile.getSpec());
        AuthorProfile.AuthorProfileSpec spec = authorProfile.getSpec();

        if (!StringUtils.hasText(spec.getDisplayName())) {
            return Mono.error(new IllegalArgumentException("作者展示名不能为空"));
        }
        if (!"internal".equals(spec.getAuthorType()) && !"external".equals(spec.getAuthorType())) {
            return Mono.error(new IllegalArgumentException("作者类型必须是 internal 或 external"));
        }
        if ("internal".equals(spec.getAuthorType()) && !StringUtils.hasText(spec.getUsername())) {
            return Mono.error(new IllegalArgumentException("内部作者必须绑定用户名"));
        }
        if ("external".equals(spec.getAuthorType()) && StringUtils.hasText(spec.getUsername())) {
            return Mono.error(new IllegalArgumentException("外部作者不能绑定用户名"));
        }
        return ensureUsernameUnique(currentName, spec)
            .then(ensureSlugUnique(currentName, spec));
    }

    /**
     * An empty username skips the check, which happens for every external author. A match counts
     * as a conflict only when it belongs to a profile with a different name.
     */
    private Mono<Void> ensureUsernameUnique(String currentName, AuthorProfile.AuthorProfileSpec spec) {
        if (!StringUtils.hasText(spec.getUsername())) {
            return Mono.empty();
        }
        return getByUsername(spec.getUsername())
            .filter(existing -> hasDifferentName(existing, currentName))
            .flatMap(existing -> Mono.<AuthorProfile>error(new IllegalStateException("该用户名已绑定其他作者档案: " + spec.getUsername())))
            .then();
    }

    /**
     * Like the username check, but it scans all exact slug matches and fails on the first one
     * whose name differs from currentName.
     */
    private Mono<Void> ensureSlugUnique(String currentName, AuthorProfile.AuthorProfileSpec spec) {
        if (!StringUtils.hasText(spec.getSlug())) {
            return Mono.empty();
        }
        ListOptions options = ListOptions.builder()
            .fieldQuery(Queries.equal("spec.slug", spec.getSlug()))
            .build();
        return client.listAll(AuthorProfile.class, options, Sort.unsorted())
            .filter(existing -> hasDifferentName(existing, currentName))
            .next()
            .flatMap(existing -> Mono.<AuthorProfile>error(new IllegalStateException("该作者标识已存在: " + spec.getSlug())))
            .then();
    }

    /**
     * A match without metadata is treated as a different profile, so it counts as a conflict
     * rather than being skipped.
     */
    private boolean hasDifferentName(AuthorProfile authorProfile, String currentName) {
        if (authorProfile == null || authorProfile.getMetadata() == null) {
            return true;
        }
        return !Objects.equals(authorProfile.getMetadata().getName(), currentName);
    }

    /**
     * Every text field is reduced to its trimmed value or null, so later checks only need hasText.
     * A missing enabled flag defaults to true, while an explicit false is kept.
     */
    private void normalizeSpec(AuthorProfile.AuthorProfileSpec spec) {
        spec.setDisplayName(trimToNull(spec.getDisplayName()));
        spec.setSlug(trimToNull(spec.getSlug()));
        spec.setAvatar(trimToNull(spec.getAvatar()));
        spec.setBio(trimToNull(spec.getBio()));
        spec.setTitle(trimToNull(spec.getTitle()));
        spec.setAuthorType(trimToNull(spec.getAuthorType()));
        spec.setUsername(trimToNull(spec.getUsername()));
        spec.setContactName(trimToNull(spec.getContactName()));
        spec.setEmail(trimToNull(spec.getEmail()));
        spec.setPhone(trimToNull(spec.getPhone()));
        spec.setWechat(trimToNull(spec.getWechat()));
        spec.setSettlementMethod(trimToNull(spec.getSettlementMethod()));
        spec.setSettlementAccount(trimToNull(spec.getSettlementAccount()));
        spec.setAccountName(trimToNull(spec.getAccountName()));
        if (spec.getEnabled() == null) {
            spec.setEnabled(Boolean.TRUE);
        }
    }

    private String trimToNull(String value) {
        // Whitespace-only input becomes null, not an empty string.
        return StringUtils.hasText(value) ? value.trim() : null;
    }

}
