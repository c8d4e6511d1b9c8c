/*
 * Unchecked exception raised when content under a category would fall into more than one paid
 * content boundary. It carries the category name, used in the message, together with the
 * conflicting boundary entries, so that handlers can report each of them.
 */
package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.vo.PaidContentBoundaryConflict;

import java.util.List;

public class PaidContentBoundaryConflictException extends RuntimeException {

    private final String categoryName;

    private final List<PaidContentBoundaryConflict> conflicts;

    public PaidContentBoundaryConflictException(String categoryName, List<PaidContentBoundaryConflict> conflicts) {
        super("分类 " + categoryName + " 下存在内容进入多个付费内容边界");
        this.categoryName = categoryName;
        this.conflicts = conflicts;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<PaidContentBoundaryConflict> getConflicts() {
        return conflicts;
    }
}
