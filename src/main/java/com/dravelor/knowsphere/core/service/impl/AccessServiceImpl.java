/*
 * Decides whether a user may open a target under an access rule, and also grants, renews, revokes,
 * lists and password-checks access. Most public methods first run the requested type and name
 * through the normalizer, then ask the resolver for the governing rule together with its resolved
 * and purchase targets. checkAccess walks the rule's unlock methods in order and stops at the
 * first one that grants, and every answer tied to a resolution carries that resolution's targets.
 * grantAccess writes or renews one UserAccess record per userTargetKey. Password checks read a
 * token cookie from the web exchange held in the Reactor context, and all persistent state lives
 * behind the extension client.
 */
package com.dravelor.knowsphere.core.service.impl;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.core.security.AccessPasswordService;
import com.dravelor.knowsphere.core.security.PasswordAccessTokenService;
import com.dravelor.knowsphere.core.service.AccessService;
import com.dravelor.knowsphere.core.service.AnonymousCommentAccessService;
import com.dravelor.knowsphere.core.service.MembershipService;
import com.dravelor.knowsphere.core.service.internal.access.AccessRuleResolver;
import com.dravelor.knowsphere.core.service.internal.access.AccessTargetNormalizer;
import com.dravelor.knowsphere.core.service.internal.access.CoveringAccessFinder;
import com.dravelor.knowsphere.core.service.internal.access.UserAccessViewAssembler;
import com.dravelor.knowsphere.core.vo.AccessCheckVo;
import com.dravelor.knowsphere.core.vo.AccessRuleResolution;
import com.dravelor.knowsphere.core.vo.UserAccessVo;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.web.filter.reactive.ServerWebExchangeContextFilter;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Comment;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;
import run.halo.app.extension.index.query.Queries;

@Slf4j
@Service
@RequiredArgsConstructor
public class AccessServiceImpl implements AccessService {

    /**
     * All stored UserAccess, AccessRule and Comment extensions are read and written through this
     * client; the class keeps no state of its own.
     */
    private final ReactiveExtensionClient client;
    private final AnonymousCommentAccessService anonymousCommentAccessService;
    private final MembershipService membershipService;
    private final AccessPasswordService accessPasswordService;
    private final PasswordAccessTokenService passwordAccessTokenService;
    private final AccessTargetNormalizer targetNormalizer;
    private final AccessRuleResolver accessRuleResolver;
    private final CoveringAccessFinder coveringAccessFinder;
    private final UserAccessViewAssembler userAccessViewAssembler;

    @Override
    public Mono<AccessCheckVo> checkAccess(String username, String targetType, String targetName) {
        return targetNormalizer.normalize(targetType, targetName)
                .flatMap(target -> checkAccessInternal(username, target.type(), target.name()));
    }

    /**
     * Every answer built from a resolution is decorated with its resolved and purchase targets;
     * only the no-rule fallback at the end is returned bare.
     */
    private Mono<AccessCheckVo> checkAccessInternal(String username, String targetType, String targetName) {
        return accessRuleResolver.resolve(targetType, targetName)
                .flatMap(resolution -> {
                    AccessRule rule = resolution.getRule();
                    List<AccessRule.UnlockMethod> methods = rule.getSpec().getUnlockMethods();

                    // A rule without unlock methods places no barrier, so access is granted.
                    if (methods == null || methods.isEmpty()) {
                        return Mono.just(decorateAccessResult(AccessCheckVo.granted(), resolution));
                    }

                    // 快捷判断：free 和 scheduled 不依赖上下文，直接返回
                    AccessRule.UnlockMethod first = methods.get(0);
                    // Only the first method is tested for "free" and "scheduled". The same types
                    // further down the list reach evaluateSingleMethod, where the switch has no
                    // case for them and counts them as denied.
                    if ("free".equals(first.getType())) {
                        return Mono.just(decorateAccessResult(AccessCheckVo.granted(), resolution));
                    }
                    if ("scheduled".equals(first.getType())) {
                        // Access is denied until the instant has strictly passed. With
                        // scheduledAccessAt at 10:00:00, a request at exactly 10:00:00 is denied
                        // and one at 10:00:01 is granted. A null instant grants at once.
                        if (first.getScheduledAccessAt() != null
                                && !Instant.now().isAfter(first.getScheduledAccessAt())) {
                            return Mono.just(decorateAccessResult(AccessCheckVo.deniedScheduled(rule), resolution));
                        }
                        return Mono.just(decorateAccessResult(AccessCheckVo.granted("scheduled"), resolution));
                    }

                    // 多方式判定：按优先级逐一求值，短路求值（匹配即返回）
                    // A chapter bought alone holds a record for its post, which the column's rule,
                    // judged on the column, does not look at.
                    return evaluateMultiMethods(username, methods, rule, resolution)
                            .flatMap(result -> result.isHasAccess() || !isLoggedIn(username)
                                    || !isChapter(targetType, resolution)
                                    ? Mono.just(result)
                                    : coveringAccessFinder.findDirect(username, targetType, targetName)
                                            .map(access -> decorateAccessResult(AccessCheckVo.granted("paid"), resolution))
                                            .defaultIfEmpty(result));
                })
                .defaultIfEmpty(AccessCheckVo.granted());
    }

