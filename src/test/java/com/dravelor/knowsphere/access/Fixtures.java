/*
 * Builds test extensions and stores each one through the given client, blocking until it is
 * created. Posts and pages first create a Snapshot holding their HTML and point their release
 * snapshot at it. Rules take unlock methods built by method, paid and password. plan creates its
 * MembershipLevel before the plan that names it. Callers' names become metadata names; rule names
 * are generated when stored.
 */
package com.dravelor.knowsphere.access;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.extension.MembershipLevel;
import com.dravelor.knowsphere.core.extension.MembershipPlan;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.core.extension.content.Tag;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Ref;

/** Test data as an admin or Halo would store it: posts and pages with released content, rules. */
final class Fixtures {

    private Fixtures() {
    }

    /**
     * A published, undeleted post whose publish time is one minute in the past. Categories are
     * listed by name only and are not created here.
     */
    static Post post(ReactiveExtensionClient client, String name, String content, String... categories) {
        var post = new Post();
        post.setMetadata(metadata(name));
        var spec = new Post.PostSpec();
        spec.setTitle("Title " + name);
        spec.setSlug(name);
        spec.setPublish(true);
        spec.setPublishTime(Instant.now().minusSeconds(60));
        spec.setDeleted(false);
        spec.setCategories(List.of(categories));
        // The snapshot is stored before the post, so the post refers to an existing snapshot name.
        spec.setReleaseSnapshot(snapshot(client, name, "Post", content));
        post.setSpec(spec);
        // Status is set before create, so the stored post carries the permalink
        // "/archives/<name>".
        post.getStatusOrDefault().setPermalink("/archives/" + name);
        return client.create(post).block();
    }

    /**
     * Like post, but without categories, publish time or deleted flag. The permalink is "/<name>".
     */
    static SinglePage page(ReactiveExtensionClient client, String name, String content) {
        var page = new SinglePage();
        page.setMetadata(metadata(name));
        var spec = new SinglePage.SinglePageSpec();
        spec.setTitle("Title " + name);
        spec.setSlug(name);
        spec.setPublish(true);
        spec.setReleaseSnapshot(snapshot(client, name, "SinglePage", content));
        page.setSpec(spec);
        page.getStatusOrDefault().setPermalink("/" + name);
        return client.create(page).block();
    }

    static Category category(ReactiveExtensionClient client, String name) {
        var category = new Category();
        category.setMetadata(metadata(name));
        var spec = new Category.CategorySpec();
        spec.setDisplayName("Category " + name);
        spec.setSlug(name);
        category.setSpec(spec);
        return client.create(category).block();
    }

    static Tag tag(ReactiveExtensionClient client, String name) {
        var tag = new Tag();
        tag.setMetadata(metadata(name));
        var spec = new Tag.TagSpec();
        spec.setDisplayName("Tag " + name);
        spec.setSlug(name);
        tag.setSpec(spec);
        return client.create(tag).block();
    }

    /**
     * The name is generated, so callers read it from the returned rule, as the password-hashing
     * test does.
     */
    static AccessRule rule(ReactiveExtensionClient client, String targetType, String targetName,
        AccessRule.UnlockMethod... methods) {
        var rule = new AccessRule();
        rule.setMetadata(new Metadata());
        rule.getMetadata().setGenerateName("rule-");
        var spec = new AccessRule.AccessRuleSpec();
        spec.setTargetType(targetType);
        spec.setTargetName(targetName);
        spec.setEnabled(true);
        spec.setUnlockMethods(List.of(methods));
        rule.setSpec(spec);
        return client.create(rule).block();
    }

    static AccessRule.UnlockMethod method(String type) {
        var method = new AccessRule.UnlockMethod();
        method.setType(type);
        return method;
    }

    static AccessRule.UnlockMethod paid(String price) {
        var method = method("paid");
        // The price is parsed from a string, so "9.90" keeps its exact value and scale.
        method.setPrice(new BigDecimal(price));
        return method;
    }

    static AccessRule.UnlockMethod password(String password) {
        var method = method("password");
        method.setPassword(password);
        return method;
    }

    /** A level and a monthly plan for it. */
    static MembershipPlan plan(ReactiveExtensionClient client, String name, int priority) {
        var level = new MembershipLevel();
        level.setMetadata(metadata("level-" + name));
        var levelSpec = new MembershipLevel.MembershipLevelSpec();
        levelSpec.setDisplayName("Level " + name);
        levelSpec.setPriority(priority);
        levelSpec.setEnabled(true);
        level.setSpec(levelSpec);
        client.create(level).block();

        var plan = new MembershipPlan();
        plan.setMetadata(metadata(name));
        var spec = new MembershipPlan.MembershipPlanSpec();
        spec.setDisplayName("Plan " + name);
        spec.setLevelName(level.getMetadata().getName());
        spec.setDurationType("month");
        spec.setDuration(30);
        spec.setPrice(new BigDecimal("30"));
        spec.setEnabled(true);
        plan.setSpec(spec);
        return client.create(plan).block();
    }

    static User user(ReactiveExtensionClient client, String name) {
        var user = new User();
        user.setMetadata(metadata(name));
        var spec = new User.UserSpec();
        spec.setDisplayName(name);
        // The email is derived from the name, so each test user gets a distinct address.
        spec.setEmail(name + "@example.com");
        user.setSpec(spec);
        return client.create(user).block();
    }

    /**
     * Creates one snapshot per subject, named "snapshot-" plus the subject. A post and a page with
     * the same name would therefore share that snapshot name.
     */
    private static String snapshot(ReactiveExtensionClient client, String subject, String kind, String content) {
        var snapshot = new Snapshot();
        snapshot.setMetadata(metadata("snapshot-" + subject));
        var spec = new Snapshot.SnapShotSpec();
        spec.setSubjectRef(Ref.of(subject, run.halo.app.extension.GroupVersionKind.fromAPIVersionAndKind(
            "content.halo.run/v1alpha1", kind)));
        spec.setRawType("html");
        spec.setRawPatch(content);
        spec.setContentPatch(content);
        spec.setOwner("admin");
        snapshot.setSpec(spec);
        client.create(snapshot).block();
        // The name set locally is fixed, so it equals the stored one without reading the create
        // result.
        return snapshot.getMetadata().getName();
    }

    private static Metadata metadata(String name) {
        var metadata = new Metadata();
        metadata.setName(name);
        return metadata;
    }
}
