/*
 * Turns newly created comments into task progress. For each queued comment it loads the comment
 * and, when the owner is a site user, publishes a UserCommentEvent carrying that username. The
 * controller setup limits the queue to creations, which keeps the event to one per comment.
 */
package com.dravelor.knowsphere.pro.reconciler;

import com.dravelor.knowsphere.pro.listener.TaskEventListener;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Comment;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 评论协调器：Halo 创建评论后，为登录用户的新评论发布
 * {@link TaskEventListener.UserCommentEvent}，推进评论类任务。
 *
 * <p>只响应新建的评论：启动时不同步已有评论，评论的更新和删除也不入队，
 * 所以每条评论只发布一次。</p>
 */
@Component
@RequiredArgsConstructor
public class CommentEventReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;
    private final ApplicationEventPublisher eventPublisher;

    @Override
    public Result reconcile(Request request) {
        // A comment that is already gone when fetched, or one whose owner is of any kind other
        // than User, publishes nothing.
        client.fetch(Comment.class, request.name())
                .map(comment -> comment.getSpec().getOwner())
                .filter(owner -> User.KIND.equals(owner.getKind()))
                .ifPresent(owner -> eventPublisher.publishEvent(
                        new TaskEventListener.UserCommentEvent(owner.getName())));
        // The result is doNotRetry whether or not an event was published, so a comment is never
        // requeued by this reconciler.
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Both matchers return false for every comment and the start-up sync is off, so only a
        // newly added Comment ever reaches reconcile.
        return builder
                .extension(new Comment())
                .syncAllOnStart(false)
                .onUpdateMatcher(comment -> false)
                .onDeleteMatcher(comment -> false)
                .build();
    }
}
