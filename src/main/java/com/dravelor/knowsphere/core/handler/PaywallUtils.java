package com.dravelor.knowsphere.core.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.dravelor.knowsphere.core.vo.AccessCheckVo;
import com.dravelor.knowsphere.core.vo.UnlockMethodVo;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * 付费墙工具类
 * 提供付费墙标记处理、JSON 序列化、HTML 转义等通用功能。
 * 所有方法均为静态方法，无状态。
 *
 * <h3>核心功能：</h3>
 * <ul>
 *   <li>付费墙标记检测与移除</li>
 *   <li>内容截断（支持按比例和手动标记）</li>
 *   <li>HTML 标签自动闭合</li>
 *   <li>统一的付费墙 HTML 生成</li>
 * </ul>
 */
@Slf4j
public final class PaywallUtils {

    /**
     * Shared instance configured once in the static block before any use; ObjectMapper is
     * thread-safe for serialization after configuration.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        OBJECT_MAPPER.registerModule(new JavaTimeModule());
        // Makes java.time values such as Instant serialize as ISO-8601 strings instead of numeric
        // timestamps.
        OBJECT_MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * 付费墙标记正则
     * 匹配: &lt;ks-paywall&gt; 或 &lt;ks-paywall ...属性...&gt;
     */
    public static final Pattern KS_PAYWALL_PATTERN = Pattern.compile(
            "<ks-paywall(?:\\s+[^>]*)?>",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * HTML 注释形式的付费墙标记: &lt;!-- paywall --&gt;
     */
    public static final Pattern PAYWALL_COMMENT_PATTERN = Pattern.compile(
            "<!--\\s*paywall\\s*-->"
    );

    /**
     * 手动截断标记: &lt;!--more--&gt;
     * 用户可以在文章中手动插入此标记来标记截断位置
     */
    public static final String MORE_MARKER = "<!--more-->";

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private PaywallUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    // ========== 公共工具方法 ==========

    /**
     * 检测并移除内容中的所有付费墙标记
     * 用于在有权限访问时，清理所有付费墙标记返回完整内容
     *
     * @param content 原始内容
     * @return 清理后的纯内容
     */
    public static String removePaywallMarkers(String content) {
        // 移除所有 <ks-paywall> 标记
        content = KS_PAYWALL_PATTERN.matcher(content).replaceAll("");
        // 移除所有 <!-- paywall --> 注释标记
        content = PAYWALL_COMMENT_PATTERN.matcher(content).replaceAll("");
        // 移除手动截断标记
        content = content.replace(MORE_MARKER, "");
        // Only opening <ks-paywall ...> tags match the pattern; a closing </ks-paywall> is left in
        // place.
        return content;
    }

    /**
     * 检测内容中的付费墙标记并截断
     * 支持多种标记类型和智能截断
     *
     * @param content       完整内容
     * @param accessResult  访问权限检查结果（提供预览比例等配置）
     * @param allowManualMarker 是否允许手动截断标记
     * @param defaultPreviewRatio 默认预览比例，范围0-100
     * @return 截断后的内容
     */
    public static String truncateContent(String content, AccessCheckVo accessResult, boolean allowManualMarker, int defaultPreviewRatio) {
        String truncated;

        // 优先检测 <ks-paywall> 标记
        Matcher ksPaywallMatcher = KS_PAYWALL_PATTERN.matcher(content);
        // A <ks-paywall> tag takes precedence whether or not manual markers are allowed. The cut
        // is at the first match, and the marker itself is excluded.
        if (ksPaywallMatcher.find()) {
            truncated = content.substring(0, ksPaywallMatcher.start());
        } else if (allowManualMarker) {
            // 检测 <!-- paywall --> 注释标记（允许手动标记时才启用）
            Matcher paywallMatcher = PAYWALL_COMMENT_PATTERN.matcher(content);
            if (paywallMatcher.find()) {
                // The comment marker is matched case-sensitively, unlike <ks-paywall>.
                truncated = content.substring(0, paywallMatcher.start());
            } else if (content.contains(MORE_MARKER)) {
                // 检测 <!--more--> 手动截断标记
                truncated = content.substring(0, content.indexOf(MORE_MARKER));
            } else {
                // 没有手动标记，按比例截断
                truncated = truncateByRatio(content, accessResult, defaultPreviewRatio);
            }
        } else {
            // 不允许手动标记，直接按比例截断
            truncated = truncateByRatio(content, accessResult, defaultPreviewRatio);
        }

        // 闭合未闭合的 HTML 标签
        return closeHtmlTags(truncated);
    }

    /**
     * 按预览比例或固定字数截断内容
     * <p>
     * 优先使用 accessResult 中的 previewLength（固定字符数），
     * 其次使用 accessResult 中的 previewRatio（百分比）或 defaultPreviewRatio（默认值）。
     *
     * @param content       完整内容
     * @param accessResult  访问权限检查结果（包含 previewLength 或 previewRatio）
     * @param defaultPreviewRatio 默认预览比例，范围0-100
     * @return 按比例截断后的内容
     */
    public static String truncateByRatio(String content, AccessCheckVo accessResult, int defaultPreviewRatio) {
        Integer previewRatio = accessResult.getPreviewRatio();
        Integer previewLength = accessResult.getPreviewLength();

        // 移除 HTML 标签计算纯文本长度
        String plainText = content.replaceAll("<[^>]+>", "");
        int totalLength = plainText.length();

        // 计算目标截断长度
        int targetLength;
        // The preview length counts plain-text characters, not raw HTML characters.
        if (previewLength != null && previewLength > 0) {
            // 优先使用配置的固定字符数
            targetLength = previewLength;
        } else if (previewRatio != null && previewRatio >= 0 && previewRatio < 100) {
            // 其次使用百分比
            targetLength = totalLength * previewRatio / 100;
        } else if (defaultPreviewRatio > 0 && defaultPreviewRatio < 100) {
            // 最后使用默认值
            targetLength = totalLength * defaultPreviewRatio / 100;
        } else {
            // 兜底：默认20%
            targetLength = totalLength * 20 / 100;
        }

        // 按目标长度截断，并尽量延伸到句子结束处
        return truncateHtmlByTextLength(content, targetLength);
    }

    /**
     * 按纯文本长度截断 HTML 内容
     * 简单实现：截断到目标长度后，延伸到最近的句子结束位置
     *
     * @param html         HTML 内容
     * @param targetLength 目标纯文本长度
     * @return 截断后的 HTML
     */
    public static String truncateHtmlByTextLength(String html, int targetLength) {
        // A non-positive target returns an empty string with no markup.
        if (targetLength <= 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        int textCount = 0;
        boolean inTag = false;

        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);

            if (c == '<') {
                inTag = true;
                result.append(c);
            } else if (c == '>') {
                inTag = false;
                result.append(c);
            } else if (inTag) {
                result.append(c);
            } else {
                textCount++;
                result.append(c);

                if (textCount >= targetLength) {
                    // 找到最近的句子结束位置
                    int endPos = findSentenceBoundary(html, i);
                    int nextTagPos = html.indexOf('<', i + 1);
                    if (nextTagPos >= 0 && nextTagPos <= endPos) {
                        endPos = i;
                    }
                    // A sentence end is only used when it lies within 50 characters after the cut
                    // point, even though the search looks up to 100 ahead. When no sentence end is
                    // found, findSentenceBoundary returns i, so nothing extra is appended.
                    if (endPos > i && endPos < i + 50) {
                        // 只在合理范围内截断
                        for (int j = i + 1; j <= endPos && j < html.length(); j++) {
                            result.append(html.charAt(j));
                        }
                    }
                    // Everything after the cut point is dropped, including later closing tags;
                    // closeHtmlTags restores those.
                    break;
                }
            }
        }

        return result.toString();
    }