    /**
     * Methods are judged against the resolved target rather than the requested one, so a post
     * governed by its column's rule checks column-level records and cookies.
     */
    private Mono<AccessCheckVo> evaluateMultiMethods(String username,
            List<AccessRule.UnlockMethod> methods,
            AccessRule rule,
            AccessRuleResolution resolution) {
        String targetType = resolution.getResolvedTargetType();
        String targetName = resolution.getResolvedTargetName();
        // concatMap evaluates methods one at a time in list order, and next() cancels the rest
        // after the first grant. With [login, paid] and a logged-in user, the grant comes from
        // "login" and the paid query is never issued.
        return Flux.fromIterable(methods)
                .concatMap(method -> evaluateSingleMethod(username, method, rule, targetType, targetName))
                .filter(MethodEvalResult::granted)
                .next()
                .map(result -> decorateAccessResult(AccessCheckVo.granted(result.grantedBy()), resolution))
                .defaultIfEmpty(decorateAccessResult(AccessCheckVo.denied(rule), resolution));
    }

    /**
     * 单方式求值：按解锁类型分派到对应的 handler。
     */
    private Mono<MethodEvalResult> evaluateSingleMethod(String username,
            AccessRule.UnlockMethod method,
            AccessRule rule,
            String targetType,
            String targetName) {
        // Types with no case here, including misspelled ones, deny, which lets the loop move on to
        // the next method.
        return switch (method.getType()) {
            case "login" -> evaluateLogin(username);
            // The password method does not depend on the user; it depends only on the cookie
            // carried by the current request.
            case "password" -> evaluatePassword(rule, targetType, targetName);
            case "comment" -> evaluateComment(username, targetType, targetName);
            case "paid" -> evaluatePaid(username, targetType, targetName);
            case "membership" -> evaluateMembership(username, rule);
            case "level" -> evaluateLevel(username, rule);
            default -> Mono.just(MethodEvalResult.denied());
        };
    }

    private Mono<MethodEvalResult> evaluateLogin(String username) {
        if (isLoggedIn(username)) {
            return Mono.just(MethodEvalResult.granted("login"));
        }
        return Mono.just(MethodEvalResult.denied());
    }

    private Mono<MethodEvalResult> evaluatePassword(AccessRule rule, String targetType, String targetName) {
        return checkPasswordCookie(rule, targetType, targetName)
                .map(verified -> verified
                        ? MethodEvalResult.granted("password")
                        : MethodEvalResult.denied());
    }

    private Mono<MethodEvalResult> evaluateComment(String username, String targetType, String targetName) {
        // A logged-in user needs an approved comment of their own on the target. Errors are logged
        // and treated as a denial so that one failing lookup does not abort the remaining methods.
        if (isLoggedIn(username)) {
            return checkCommentExists(username, targetType, targetName)
                    .map(hasComment -> hasComment
                            ? MethodEvalResult.granted("comment")
                            : MethodEvalResult.denied())
                    .onErrorResume(e -> {
                        log.error("评论检查失败: target={}/{}, user={}", targetType, targetName, username, e);
                        return Mono.just(MethodEvalResult.denied());
                    });
        }
        // Anonymous callers are judged by the anonymous comment service on the target alone.
        return anonymousCommentAccessService.hasAnonymousCommentAccess(targetType, targetName)
                .map(hasComment -> hasComment
                        ? MethodEvalResult.granted("comment")
                        : MethodEvalResult.denied())
                .onErrorResume(e -> {
                    log.error("匿名评论检查失败: target={}/{}", targetType, targetName, e);
                    return Mono.just(MethodEvalResult.denied());
                });
    }

