package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.vo.PaywallTargetPreviewVo;

import reactor.core.publisher.Mono;

/**
 * Builds a preview of a paywall target's content, selected by type and name, with an optional item
 * limit.
 */
public interface PaywallTargetPreviewService {

    Mono<PaywallTargetPreviewVo> getPreview(String targetType, String targetName, Integer limit);
}
