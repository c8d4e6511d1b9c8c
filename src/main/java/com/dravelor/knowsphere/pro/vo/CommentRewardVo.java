/*
 * Immutable record of one reward tied to a comment, linking comment, owner, snippet, amount, order
 * and status.
 */
package com.dravelor.knowsphere.pro.vo;

import java.math.BigDecimal;
import java.time.Instant;

public record CommentRewardVo(
        String name,
        String commentName,
        String commentOwner,
        String commentSnippet,
        BigDecimal amount,
        String orderName,
        String status,
        Instant createdAt
) {
}
