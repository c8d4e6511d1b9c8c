package com.dravelor.knowsphere.core.vo;

import lombok.Builder;
import lombok.Data;

/**
 * 插件信息 VO
 */
@Data
@Builder
public class PluginInfoVo {
    /** 版本类型 */
    private String edition;
    /** 是否为 Pro 版本 */
    private boolean pro;
    /** 插件名称 */
    private String pluginName;
    /** 版本号 */
    private String version;
    /** CSS 资源 URL */
    private String cssUrl;
    /** JS 资源 URL */
    private String jsUrl;
    /** 资源基础 URL */
    private String assetsBaseUrl;
}