    /**
     * The covering search can match a record on a larger target, such as a column record that
     * covers a post.
     */
    private Mono<MethodEvalResult> evaluatePaid(String username, String targetType, String targetName) {
        if (!isLoggedIn(username)) {
            return Mono.just(MethodEvalResult.denied());
        }
        return checkUserAccessWithColumnSupport(username, targetType, targetName)
                .map(hasAccess -> hasAccess
                        ? MethodEvalResult.granted("paid")
                        : MethodEvalResult.denied());
    }

    private Mono<MethodEvalResult> evaluateMembership(String username, AccessRule rule) {
        if (!isLoggedIn(username)) {
            return Mono.just(MethodEvalResult.denied());
        }
        // Membership and level call the same membership check with the whole rule; only the
        // grantedBy label differs.
        return membershipService.checkMembershipAccess(username, rule)
                .map(hasAccess -> hasAccess
                        ? MethodEvalResult.granted("membership")
                        : MethodEvalResult.denied());
    }

    private Mono<MethodEvalResult> evaluateLevel(String username, AccessRule rule) {
        if (!isLoggedIn(username)) {
            return Mono.just(MethodEvalResult.denied());
        }
        return membershipService.checkMembershipAccess(username, rule)
                .map(hasAccess -> hasAccess
                        ? MethodEvalResult.granted("level")
                        : MethodEvalResult.denied());
    }

    @Override
    public Mono<AccessRuleResolution> resolveAccessRule(String targetType, String targetName) {
        return targetNormalizer.normalize(targetType, targetName)
                .flatMap(target -> accessRuleResolver.resolve(target.type(), target.name()));
    }

    /**
     * hasElement turns the presence of any covering record into true and an empty search into
     * false.
     */
    private Mono<Boolean> checkUserAccessWithColumnSupport(String username, String targetType, String targetName) {
        return coveringAccessFinder.find(username, targetType, targetName).hasElement();
    }

    @Override
    public Mono<UserAccess> findCoveringAccess(String username, String targetType, String targetName) {
        return targetNormalizer.normalize(targetType, targetName)
                .flatMap(target -> coveringAccessFinder.find(username, target.type(), target.name()));
    }

    /**
     * A post sold by its column's rule is ordered under its own name only as a single chapter; a
     * column purchase names the column.
     */
    private boolean isChapter(String targetType, AccessRuleResolution resolution) {
        // True only when the requested type is "post" and the purchase target type is "column". A
        // column request, or a post sold under its own rule, is not a chapter.
        return "post".equals(targetType) && "column".equals(resolution.getPurchaseTargetType());
    }

    private boolean isLoggedIn(String username) {
        // Null, empty and Spring Security's "anonymousUser" principal name all count as not logged
        // in.
        return username != null && !username.isEmpty() && !"anonymousUser".equals(username);
    }

    /**
     * 检查当前请求的 Cookie 中是否包含有效的密码访问令牌。
     */
    private Mono<Boolean> checkPasswordCookie(AccessRule rule, String targetType, String targetName) {
        // The cookie name is derived per target, so a token issued for one target is never read
        // for another.
        String cookieName = passwordAccessTokenService.cookieName(targetType, targetName);

        // The exchange is present only when ServerWebExchangeContextFilter has put it in the
        // subscriber context. Calls made outside a web request therefore verify as false.
        return Mono.deferContextual(ctx -> {
            if (ctx.hasKey(ServerWebExchangeContextFilter.EXCHANGE_CONTEXT_ATTRIBUTE)) {
                ServerWebExchange exchange = ctx.get(ServerWebExchangeContextFilter.EXCHANGE_CONTEXT_ATTRIBUTE);
                // Only the first cookie with this name is checked; its value must verify against
                // the rule and this exact target.
                var cookie = exchange.getRequest().getCookies().getFirst(cookieName);

                boolean verified = cookie != null
                        && passwordAccessTokenService.verifyToken(
                                cookie.getValue(), rule, targetType, targetName);

                return Mono.just(verified);
            }
            return Mono.just(false);
        });
    }

