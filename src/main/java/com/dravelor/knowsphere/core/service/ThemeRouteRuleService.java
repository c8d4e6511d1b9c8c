/*
 * Turns theme route rules into public paths; category, tag and post paths need the rules that
 * getRouteRules supplies, column and membership paths do not.
 */
package com.dravelor.knowsphere.core.service;

import reactor.core.publisher.Mono;

import run.halo.app.infra.SystemSetting;

public interface ThemeRouteRuleService {

    Mono<SystemSetting.ThemeRouteRules> getRouteRules();

    String buildCategoryPath(SystemSetting.ThemeRouteRules rules, String slug);

    String buildTagPath(SystemSetting.ThemeRouteRules rules, String slug);

    String buildPostPath(SystemSetting.ThemeRouteRules rules, String slug);

    String buildColumnPath(String slug);

    String buildMembershipPath();
}
