/*
 * Part of the Halo host stand-in: stands in for the scheme registrations Halo's server makes
 * for its own extensions, limited to the kinds the plugin (and the host stand-in on its behalf)
 * reads or writes, each with only the indexes the plugin queries.
 */
package halo.standin.extension;

import java.util.LinkedHashSet;
import java.util.Set;
import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Role;
import run.halo.app.core.extension.Setting;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Comment;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Reply;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.core.extension.content.Tag;
import run.halo.app.core.extension.notification.Reason;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;

/**
 * Registers Halo's own schemes. Each also gets the indexes every scheme has
 * ({@code metadata.name}, {@code metadata.creationTimestamp}, {@code metadata.deletionTimestamp})
 * and label queries.
 */
public final class HaloSchemes {

    private HaloSchemes() {
    }

    public static void registerHaloSchemes(SchemeManager schemeManager) {
        // Posts are queried by category and by the deleted flag (the plugin passes "false").
        // The published/deleted labels it also queries need no index.
        schemeManager.register(Post.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<Post, String>multi("spec.categories", String.class)
                .indexFunc(post -> post.getSpec() == null || post.getSpec().getCategories() == null
                    ? Set.of() : new LinkedHashSet<>(post.getSpec().getCategories())));
            // Halo reads an unset flag as not deleted.
            indexSpecs.add(IndexSpecs.<Post, Boolean>single("spec.deleted", Boolean.class)
                .indexFunc(post -> post.getSpec() != null
                    && Boolean.TRUE.equals(post.getSpec().getDeleted())));
        });
        // Fetched by name, or listed whole and filtered by the plugin.
        schemeManager.register(SinglePage.class);
        schemeManager.register(Category.class);
        schemeManager.register(Tag.class);
        schemeManager.register(Comment.class);
        schemeManager.register(Reply.class);
        schemeManager.register(User.class);
        schemeManager.register(Plugin.class);
        // The plugin's settings, read through ReactiveSettingFetcher.
        schemeManager.register(ConfigMap.class);
        // Created by NotificationReasonEmitter for the notifications the plugin emits.
        schemeManager.register(Reason.class);
        // The plugin's Setting and role templates, which the host applies and authorises by.
        schemeManager.register(Setting.class);
        schemeManager.register(Role.class);
        // Released post and page content, which the theme renders.
        schemeManager.register(Snapshot.class);
    }
}