    @Override
    public Mono<AccessRule> getAccessRule(String targetType, String targetName) {
        // A rule set directly on the target wins. Otherwise the rule inherited through the
        // resolver, such as a column's rule for a post, is returned.
        return targetNormalizer.normalize(targetType, targetName)
                .flatMap(target -> accessRuleResolver.getExact(target.type(), target.name())
                        .switchIfEmpty(accessRuleResolver.resolve(target.type(), target.name())
                                .map(AccessRuleResolution::getRule)));
    }

    @Override
    public Mono<UserAccess> grantAccess(String username, String targetType, String targetName,
            String orderName, String source, Integer validDays) {
        // Grants are idempotent. A direct record on the target is checked first, then any covering
        // record. An existing one is returned unchanged, so a repeat call does not apply its
        // orderName, source or validDays.
        return targetNormalizer.normalize(targetType, targetName)
                .flatMap(target -> coveringAccessFinder.findDirect(username, target.type(), target.name())
                        .switchIfEmpty(coveringAccessFinder.find(username, target.type(), target.name()))
                        .flatMap(existing -> {
                            log.info("访问权限已存在，跳过重复授权: user={}, target={}/{}, existing={}/{}",
                                    username, target.type(), target.name(),
                                    existing.getSpec().getTargetType(), existing.getSpec().getTargetName());
                            return Mono.just(existing);
                        })
                        .switchIfEmpty(accessRuleResolver.resolve(target.type(), target.name())
                                .switchIfEmpty(Mono.error(new IllegalArgumentException(
                                        "访问规则不存在: " + target.type() + "/" + target.name())))
                                .flatMap(resolution -> {
                                    AccessRule rule = resolution.getRule();
                                    // The record is written against the purchase target from the
                                    // resolution, which may differ from the requested target. A
                                    // later lookup for the requested target then relies on the
                                    // covering-access search. A chapter bought alone opens
                                    // its post only.
                                    boolean chapter = isChapter(target.type(), resolution);
                                    // Example: requesting post p1 whose purchase target is column
                                    // c1 writes the record on post/p1. Requesting column c1 itself
                                    // writes it on the resolution's purchase target.
                                    String accessTargetType = chapter ? target.type() : resolution.getPurchaseTargetType();
                                    String accessTargetName = chapter ? target.name() : resolution.getPurchaseTargetName();

                                    UserAccess access = new UserAccess();
                                    access.setMetadata(new Metadata());
                                    // A generateName prefix lets the server pick the unique
                                    // metadata name, while uniqueness per user and target rests on
                                    // userTargetKey.
                                    access.getMetadata().setGenerateName("ua-");

                                    UserAccess.UserAccessSpec spec = new UserAccess.UserAccessSpec();
                                    spec.setUsername(username);
                                    spec.setTargetType(accessTargetType);
                                    spec.setTargetName(accessTargetName);
                                    spec.setOrderName(orderName);
                                    // The key is built from the stored target, not the requested
                                    // one, so renewal lookups and the duplicate-key recovery below
                                    // must use the same access target.
                                    spec.setUserTargetKey(UserAccess.buildUserTargetKey(
                                            username, accessTargetType, accessTargetName));
                                    spec.setAcquireType(source);
                                    spec.setEffectiveAt(Instant.now());

                                    // An explicit validDays wins, even 0. Otherwise the first
                                    // "paid" method's validDays applies, and otherwise 0. Example:
                                    // validDays null and methods [login, paid(30)] give 30, so
                                    // expireAt becomes now plus 30 days. Any value of 0 or less
                                    // leaves expireAt unset.
                                    int days = validDays != null ? validDays : rule.getSpec().getUnlockMethods() != null
                                            ? rule.getSpec().getUnlockMethods().stream()
                                                    .filter(m -> "paid".equals(m.getType()))
                                                    .findFirst()
                                                    .map(m -> m.getValidDays() != null ? m.getValidDays() : 0)
                                                    .orElse(0)
                                            : 0;
                                    if (days > 0) {
                                        spec.setExpireAt(Instant.now().plus(days, ChronoUnit.DAYS));
                                    }

                                    access.setSpec(spec);

                                    // A lapsed grant still holds the unique userTargetKey, so it
                                    // is renewed in place instead of creating a second record.
                                    return client.listAll(UserAccess.class, ListOptions.builder()
                                                    .fieldQuery(Queries.equal("spec.userTargetKey", spec.getUserTargetKey()))
                                                    .build(), null)
                                            .next()
                                            .flatMap(lapsed -> {
                                                lapsed.setSpec(spec);
                                                return client.update(lapsed);
                                            })
                                            .switchIfEmpty(Mono.defer(() -> client.create(access)))
                                            // A concurrent grant of the same key won the create:
                                            // its record is the grant, as above.
                                            .onErrorResume(DuplicateKeyException.class, e -> coveringAccessFinder
                                                    .findDirect(username, accessTargetType, accessTargetName))
                                            .doOnSuccess(ua -> log.info("授予访问权限: user={}, target={}/{}",
                                                    username, accessTargetType, accessTargetName));
                                })));
    }

