/*
 * Groups a column, its chapters and the user's progress in one response.
 */
package com.dravelor.knowsphere.pro.vo;

import java.util.List;

public record ColumnDetailVo(
    ColumnVo column,
    List<ChapterVo> chapters,
    UserProgressVo userProgress
) {}
