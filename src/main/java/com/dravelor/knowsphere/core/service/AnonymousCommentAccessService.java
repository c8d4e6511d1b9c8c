/*
 * Checks whether a visitor may comment anonymously on a resource, and issues the cookie that
 * grants that access.
 */
package com.dravelor.knowsphere.core.service;

import org.springframework.http.ResponseCookie;

import reactor.core.publisher.Mono;

/**
 * 游客评论访问凭证服务
 */
public interface AnonymousCommentAccessService {

    Mono<Boolean> hasAnonymousCommentAccess(String resourceType, String resourceId);

    Mono<ResponseCookie> issueAccessCookie(String resourceType, String resourceId, String email, boolean secure);
}
