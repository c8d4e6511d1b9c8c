/*
 * Static helpers shared by the Pro tests. block waits on reactive results with a time bound. The
 * category, post and comment builders store Halo content with every spec field set. pay settles an
 * order and polls until the plugin completes it. The content builders write through the
 * ExtensionClient they are given, while pay and await need a running PluginHost.
 */
package com.dravelor.knowsphere.pro;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.service.OrderService;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.awaitility.Awaitility;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Comment;
import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Ref;

/**
 * Halo content the Pro tests read (categories, posts, comments), made as Halo keeps it, and the
 * test's own payment of an order: the billing stand-ins answer unpaid, so a test marks the trade
 * paid itself, as a gateway's success callback would, and the plugin completes the order.
 */
final class ProFixtures {

    /**
     * No instances; every member is static.
     */
    private ProFixtures() {
    }

    static <T> T block(Mono<T> mono) {
        // Waits at most 20 seconds. A Mono still silent after that fails the test with an
        // exception, and one that completes empty yields null.
        return mono.block(Duration.ofSeconds(20));
    }

    static Category category(ExtensionClient client, String name) {
        // The slug equals the name and the display name is built from it, so callers pass a single
        // string.
        var category = new Category();
        category.setMetadata(metadata(name));
        var spec = new Category.CategorySpec();
        spec.setDisplayName("分类 " + name);
        spec.setSlug(name);
        spec.setPriority(0);
        category.setSpec(spec);
        // Returns the local object it created, not a re-read copy as post does.
        client.create(category);
        return category;
    }

    /** A post published a day ago in the given categories. */
    static Post post(ExtensionClient client, String name, int priority, String... categories) {
        return post(client, name, priority, Instant.now().minus(Duration.ofDays(1)), categories);
    }

    static Post post(ExtensionClient client, String name, int priority, Instant publishTime,
        String... categories) {
        var post = new Post();
        var metadata = metadata(name);
        // The published label follows the time: a publishTime now or earlier gives "true", a
        // future one "false". spec publish stays true either way.
        metadata.setLabels(Map.of(Post.PUBLISHED_LABEL, String.valueOf(!publishTime.isAfter(Instant.now())),
            Post.DELETED_LABEL, "false"));
        post.setMetadata(metadata);
        var spec = new Post.PostSpec();
        spec.setTitle("文章 " + name);
        spec.setSlug(name);
        spec.setOwner("admin");
        spec.setDeleted(false);
        spec.setPublish(true);
        spec.setPublishTime(publishTime);
        spec.setPinned(false);
        spec.setAllowComment(true);
        spec.setVisible(Post.VisibleEnum.PUBLIC);
        spec.setPriority(priority);
        spec.setCategories(List.of(categories));
        spec.setTags(List.of());
        post.setSpec(spec);
        client.create(post);
        // Re-read after create so callers receive the stored post rather than the object built
        // here.
        return client.fetch(Post.class, name).orElseThrow();
    }

    /** An approved comment by a signed-in user on a post. */
    static Comment comment(ExtensionClient client, String name, String owner, String postName) {
        var comment = new Comment();
        comment.setMetadata(metadata(name));
        var spec = new Comment.CommentSpec();
        spec.setRaw("写得很好，受益匪浅，感谢作者的分享");
        spec.setContent(spec.getRaw());
        var commentOwner = new Comment.CommentOwner();
        commentOwner.setKind("User");
        commentOwner.setName(owner);
        commentOwner.setDisplayName(owner);
        spec.setOwner(commentOwner);
        // Approved and not hidden, so the comment counts as a visible comment whose owner is a
        // User.
        spec.setApproved(true);
        spec.setHidden(false);
        spec.setTop(false);
        spec.setPriority(0);
        spec.setAllowNotification(false);
        spec.setCreationTime(Instant.now());
        // The subject points at the Post of that name in the content.halo.run group, which ties
        // the comment to a post built with post above.
        var subject = new Ref();
        subject.setGroup("content.halo.run");
        subject.setVersion("v1alpha1");
        subject.setKind("Post");
        subject.setName(postName);
        spec.setSubjectRef(subject);
        comment.setSpec(spec);
        client.create(comment);
        return comment;
    }

    /**
     * The test's own payment: the trade is marked paid, as a gateway's success callback does, and
     * the plugin's order reconciler completes the order (grants, side effects).
     */
    static Order pay(PluginHost plugin, String orderNo) {
        var orderService = plugin.bean(OrderService.class);
        // Records the payment with a trade number derived from the order number and the alipay
        // channel. Completion of the order happens afterwards, in the plugin.
        block(orderService.markAsPaid(orderNo, "TEST-" + orderNo, "alipay"));
        // Polls until the order's phase reads completed; grants and side effects can be observed
        // only after that.
        await(() -> "completed".equals(block(orderService.getOrderByNo(orderNo)).getStatusOrDefault().getPhase()));
        // Fetched once more so the caller gets the completed order.
        return block(orderService.getOrderByNo(orderNo));
    }

    static void await(Supplier<Boolean> condition) {
        // Checks every 50 ms for up to 15 seconds, and fails the test with Awaitility's timeout if
        // the condition never holds.
        Awaitility.await().atMost(Duration.ofSeconds(15)).pollInterval(Duration.ofMillis(50))
            .until(condition::get);
    }

    /**
     * Bare metadata carrying only the name; callers such as post add labels themselves.
     */
    private static Metadata metadata(String name) {
        var metadata = new Metadata();
        metadata.setName(name);
        return metadata;
    }
}
