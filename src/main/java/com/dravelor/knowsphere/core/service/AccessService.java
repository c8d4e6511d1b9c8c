package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.extension.AccessRule;
import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.core.vo.AccessCheckVo;
import com.dravelor.knowsphere.core.vo.AccessRuleResolution;
import com.dravelor.knowsphere.core.vo.UserAccessVo;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;

/**
 * 访问权限服务接口
 */
public interface AccessService {

    /**
     * 检查用户访问权限
     *
     * @param username     用户名
     * @param resourceType 资源类型 (POST, CATEGORY, CIRCLE, COMMENT)
     * @param resourceId   资源ID
     * @return 访问检查结果
     */
    Mono<AccessCheckVo> checkAccess(
            String username,
            String resourceType,
            String resourceId
    );

    /**
     * 综合解析资源访问规则。
     *
     * @param resourceType 资源类型
     * @param resourceId   资源ID
     * @return 综合访问规则解析结果
     */
    Mono<AccessRuleResolution> resolveAccessRule(
            String resourceType,
            String resourceId
    );

    /**
     * 获取资源的访问规则
     *
     * @param resourceType 资源类型
     * @param resourceId   资源ID
     * @return 访问规则
     */
    Mono<AccessRule> getAccessRule(
            String resourceType,
            String resourceId
    );

    /**
     * 授予用户访问权限
     *
     * @param username     用户名
     * @param resourceType 资源类型
     * @param resourceId   资源ID
     * @param orderName    订单名称
     * @param source       来源
     * @param validDays    有效天数（null 时按访问规则）
     * @return 创建的权限记录
     */
    Mono<UserAccess> grantAccess(
            String username,
            String resourceType,
            String resourceId,
            String orderName,
            String source,
            Integer validDays
    );

    /**
     * 查询当前用户对指定资源已生效的权限记录。
     */
    Mono<UserAccess> findCoveringAccess(
            String username,
            String resourceType,
            String resourceId
    );

    /**
     * 撤销用户权限
     *
     * @param accessId 权限记录ID
     * @return 无
     */
    Mono<Void> revokeAccess(String accessId);

    /**
     * 查询用户权限记录
     *
     * @param username 用户名
     * @param page     页码
     * @param size     每页数量
     * @return 权限记录列表
     */
    Mono<ListResult<UserAccess>> listUserAccess(
            String username,
            int page,
            int size
    );

    /**
     * 查询用户权限记录，并补齐资源名称与跳转地址。
     *
     * @param username 用户名
     * @param page     页码
     * @param size     每页数量
     * @return 带展示信息的权限记录列表
     */
    Mono<ListResult<UserAccessVo>> listUserAccessVo(
            String username,
            int page,
            int size
    );

    /**
     * 将单条权限记录转换为展示视图。
     *
     * @param access 权限记录
     * @return 权限展示视图
     */
    Mono<UserAccessVo> toDisplayVo(UserAccess access);

    /**
     * 验证访问密码
     *
     * @param resourceType 资源类型
     * @param resourceId   资源ID
     * @param password     密码（已哈希）
     * @return 密码是否正确
     */
    Mono<Boolean> verifyPassword(
            String resourceType,
            String resourceId,
            String password
    );

    /**
     * 检查用户是否有评论权限
     *
     * @param username     用户名
     * @param resourceType 资源类型
     * @param resourceId   资源ID
     * @return 是否有评论权限
     */
    Mono<Boolean> checkCommentExists(
            String username,
            String resourceType,
            String resourceId
    );

    /**
     * 检查分支规则下的用户有效访问权限。
     *
     * @param username     用户名
     * @param resourceType 资源类型
     * @param resourceId   资源ID
     * @return 是否拥有有效访问权限
     */
    Mono<Boolean> hasAccess(
            String username,
            String resourceType,
            String resourceId
    );

    /**
     * 查询用户在指定目标类型下的权限记录
     *
     * @param username   用户名
     * @param targetType 目标类型
     * @return 权限记录
     */
    Flux<UserAccess> listUserAccessByType(String username, String targetType);
}
