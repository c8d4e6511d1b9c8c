/*
 * Reads the filters of a content-rating list request from its query string and documents them for
 * the OpenAPI operation. It builds no list options itself, so callers read the typed getters and
 * decide how to apply them. The string getters trim and map blank to null, while the numeric, enum
 * and boolean getters parse on each call, so a malformed value raises an exception at the point a
 * caller reads it.
 */
package com.dravelor.knowsphere.pro.query;

import com.dravelor.knowsphere.pro.extension.ContentRating;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.QueryParamBuildUtil;
import run.halo.app.extension.router.SortableRequest;

/**
 * 内容评分查询。
 */
public class ContentRatingQuery extends SortableRequest {

    public ContentRatingQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(description = "内容类型")
    public String getContentType() {
        // Returned as sent, without trimming: a missing parameter gives null, but an empty one
        // gives an empty string.
        return queryParams.getFirst("contentType");
    }

    @Schema(description = "内容名称")
    public String getContentName() {
        var contentName = queryParams.getFirst("contentName");
        return StringUtils.isBlank(contentName) ? null : contentName.trim();
    }

    @Schema(description = "用户名")
    public String getUsername() {
        var username = queryParams.getFirst("username");
        return StringUtils.isBlank(username) ? null : username.trim();
    }

    @Schema(description = "评分值")
    public Integer getRating() {
        var rating = queryParams.getFirst("rating");
        // The value is parsed untrimmed, so "4" gives 4 while "4 " or "four" throws
        // NumberFormatException.
        return StringUtils.isBlank(rating) ? null : Integer.parseInt(rating);
    }

    @Schema(description = "评价审核状态")
    public ContentRating.ReviewStatus getReviewStatus() {
        var reviewStatus = queryParams.getFirst("reviewStatus");
        // Trimming and upper-casing let " pending " look up a constant named PENDING; a name with
        // no matching constant throws IllegalArgumentException.
        return StringUtils.isBlank(reviewStatus) ? null
            : ContentRating.ReviewStatus.valueOf(reviewStatus.trim().toUpperCase());
    }

    @Schema(description = "评价内容或用户名关键词")
    public String getKeyword() {
        var keyword = queryParams.getFirst("keyword");
        return StringUtils.isBlank(keyword) ? null : keyword.trim();
    }

    @Schema(description = "是否为优质评价")
    public Boolean getFeatured() {
        var featured = queryParams.getFirst("featured");
        // Boolean.parseBoolean returns true only for "true" in any letter case, so "yes" or "1"
        // reads as false rather than null.
        return StringUtils.isBlank(featured) ? null : Boolean.parseBoolean(featured);
    }

    public static void buildParameters(Builder builder) {
        IListRequest.buildParameters(builder);
        // rating and featured are documented with their numeric and boolean types and reviewStatus
        // with the enum type, so the generated docs show the typed inputs that the getters above
        // parse.
        builder.parameter(QueryParamBuildUtil.sortParameter())
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("contentType")
                .in(ParameterIn.QUERY).description("内容类型").implementation(String.class))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("contentName")
                .in(ParameterIn.QUERY).description("内容名称").implementation(String.class))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("username")
                .in(ParameterIn.QUERY).description("用户名").implementation(String.class))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("rating")
                .in(ParameterIn.QUERY).description("评分值").implementation(Integer.class))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("reviewStatus")
                .in(ParameterIn.QUERY).description("评价审核状态").implementation(ContentRating.ReviewStatus.class))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("keyword")
                .in(ParameterIn.QUERY).description("评价内容或用户名关键词").implementation(String.class))
            .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder().name("featured")
                .in(ParameterIn.QUERY).description("是否为优质评价").implementation(Boolean.class));
    }

}
