/*
 * Starts one plugin host for the whole class and drives it over HTTP and through its beans. The
 * checks cover the comment widget markup and script on a rendered post page, the widget and drip
 * reason declarations in the shipped extension YAML, the JSON of the public config and badge
 * routes, the captcha filter on Halo's comment route, and the event a signed-in comment publishes.
 * All tests share that host, so each one creates its own uniquely named categories, posts and
 * comments. The captcha test puts the ConfigMap setting back in a finally block so that later
 * tests can post without a captcha. The captcha helpers call CaptchaManager directly, so a test
 * holds both the id and the code it has to send back.
 */
package com.dravelor.knowsphere.pro;

import static com.dravelor.knowsphere.pro.ProFixtures.await;
import static com.dravelor.knowsphere.pro.ProFixtures.block;
import static com.dravelor.knowsphere.pro.ProFixtures.category;
import static com.dravelor.knowsphere.pro.ProFixtures.comment;
import static com.dravelor.knowsphere.pro.ProFixtures.post;
import static org.assertj.core.api.Assertions.assertThat;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.pro.comment.CaptchaType;
import com.dravelor.knowsphere.pro.comment.CommentSettingConfigGetter;
import com.dravelor.knowsphere.pro.comment.captcha.Captcha;
import com.dravelor.knowsphere.pro.comment.captcha.CaptchaManager;
import com.dravelor.knowsphere.pro.listener.TaskEventListener;
import com.dravelor.knowsphere.pro.reconciler.TaskReconciler;
import com.dravelor.knowsphere.pro.service.TaskService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.yaml.snakeyaml.Yaml;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Comment;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Ref;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.theme.dialect.CommentWidget;

/** The comment widget on a rendered post, its config and badge routes, and the comment captcha. */
class CommentWidgetAndCaptchaTest {

    /**
     * PUBLIC is the plugin's public API base and HALO_COMMENTS is Halo's own comment route, which
     * the captcha filter sits in front of.
     */
    private static final String PUBLIC = "/apis/api.knowsphere.dravelor.com/v1alpha1";
    static final String HALO_COMMENTS = "/apis/api.halo.run/v1alpha1/comments";

    /**
     * Created once in start and closed in stop, so posts, the badge config and the ConfigMap
     * written by one test stay visible to the tests that run after it.
     */
    private static PluginHost plugin;

    @BeforeAll
    static void start() {
        plugin = PluginHost.behindLicenceCheck();
    }

    @AfterAll
    static void stop() {
        plugin.close();
    }

    /** The admin's comment setting "匿名评论需要验证码" in the plugin's ConfigMap. */
    static void anonymousCaptcha(PluginHost plugin, boolean on) {
        // Reads the comment settings, stored as a JSON string under the key "comment", sets
        // security.anonymousCommentCaptcha and writes the whole string back. If the stored JSON
        // had no security object, get would return null and put would throw NullPointerException.
        var client = plugin.host.blockingClient();
        var configMap = client.fetch(ConfigMap.class, "knowsphere-configmap").orElseThrow();
        var comment = (ObjectNode) JsonUtils.jsonToObject(configMap.getData().get("comment"), JsonNode.class);
        ((ObjectNode) comment.get("security")).put("anonymousCommentCaptcha", on);
        configMap.getData().put("comment", comment.toString());
        client.update(configMap);
    }

    /** A captcha as a reader sees it: its id (the cookie) and the code drawn in its image. */
    static Captcha captcha(PluginHost plugin) {
        // A default CaptchaConfig gives whatever type and length its defaults set. The mock
        // exchange only receives the cookie and is then dropped, while the returned Captcha
        // carries the id and code to send.
        var config = new CommentSettingConfigGetter.CaptchaConfig();
        return block(plugin.bean(CaptchaManager.class)
            .generate(MockServerWebExchange.from(MockServerHttpRequest.get("/")), config));
    }

