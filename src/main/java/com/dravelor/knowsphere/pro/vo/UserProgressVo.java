package com.dravelor.knowsphere.pro.vo;

import java.time.Instant;
import java.util.List;

/**
 * 用户阅读进度 VO
 *
 * @param columnName       专栏名称
 * @param lastReadPostName 最后阅读的文章名称
 * @param lastReadPostTitle 最后阅读的文章标题
 * @param lastReadAt       最后阅读时间
 * @param completedCount   已完成文章数
 * @param totalCount       总章节数
 * @param progressPercent  进度百分比
 * @param readPostNames    已阅读的文章名称列表
 */
public record UserProgressVo(
    String columnName,
    String lastReadPostName,
    String lastReadPostTitle,
    Instant lastReadAt,
    Integer completedCount,
    Integer totalCount,
    Integer progressPercent,
    List<String> readPostNames
) {
}
