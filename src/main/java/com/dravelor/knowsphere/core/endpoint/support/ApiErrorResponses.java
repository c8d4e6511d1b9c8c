/*
 * Static factory that builds ApiErrorResponse bodies from a message, a throwable, an HTTP status
 * or an explicit code. Every overload funnels into create. create fills a blank code or message
 * with the defaults and attaches a trace id, read from the SLF4J MDC or freshly generated.
 */
package com.dravelor.knowsphere.core.endpoint.support;

import java.util.Map;
import java.util.UUID;

import org.slf4j.MDC;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

public final class ApiErrorResponses {

    private static final String DEFAULT_CODE = "REQUEST_FAILED";

    private static final String DEFAULT_MESSAGE = "请求失败";

    private ApiErrorResponses() {
    }

    public static ApiErrorResponse errorBody(String message) {
        return create(DEFAULT_CODE, message, Map.of());
    }

    public static ApiErrorResponse errorBody(Throwable error) {
        // For ResponseStatusException the reason is preferred over getMessage, and its status
        // becomes the code. Any other throwable, or null, keeps the default code and uses its own
        // message.
        if (error instanceof ResponseStatusException statusException) {
            String message = StringUtils.hasText(statusException.getReason())
                    ? statusException.getReason()
                    : statusException.getMessage();
            return errorBody(statusException.getStatusCode(), message);
        }
        return errorBody(error == null ? null : error.getMessage());
    }

    public static ApiErrorResponse errorBody(HttpStatusCode status, Throwable error) {
        return errorBody(status, error == null ? null : error.getMessage());
    }

    public static ApiErrorResponse errorBody(HttpStatusCode status, String message) {
        return create(statusCode(status), message, Map.of());
    }

    public static ApiErrorResponse errorBody(String code, String message, Map<String, Object> details) {
        return create(code, message, details);
    }

    private static ApiErrorResponse create(String code, String message, Map<String, Object> details) {
        // Null or blank inputs fall back to the defaults, so callers may pass the null message of
        // a throwable.
        String normalizedCode = StringUtils.hasText(code) ? code : DEFAULT_CODE;
        String normalizedMessage = StringUtils.hasText(message) ? message : DEFAULT_MESSAGE;
        // The normalized message fills both the message and error fields.
        return new ApiErrorResponse(
                normalizedCode,
                normalizedMessage,
                currentTraceId(),
                details,
                normalizedMessage
        );
    }

    private static String statusCode(HttpStatusCode status) {
        if (status == null) {
            return DEFAULT_CODE;
        }
        // Known statuses map to their enum name: for example 400 gives BAD_REQUEST. A value
        // outside the enum, such as 599, gives HTTP_599.
        HttpStatus knownStatus = HttpStatus.resolve(status.value());
        return knownStatus == null ? "HTTP_" + status.value() : knownStatus.name();
    }

    private static String currentTraceId() {
        // The traceId key is tried first, then trace_id. If neither holds text, a random UUID is
        // used so every body still carries an id.
        String traceId = MDC.get("traceId");
        if (!StringUtils.hasText(traceId)) {
            traceId = MDC.get("trace_id");
        }
        return StringUtils.hasText(traceId) ? traceId : UUID.randomUUID().toString();
    }
}