    /**
     * 找到最近的句子边界
     */
    public static int findSentenceBoundary(String text, int startPos) {
        String sentenceEnders = "。！？.!?";
        // The scan starts at startPos itself and covers at most 100 characters. If no ender is
        // found, startPos is returned, which callers can compare against.
        for (int i = startPos; i < Math.min(startPos + 100, text.length()); i++) {
            if (sentenceEnders.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return startPos;
    }

    /**
     * 闭合未闭合的 HTML 标签
     * 使用栈来跟踪未闭合的标签
     *
     * @param html 可能未闭合标签的 HTML
     * @return 闭合标签后的 HTML
     */
    public static String closeHtmlTags(String html) {
        java.util.Stack<String> openTags = new java.util.Stack<>();
        Pattern tagPattern = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)[^>]*?(/?)>");
        Matcher matcher = tagPattern.matcher(html);

        // 自闭合标签列表（不需要闭合）
        java.util.Set<String> selfClosing = java.util.Set.of(
                "br", "hr", "img", "input", "meta", "link",
                "area", "base", "col", "embed", "source", "track", "wbr"
        );

        while (matcher.find()) {
            String isClosing = matcher.group(1);
            String tagName = matcher.group(2).toLowerCase();
            String isSelfClosing = matcher.group(3);

            // 跳过自闭合标签
            if (selfClosing.contains(tagName) || !isSelfClosing.isEmpty()) {
                continue;
            }

            if (isClosing.isEmpty()) {
                // 开标签
                openTags.push(tagName);
            } else {
                // 闭标签
                if (!openTags.isEmpty() && openTags.peek().equals(tagName)) {
                    openTags.pop();
                }
            }
        }

        // 补上未闭合的标签
        StringBuilder result = new StringBuilder(html);
        // Popping the stack emits the innermost tag first. For example, "<div><p>text" becomes
        // "<div><p>text</p></div>".
        while (!openTags.isEmpty()) {
            result.append("</").append(openTags.pop()).append(">");
        }

        return result.toString();
    }

    /**
     * 构建付费墙 ks-paywall HTML 标签
     * 统一使用 ks-paywall Web Component
     *
     * @param unlockMethods 解锁方式列表
     * @param contentType   内容类型
     * @param contentName   内容名称
     * @param loggedIn      是否已登录
     * @return 付费墙 HTML（统一使用 ks-paywall 组件）
     */
    public static String buildPaywallHtml(List<UnlockMethodVo> unlockMethods,
                                           String contentType,
                                           String contentName,
                                           boolean loggedIn) {
        // 统一使用 ks-paywall 处理所有付费墙场景
        String unlockMethodsJson = toJson(unlockMethods != null ? unlockMethods : List.of());
        String contentTypeAttr = contentType != null ? contentType : "";
        String contentNameAttr = contentName != null ? contentName : "";
        String loggedInAttr = loggedIn ? " logged-in=\"true\"" : "";

        // The JSON goes in single quotes because it contains double quotes. escapeHtmlAttr escapes
        // both quote kinds anyway. The logged-in attribute is omitted entirely when false.
        return String.format("""
            <ks-paywall unlock-methods='%s' content-type="%s" content-name="%s" preview="false"%s>
            </ks-paywall>
            """,
                escapeHtmlAttr(unlockMethodsJson),
                escapeHtmlAttr(contentTypeAttr),
                escapeHtmlAttr(contentNameAttr),
                loggedInAttr
        );
    }

    /**
     * 构建权限服务异常时的降级占位 HTML
     * 避免在解析失败时误把受限正文直接下发到前端
     *
     * @param contentType 内容类型
     * @param contentName 内容名称
     * @return 统一的权限异常占位 HTML
     */
    public static String buildUnavailableHtml(String contentType, String contentName) {
        // The placeholder carries only the type and name, never any part of the content.
        return String.format("""
            <section class="ks-paywall-unavailable" data-content-type="%s" data-content-name="%s" role="note">
                <strong>内容暂时无法查看</strong>
                <p>访问状态校验失败，为保护受限内容已暂时收起，请稍后刷新重试。</p>
            </section>
            """,
                escapeHtmlAttr(contentType != null ? contentType : ""),
                escapeHtmlAttr(contentName != null ? contentName : "")
        );
    }

    /**
     * 构建定时发布的 ks-countdown HTML 标签
     *
     * @param contentType      内容类型
     * @param contentName      内容名称
     * @param unlockMethods    解锁方式列表
     * @param customTexts      自定义显示文本: {scheduled}
     * @return ks-countdown HTML 标签
     */
    public static String buildScheduledHtml(String contentType,
                                            String contentName,
                                            List<UnlockMethodVo> unlockMethods,
                                            Map<String, String> customTexts) {
        // 从解锁方式中提取 scheduledAccessAt
        java.time.Instant scheduledAt = null;
        // Only the first "scheduled" method supplies the time. With none, target-time is an empty
        // string.
        if (unlockMethods != null) {
            scheduledAt = unlockMethods.stream()
                    .filter(m -> "scheduled".equals(m.getType()))
                    .findFirst()
                    .map(UnlockMethodVo::getScheduledAccessAt)
                    .orElse(null);
        }

        // Instant.toString gives ISO-8601 in UTC with a trailing Z.
        String targetTime = scheduledAt != null ? scheduledAt.toString() : "";
        String title = "内容即将开放";
        String desc = "该内容将在指定时间后开放访问";
        if (customTexts != null) {
            String customDesc = customTexts.get("scheduled");
            if (customDesc != null && !customDesc.isBlank()) {
                desc = customDesc;
            }
        }

        // contentType and contentName may be null here, since escapeHtmlAttr maps null to "".
        return String.format("""
                <ks-countdown target-time="%s" content-type="%s" content-name="%s">
                    <div slot="title">%s</div>
                    <div slot="description">%s</div>
                </ks-countdown>
                """,
                escapeHtmlAttr(targetTime),
                escapeHtmlAttr(contentType),
                escapeHtmlAttr(contentName),
                escapeHtmlText(title),
                escapeHtmlText(desc));
    }

    /**
     * 判断解锁方式列表是否为纯定时发布类型
     *
     * @param unlockMethods 解锁方式列表
     * @return true 表示仅有定时发布一种解锁方式
     */
    public static boolean isScheduledType(List<UnlockMethodVo> unlockMethods) {
        if (unlockMethods == null || unlockMethods.isEmpty()) {
            return false;
        }
        // This is true only for exactly one method, and it must be "scheduled". A scheduled method
        // alongside others yields false.
        return unlockMethods.size() == 1 && "scheduled".equals(unlockMethods.get(0).getType());
    }

    // ========== 私有工具方法 ==========

    /**
     * 将对象序列化为 JSON 字符串
     *
     * @param obj 待序列化对象
     * @return JSON 字符串
     */
    private static String toJson(Object obj) {
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            log.warn("JSON 序列化失败", e);
            // This fallback keeps the array shape that the unlock-methods attribute carries.
            return "[]";
        }
    }

    /**
     * HTML 属性值转义（防止 XSS）
     *
     * @param value 原始值
     * @return 转义后的值
     */
    private static String escapeHtmlAttr(String value) {
        if (value == null) {
            return "";
        }
        // Ampersand must be replaced first; otherwise the entities produced by later replacements
        // would be escaped again, turning "<" into "&amp;lt;".
        return value
                .replace("&", "&amp;")
                .replace("'", "&#39;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * HTML 文本节点转义（防止 XSS）
     *
     * @param value 原始值
     * @return 转义后的值
     */
    private static String escapeHtmlText(String value) {
        if (value == null) {
            return "";
        }
        // Quotes are not escaped, so this must only be used for text nodes, never inside attribute
        // values.
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