    @Override
    public Mono<Void> revokeAccess(String orderName) {
        // Every UserAccess is listed and matched on orderName in memory. All matching records are
        // deleted concurrently, each one logged after its deletion completes.
        return client.listAll(UserAccess.class, null, null)
                .filter(access -> access.getSpec() != null
                        && orderName.equals(access.getSpec().getOrderName()))
                .flatMap(ua -> client.delete(ua).thenReturn(ua))
                .doOnNext(ua -> log.info("回收访问权限: user={}, target={}/{}",
                        ua.getSpec().getUsername(),
                        ua.getSpec().getTargetType(),
                        ua.getSpec().getTargetName()))
                .then();
    }

    @Override
    public Mono<ListResult<UserAccess>> listUserAccess(String username, int page, int size) {
        // Records are not filtered by validity here, so expired grants appear on the page; they
        // are sorted newest first by creation time.
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.equal("spec.username", username))
                .build();
        PageRequestImpl pageRequest = PageRequestImpl.of(page, size,
                Sort.by(Sort.Order.desc("metadata.creationTimestamp")));
        return client.listBy(UserAccess.class, options, pageRequest);
    }

    @Override
    public Mono<ListResult<UserAccessVo>> listUserAccessVo(String username, int page, int size) {
        return listUserAccess(username, page, size)
                .flatMap(result -> {
                    List<UserAccess> items = result.getItems();
                    // An empty page returns ListResult.emptyResult() without calling the
                    // assembler, rather than carrying over the page, size and total of the query.
                    if (items.isEmpty()) {
                        return Mono.just(ListResult.emptyResult());
                    }
                    return Flux.fromIterable(items)
                            .flatMap(this::toDisplayVo)
                            .collectList()
                            .map(voList -> new ListResult<>(
                                    result.getPage(), result.getSize(), result.getTotal(), voList));
                });
    }

    @Override
    public Mono<Boolean> verifyPassword(String targetType, String targetName, String password) {
        // A target without any rule cannot be unlocked by password and yields false.
        return targetNormalizer.normalize(targetType, targetName)
                .flatMap(target -> getAccessRule(target.type(), target.name())
                        .flatMap(rule -> verifyAndUpgradePassword(rule, password, target.type(), target.name()))
                        .defaultIfEmpty(false));
    }

    private Mono<Boolean> verifyAndUpgradePassword(
            AccessRule rule,
            String rawPassword,
            String targetType,
            String targetName
    ) {
        // A wrong password returns false before any upgrade is attempted.
        if (!accessPasswordService.matches(rawPassword, rule)) {
            return Mono.just(false);
        }
        // When the upgrade reports nothing changed, nothing is saved and the match already stands.
        if (!accessPasswordService.upgradePlaintextPasswords(rule)) {
            return Mono.just(true);
        }
        // Any error from the save, typically a concurrent update of the same rule, triggers a
        // reload. The match counts only if the stored credential is now encoded and still matches.
        // Example: two requests upgrade together, the second save fails, and the reload shows the
        // first request's encoded credential, so the second still returns true.
        return client.update(rule)
                .thenReturn(true)
                .onErrorResume(error -> {
                    log.warn(
                            "访问规则口令迁移发生并发更新: target={}/{}",
                            targetType,
                            targetName
                    );
                    return getAccessRule(targetType, targetName)
                            .map(latest -> accessPasswordService.credential(latest)
                                    .filter(accessPasswordService::isEncoded)
                                    .isPresent()
                                    && accessPasswordService.matches(rawPassword, latest))
                            .defaultIfEmpty(false);
                });
    }

    @Override
    public Mono<Boolean> checkCommentExists(String username, String targetType, String targetName) {
        // Only posts and single pages map to comment subjects in the content.halo.run group. Any
        // other target type answers false without a query, and the target is taken as given, not
        // normalized.
        String refGroup;
        String refKind;
        if ("post".equals(targetType)) {
            refGroup = "content.halo.run";
            refKind = "Post";
        } else if ("singlePage".equals(targetType)) {
            refGroup = "content.halo.run";
            refKind = "SinglePage";
        } else {
            return Mono.just(false);
        }

        ListOptions options = ListOptions.builder().build();

        // Every comment is listed and filtered in memory; hasElements stops at the first match.
        return client.listAll(Comment.class, options, null)
                .filter(comment -> {
                    Comment.CommentSpec spec = comment.getSpec();
                    if (spec == null || spec.getSubjectRef() == null || spec.getOwner() == null) {
                        return false;
                    }

                    // 检查 subjectRef
                    Ref subjectRef = spec.getSubjectRef();
                    boolean subjectMatch = refGroup.equals(subjectRef.getGroup())
                            && refKind.equals(subjectRef.getKind())
                            && targetName.equals(subjectRef.getName());

                    // 检查 owner（评论者必须是当前用户）
                    boolean ownerMatch = "User".equals(spec.getOwner().getKind())
                            && username.equals(spec.getOwner().getName());

                    // 必须已审核通过
                    boolean approved = Boolean.TRUE.equals(spec.getApproved());

                    // A comment counts only when all three hold: it is on this subject, its owner
                    // is the User with this username, and it has been approved.
                    return subjectMatch && ownerMatch && approved;
                })
                .hasElements();
    }

    @Override
    public Mono<Boolean> hasAccess(String username, String targetType, String targetName) {
        // Unlike findCoveringAccess, this skips normalization and searches with the target exactly
        // as passed.
        return checkUserAccessWithColumnSupport(username, targetType, targetName);
    }

    @Override
    public Flux<UserAccess> listUserAccessByType(String username, String targetType) {
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.username", username),
                        Queries.equal("spec.targetType", targetType)))
                .build();
        // Unlike listUserAccess, invalid records are dropped after the query, so the stream holds
        // only grants that pass UserAccess.isValid, newest first.
        return client.listAll(UserAccess.class, options,
                Sort.by(Sort.Order.desc("metadata.creationTimestamp")))
                .filter(UserAccess::isValid);
    }

    @Override
    public Mono<UserAccessVo> toDisplayVo(UserAccess access) {
        return userAccessViewAssembler.assemble(access);
    }

    private AccessCheckVo decorateAccessResult(
            AccessCheckVo result,
            AccessRuleResolution resolution
    ) {
        // The result is changed in place and returned as the same object, so its target fields
        // always reflect the latest resolution passed in.
        if (result == null || resolution == null) {
            return result;
        }
        result.setResolvedTargetType(resolution.getResolvedTargetType());
        result.setResolvedTargetName(resolution.getResolvedTargetName());
        result.setPurchaseTargetType(resolution.getPurchaseTargetType());
        result.setPurchaseTargetName(resolution.getPurchaseTargetName());
        return result;
    }

    /**
     * Outcome of a single unlock method. grantedBy is null on denial and otherwise becomes the
     * grant reason passed to AccessCheckVo.granted.
     */
    private record MethodEvalResult(boolean granted, String grantedBy) {
        static MethodEvalResult granted(String grantedBy) {
            return new MethodEvalResult(true, grantedBy);
        }

        static MethodEvalResult denied() {
            return new MethodEvalResult(false, null);
        }
    }
}
