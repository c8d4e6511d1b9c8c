/*
 * Reads the plugin's "comment" setting group as a CommentConfig through ReactiveSettingFetcher,
 * falling back to a default-constructed CommentConfig when nothing is stored. Each section getter
 * maps that result to one part, so every call performs a fresh fetch.
 */
package com.dravelor.knowsphere.pro.comment;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * 评论配置获取器实现
 */
@Component
@RequiredArgsConstructor
public class CommentSettingConfigGetterImpl implements CommentSettingConfigGetter {

    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<CommentConfig> getCommentConfig() {
        // defaultIfEmpty makes this Mono always emit when the fetch completes empty, which keeps
        // Mono.zip callers from completing empty.
        return settingFetcher.fetch("comment", CommentConfig.class)
            .defaultIfEmpty(new CommentConfig());
    }

    @Override
    public Mono<BasicConfig> getBasicConfig() {
        return getCommentConfig()
            .map(CommentConfig::getBasic);
    }

    @Override
    public Mono<AvatarConfig> getAvatarConfig() {
        return getCommentConfig()
            .map(CommentConfig::getAvatar);
    }

    @Override
    public Mono<SecurityConfig> getSecurityConfig() {
        return getCommentConfig()
            .map(CommentConfig::getSecurity);
    }

    @Override
    public Mono<EditorConfig> getEditorConfig() {
        return getCommentConfig()
            .map(CommentConfig::getEditor);
    }
}
