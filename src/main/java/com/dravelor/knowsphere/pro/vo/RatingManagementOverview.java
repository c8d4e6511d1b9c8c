package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 付费评分管理总览
 *
 */
@Schema(name = "RatingManagementOverview")
public record RatingManagementOverview(long totalRatings,
                                       double averageRating,
                                       int paidContentCount,
                                       int approvedCount,
                                       int pendingCount,
                                       int rejectedCount,
                                       int featuredCount,
                                       int star1Count,
                                       int star2Count,
                                       int star3Count,
                                       int star4Count,
                                       int star5Count) {
}
