/*
 * Injects KnowSphere's stylesheet, script and a window.__KNOWSPHERE__ settings object into the
 * page head. On category or tag pages the viewer may not open, it also adds a paywall style and a
 * paywall script that mounts itself. process gathers the basic config, the paywall config and the
 * route rules, works out the viewer from the template context, and then asks the access service
 * about the current route page. The route page is found from template variables, read through map
 * paths or bean properties. All values reach the HTML through ${...} placeholders or %s slots, and
 * JSON values pass through toJson.
 */
package com.dravelor.knowsphere.core.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.dravelor.knowsphere.core.extension.FeatureSettings.PaywallConfig;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.core.service.SettingConfigGetter;
import com.dravelor.knowsphere.core.service.ThemeAssetResolver;
import com.dravelor.knowsphere.core.service.ThemeRouteRuleService;
import com.dravelor.knowsphere.core.util.ReactiveAuthUtils;
import com.dravelor.knowsphere.core.vo.AccessCheckVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringUtils;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.app.infra.SystemSetting.ThemeRouteRules;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

/**
 * Holds only its injected services and two static helpers, with no per-render state, so one
 * instance serves every template render.
 */
@Component
@RequiredArgsConstructor
public class KnowSphereHeadProcessor implements TemplateHeadProcessor {

    /**
     * Resolves ${name} placeholders in the head template from a Properties object. It holds no
     * per-call state, so one instance is reused across renders.
     */
    static final PropertyPlaceholderHelper PLACEHOLDER_HELPER =
        new PropertyPlaceholderHelper("${", "}");

    /**
     * Serializes the values embedded as JavaScript literals. The JavaTimeModule, with timestamps
     * disabled, makes any java.time values come out as ISO-8601 strings rather than numbers.
     */
    private static final ObjectMapper OBJECT_MAPPER =
        new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private final ThemeAssetResolver themeAssetResolver;
    private final SettingConfigGetter settingConfigGetter;
    private final FeatureConfigService featureConfigService;
    private final AccessService accessService;
    private final ThemeRouteRuleService themeRouteRuleService;

    /**
     * Adds at most one text node to the head model. The two configs and the route rules are
     * zipped, so if either config Mono completes empty the chain is empty and nothing is added.
     * Only the route rules default to an empty set. The returned Mono completes once the text has
     * been added.
     */
    @Override
    public Mono<Void> process(ITemplateContext context, IModel model,
        IElementModelStructureHandler structureHandler) {

        var modelFactory = context.getModelFactory();

        Mono<ThemeRouteRules> routeRulesMono = themeRouteRuleService.getRouteRules()
            .defaultIfEmpty(ThemeRouteRules.empty());

        return settingConfigGetter.getBasicConfig()
            .zipWith(featureConfigService.getPaywallConfig())
            .zipWith(routeRulesMono)
            .flatMap(tuple -> {
                var basicConfig = tuple.getT1().getT1();
                var paywallConfig = tuple.getT1().getT2();
                ThemeRouteRules routeRules = tuple.getT2();

                // A present username marks the viewer as logged in. An empty result becomes an
                // anonymous viewer with a null username, so the chain continues for guests too.
                return ReactiveAuthUtils.currentUsername(context)
                    .map(username -> new RouteViewer(username, true))
                    .defaultIfEmpty(RouteViewer.anonymous())
                    .flatMap(viewer -> resolveRoutePaywallPayload(
                        context,
                        routeRules,
                        viewer.username(),
                        viewer.loggedIn()
                    )
                        .defaultIfEmpty(RoutePaywallPayload.empty(routeRules, viewer.loggedIn()))
                        .map(routePayload -> {
                            // A blank or missing currency falls back to CNY, which
                            // buildHeadContent then maps to the ¥ symbol.
                            String currency = StringUtils.hasText(basicConfig.getCurrency())
                                ? basicConfig.getCurrency() : "CNY";
                            // A showPrice left unset in the paywall config counts as true;
                            // buildRoutePaywallScript applies the same default.
                            boolean showPrice = paywallConfig.getShowPrice() != null
                                ? paywallConfig.getShowPrice() : true;
                            // The style and the script are emitted only when the payload is
                            // enabled, meaning a route page was found and the access check denied
                            // access. Otherwise both placeholders become empty strings.
                            String routePaywallStyle = routePayload.enabled()
                                ? buildRoutePaywallStyle()
                                : "";
                            String routePaywallScript = routePayload.enabled()
                                ? buildRoutePaywallScript(routePayload, paywallConfig)
                                : "";

                            return buildHeadContent(currency, showPrice, viewer.loggedIn(),
                                routePaywallStyle, routePaywallScript,
                                resolveCustomTexts(paywallConfig), routeRules,
                                paywallConfig.getRouteContentSelectors(),
                                paywallConfig.getDefaultCollectionBackground());
                        }));
            })
            .doOnNext(headContent -> model.add(modelFactory.createText(headContent)))
            .then();
    }

