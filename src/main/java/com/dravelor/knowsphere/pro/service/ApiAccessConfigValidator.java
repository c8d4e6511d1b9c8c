/*
 * Turns a raw open-API access configuration into a normalized copy, or rejects it with a 400.
 * normalizeAndValidate drives the work: each non-blank domain entry goes through
 * normalizeDomainRule, each IP entry through normalizeIpRule, and the four limits through
 * requireRange. The first bad value aborts the whole call. normalizeDomainRule first strips a
 * value down to its host, removing scheme, path, user info, brackets, port and trailing dot, and
 * only then checks it as an IP literal or a domain, so it also accepts Origin and Referer values.
 * Every failure is built by badRequest.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.IDN;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

/**
 * 开放 API 访问安全配置校验器。
 *
 * <p>规范化并校验域名白名单、IP/CIDR 白名单与防刷限制参数；读取与保存配置都经过同一校验，
 * 校验失败时抛出 400 {@link ResponseStatusException}。</p>
 */
@Component
public class ApiAccessConfigValidator {

    /**
     * 每分钟请求上限的最大值
     */
    static final int MAX_REQUESTS_PER_MINUTE = 100_000;

    /**
     * 封禁分钟数的最大值（1 天，与封禁记录的保留时间一致）
     */
    static final int MAX_BLOCK_MINUTES = 1_440;

    /**
     * 规范化并校验开放 API 访问配置。
     *
     * <p>域名规则统一为小写主机名（可带前导 "*." 通配子域名），IP 规则统一为标准地址写法（可带 CIDR 前缀），
     * 去除空白与重复项；未设置的限制参数填入默认值。</p>
     *
     * @param config 原始配置，可为 null（视为全部默认）
     * @return 规范化后的新配置对象
     * @throws ResponseStatusException 配置不合法时抛出（400）
     */
    public FeatureSettings.ApiAccessConfig normalizeAndValidate(FeatureSettings.ApiAccessConfig config) {
        FeatureSettings.ApiAccessConfig source = config != null ? config : new FeatureSettings.ApiAccessConfig();

        Set<String> domains = new LinkedHashSet<>();
        for (String rule : source.getAllowedDomains()) {
            // Blank entries are dropped rather than rejected, so an empty line in the form is
            // harmless.
            if (!StringUtils.hasText(rule)) {
                continue;
            }
            // An invalid entry throws here, so one bad line rejects the whole configuration
            // instead of being skipped.
            domains.add(normalizeDomainRule(rule));
        }

        Set<String> ips = new LinkedHashSet<>();
        for (String rule : source.getAllowedIps()) {
            if (!StringUtils.hasText(rule)) {
                continue;
            }
            ips.add(normalizeIpRule(rule));
        }

        // The getters already fall back to the documented defaults, so only the range is checked
        // here.
        int tokenRequestsPerMinute = requireRange(source.getTokenRequestsPerMinute(), 1,
            MAX_REQUESTS_PER_MINUTE, "单个 API 密钥每分钟请求上限");
        int ipRequestsPerMinute = requireRange(source.getIpRequestsPerMinute(), 1,
            MAX_REQUESTS_PER_MINUTE, "单个 IP 每分钟请求上限");
        int invalidAuthAttemptsPerMinute = requireRange(source.getInvalidAuthAttemptsPerMinute(), 1,
            MAX_REQUESTS_PER_MINUTE, "单个 IP 每分钟无效鉴权上限");
        int blockMinutes = requireRange(source.getBlockMinutes(), 1, MAX_BLOCK_MINUTES, "封禁分钟数");

        // rateLimitEnabled is copied through as given; only the two lists and the four limits are
        // rewritten.
        return FeatureSettings.ApiAccessConfig.builder()
            .allowedDomains(new ArrayList<>(domains))
            .allowedIps(new ArrayList<>(ips))
            .rateLimitEnabled(source.getRateLimitEnabled())
            .tokenRequestsPerMinute(tokenRequestsPerMinute)
            .ipRequestsPerMinute(ipRequestsPerMinute)
            .invalidAuthAttemptsPerMinute(invalidAuthAttemptsPerMinute)
            .blockMinutes(blockMinutes)
            .build();
    }

