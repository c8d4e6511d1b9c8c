package com.dravelor.knowsphere.core.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 功能详细信息
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FeatureInfo {

    /**
     * 功能唯一标识
     */
    private String id;

    /**
     * 功能名称
     */
    private String name;

    /**
     * 功能描述
     */
    private String description;

    /**
     * 功能分组
     */
    private String group;

    /**
     * 是否 Pro 版限定
     */
    private boolean proOnly;

    /**
     * 当前是否启用
     */
    private boolean enabled;

    /**
     * 当前是否可用
     */
    private boolean available;

    /**
     * 不可用原因（available=false 时填写）
     */
    private String unavailableReason;

    /**
     * 依赖的功能 ID 列表
     */
    private List<String> dependencies;

    /**
     * 依赖本功能的功能 ID 列表
     */
    private List<String> dependents;
}
