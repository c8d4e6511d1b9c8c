/*
 * Renders the comment tag in theme templates by replacing the tag with a placeholder div and an
 * inline script. When the page has loaded, the script calls
 * window.KnowSphereWidgets.initCommentWidget, if that function exists, with the div's selector and
 * the tag's group, kind and name. commentHtml validates kind and name and derives the div id
 * through domIdFrom. It then fills the ${...} placeholders of an HTML template, and a missing kind
 * or name produces a red error paragraph instead.
 */
package com.dravelor.knowsphere.pro.comment;

import java.util.Properties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.PropertyPlaceholderHelper;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IAttribute;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.IElementTagStructureHandler;

import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.dialect.CommentWidget;

/**
 * 评论组件
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class KnowSphereCommentWidget implements CommentWidget {

    /**
     * Shared helper that swaps ${key} markers in the template for values from the Properties built
     * in commentHtml.
     */
    static final PropertyPlaceholderHelper PLACEHOLDER_HELPER =
        new PropertyPlaceholderHelper("${", "}");

    private final PluginContext pluginContext;

    @Override
    public void render(ITemplateContext context, IProcessableElementTag tag,
        IElementTagStructureHandler structureHandler) {
        IAttribute groupAttr = tag.getAttribute("group");
        IAttribute kindAttr = tag.getAttribute("kind");
        IAttribute nameAttr = tag.getAttribute("name");

        // Passing false marks the replacement as not processable, so Thymeleaf emits the HTML
        // as-is instead of parsing it again as template markup.
        structureHandler.replaceWith(
            commentHtml(groupAttr, kindAttr, nameAttr),
            false
        );
    }

    String commentHtml(IAttribute groupAttr, IAttribute kindAttr, IAttribute nameAttr) {
        // Only kind and name are required; group may be absent and becomes an empty string through
        // resolveGroup.
        if (kindAttr == null || StringUtils.isBlank(kindAttr.getValue())) {
            log.warn("Comment widget tag attribute 'kind' is missing.");
            return "<p style=\"color:red\">Comment widget attribute 'kind' is required but missing.</p>";
        }
        if (nameAttr == null || StringUtils.isBlank(nameAttr.getValue())) {
            log.warn("Comment widget tag attribute 'name' is missing.");
            return "<p style=\"color:red\">Comment widget attribute 'name' is required but missing.</p>";
        }
        var group = resolveGroup(groupAttr);
        var kind = kindAttr.getValue();
        var name = nameAttr.getValue();
        // The id embeds all three identifiers, so two comment widgets on one page get distinct ids
        // unless their identifiers differ only in replaced characters.
        String domId = domIdFrom(group, kind, name);

        Properties props = new Properties();
        props.setProperty("version", pluginContext.getVersion());
        props.setProperty("domId", domId);
        props.setProperty("group", group);
        props.setProperty("kind", kind);
        props.setProperty("name", name);

        // The { once: true } option removes the listener after its first run, and the optional
        // chaining makes the script do nothing if the widget bundle has not defined
        // initCommentWidget.
        String html = """
            <div id="${domId}"></div>
            <script data-pjax>
              window.addEventListener('DOMContentLoaded', function () {
                window.KnowSphereWidgets?.initCommentWidget?.(
                  "#${domId}",
                  {
                    group: "${group}",
                    kind: "${kind}",
                    name: "${name}",
                  }
                );
              }, { once: true });
            </script>
            """;

        return PLACEHOLDER_HELPER.replacePlaceholders(html, props);
    }

    String domIdFrom(String group, String kind, String name) {
        Assert.notNull(kind, "The kind must not be null.");
        Assert.notNull(name, "The name must not be null.");
        // Replace characters not allowed in the DOM id with '-' and collapse repeated dashes
        var combined = String.join("-", group, kind, name);
        // Only the combined part has dash runs collapsed, not the prefix. For example, group
        // "content.halo.run", kind "Post" and name "my post" give
        // "ks-comment-content-halo-run-Post-my-post", while an empty group gives
        // "ks-comment--Post-my-post" because the leading dash of "-Post-my-post" is kept.
        return "ks-comment-" + combined.replaceAll("[^\\-_a-zA-Z0-9]", "-")
            .replaceAll("-+", "-");
    }

    private String resolveGroup(IAttribute groupAttr) {
        // Returns an empty string rather than null so String.join and the placeholder values
        // always receive a string.
        if (groupAttr == null || groupAttr.getValue() == null) {
            return "";
        }
        return StringUtils.defaultString(groupAttr.getValue());
    }
}
