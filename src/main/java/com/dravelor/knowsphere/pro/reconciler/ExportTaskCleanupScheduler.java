/*
 * Removes finished export tasks 24 hours after completion. Tasks in a terminal phase ("completed"
 * or "failed") are requeued until completedAt plus FILE_TTL has passed; then the file named by
 * fileKey is deleted from the local filesystem and the task record is removed. Tasks still running
 * are rechecked every 5 minutes, and tasks missing a status or a completion time are rechecked
 * every hour.
 */
package com.dravelor.knowsphere.pro.reconciler;

import com.dravelor.knowsphere.pro.extension.ExportTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 导出任务清理 Reconciler
 *
 * <p>基于 ExportTask extension 的 requeue 调度</p>
 *
 * <p>转换逻辑：</p>
 * <ul>
 *   <li>ExportTask 被 Controller 创建/更新时，如果状态为 completed/failed</li>
 *   <li>使用 requeue(delay) 调度到过期后清理（completedAt + 24h）</li>
 *   <li>清理时删除 fileKey 指向的导出文件</li>
 *   <li>同时删除 ExportTask extension 记录</li>
 * </ul>
 *
 * <p>注意：非终态的任务不会被清理，每 5 分钟重新检查一次。</p>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ExportTaskCleanupScheduler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;

    /**
     * 导出文件过期时间（24小时）
     */
    static final Duration FILE_TTL = Duration.ofHours(24);

    @Override
    public Result reconcile(Request request) {
        // A task that no longer exists needs no cleanup, so the request is dropped.
        return client.fetch(ExportTask.class, request.name())
                .map(this::handleCleanup)
                .orElse(Result.doNotRetry());
    }

    /**
     * 处理清理逻辑
     */
    Result handleCleanup(ExportTask task) {
        ExportTask.ExportTaskStatus status = task.getStatus();
        // A task without a status is polled hourly rather than dropped, so it can still be cleaned
        // once it reaches a terminal phase.
        if (status == null) {
            // 状态为空，等待下次重试
            return new Result(true, Duration.ofHours(1));
        }

        String phase = status.getPhase();
        if (!"completed".equals(phase) && !"failed".equals(phase)) {
            // 非终态，5 分钟后重新检查
            return new Result(true, Duration.ofMinutes(5));
        }

        // 终态（completed/failed）：检查是否过期
        Instant completedAt = status.getCompletedAt();
        // A terminal task without a completion time cannot expire; it is rechecked hourly in case
        // the time is set later.
        if (completedAt == null) {
            return new Result(true, Duration.ofHours(1));
        }

        Instant expiresAt = completedAt.plus(FILE_TTL);

        // A task completed 25 hours ago has passed expiry by an hour and is cleaned now; one
        // completed 6 hours ago is requeued for the remaining 18 hours.
        if (Instant.now().isAfter(expiresAt)) {
            // 已过期，删除文件与 extension 记录
            deleteExportFile(status.getFileKey());
            // The file is removed before the record, and a failed file deletion is only logged, so
            // the record is deleted either way.
            client.delete(task);
            log.info("\u5df2\u6e05\u7406\u8fc7\u671f\u5bfc\u51fa\u4efb\u52a1: {}", task.getMetadata().getName());
            return Result.doNotRetry();
        }

        // 未过期，用 requeue(delay) 调度到过期时间
        Duration remaining = Duration.between(Instant.now(), expiresAt);
        // now is read again here, so remaining can fall below zero if expiry passed between the
        // two reads; it is then clamped to zero.
        return new Result(true, remaining.isNegative() ? Duration.ZERO : remaining);
    }

    /**
     * 删除导出文件
     */
    private void deleteExportFile(String fileKey) {
        if (fileKey == null) {
            return;
        }

        try {
            // fileKey is used directly as a filesystem path; a relative one resolves against the
            // working directory.
            Path filePath = Path.of(fileKey);
            // A file that is already gone is not treated as an error.
            if (Files.exists(filePath)) {
                Files.delete(filePath);
                log.debug("\u5df2\u5220\u9664\u5bfc\u51fa\u6587\u4ef6: {}", fileKey);
            }
        } catch (Exception e) {
            log.warn("\u5220\u9664\u5bfc\u51fa\u6587\u4ef6\u5931\u8d25: {}", fileKey, e);
        }
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
                .extension(new ExportTask())
                .build();
    }
}
