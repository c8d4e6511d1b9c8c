/*
 * Immutable value holding a captcha's lookup id, expected answer and rendered image.
 */
package com.dravelor.knowsphere.pro.comment.captcha;

public record Captcha(
        String id,
        String code,
        String imageBase64
) {
}