    /**
     * Yields an access result only for a recognised category or tag page whose check says the
     * viewer lacks access. It is empty when no route page or target name is found, or when access
     * is granted, and process then substitutes a disabled payload. Guests, and logged-in viewers
     * without a username, are checked with a null username.
     */
    private Mono<RoutePaywallPayload> resolveRoutePaywallPayload(
        ITemplateContext context,
        ThemeRouteRules routeRules,
        String username,
        boolean loggedIn) {

        RoutePage routePage = resolveRoutePage(context, routeRules);
        if (routePage == null || !StringUtils.hasText(routePage.targetName())) {
            return Mono.empty();
        }

        Mono<AccessCheckVo> accessCheckMono = loggedIn && StringUtils.hasText(username)
            ? accessService.checkAccess(username, routePage.type(), routePage.targetName())
            : accessService.checkAccess(null, routePage.type(), routePage.targetName());

        // A null result, or one with hasAccess true, is dropped here, so a page the viewer can
        // open yields no paywall.
        return accessCheckMono
            .filter(accessResult -> accessResult != null && !accessResult.isHasAccess())
            .map(accessResult -> new RoutePaywallPayload(routePage, accessResult, routeRules, loggedIn));
    }

    /**
     * Builds the head HTML by filling placeholders in a fixed template. The plugin name, the URLs
     * and the currency symbol are inserted as they are, inside quotes or attributes. Texts,
     * routes, selectors and the background go through toJson so they become JavaScript literals.
     * The style and script arguments are raw HTML and may be empty.
     */
    private String buildHeadContent(String currency, boolean showPrice, boolean loggedIn,
        String routePaywallStyle, String routePaywallScript,
        Map<String, String> paywallTexts, ThemeRouteRules routeRules,
        String routeContentSelectors, String defaultCollectionBackground) {
        var props = new Properties();
        var themeAssets = themeAssetResolver.resolve();
        props.setProperty("pluginName", themeAssets.pluginName());
        props.setProperty("assetsBaseUrl", themeAssets.assetsBaseUrl());
        props.setProperty("cssUrl", themeAssets.cssUrl());
        props.setProperty("jsUrl", themeAssets.jsUrl());

        // Only USD maps to $; every other code, including the CNY default, shows ¥.
        String currencySymbol = switch (currency) {
            case "USD" -> "$";
            default -> "¥";
        };
        props.setProperty("currencySymbol", currencySymbol);
        props.setProperty("showPrice", String.valueOf(showPrice));
        props.setProperty("loggedIn", String.valueOf(loggedIn));
        props.setProperty("routePaywallStyle", routePaywallStyle);
        props.setProperty("routePaywallScript", routePaywallScript);

        // The map holds keys only for custom texts that are non-blank. The route paywall script
        // looks texts up by unlock-method type and uses built-in wording when a key is missing.
        props.setProperty("paywallTextsJson", toJson(paywallTexts));

        // Route rules exposed to the frontend
        Map<String, String> routes = new HashMap<>();
        // Each route rule is sent as an empty string when the rules object or that rule is null,
        // so the routes JSON always carries these keys.
        routes.put("categories", routeRules != null && routeRules.getCategories() != null
            ? routeRules.getCategories() : "");
        routes.put("tags", routeRules != null && routeRules.getTags() != null
            ? routeRules.getTags() : "");
        routes.put("archives", routeRules != null && routeRules.getArchives() != null
            ? routeRules.getArchives() : "");
        routes.put("post", routeRules != null && routeRules.getPost() != null
            ? routeRules.getPost() : "");
        // The column base comes from the service called with a null argument, and the membership
        // path comes straight from the service.
        routes.put("columnBase", themeRouteRuleService.buildColumnPath(null));
        routes.put("membership", themeRouteRuleService.buildMembershipPath());
        props.setProperty("routeRulesJson", toJson(routes));
        // A null selector list or background becomes an empty string, which toJson renders as ""
        // rather than null.
        props.setProperty("routeContentSelectorsJson", toJson(routeContentSelectors != null ? routeContentSelectors : ""));
        props.setProperty("defaultCollectionBackgroundJson", toJson(defaultCollectionBackground != null ? defaultCollectionBackground : ""));

        // Placeholders with no matching property are left in place by this helper. The booleans
        // and JSON values are inserted unquoted so they become JavaScript literals. The route
        // paywall style and script surround the deferred main script.
        return PLACEHOLDER_HELPER.replacePlaceholders("""
            <!-- KnowSphere start -->
            <link rel="stylesheet" href="${cssUrl}" />
            <script>
            window.__KNOWSPHERE__ = {
              pluginName: '${pluginName}',
              assetsBaseUrl: '${assetsBaseUrl}',
              currencySymbol: '${currencySymbol}',
              showPrice: ${showPrice},
              loggedIn: ${loggedIn},
              paywallTexts: ${paywallTextsJson},
              routes: ${routeRulesJson},
              routeContentSelectors: ${routeContentSelectorsJson},
              defaultCollectionBackground: ${defaultCollectionBackgroundJson}
            };
            </script>
            ${routePaywallStyle}
            <script src="${jsUrl}" defer></script>
            ${routePaywallScript}
            <!-- KnowSphere end -->
            """, props);
    }

