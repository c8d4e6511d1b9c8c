package com.dravelor.knowsphere.pro.comment;

/**
 * 评论验证码类型
 */
public enum CaptchaType {

    /**
     * 字母数字验证码：图片显示随机字符，答案即图片中的字符
     */
    ALPHANUMERIC,

    /**
     * 算术验证码：图片显示加减算式，答案为计算结果
     */
    ARITHMETIC
}
