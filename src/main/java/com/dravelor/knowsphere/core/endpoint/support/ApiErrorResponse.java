/*
 * Error response record whose constructor turns null details into an empty map and copies any
 * other map.
 */
package com.dravelor.knowsphere.core.endpoint.support;

import java.util.Map;

public record ApiErrorResponse(
        String code,
        String message,
        String traceId,
        Map<String, Object> details,
        String error
) {

    public ApiErrorResponse {
        details = details == null ? Map.of() : Map.copyOf(details);
    }
}
