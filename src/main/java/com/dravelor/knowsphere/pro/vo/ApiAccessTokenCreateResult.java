/*
 * Pairs the stored key's view with its plaintext token, which the schema says is returned only
 * once.
 */
package com.dravelor.knowsphere.pro.vo;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "ApiAccessTokenCreateResult", description = "API 访问密钥创建结果")
public record ApiAccessTokenCreateResult(
        @Schema(description = "密钥信息")
        ApiAccessTokenVo token,
        @Schema(description = "明文 Token，仅返回一次")
        String plainToken
) {
}
