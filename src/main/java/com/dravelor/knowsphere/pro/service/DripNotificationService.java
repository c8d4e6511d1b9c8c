/*
 * Sends one notification per chapter unlock for a user by emitting a reason of the
 * drip-chapter-unlocked type through Halo's NotificationReasonEmitter. The returned Mono only logs
 * outcomes and does not recover from emit errors, so a failure still reaches the subscriber.
 */
package com.dravelor.knowsphere.pro.service;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.notification.NotificationReasonEmitter;
import run.halo.app.notification.UserIdentity;

/**
 * 滴灌解锁通知服务
 * <p>
 * 通过 NotificationReasonEmitter 发送章节解锁的 Halo 通知。
 * 
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DripNotificationService {

    /**
     * 滴灌解锁通知的 Reason 类型
     */
    static final String REASON_TYPE = "drip-chapter-unlocked";

    private final NotificationReasonEmitter reasonEmitter;

    /**
     * 发送章节解锁通知
     * 
     * @param username             用户名
     * @param columnDisplayName    专栏 displayName（用于构建 Subject.name）
     * @param chapterTitle         章节标题
     * @param chapterPermalink     章节链接
     * @return void Mono
     */
    public Mono<Void> sendUnlockNotification(String username, String columnDisplayName,
                                              String chapterTitle, String chapterPermalink) {
        // Logged at debug before emitting. Success is logged at info, and failure at warn with
        // only the exception message.
        log.debug("发送滴灌解锁通知: user={}, column={}, chapter={}",
                username, columnDisplayName, chapterTitle);

        // The subject ties the reason to the Column kind under this plugin's API group, but names
        // it by display name rather than by resource name. The same four values are repeated as
        // attributes so that notification templates can read them.
        return reasonEmitter.emit(
            REASON_TYPE,
            builder -> builder
                .author(UserIdentity.of(username))
                .subject(Reason.Subject.builder()
                    .apiVersion("knowsphere.dravelor.com/v1alpha1")
                    .kind("Column")
                    .name(columnDisplayName)
                    .title(chapterTitle)
                    .url(chapterPermalink)
                    .build())
                .attribute("username", username)
                .attribute("columnDisplayName", columnDisplayName)
                .attribute("chapterTitle", chapterTitle)
                .attribute("chapterPermalink", chapterPermalink)
        ).doOnSuccess(v -> log.info("滴灌解锁通知已发送: user={}, chapter={}",
                username, chapterTitle)
        ).doOnError(e -> log.warn("滴灌解锁通知发送失败: user={}, chapter={}, error={}",
                username, chapterTitle, e.getMessage()));
    }
}
