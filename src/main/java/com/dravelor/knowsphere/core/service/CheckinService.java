package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.vo.CheckinResultVo;
import com.dravelor.knowsphere.core.vo.CheckinStatusVo;

import reactor.core.publisher.Mono;

/**
 * 每日签到服务接口
 */
public interface CheckinService {

    /**
     * 获取当前用户的签到状态
     *
     * @param username 用户名
     * @return 签到状态视图对象
     */
    Mono<CheckinStatusVo> getStatus(String username);

    /**
     * 执行签到
     *
     * @param username 用户名
     * @return 签到结果视图对象
     */
    Mono<CheckinResultVo> checkin(String username);
}
