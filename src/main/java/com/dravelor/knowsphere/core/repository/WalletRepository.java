/*
 * Looks up, loads by name, and lazily creates per-user wallet records through the reactive
 * extension client. Usernames are trimmed before every lookup. `get` first queries the
 * spec.username field index, then scans all wallets if that finds nothing. `getOrCreate` builds on
 * `get`: when no wallet exists, it checks that the user exists, creates a wallet whose name is
 * derived from the username, and re-reads the wallet on a duplicate-key error. Every wallet that
 * `get` and `getByName` return passes through `initializeDefaults`.
 */
package com.dravelor.knowsphere.core.repository;

import com.dravelor.knowsphere.core.extension.UserWallet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

@Slf4j
@Component
@RequiredArgsConstructor
public class WalletRepository {

    private final ReactiveExtensionClient client;

    public Mono<UserWallet> get(String username) {
        String normalizedUsername = normalize(username);
        // Blank or null input yields an empty Mono rather than an error, unlike getOrCreate.
        if (!StringUtils.hasText(normalizedUsername)) return Mono.empty();
        var options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.username", normalizedUsername))
                .build();
        // Only the first match is used; if several wallets share a username, the rest are ignored.
        return client.listAll(UserWallet.class, options, null)
                .next()
                // Fall back to a full scan when the index lookup finds nothing
                .switchIfEmpty(Mono.defer(() -> client.listAll(UserWallet.class, ListOptions.builder().build(), null)
                        .filter(wallet -> normalizedUsername.equals(normalize(extractUsername(wallet))))
                        .next()
                        .doOnNext(wallet -> log.warn("钱包索引查询未命中，已回退扫描定位钱包: username={}, wallet={}",
                                normalizedUsername,
                                wallet.getMetadata() == null ? null : wallet.getMetadata().getName()))))
                .map(this::initializeDefaults);
    }

    public Mono<UserWallet> getByName(String name) {
        if (!StringUtils.hasText(name)) return Mono.empty();
        return client.fetch(UserWallet.class, name).map(this::initializeDefaults);
    }

    public Mono<UserWallet> getOrCreate(String username) {
        // normalizeRequired runs when this method is called, so a blank username throws
        // IllegalArgumentException directly instead of producing an error signal.
        String normalizedUsername = normalizeRequired(username);
        return get(normalizedUsername)
                .switchIfEmpty(Mono.defer(() -> create(normalizedUsername)
                        .onErrorResume(DuplicateKeyException.class,
                                error -> get(normalizedUsername).switchIfEmpty(Mono.error(error)))));
    }

    public String normalizeRequired(String username) {
        String normalized = normalize(username);
        if (!StringUtils.hasText(normalized)) throw new IllegalArgumentException("用户名不能为空");
        return normalized;
    }

    public UserWallet initializeDefaults(UserWallet wallet) {
        if (wallet == null || wallet.getSpec() == null) return wallet;
        wallet.initDefaults();
        return wallet;
    }

    private Mono<UserWallet> create(String username) {
        return client.fetch(User.class, username)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("用户不存在: " + username)))
                .flatMap(user -> {
                    var wallet = new UserWallet();
                    wallet.setMetadata(new Metadata());
                    // The name is a pure function of the username, so every create for the same
                    // user targets the same wallet name.
                    wallet.getMetadata().setName(walletName(username));
                    var spec = new UserWallet.UserWalletSpec();
                    spec.setUsername(username);
                    wallet.setSpec(spec);
                    wallet.initDefaults();
                    return client.create(wallet);
                });
    }

    private String extractUsername(UserWallet wallet) {
        return wallet == null || wallet.getSpec() == null ? null : wallet.getSpec().getUsername();
    }

    private String normalize(String username) {
        return StringUtils.hasText(username) ? username.trim() : null;
    }

    /**
     * The name is SHA-256 of the UTF-8 username as lowercase hex: 32 bytes give 64 hex characters,
     * so every name is "wallet-" plus 64 characters regardless of username length.
     */
    private String walletName(String username) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(username.getBytes(StandardCharsets.UTF_8));
            return "wallet-" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