    /**
     * Detects a category or tag page from the _templateId variable, the template name, or the
     * presence of a category or tag variable. A non-String _templateId counts as absent. Category
     * is tested first, so a context holding both variables is treated as a category page. Any
     * other page returns null and gets no route paywall.
     */
    private RoutePage resolveRoutePage(ITemplateContext context, ThemeRouteRules routeRules) {
        String templateId = variableAsString(context.getVariable("_templateId"));
        String templateName = context.getTemplateData() != null
            ? context.getTemplateData().getTemplate()
            : null;

        if ("category".equals(templateId) || "category".equals(templateName)
            || context.getVariable("category") != null) {
            return buildRoutePage("category", context.getVariable("category"), routeRules);
        }

        if ("tag".equals(templateId) || "tag".equals(templateName)
            || context.getVariable("tag") != null) {
            return buildRoutePage("tag", context.getVariable("tag"), routeRules);
        }

        return null;
    }

    /**
     * Returns null when the route object is null or every name source is blank, which
     * resolveRoutePaywallPayload treats as no page. The name comes from metadata.name, then
     * spec.slug, then status.slug, and the title falls back to that name. For example, an object
     * with only spec.slug "java" yields name and title "java", and its permalink is built from the
     * route rules.
     */
    private RoutePage buildRoutePage(String type, Object routeObject, ThemeRouteRules routeRules) {
        if (routeObject == null) {
            return null;
        }

        String targetName = firstNonBlank(
            readNestedString(routeObject, "metadata.name"),
            readNestedString(routeObject, "spec.slug"),
            readNestedString(routeObject, "status.slug")
        );
        if (!StringUtils.hasText(targetName)) {
            return null;
        }

        String targetTitle = firstNonBlank(
            readNestedString(routeObject, "spec.displayName"),
            readNestedString(routeObject, "status.displayName"),
            targetName
        );
        String targetPermalink = firstNonBlank(
            readNestedString(routeObject, "status.permalink"),
            buildFallbackPermalink(type, targetName, routeRules)
        );

        return new RoutePage(type, targetName, targetTitle, targetPermalink);
    }

