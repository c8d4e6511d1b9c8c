package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * 任务列表响应
 *
 * @param tasks 任务列表
 * @param total 总数
 */
@Schema(description = "任务列表响应")
public record TaskListVo(
        @Schema(description = "任务列表")
        List<TaskVo> tasks,
        @Schema(description = "总数")
        Integer total) {
}
