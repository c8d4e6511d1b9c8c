/*
 * Gates open API requests. It loads and normalises the access config on every call, then checks
 * the Origin/Referer host against a domain allowlist and the client IP against an address or CIDR
 * allowlist. It also counts per-IP and per-token requests in fixed one-minute windows. The
 * returned context carries what recordAuthenticationFailure needs to count failed logins per IP in
 * the same window cache. Reaching the failure threshold records a block expiry that later
 * validations enforce. Both caches are in-memory state shared by all requests, bounded in size and
 * evicted after idle time.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.pro.service.ApiAccessConfigValidator;
import com.dravelor.knowsphere.pro.service.ApiAccessSecurityService;

import java.net.InetAddress;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

@Service
public class ApiAccessSecurityServiceImpl implements ApiAccessSecurityService {
    private static final String ORIGIN_HEADER = "Origin";
    private static final String REFERER_HEADER = "Referer";

    private final FeatureConfigService featureConfigService;
    private final ApiAccessConfigValidator configValidator;
    /**
     * Keys are prefixed "ip:", "token:" and "invalid:" so the counters for one address or token
     * never share a window. An entry idle for ten minutes is dropped, and its count is forgotten
     * with it.
     */
    private final Cache<String, RateWindow> rateWindows = CacheBuilder.newBuilder()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .maximumSize(16_384)
            .build();
    /**
     * Maps an IP to the instant its block ends. The stored instant, not the one-day cache expiry,
     * decides whether the block is still active.
     */
    private final Cache<String, Instant> blockedIps = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .maximumSize(4_096)
            .build();

    public ApiAccessSecurityServiceImpl(FeatureConfigService featureConfigService, ApiAccessConfigValidator configValidator) {
        this.featureConfigService = featureConfigService;
        this.configValidator = configValidator;
    }

    @Override
    public Mono<ApiAccessRequestContext> validate(ServerRequest request, String rawToken) {
        // Validation errors thrown inside map surface as errors on the returned Mono rather than
        // being thrown from this method.
        return featureConfigService.getApiAccessConfig()
                .map(configValidator::normalizeAndValidate)
                .map(config -> validateRequest(request, rawToken, config));
    }

    @Override
    public Mono<Void> recordAuthenticationFailure(ApiAccessRequestContext context) {
        // With a null context or rate limiting off, failures are neither counted nor able to cause
        // a block.
        if (context == null || !context.rateLimitEnabled()) {
            return Mono.empty();
        }

        // Too many failed authentications within a minute block the IP temporarily
        return Mono.fromRunnable(() -> {
            RateWindow failureWindow = getWindow("invalid:" + context.remoteIp());
            int failures = failureWindow.incrementAndGet();
            // Uses >=, so with a limit of 5 the fifth failure in one window blocks the IP for
            // blockMinutes from now. Each further failure in that window pushes the end time out
            // again.
            if (failures >= context.invalidAuthAttemptsPerMinute()) {
                blockedIps.put(context.remoteIp(), Instant.now().plus(context.blockMinutes(), ChronoUnit.MINUTES));
            }
        });
    }

    private ApiAccessRequestContext validateRequest(ServerRequest request, String rawToken, FeatureSettings.ApiAccessConfig config) {
        String sourceHost = sourceHost(request);
        // An empty domain list skips the match, but sourceHost has already run, so a request
        // without a usable Origin or Referer is still rejected.
        if (!config.getAllowedDomains().isEmpty() && config.getAllowedDomains().stream().noneMatch(rule -> domainMatches(sourceHost, rule))) {
            throw forbidden("当前请求来源不在域名白名单中");
        }

        String remoteIp = remoteIp(request);
        if (!config.getAllowedIps().isEmpty() && config.getAllowedIps().stream().noneMatch(rule -> ipMatches(remoteIp, rule))) {
            throw forbidden("当前请求 IP 不在白名单中");
        }

        // A blocked IP is rejected before any counter moves. The IP slot is taken before the token
        // slot, so a request refused by the token limit has still used one IP request.
        if (config.getRateLimitEnabled()) {
            enforceNotBlocked(remoteIp);
            acquire("ip:" + remoteIp, config.getIpRequestsPerMinute(), "IP 请求过于频繁");
            if (StringUtils.hasText(rawToken)) {
                acquire("token:" + tokenPublicPart(rawToken), config.getTokenRequestsPerMinute(), "API 密钥请求过于频繁");
            }
        }

        return new ApiAccessRequestContext(
                remoteIp,
                config.getRateLimitEnabled(),
                config.getInvalidAuthAttemptsPerMinute(),
                config.getBlockMinutes()
        );
    }

    private String sourceHost(ServerRequest request) {
        String source = request.headers().firstHeader(ORIGIN_HEADER);
        if (!StringUtils.hasText(source)) {
            source = request.headers().firstHeader(REFERER_HEADER);
        }
        // A literal "null" origin counts as missing.
        if (!StringUtils.hasText(source) || "null".equalsIgnoreCase(source.trim())) {
            throw forbidden("开放 API 请求必须携带 Origin 或 Referer");
        }
        try {
            // Reuses the config rule normaliser so header values and configured rules are compared
            // in the same form; its rejection becomes a 403.
            return configValidator.normalizeDomainRule(source).toLowerCase(Locale.ROOT);
        } catch (ResponseStatusException e) {
            throw forbidden("Origin 或 Referer 格式不正确");
        }
    }

    // A "*." rule matches subdomains only, not the bare domain itself
    private boolean domainMatches(String host, String rule) {
        if (rule.startsWith("*.")) {
            String suffix = rule.substring(1);
            // For rule "*.example.com" the suffix is ".example.com". "api.example.com" matches,
            // while "example.com" fails endsWith because of the leading dot.
            return host.endsWith(suffix) && host.length() > suffix.length();
        }
        return host.equals(rule);
    }

    private String remoteIp(ServerRequest request) {
        return request.remoteAddress()
                .map(address -> address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostString())
                .filter(StringUtils::hasText)
                .orElseThrow(() -> forbidden("无法识别客户端 IP"));
    }

    // Matches a single address or a CIDR range; any parse error counts as no match
    private boolean ipMatches(String candidate, String rule) {
        try {
            String[] parts = rule.split("/", -1);
            byte[] address = InetAddress.getByName(candidate).getAddress();
            byte[] network = InetAddress.getByName(parts[0]).getAddress();
            // An IPv4 candidate never matches an IPv6 rule or the reverse, since their byte arrays
            // are 4 and 16 long.
            if (address.length != network.length) {
                return false;
            }
            int prefix = parts.length == 2 ? Integer.parseInt(parts[1]) : address.length * 8;
            int fullBytes = prefix / 8;
            int remainingBits = prefix % 8;
            for (int i = 0; i < fullBytes; i++) {
                if (address[i] != network[i]) {
                    return false;
                }
            }
            if (remainingBits == 0) {
                return true;
            }
            // Both bytes are masked the same way, so their sign extension to int cannot make equal
            // bits compare unequal.
            int mask = 0xFF << (8 - remainingBits);
            return (address[fullBytes] & mask) == (network[fullBytes] & mask);
        } catch (Exception e) {
            return false;
        }
    }

    private void enforceNotBlocked(String remoteIp) {
        Instant blockedUntil = blockedIps.getIfPresent(remoteIp);
        if (blockedUntil == null) {
            return;
        }
        if (blockedUntil.isAfter(Instant.now())) {
            throw tooManyRequests("当前 IP 已被临时封禁，请稍后再试");
        }
        // An expired entry is removed so later lookups take the null path.
        blockedIps.invalidate(remoteIp);
    }

    private void acquire(String key, int limit, String reason) {
        RateWindow window = getWindow(key);
        if (!window.tryAcquire(limit)) {
            throw tooManyRequests(reason);
        }
    }

    private RateWindow getWindow(String key) {
        try {
            // Creates the window on first use of a key. Any loader failure is reported as a 429
            // instead of propagating.
            return rateWindows.get(key, RateWindow::new);
        } catch (Exception e) {
            throw tooManyRequests("API 调用过于频繁，请稍后再试");
        }
    }

    // Rate limits per token use only the part before the first '.'
    private String tokenPublicPart(String rawToken) {
        String token = rawToken.trim();
        int delimiter = token.indexOf('.');
        // Tokens with no '.' or a leading '.' all share the single "invalid" bucket and therefore
        // one per-token limit.
        return delimiter > 0 ? token.substring(0, delimiter) : "invalid";
    }

    private ResponseStatusException forbidden(String reason) {
        return new ResponseStatusException(HttpStatus.FORBIDDEN, reason);
    }

    private ResponseStatusException tooManyRequests(String reason) {
        return new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS, reason);
    }

    // Fixed one-minute counting window
    private static class RateWindow {
        private long windowStartMillis = System.currentTimeMillis();
        private int count;

        /**
         * The count stops at the limit, so rejected requests don't inflate it. A limit of 0
         * rejects every request.
         */
        synchronized boolean tryAcquire(int limit) {
            resetIfNecessary();
            if (count >= limit) {
                return false;
            }
            count++;
            return true;
        }

        /**
         * Unlike tryAcquire this never refuses, so failures keep counting past the threshold
         * within the window.
         */
        synchronized int incrementAndGet() {
            resetIfNecessary();
            count++;
            return count;
        }

        private void resetIfNecessary() {
            long now = System.currentTimeMillis();
            // The window restarts only when touched after a full minute. A burst at the end of one
            // window plus one at the start of the next can therefore reach twice the limit in a
            // short span.
            if (now - windowStartMillis >= TimeUnit.MINUTES.toMillis(1)) {
                windowStartMillis = now;
                count = 0;
            }
        }
    }
}
