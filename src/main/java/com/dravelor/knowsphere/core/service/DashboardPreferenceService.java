package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.vo.DashboardPreferenceRequest;
import com.dravelor.knowsphere.core.vo.DashboardPreferenceResponse;

import reactor.core.publisher.Mono;

/**
 * 用户工作台配置服务接口
 * 管理用户的工作台配置（模块顺序、锁定模块等）
 */
public interface DashboardPreferenceService {

    /**
     * 获取用户工作台配置
     * 如果配置不存在，返回 null
     *
     * @param username 用户名
     * @return 工作台配置响应
     */
    Mono<DashboardPreferenceResponse> get(String username);

    /**
     * 更新用户工作台配置
     * 如果配置不存在则创建
     *
     * @param username 用户名
     * @param request 更新请求
     * @return 更新后的工作台配置响应
     */
    Mono<DashboardPreferenceResponse> upsert(String username, DashboardPreferenceRequest request);
}
