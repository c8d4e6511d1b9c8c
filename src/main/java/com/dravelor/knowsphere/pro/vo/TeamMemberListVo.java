package com.dravelor.knowsphere.pro.vo;

import java.util.List;

/**
 * 团队成员列表响应
 *
 * @param items 成员列表
 * @param total 总数
 */
public record TeamMemberListVo(List<TeamMemberVo> items, Integer total) {
}
