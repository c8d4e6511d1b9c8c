/*
 * Disables access rules on a post or category when they overlap another paid-content boundary, and
 * clears the recorded overlap once it is gone. Each request fetches the rule and checks that it
 * targets a supported type and uses paid unlock methods. It then blocks on the boundary service
 * for conflicts and either writes an invalid status with the conflict list and disables the spec,
 * or resets a status that still carries the overlap reason.
 */
package com.dravelor.knowsphere.core.reconciler;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.service.PaidContentBoundaryService;
import com.dravelor.knowsphere.core.vo.PaidContentBoundaryConflict;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * 访问规则付费边界协调器。
 * <p>
 * 文章或分类规则与其他付费内容边界冲突时，禁用该规则并记录冲突；冲突消失后清除冲突状态。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AccessRuleBoundaryReconciler implements Reconciler<Reconciler.Request> {

    /**
     * Used both to read the rule and to write back its status and its disabled spec flag in one
     * update.
     */
    private final ExtensionClient client;
    private final PaidContentBoundaryService paidContentBoundaryService;

    @Override
    public Result reconcile(Request request) {
        // A rule that no longer exists ends the loop without retry.
        return client.fetch(AccessRule.class, request.name())
            .map(this::handleAccessRule)
            .orElse(Result.doNotRetry());
    }

    private Result handleAccessRule(AccessRule rule) {
        // A rule whose spec is missing or whose target moved away from post or category still gets
        // any stale overlap status cleared, instead of keeping it forever.
        if (rule.getSpec() == null || !isSupportedBoundaryTarget(rule.getSpec().getTargetType())) {
            return clearBoundaryConflictIfNeeded(rule);
        }
        // Likewise, a rule whose unlock methods are no longer paid drops an overlap recorded
        // earlier.
        if (!isPaidBoundaryRule(rule)) {
            return clearBoundaryConflictIfNeeded(rule);
        }
        try {
            // Blocks because reconcile is synchronous; errors from the service or from the update
            // below land in the catch and retry after 30 seconds.
            List<PaidContentBoundaryConflict> conflicts = findBoundaryConflicts(rule)
                .collectList()
                .block();
            if (conflicts == null || conflicts.isEmpty()) {
                return clearBoundaryConflictIfNeeded(rule);
            }

            var status = rule.getStatusOrDefault();
            // Each field is compared before it is set, so reconciling an already disabled rule
            // with the same conflicts issues no update.
            boolean changed = false;
            if (!"invalid".equals(status.getPhase())) {
                status.setPhase("invalid");
                changed = true;
            }
            if (!"PaidBoundaryOverlap".equals(status.getReason())) {
                status.setReason("PaidBoundaryOverlap");
                changed = true;
            }
            // A post rule is itself inside another boundary, while a category rule conflicts
            // through some post filed under it.
            String message = "post".equals(rule.getSpec().getTargetType())
                ? "该文章已进入其他付费内容边界"
                : "该分类下存在文章同时属于其他付费内容边界";
            if (!message.equals(status.getMessage())) {
                status.setMessage(message);
                changed = true;
            }
            // List equality compares element by element in order, so the same conflicts in a
            // different order still count as a change.
            if (!Objects.equals(status.getBoundaryConflicts(), conflicts)) {
                status.setBoundaryConflicts(conflicts);
                changed = true;
            }
            // A null enabled flag counts as not disabled and becomes false.
            if (!Boolean.FALSE.equals(rule.getSpec().getEnabled())) {
                rule.getSpec().setEnabled(false);
                changed = true;
            }
            if (changed) {
                rule.setStatus(status);
                client.update(rule);
                log.warn("访问规则 {} 因付费边界冲突已禁用", rule.getMetadata().getName());
            }
            return Result.doNotRetry();
        } catch (Exception e) {
            log.warn("协调访问规则付费边界失败: {}", rule.getMetadata().getName(), e);
            return Result.requeue(Duration.ofSeconds(30));
        }
    }

    /**
     * A rule with no unlock methods passes an empty list, leaving the paid decision to the
     * service.
     */
    private boolean isPaidBoundaryRule(AccessRule rule) {
        List<String> methodTypes = rule.getSpec().getUnlockMethods() == null
            ? List.of()
            : rule.getSpec().getUnlockMethods().stream()
                .map(AccessRule.UnlockMethod::getType)
                .toList();
        return paidContentBoundaryService.isPaidBoundaryUnlockMethods(methodTypes);
    }

    private boolean isSupportedBoundaryTarget(String targetType) {
        return "category".equals(targetType)
            || "post".equals(targetType);
    }

    /**
     * Every target other than post reaching this point is a category, which passes null as the
     * middle argument; both calls pass the rule's own name last.
     */
    private Flux<PaidContentBoundaryConflict> findBoundaryConflicts(AccessRule rule) {
        if ("post".equals(rule.getSpec().getTargetType())) {
            return paidContentBoundaryService.findPostBoundaryConflicts(
                rule.getSpec().getTargetName(),
                rule.getMetadata().getName()
            );
        }
        return paidContentBoundaryService.findCategoryBoundaryConflicts(
            rule.getSpec().getTargetName(),
            null,
            rule.getMetadata().getName()
        );
    }

    /**
     * Only a status whose reason is the overlap is reset, so statuses set for other reasons are
     * left alone. The spec's enabled flag is not restored here.
     */
    private Result clearBoundaryConflictIfNeeded(AccessRule rule) {
        var status = rule.getStatus();
        if (status == null || !"PaidBoundaryOverlap".equals(status.getReason())) {
            return Result.doNotRetry();
        }
        status.setPhase("valid");
        status.setReason(null);
        status.setMessage(null);
        status.setBoundaryConflicts(null);
        rule.setStatus(status);
        client.update(rule);
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new AccessRule()).build();
    }
}