    /**
     * Only category and tag have a fallback path. Any other type yields null, which leaves the
     * permalink null when status.permalink is also missing.
     */
    private String buildFallbackPermalink(String type, String targetName, ThemeRouteRules routeRules) {
        return switch (type) {
            case "category" -> themeRouteRuleService.buildCategoryPath(routeRules, targetName);
            case "tag" -> themeRouteRuleService.buildTagPath(routeRules, targetName);
            default -> null;
        };
    }

    private String variableAsString(Object value) {
        return value instanceof String text ? text : null;
    }

    /**
     * Non-String values and blank strings both count as missing, so firstNonBlank moves on to the
     * next source.
     */
    private String readNestedString(Object source, String propertyPath) {
        Object value = readNestedProperty(source, propertyPath);
        return value instanceof String text && StringUtils.hasText(text) ? text : null;
    }

    /**
     * Maps are walked one dot-separated key at a time, stopping with null at the first missing key
     * or non-map value; for example, "spec.slug" on {spec={slug=java}} gives "java". Other objects
     * use Spring's nested bean property path. Any exception, such as an unknown property, yields
     * null rather than failing the render.
     */
    private Object readNestedProperty(Object source, String propertyPath) {
        if (source == null || !StringUtils.hasText(propertyPath)) {
            return null;
        }

        try {
            if (source instanceof Map<?, ?> map) {
                Object current = map;
                for (String segment : propertyPath.split("\\.")) {
                    if (!(current instanceof Map<?, ?> currentMap)) {
                        return null;
                    }
                    current = currentMap.get(segment);
                    if (current == null) {
                        return null;
                    }
                }
                return current;
            }
            return new BeanWrapperImpl(source).getPropertyValue(propertyPath);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first argument that has non-whitespace text, or null when none has any or the
     * array itself is null.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (StringUtils.hasText(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The keys match the unlock-method type names that the route script looks up in
     * settings.paywallTexts. A custom text therefore replaces the built-in description when that
     * type is the only unlock method.
     */
    private Map<String, String> resolveCustomTexts(PaywallConfig config) {
        Map<String, String> texts = new HashMap<>();
        putIfPresent(texts, "paid", config.getPaywallTextPaid());
        putIfPresent(texts, "membership", config.getPaywallTextMembership());
        putIfPresent(texts, "login", config.getPaywallTextLogin());
        putIfPresent(texts, "password", config.getPaywallTextPassword());
        putIfPresent(texts, "comment", config.getPaywallTextComment());
        return texts;
    }

    /**
     * Null or blank values are skipped, so the key is absent and the frontend uses its default
     * wording.
     */
    private void putIfPresent(Map<String, String> map, String key, String value) {
        if (value != null && !value.isBlank()) {
            map.put(key, value);
        }
    }

    private String toJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value).replace("<", "\\u003c");
        } catch (JsonProcessingException exception) {
            return "{}";
        }
    }

    /**
     * Fixed CSS for the paywall shell. The panel is 90% wide, or 80% from 1024px up. The
     * ks-route-paywall-hidden class hides the replaced content with !important so that page styles
     * do not override it.
     */
    private String buildRoutePaywallStyle() {
        return """
            <style id="ks-route-paywall-style">
            #ks-route-paywall-shell {
              width: 100%;

              max-width: none;
              margin: 0;
              padding: 0;
              box-sizing: border-box;
              padding: 50px 0;
              display: flex;
              justify-content: center;
            }
            #ks-route-paywall-shell .ks-route-paywall__panel {
              width: 90%;
              max-width: none;
              margin: 0 auto;
            }
            #ks-route-paywall-shell.ks-route-paywall-shell--inline {
              margin-top: 0;
              margin-bottom: 0;
            }
            #ks-route-paywall-shell.ks-route-paywall-shell--fallback {
              margin-top: 0;
              margin-bottom: 0;
            }
            .ks-route-paywall-target {
              position: relative;
              width: 100%;
            }
            .ks-route-paywall-hidden {
              display: none !important;
            }
            @media (min-width: 1024px) {
              #ks-route-paywall-shell .ks-route-paywall__panel {
                width: 80%;
              }
            }
            </style>
            """;
    }

    /**
     * Fills the eight %s slots of the route script in order: type, name, title, permalink, access
     * result, unlock methods, the showPrice flag and the logged-in flag. Each string is
     * JSON-encoded so it lands as a quoted JavaScript literal, and a null unlock-method list is
     * sent as [].
     */
    private String buildRoutePaywallScript(RoutePaywallPayload payload, PaywallConfig config) {
        boolean showPrice = config.getShowPrice() != null ? config.getShowPrice() : true;
        RoutePage routePage = payload.routePage();
        String routeTypeJson = toJson(routePage.type());
        String targetNameJson = toJson(routePage.targetName());
        String targetTitleJson = toJson(routePage.targetTitle());
        String targetPermalinkJson = toJson(routePage.targetPermalink());
        String accessResultJson = toJson(payload.accessResult());
        String unlockMethodsJson = toJson(payload.accessResult().getUnlockMethods() != null
            ? payload.accessResult().getUnlockMethods()
            : List.of());

        // Runs once the DOM is ready and mounts the paywall at most once, guarded by the
        // ks-route-paywall-shell id. Configured selectors split on commas or newlines, so "main,
        // .post\n#c" gives three. The first match that is not header- or footer-like gets the
        // shell as its first child, with its other children hidden. Without a match, top-level
        // blocks between the last header-like element and the first footer, minus hero and utility
        // blocks, are hidden. The shell then goes before that footer. A sole scheduled method
        // shows a countdown instead.
        String scriptTemplate = """
<script>
(function () {
  const routeType = %s;
  const targetName = %s;
  const targetTitle = %s;
  const targetPermalink = %s;
  const accessResult = %s;
  const unlockMethods = %s;
  const settings = window.__KNOWSPHERE__ || {};
  const texts = settings.paywallTexts || {};
  const shouldShowPrice = %s;
  const configuredSelectorSource = typeof settings.routeContentSelectors === 'string'
    ? settings.routeContentSelectors
    : '';
  const isElement = function (value) {
    return value && value.nodeType === 1;
  };
  const matches = function (element, selector) {
    return isElement(element) && typeof element.matches === 'function' && element.matches(selector);
  };
  const isHeaderLike = function (element) {
    return matches(element, 'header,[role="banner"],.site-header,#header,.header,.navbar,.nav-header');
  };
  const isFooterLike = function (element) {
    return matches(element, 'footer,[role="contentinfo"],.site-footer,#footer,.footer');
  };
  const isHeroLike = function (element) {
    return matches(element, '#hero,.hero,.page-hero,.site-hero,.banner,[class*="hero"],[class*="banner"],[class*="cover"]');
  };
  const isUtilityLike = function (element) {
    return matches(element,
      'script,style,link,meta,noscript,template,#ks-route-paywall-shell,#ks-route-paywall-style,' +
      '#btn-scroll-to-top,.back-to-top,.scroll-to-top,.fixed,.floating-action,.fab');
  };
  const parseConfiguredSelectors = function (value) {
    return String(value || '')
      .split(/[\\n,]/)
      .map(function (item) { return item.trim(); })
      .filter(Boolean);
  };
  const configuredSelectors = parseConfiguredSelectors(configuredSelectorSource);
  const findConfiguredContainer = function () {
    for (const selector of configuredSelectors) {
      try {
        const element = document.querySelector(selector);
        if (isElement(element) && !isHeaderLike(element) && !isFooterLike(element)) {
          return element;
        }
      } catch (error) {
        console.warn('[KnowSphere] invalid route content selector:', selector, error);
      }
    }
    return null;
  };
  const findTopLevelContentBlocks = function () {
    if (!document.body) {
      return [];
    }
    const children = Array.from(document.body.children)
      .filter(function (element) { return !isUtilityLike(element); });
    if (!children.length) {
      return [];
    }
    let headerBoundary = -1;
    let footerBoundary = children.length;
    for (let i = 0; i < children.length; i++) {
      if (isHeaderLike(children[i])) {
        headerBoundary = i;
      }
      if (isFooterLike(children[i])) {
        footerBoundary = i;
        break;
      }
    }
    return children.slice(headerBoundary + 1, footerBoundary)
      .filter(function (element) {
        return !isHeaderLike(element)
          && !isFooterLike(element)
          && !isUtilityLike(element)
          && !isHeroLike(element);
      });
  };
  const isScheduled = function (methods) {
    return methods.length === 1 && methods[0].type === 'scheduled';
  };
  const getScheduledTime = function (methods) {
    var scheduled = methods.find(function (m) { return m.type === 'scheduled'; });
    return scheduled ? scheduled.scheduledAccessAt : '';
  };
  const buildDescription = function (methods) {
    if (methods.length === 1) {
      var method = methods[0];
      var custom = texts[method.type];
      if (custom) return custom;
      switch (method.type) {
        case 'membership':
          return '开通会员后可查看完整内容';
        case 'login':
          return '请登录后查看完整内容';
        case 'password':
          return '请输入口令以查看完整内容';
        case 'comment':
          return '发表评论后可查看完整内容';
        case 'scheduled':
          return '该内容将在指定时间后开放访问';
        case 'level':
          return method.requiredLevel
            ? '需要达到「' + method.requiredLevel + '」等级才能查看'
            : '需要达到指定等级才能查看';
        default:
          return '购买后可查看完整内容';
      }
    }
    return '以下任一方式均可解锁完整内容';
  };
  const buildPaywall = function (result) {
    const wrapper = document.createElement('div');
    wrapper.id = 'ks-route-paywall-shell';
    const panel = document.createElement('div');
    panel.className = 'ks-route-paywall__panel';

    let el;
    if (isScheduled(unlockMethods)) {
      el = document.createElement('ks-countdown');
      el.setAttribute('target-time', getScheduledTime(unlockMethods));
      el.setAttribute('content-type', routeType);
      el.setAttribute('content-name', targetName);
      const title = document.createElement('div');
      title.slot = 'title';
      title.textContent = '内容即将开放';
      const description = document.createElement('div');
      description.slot = 'description';
      description.textContent = buildDescription(unlockMethods);
      el.appendChild(title);
      el.appendChild(description);
    } else {
      el = document.createElement('ks-paywall');
      el.setAttribute('unlock-methods', JSON.stringify(unlockMethods));
      el.setAttribute('content-type', result.purchaseTargetType || routeType);
      el.setAttribute('content-name', result.purchaseTargetName || targetName);
      el.setAttribute('display-type', routeType);
      el.setAttribute('display-target-name', targetName);
      if (targetTitle) {
        el.setAttribute('display-name', targetTitle);
      }
      el.setAttribute('preview', 'false');
      el.setAttribute('route-shell', 'true');
      if (%s) {
        el.setAttribute('logged-in', 'true');
      }
      if (targetPermalink) {
        el.setAttribute('data-current-permalink', targetPermalink);
      }
      const description = document.createElement('div');
      description.slot = 'description';
      description.textContent = buildDescription(unlockMethods);
      el.appendChild(description);
    }

    panel.appendChild(el);
    wrapper.appendChild(panel);
    return wrapper;
  };
  const hideContainerChildren = function (container, shell) {
    Array.from(container.children).forEach(function (child) {
      if (child !== shell) {
        child.classList.add('ks-route-paywall-hidden');
      }
    });
  };
  const mountInsideContainer = function (container, result) {
    if (!container || document.getElementById('ks-route-paywall-shell')) {
      return false;
    }
    const shell = buildPaywall(result);
    shell.classList.add('ks-route-paywall-shell--inline');
    container.classList.add('ks-route-paywall-target');
    container.insertBefore(shell, container.firstChild);
    hideContainerChildren(container, shell);
    return true;
  };
  const mountAsBodyFallback = function (result) {
    if (!document.body || document.getElementById('ks-route-paywall-shell')) {
      return false;
    }
    const blocks = findTopLevelContentBlocks();
    if (!blocks.length) {
      return false;
    }
    const shell = buildPaywall(result);
    shell.classList.add('ks-route-paywall-shell--fallback');
    blocks.forEach(function (block) {
      block.classList.add('ks-route-paywall-hidden');
    });
    const footer = Array.from(document.body.children).find(isFooterLike);
    if (footer) {
      document.body.insertBefore(shell, footer);
    } else {
      document.body.appendChild(shell);
    }
    return true;
  };
  const mount = function () {
    if (!accessResult || accessResult.hasAccess
      || document.getElementById('ks-route-paywall-shell')) {
      return;
    }
    const mountTarget = configuredSelectors.length > 0
      ? findConfiguredContainer()
      : null;
    if (mountTarget && mountInsideContainer(mountTarget, accessResult)) {
      return;
    }
    mountAsBodyFallback(accessResult);
  };
  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', mount, { once: true });
  } else {
    mount();
  }
})();
</script>
""";

        // String.formatted fills the slots by position, so the argument order must match the %s
        // order in the script, and any other % added to the script must be written as %%.
        return scriptTemplate.formatted(
            routeTypeJson,
            targetNameJson,
            targetTitleJson,
            targetPermalinkJson,
            accessResultJson,
            unlockMethodsJson,
            String.valueOf(showPrice),
            String.valueOf(payload.loggedIn())
        );
    }

    /**
     * A detected category or tag page: its type, resolved name, display title, and a permalink
     * that may be null.
     */
    private record RoutePage(String type, String targetName, String targetTitle, String targetPermalink) {
    }

    /**
     * A null username together with loggedIn false stands for a guest.
     */
    private record RouteViewer(String username, boolean loggedIn) {
        static RouteViewer anonymous() {
            return new RouteViewer(null, false);
        }
    }

    /**
     * Carries the detected route page and its access result from resolveRoutePaywallPayload into
     * buildRoutePaywallScript, along with the viewer's login state.
     */
    private record RoutePaywallPayload(
        RoutePage routePage,
        AccessCheckVo accessResult,
        ThemeRouteRules routeRules,
        boolean loggedIn
    ) {
        /**
         * Used when no route page applies; with a null page and a null result, enabled() returns
         * false.
         */
        static RoutePaywallPayload empty(ThemeRouteRules routeRules, boolean loggedIn) {
            return new RoutePaywallPayload(null, null, routeRules, loggedIn);
        }

        /**
         * True only for a found page with a non-null result that denies access. process uses it to
         * decide whether to emit the style and the script.
         */
        boolean enabled() {
            return routePage != null && accessResult != null && !accessResult.isHasAccess();
        }
    }
}