    static Map<String, Object> commentRequest(String postName) {
        // An anonymous reader's comment body: the owner has only a display name and an email, and
        // postName only fills subjectRef.
        return Map.of("raw", "你好", "content", "你好", "allowNotification", false,
            "subjectRef", Map.of("group", "content.halo.run", "version", "v1alpha1", "kind", "Post",
                "name", postName),
            "owner", Map.of("displayName", "路人", "email", "guest@example.com"));
    }

    private static WebTestClient.ResponseSpec postComment(WebTestClient client, String path, Captcha captcha) {
        // path is appended to the comment route, for example "" for a new comment or
        // "/comment-x/reply" for a reply.
        var request = client.post().uri(HALO_COMMENTS + path).bodyValue(commentRequest("any-post"));
        // Without a captcha neither the cookie nor the header is sent, which is how the tests
        // provoke a refusal. With one, the id goes in the ks-comment-captcha cookie and the answer
        // in X-Captcha-Code.
        if (captcha != null) {
            request = request.cookie("ks-comment-captcha", captcha.id()).header("X-Captcha-Code", captcha.code());
        }
        return request.exchange();
    }

    @Test
    void aRenderedPostCarriesTheWidgetAndThePluginScriptThatStartsIt() {
        // The post is given a release snapshot holding HTML before its page at /archives/w-post is
        // requested.
        var client = plugin.host.blockingClient();
        category(client, "w-cat");
        var post = post(client, "w-post", 1, "w-cat");
        var snapshot = new Snapshot();
        var metadata = new Metadata();
        metadata.setName("w-post-snapshot");
        snapshot.setMetadata(metadata);
        var spec = new Snapshot.SnapShotSpec();
        spec.setSubjectRef(Ref.of(post));
        spec.setRawType("html");
        spec.setRawPatch("<p>正文</p>");
        spec.setContentPatch("<p>正文</p>");
        spec.setLastModifyTime(Instant.now());
        spec.setOwner("admin");
        snapshot.setSpec(spec);
        client.create(snapshot);
        post.getSpec().setReleaseSnapshot("w-post-snapshot");
        client.update(post);

        String html = plugin.http.get().uri("/archives/w-post").exchange().expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();

        // The container id joins the subject's group with dots turned into dashes, its kind and
        // its name: content.halo.run, Post and w-post give
        // ks-comment-content-halo-run-Post-w-post. The optional-chained call means the page does
        // not throw if the script has not defined the widget.
        assertThat(html).contains("<div id=\"ks-comment-content-halo-run-Post-w-post\"></div>")
            .contains("window.KnowSphereWidgets?.initCommentWidget?.(")
            .contains("kind: \"Post\"", "name: \"w-post\"")
            .contains("/plugins/knowsphere/assets/static/know-sphere.iife.js");
        // The script the page references must be served, must register initCommentWidget and must
        // name Halo's comment route.
        plugin.http.get().uri("/plugins/knowsphere/assets/static/know-sphere.iife.js").exchange()
            .expectStatus().isOk()
            .expectBody(String.class).value(script -> assertThat(script)
                .contains("window.KnowSphereWidgets.initCommentWidget = initCommentWidget")
                .contains("'/apis/api.halo.run/v1alpha1/comments'"));
    }