    /**
     * 将域名规则或 Origin/Referer 值规范化为主机名。
     *
     * <p>去掉协议、用户信息、端口、路径、查询串与末尾的点，国际化域名转为 Punycode，结果为小写。
     * 例如 "https://Example.com:8443/a?b" 得到 "example.com"，"*.Example.com" 得到 "*.example.com"，
     * "http://[::1]:8080" 得到 "::1"。</p>
     *
     * @param value 域名规则、URL 或 Origin/Referer 头的值
     * @return 规范化后的主机名（通配规则保留前导 "*."）
     * @throws ResponseStatusException 值为空或不是合法主机名时抛出（400）
     */
    public String normalizeDomainRule(String value) {
        if (!StringUtils.hasText(value)) {
            throw badRequest("域名不能为空");
        }
        String host = value.trim();

        // 去掉协议
        int schemeEnd = host.indexOf("://");
        if (schemeEnd >= 0) {
            host = host.substring(schemeEnd + 3);
        }
        // 去掉路径、查询串与片段
        host = cutAtFirst(host, '/', '?', '#');
        // 去掉用户信息
        int at = host.lastIndexOf('@');
        // Path, query and fragment are cut before user info is removed. That way an '@' in a query
        // such as "a.com/?x=@b.com" cannot make "b.com" the host.
        if (at >= 0) {
            host = host.substring(at + 1);
        }

        // IPv6 literal, bracketed as in a URL or bare as typed into the whitelist.
        if (host.startsWith("[")) {
            // For "[::1]:8080", close is 4 and rest is ":8080", which is a valid port suffix, so
            // "::1" is returned. For "[::1]x", rest is "x", which is not a port, so it fails.
            int close = host.indexOf(']');
            if (close < 0) {
                throw invalidDomain(value);
            }
            String rest = host.substring(close + 1);
            if (!rest.isEmpty() && !isPortSuffix(rest)) {
                throw invalidDomain(value);
            }
            return normalizeIpv6Host(host.substring(1, close), value);
        }
        // A value with two or more colons cannot be host:port, so a bare "2001:db8::1" is treated
        // as IPv6. A single colon falls through to the port handling below.
        if (host.indexOf(':') != host.lastIndexOf(':')) {
            return normalizeIpv6Host(host, value);
        }

        // 去掉端口
        int colon = host.indexOf(':');
        // "example.com:8443" keeps "example.com". "example.com:" or "example.com:abc" fails rather
        // than silently losing the colon.
        if (colon >= 0) {
            if (!isPortSuffix(host.substring(colon))) {
                throw invalidDomain(value);
            }
            host = host.substring(0, colon);
        }
        // A fully qualified name may end with a dot; "example.com." and "example.com" are the
        // same host.
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }

        boolean wildcard = host.startsWith("*.");
        String base = wildcard ? host.substring(2) : host;
        if (base.isEmpty() || base.indexOf('*') >= 0) {
            throw invalidDomain(value);
        }

        // A plain IPv4 host is returned in InetAddresses' canonical text. Wildcards skip this
        // step, so a value like "*.<ip>" goes through the domain checks instead.
        if (!wildcard && InetAddresses.isInetAddress(base)) {
            return InetAddresses.toAddrString(InetAddresses.forString(base));
        }

        String ascii;
        try {
            // IDN.toASCII throws IllegalArgumentException for labels it cannot encode, and that
            // becomes the usual 400.
            ascii = IDN.toASCII(base, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            throw invalidDomain(value);
        }
        // 253 characters is the DNS limit on a name's text form. InternetDomainName.isValid then
        // checks the label syntax.
        if (ascii.isEmpty() || ascii.length() > 253 || !InternetDomainName.isValid(ascii)) {
            throw invalidDomain(value);
        }
        return wildcard ? "*." + ascii : ascii;
    }

    /**
     * 规范化 IP 或 CIDR 规则，例如 " 192.168.1.0/24 " 得到 "192.168.1.0/24"，
     * "2001:DB8:0::/32" 得到 "2001:db8::/32"。只接受 IP 字面量，不做域名解析。
     */
    private String normalizeIpRule(String rule) {
        String value = rule.trim();
        String[] parts = value.split("/", -1);
        if (parts.length > 2 || !InetAddresses.isInetAddress(parts[0])) {
            throw badRequest("IP 白名单格式不正确: " + value);
        }
        InetAddress address = InetAddresses.forString(parts[0]);
        String normalized = InetAddresses.toAddrString(address);
        if (parts.length == 1) {
            return normalized;
        }

        int maxPrefix = address.getAddress().length * 8;
        int prefix;
        try {
            prefix = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw badRequest("IP 白名单 CIDR 前缀不正确: " + value);
        }
        if (prefix < 0 || prefix > maxPrefix) {
            throw badRequest("IP 白名单 CIDR 前缀须在 0-" + maxPrefix + " 之间: " + value);
        }
        return normalized + "/" + prefix;
    }

    private String normalizeIpv6Host(String host, String original) {
        if (!host.contains(":") || !InetAddresses.isInetAddress(host)) {
            throw invalidDomain(original);
        }
        return InetAddresses.toAddrString(InetAddresses.forString(host));
    }

    /**
     * True for ":" followed by 1 to 5 digits, up to port 65535.
     */
    private boolean isPortSuffix(String suffix) {
        // The length bounds allow ":" plus 1 to 5 digits, so the parseInt below never overflows.
        // ":65536" passes this check but fails the comparison.
        if (suffix.length() < 2 || suffix.length() > 6 || suffix.charAt(0) != ':') {
            return false;
        }
        for (int i = 1; i < suffix.length(); i++) {
            if (!Character.isDigit(suffix.charAt(i))) {
                return false;
            }
        }
        return Integer.parseInt(suffix.substring(1)) <= 65535;
    }

    private String cutAtFirst(String value, char... delimiters) {
        // In "a.com?x/y" the '?' at index 5 comes before the '/' at index 7, giving "a.com". With
        // no delimiter the whole value is kept.
        int end = value.length();
        for (char delimiter : delimiters) {
            int index = value.indexOf(delimiter);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return value.substring(0, end);
    }

    private int requireRange(Integer value, int min, int max, String fieldName) {
        if (value == null || value < min || value > max) {
            throw badRequest(fieldName + "须在 " + min + "-" + max + " 之间");
        }
        return value;
    }

    private ResponseStatusException invalidDomain(String value) {
        return badRequest("域名白名单格式不正确: " + value.trim());
    }

    private ResponseStatusException badRequest(String reason) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, reason);
    }
}
