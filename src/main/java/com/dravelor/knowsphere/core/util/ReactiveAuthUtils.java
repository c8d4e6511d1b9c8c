/*
 * Resolves the current user's name reactively. It reads the Reactor security context first, then
 * falls back to the ServerWebExchange stored in the Reactor context; template callers check
 * Thymeleaf's "authentication" expression object before either. Every source filters names through
 * isUsableUsername, and the login checks simply test whether a name was emitted.
 */
package com.dravelor.knowsphere.core.util;

import java.security.Principal;

import lombok.experimental.UtilityClass;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.reactive.ServerWebExchangeContextFilter;
import org.springframework.web.server.ServerWebExchange;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.expression.IExpressionObjects;

import reactor.core.publisher.Mono;

@UtilityClass
public class ReactiveAuthUtils {

	/**
	 * 异步获取当前用户名。
	 * <p>优先从 SecurityContext 取；如果 SecurityContext 为空，再从 Reactor Context 中的
	 * ServerWebExchange 取 Principal。</p>
	 *
	 * @return 用户名 Mono（未登录返回空）
	 */
	public static Mono<String> currentUsername() {
		// An Authentication that is not authenticated is dropped here, so this Mono completes
		// empty and the exchange fallback gets its turn.
		Mono<String> fromSecurityContext = ReactiveSecurityContextHolder.getContext()
			.map(SecurityContext::getAuthentication)
			.filter(Authentication::isAuthenticated)
			.map(Principal::getName)
			.filter(ReactiveAuthUtils::isUsableUsername);

		// 回退：从 Reactor Context 中的 ServerWebExchange 取 Principal。
		Mono<String> fromExchangePrincipal = Mono.deferContextual(ctx -> {
			// The exchange is only present when ServerWebExchangeContextFilter has stored it in
			// the subscriber context; without it the fallback also completes empty.
			if (!ctx.hasKey(ServerWebExchangeContextFilter.EXCHANGE_CONTEXT_ATTRIBUTE)) {
				return Mono.empty();
			}
			ServerWebExchange exchange = ctx.get(ServerWebExchangeContextFilter.EXCHANGE_CONTEXT_ATTRIBUTE);
			return exchange.getPrincipal()
				.map(Principal::getName)
				.filter(ReactiveAuthUtils::isUsableUsername);
		});

		// switchIfEmpty subscribes to the deferred fallback only when the security context yields
		// no usable name, and deferContextual reads the caller's subscriber context at that
		// moment.
		return fromSecurityContext.switchIfEmpty(fromExchangePrincipal);
	}

	/**
	 * 从 Thymeleaf 执行上下文优先获取用户名，不可用时回退到异步安全上下文。
	 *
	 * @param context Thymeleaf 执行上下文
	 * @return 用户名 Mono（未登录返回空）
	 */
	public static Mono<String> currentUsername(ITemplateContext context) {
		// The template lookup is synchronous; a usable name returns immediately without touching
		// the reactive context.
		String username = extractTemplateUsername(context);
		if (isUsableUsername(username)) {
			return Mono.just(username);
		}
		return currentUsername();
	}

	/**
	 * 异步判断当前用户是否已登录。
	 *
	 * @return 是否已登录
	 */
	public static Mono<Boolean> isLoggedIn() {
		// hasElement always emits exactly one boolean: true when a usable name was found,
		// otherwise false.
		return currentUsername().hasElement();
	}

	/**
	 * 从 Thymeleaf 执行上下文优先判断登录态，不可用时回退到异步安全上下文。
	 *
	 * @param context Thymeleaf 执行上下文
	 * @return 是否已登录
	 */
	public static Mono<Boolean> isLoggedIn(ITemplateContext context) {
		return currentUsername(context).hasElement();
	}

	private static String extractTemplateUsername(ITemplateContext context) {
		if (context == null) {
			return null;
		}

		IExpressionObjects expressionObjects = context.getExpressionObjects();
		if (expressionObjects == null) {
			return null;
		}

		// Any value other than an authenticated Authentication gives null, which sends the caller
		// to the reactive fallback.
		Object authenticationObject = expressionObjects.getObject("authentication");
		if (authenticationObject instanceof Authentication authentication
			&& authentication.isAuthenticated()) {
			String username = authentication.getName();
			return isUsableUsername(username) ? username : null;
		}

		return null;
	}

	private static boolean isUsableUsername(String username) {
		// Blank names and Spring Security's default anonymous principal name both count as not
		// logged in.
		return StringUtils.hasText(username) && !"anonymousUser".equals(username);
	}
}
