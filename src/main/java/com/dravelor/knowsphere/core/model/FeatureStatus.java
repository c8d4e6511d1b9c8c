package com.dravelor.knowsphere.core.model;

/**
 * 功能状态枚举
 *
 */
public enum FeatureStatus {
    /** 功能可用 */
    AVAILABLE,
    /** Pro 功能受版本限制 */
    EDITION_RESTRICTED,
    /** 功能被管理员禁用 */
    ADMIN_DISABLED,
    /** 依赖功能未满足 */
    DEPENDENCY_MISSING
}
