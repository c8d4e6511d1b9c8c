/*
 * Describes one open API endpoint for generated documentation: its identifier, name, HTTP method,
 * full path, the scope a caller needs, how to authenticate, and a JSON response example held as
 * text. Request parameters and response fields are lists of the two nested records, so one
 * endpoint value carries its whole table of inputs and outputs. Values are plain strings, booleans
 * and lists; the Schema annotations shape only the published OpenAPI description.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Every component is marked required in the schema, but the record constructor performs no checks,
 * so null values and empty lists pass through unchanged.
 */
@Schema(name = "ApiAccessEndpointDocVo", description = "开放 API 端点文档")
public record ApiAccessEndpointDocVo(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "端点标识")
        String id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "端点名称")
        String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "端点说明")
        String description,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "HTTP 请求方法")
        String method,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "完整请求路径")
        String path,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "所需授权范围")
        String requiredScope,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "鉴权说明")
        String authentication,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "请求参数")
        List<ApiAccessRequestParameterVo> requestParameters,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "响应字段")
        List<ApiAccessResponseFieldVo> responseFields,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "响应 JSON 示例")
        String responseExample
) {

    /**
     * One input of an endpoint, where location says where the parameter is sent; defaultValue is
     * the only component the schema leaves optional, so it may be absent.
     */
    @Schema(name = "ApiAccessRequestParameterVo", description = "开放 API 请求参数")
    public record ApiAccessRequestParameterVo(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "参数名称")
            String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "参数位置")
            String location,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "参数类型")
            String type,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "是否必填")
            boolean required,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "参数说明")
            String description,
            @Schema(description = "默认值")
            String defaultValue
    ) {
    }

    /**
     * One output field; name holds the field's path within the response, per its schema
     * description, rather than only a bare key.
     */
    @Schema(name = "ApiAccessResponseFieldVo", description = "开放 API 响应字段")
    public record ApiAccessResponseFieldVo(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "字段路径")
            String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "字段类型")
            String type,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "字段说明")
            String description
    ) {
    }
}