    @Test
    void theResourcesDeclareTheWidgetAndTheDripReason() throws IOException, ClassNotFoundException {
        var documents = new ArrayList<Map<String, Object>>();
        for (var resource : new PathMatchingResourcePatternResolver().getResources("classpath*:extensions/*.yaml")) {
            try (InputStream in = resource.getInputStream()) {
                for (Object document : new Yaml().loadAll(in)) {
                    @SuppressWarnings("unchecked")
                    var map = (Map<String, Object>) document;
                    documents.add(map);
                }
            }
        }
        var widget = spec(documents, "ExtensionDefinition", "knowsphere-comment-widget");
        assertThat(widget).containsEntry("extensionPointName", "comment-widget");
        // The className must name a class that the plugin context holds a bean of and that is a
        // Halo CommentWidget.
        var widgetClass = Class.forName((String) widget.get("className"));
        assertThat(plugin.host.context().getBean(widgetClass)).isInstanceOf(CommentWidget.class);

        var reason = spec(documents, "ReasonType", "drip-chapter-unlocked");
        @SuppressWarnings("unchecked")
        var properties = ((List<Map<String, Object>>) reason.get("properties")).stream()
            .map(p -> p.get("name")).toList();
        // The reason type must declare exactly these four properties, no more and no fewer, in any
        // order.
        assertThat(properties).containsExactlyInAnyOrder("username", "columnDisplayName", "chapterTitle",
            "chapterPermalink");
        // The template must select the drip reason with the default language.
        var template = spec(documents, "NotificationTemplate", "template-drip-chapter-unlocked");
        assertThat(template.get("reasonSelector")).isEqualTo(Map.of("reasonType", "drip-chapter-unlocked",
            "language", "default"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> spec(List<Map<String, Object>> documents, String kind, String name) {
        // Returns the spec of the first document whose kind and metadata.name match, or fails
        // naming the missing declaration. A document without metadata would throw
        // NullPointerException inside the filter.
        return documents.stream()
            .filter(d -> kind.equals(d.get("kind"))
                && name.equals(((Map<String, Object>) d.get("metadata")).get("name")))
            .map(d -> (Map<String, Object>) d.get("spec"))
            .findFirst().orElseThrow(() -> new AssertionError(kind + " " + name + " is not shipped"));
    }

    @Test
    void theConfigRoutesAnswerTheWidgetSettingsAndStatus() {
        // Page size 20 and ALPHANUMERIC come from the plugin's defaults. The badge flag is only
        // checked for its type because the badge test may already have enabled it on the shared
        // host.
        plugin.http.get().uri(PUBLIC + "/comments/-/config").exchange().expectStatus().isOk()
            .expectBody()
            .jsonPath("$.commentBasic.size").isEqualTo(20)
            .jsonPath("$.commentSecurity.captchaType").isEqualTo("ALPHANUMERIC")
            .jsonPath("$.commentBadge.enabled").isBoolean();
        // widget-status reports the widget as active under its class name.
        plugin.http.get().uri(PUBLIC + "/comments/-/widget-status").exchange().expectStatus().isOk()
            .expectBody()
            .jsonPath("$.active").isEqualTo(true)
            .jsonPath("$.widgetClass").isEqualTo("KnowSphereCommentWidget");
    }

    @Test
    void badgesResolveForVisibleCommentsOfListedUsersAndEmails() {
        // Four comments on one post: one by the listed user vip, one by an unlisted user, a hidden
        // one by vip, and one changed to an anonymous email owner.
        var client = plugin.host.blockingClient();
        category(client, "b-cat");
        post(client, "b-post", 1, "b-cat");
        comment(client, "b-by-vip", "vip", "b-post");
        comment(client, "b-by-other", "other", "b-post");
        var hidden = comment(client, "b-hidden", "vip", "b-post");
        hidden = client.fetch(Comment.class, hidden.getMetadata().getName()).orElseThrow();
        hidden.getSpec().setHidden(true);
        client.update(hidden);
        var guest = comment(client, "b-by-guest", "ignored", "b-post");
        guest = client.fetch(Comment.class, guest.getMetadata().getName()).orElseThrow();
        guest.getSpec().getOwner().setKind(Comment.CommentOwner.KIND_EMAIL);
        // The stored email is mixed case while the hash below is of the lowercase address, so a
        // match shows the resolver normalises the email's case before hashing and comparing.
        guest.getSpec().getOwner().setName("Guest@Example.com");
        client.update(guest);
        var level = FeatureSettings.CommentBadgeLevel.builder().key("vip").label("贵宾")
            .userIds(List.of("vip"))
            .anonymousEmailHashes(List.of(org.springframework.util.DigestUtils.md5DigestAsHex(
                "guest@example.com".getBytes()).toUpperCase()))
            .build();
        block(plugin.bean(FeatureConfigService.class).updateCommentBadgeConfig(
            FeatureSettings.CommentBadgeConfig.builder().enabled(true).levels(List.of(level)).build()));

        // resourceName is repeated once per comment. The answer keys badges by comment name and
        // has no entry for an unlisted owner, or for a hidden comment even when its owner is
        // listed.
        plugin.http.get().uri(PUBLIC + "/comment-badges/-/resolve?resourceName=b-by-vip&resourceName=b-by-other"
                + "&resourceName=b-hidden&resourceName=b-by-guest")
            .exchange().expectStatus().isOk()
            .expectBody()
            .jsonPath("$.badges.b-by-vip.label").isEqualTo("贵宾")
            .jsonPath("$.badges.b-by-guest.key").isEqualTo("vip")
            .jsonPath("$.badges.b-by-other").doesNotExist()
            .jsonPath("$.badges.b-hidden").doesNotExist();
        // The POST form takes the same names as an items list of resourceName objects.
        plugin.http.post().uri(PUBLIC + "/comment-badges/-/resolve")
            .bodyValue(Map.of("items", List.of(Map.of("resourceName", "b-by-vip"))))
            .exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.badges.b-by-vip.label").isEqualTo("贵宾");
        // The public config exposes the level labels but not their userIds.
        plugin.http.get().uri(PUBLIC + "/comments/-/config").exchange()
            .expectBody().jsonPath("$.commentBadge.levels[0].label").isEqualTo("贵宾")
            .jsonPath("$.commentBadge.levels[0].userIds").doesNotExist();
    }

    @Test
    void onlyAnonymousCommentPostsNeedTheCaptcha() {
        // The setting lives in the shared ConfigMap. The finally block switches it off so other
        // tests' anonymous posts are not refused, and the last line checks that switching it off
        // takes effect.
        anonymousCaptcha(plugin, true);
        try {
            // Refused without a captcha: a new one comes back, its id in a cookie.
            postComment(plugin.http, "", null).expectStatus().isForbidden()
                .expectCookie().exists("ks-comment-captcha")
                .expectBody()
                .jsonPath("$.captcha.captchaId").isNotEmpty()
                .jsonPath("$.captcha.imageBase64").value(image ->
                    assertThat((String) image).startsWith("data:image/png;base64,"));
            // Replies go through the same check as new comments.
            postComment(plugin.http, "/comment-x/reply", null).expectStatus().isForbidden();
            // A freshly issued id paired with a wrong code is refused with an error title, so the
            // filter compares the code against that id rather than only checking that a cookie is
            // present.
            var wrong = new Captcha(captcha(plugin).id(), "wrong", "");
            postComment(plugin.http, "", wrong).expectStatus().isForbidden()
                .expectBody().jsonPath("$.title").isEqualTo("验证码错误，请重新输入");

            // With the captcha the post passes the filter to Halo's comment route, and the used
            // captcha cookie is cleared.
            postComment(plugin.http, "", captcha(plugin)).expectStatus().isOk()
                .expectCookie().maxAge("ks-comment-captcha", java.time.Duration.ZERO);
            // Signed-in readers and reads are not asked.
            postComment(plugin.as("wanda"), "", null).expectStatus().isOk();
            plugin.http.get().uri(HALO_COMMENTS + "?kind=Post&version=v1alpha1&name=x").exchange()
                .expectStatus().isOk();
        } finally {
            anonymousCaptcha(plugin, false);
        }
        // With the setting off, the same anonymous post without a captcha passes.
        postComment(plugin.http, "", null).expectStatus().isOk();
    }

    @Test
    void aSignedInUsersNewCommentAdvancesACommentTaskOnce() {
        // Records the payload of every PayloadApplicationEvent in the host context. The list is
        // copy-on-write because events may be added from another thread while the test reads it,
        // and the listener stays registered on the shared context.
        List<Object> seen = new CopyOnWriteArrayList<>();
        plugin.host.context().addApplicationListener(
            (ApplicationListener<PayloadApplicationEvent<Object>>) event -> seen.add(event.getPayload()));
        var tasks = plugin.bean(TaskService.class);
        // The task name is kept so that carol's progress on it can be read afterwards.
        String task = block(tasks.createTask(new TaskService.TaskCreateRequest("Comment twice", null,
            "once", "comment", 2, null, null, "points", "5", null, null, true, 0))).getMetadata().getName();

        // A signed-in post must produce a comment owned by kind User, which is what publishes
        // UserCommentEvent.
        var created = plugin.as("carol").post().uri(HALO_COMMENTS).bodyValue(commentRequest("t-post"))
            .exchange().expectStatus().isOk()
            .expectBody(JsonNode.class).returnResult().getResponseBody();
        assertThat(created.at("/spec/owner/kind").asText()).isEqualTo("User");
        var event = new TaskEventListener.UserCommentEvent("carol");
        await(() -> seen.contains(event));
        var client = plugin.host.blockingClient();
        var comment = client.fetch(Comment.class, created.at("/metadata/name").asText()).orElseThrow();
        // Updating the comment afterwards must not publish the event again. The 300 ms delay gives
        // a late duplicate time to arrive before containsOnlyOnce checks that only creation
        // counted.
        comment.getSpec().setTop(true);
        client.update(comment);
        block(Mono.delay(java.time.Duration.ofMillis(300)));
        assertThat(seen).containsOnlyOnce(event);

        // Tasks are Pro: in base the listener drops the event; behind the gate, what it calls.
        assertThat(block(tasks.getUserTask("carol", task, "once"))).isNull();
        var reconciler = plugin.bean(TaskReconciler.class);
        // Replays each recorded event into the reconciler in place of the listener, so the one
        // comment moves carol's progress from no user task to 1.
        seen.stream().filter(event::equals).forEach(e -> block(reconciler.onUserComment(event.username())));
        assertThat(block(tasks.getUserTask("carol", task, "once")).getSpec().getProgress()).isEqualTo(1);
    }

    @Test
    void aCaptchaIsAnsweredOnceByItsCodeOrSum() {
        // Drives CaptchaManager directly to check the code's alphabet, the cookie it sets and
        // single use.
        var manager = plugin.bean(CaptchaManager.class);
        var config = new CommentSettingConfigGetter.CaptchaConfig();
        config.setCaptchaLength(6);
        var exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/"));
        var text = block(manager.generate(exchange, config));
        // Six characters from A-Z, a-z and 2-9 without I, O, i, l, o, 0 and 1.
        assertThat(text.code()).hasSize(6).matches("[A-HJ-NP-Za-hj-km-np-z2-9]{6}");
        // generate also writes the id as the ks-comment-captcha cookie on the exchange's response.
        assertThat(exchange.getResponse().getCookies().getFirst("ks-comment-captcha").getValue())
            .isEqualTo(text.id());

        // One attempt per captcha: a wrong answer uses it up.
        assertThat(block(manager.verify(text.id(), "nope", true))).isFalse();
        // The right code now fails because the wrong attempt already used the captcha up.
        assertThat(block(manager.verify(text.id(), text.code(), true))).isFalse();
        var again = block(manager.generate(exchange, config));
        // An upper-cased answer is accepted when verify is called with true.
        assertThat(block(manager.verify(again.id(), again.code().toUpperCase(), true))).isTrue();

        // With ARITHMETIC and range 5 the code is a sum between 0 and 10. The correct answer
        // succeeds once and the repeat fails.
        config.setType(CaptchaType.ARITHMETIC);
        config.setArithmeticRange(5);
        var sum = block(manager.generate(exchange, config));
        assertThat(Integer.parseInt(sum.code())).isBetween(0, 10);
        assertThat(block(manager.verify(sum.id(), sum.code(), false))).isTrue();
        assertThat(block(manager.verify(sum.id(), sum.code(), false))).isFalse();
    }
}
