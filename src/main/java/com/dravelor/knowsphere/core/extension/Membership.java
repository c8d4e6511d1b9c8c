/*
 * Models a membership as an extension resource: the spec records the user, plan, level, start and
 * expiry, and which orders and operations have already been applied, and the status records phase,
 * remaining days and total months. isActive combines phase and expiry, and canAccessLevel builds
 * on it to gate content by level priority. initIdempotencyDefaults should run before the applied
 * sets are read or extended, because they may be null after loading. getStatusOrDefault and
 * initIdempotencyDefaults both change the object in place.
 */
package com.dravelor.knowsphere.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 会员 Extension
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "Membership", 
     group = "knowsphere.dravelor.com", 
     version = "v1alpha1", 
     singular = "membership", 
     plural = "memberships")
public class Membership extends AbstractExtension {
    
    @Schema(requiredMode = REQUIRED)
    private MembershipSpec spec;
    
    private MembershipStatus status;
    
    /**
     * Builds a default status on the first call and stores it, so later calls and serialization
     * see the same object; lastUpdated stays null.
     */
    public MembershipStatus getStatusOrDefault() {
        if (status == null) {
            status = new MembershipStatus();
            status.setPhase("active");
            status.setRemainingDays(0);
            status.setTotalMonths(0);
        }
        return status;
    }

    /**
     * 初始化幂等控制字段的默认值
     */
    public void initIdempotencyDefaults() {
        // Without a spec there are no sets to prepare, so nothing is created.
        if (spec == null) {
            return;
        }
        // 初始化已应用订单集合（如果为null）
        if (spec.getAppliedOrderNames() == null) {
            spec.setAppliedOrderNames(new java.util.LinkedHashSet<>());
        }
        // 初始化已应用操作键集合（如果为null）
        if (spec.getAppliedOperationKeys() == null) {
            spec.setAppliedOperationKeys(new java.util.LinkedHashSet<>());
        }
        // 如果存在单个 orderName，添加到集合中
        if (spec.getOrderName() != null && !spec.getOrderName().isBlank()) {
            // Set semantics make repeated calls harmless, because the same orderName is stored
            // only once.
            spec.getAppliedOrderNames().add(spec.getOrderName());
        }
    }
    
    @Data
    @Schema(name = "MembershipSpec")
    public static class MembershipSpec {
        @Schema(description = "用户名", requiredMode = REQUIRED)
        private String username;
        
        @Schema(description = "套餐名称", requiredMode = REQUIRED)
        private String planName;
        
        @Schema(description = "会员等级名称", requiredMode = REQUIRED)
        private String levelName;
        
        @Schema(description = "会员等级优先级（冗余字段，便于权限判断）")
        private Integer levelPriority;
        
        @Schema(description = "开始时间")
        private Instant startAt;
        
        @Schema(description = "到期时间，null 表示永久")
        private Instant expireAt;
        
        @Schema(description = "是否自动续费")
        private Boolean autoRenew;
        
        @Schema(description = "关联订单名称")
        private String orderName;
        
        @Schema(description = "已应用的会员订单，用于保证续费幂等")
        private java.util.Set<String> appliedOrderNames;

        @Schema(description = "已应用的业务操作，用于保证奖励幂等")
        private java.util.Set<String> appliedOperationKeys;
    }
    
    @Data
    @Schema(name = "MembershipStatus")
    public static class MembershipStatus {
        @Schema(description = "状态", allowableValues = {"active", "expired", "cancelled"})
        private String phase;
        
        @Schema(description = "剩余天数")
        private Integer remainingDays;
        
        @Schema(description = "累计订阅月数")
        private Integer totalMonths;
        
        @Schema(description = "最后更新时间")
        private Instant lastUpdated;
    }
    
    /**
     * 判断会员是否可用
     */
    public boolean isActive() {
        if (spec == null) {
            return false;
        }
        
        // A missing status counts as active, which matches the default that getStatusOrDefault
        // builds.
        String phase = status != null ? status.getPhase() : "active";
        if (!"active".equals(phase)) {
            return false;
        }
        
        if (spec.getExpireAt() == null) {
            return true;
        }
        
        // Expiry is exclusive: at exactly expireAt the membership is no longer active.
        return Instant.now().isBefore(spec.getExpireAt());
    }
    
    /**
     * 计算剩余天数
     */
    public int calculateRemainingDays() {
        if (spec == null) {
            return 0;
        }
        
        // Callers must treat -1 as unlimited, which is different from 0, meaning no spec or
        // already expired.
        if (spec.getExpireAt() == null) {
            return -1; // 永久
        }
        
        Instant now = Instant.now();
        if (now.isBefore(spec.getExpireAt())) {
            // Calculate full seconds difference
            long seconds = spec.getExpireAt().getEpochSecond() - now.getEpochSecond();
            
            // If there are sub-second parts remaining, round up to next full second;
            // partial days are rounded up below
            int nanos = spec.getExpireAt().getNano() - now.getNano();
            if (nanos > 0) {
                seconds += 1;
            }
            
            // Any partial day counts as a full one: 86401 seconds left gives 1 day with remainder
            // 1, so 2 days, while exactly 86400 seconds gives 1 day.
            long days = seconds / 86400;
            if (seconds % 86400 != 0) {
                days++;
            }
            
            // Clamp to Integer.MAX_VALUE
            return (int) Math.min(days, Integer.MAX_VALUE);
        }
        // An expiry at or before now gives 0.
        return 0;
    }
    
    /**
     * 判断是否可访问指定层级
     */
    public boolean canAccessLevel(int requiredPriority) {
        // An inactive membership grants nothing, and a null levelPriority also denies access;
        // priority 2 passes a required priority of 1 or 2 but not 3.
        if (!isActive()) {
            return false;
        }
        
        // 数字越大等级越高，等级高可访问低等级
        return spec.getLevelPriority() != null && 
               spec.getLevelPriority() >= requiredPriority;
    }
}
