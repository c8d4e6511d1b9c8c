/*
 * Declares how the comment settings group is read and defines the value types it binds to. Each
 * settings class carries its own field defaults and ignores unknown keys, so a partial stored
 * group still binds with defaults for the rest. Null-guarded setters keep every sub-group and the
 * captcha type non-null. SecurityConfig turns its stored captcha values into a CaptchaConfig for
 * the generator, and raises length and range to at least 1.
 */
package com.dravelor.knowsphere.pro.comment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

import reactor.core.publisher.Mono;

/**
 * 评论配置获取器
 * 读取插件 Setting 中 "comment" 分组的配置；分组内每个子配置（basic、avatar、security、editor、toast、emoji）
 * 都有默认值，读取结果中的子配置不会为 null。
 */
public interface CommentSettingConfigGetter {

    /**
     * 获取完整评论配置，分组不存在时返回默认配置。
     */
    Mono<CommentConfig> getCommentConfig();

    /**
     * 获取评论基础配置。
     */
    Mono<BasicConfig> getBasicConfig();

    /**
     * 获取评论头像配置。
     */
    Mono<AvatarConfig> getAvatarConfig();

    /**
     * 获取评论安全（验证码）配置。
     */
    Mono<SecurityConfig> getSecurityConfig();

    /**
     * 获取评论编辑器配置。
     */
    Mono<EditorConfig> getEditorConfig();

    /**
     * "comment" 分组的完整配置
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    class CommentConfig {
        /**
         * The initializers cover a key that is absent from the stored group. The setters below
         * cover a key that is present with a null value. Either way the field holds a default
         * instance.
         */
        private BasicConfig basic = new BasicConfig();
        private AvatarConfig avatar = new AvatarConfig();
        private SecurityConfig security = new SecurityConfig();
        private EditorConfig editor = new EditorConfig();
        private ToastConfig toast = new ToastConfig();
        private EmojiConfig emoji = new EmojiConfig();

        // A group stored as null falls back to its defaults, so readers never see a null group.

        public void setBasic(BasicConfig basic) {
            this.basic = basic != null ? basic : new BasicConfig();
        }

        public void setAvatar(AvatarConfig avatar) {
            this.avatar = avatar != null ? avatar : new AvatarConfig();
        }

        public void setSecurity(SecurityConfig security) {
            this.security = security != null ? security : new SecurityConfig();
        }

        public void setEditor(EditorConfig editor) {
            this.editor = editor != null ? editor : new EditorConfig();
        }

        public void setToast(ToastConfig toast) {
            this.toast = toast != null ? toast : new ToastConfig();
        }

        public void setEmoji(EmojiConfig emoji) {
            this.emoji = emoji != null ? emoji : new EmojiConfig();
        }
    }

    /**
     * 基础配置：评论与回复的分页加载方式
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    class BasicConfig {
        /**
         * 评论分页条数
         */
        private int size = 20;
        /**
         * 回复分页条数
         */
        private int replySize = 10;
        /**
         * 加载评论时是否同时加载回复
         */
        private boolean withReplies = false;
        /**
         * 同时加载回复的条数
         */
        private int withReplySize = 5;
    }

    /**
     * 头像配置
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AvatarConfig {
        /**
         * 是否启用第三方头像服务
         */
        private boolean enable = false;
        /**
         * 头像服务：gravatar / cravatar / custom
         */
        private String provider = "gravatar";
        /**
         * 头像服务镜像地址（provider 为 custom 时使用）
         */
        private String providerMirror = "";
        /**
         * 使用策略：anonymousUser（仅匿名用户）/ noAvatarUser（无头像用户）/ allUser（所有用户）
         */
        private String policy = "anonymousUser";
    }

    /**
     * 安全配置：匿名评论验证码
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    class SecurityConfig {
        /**
         * 匿名评论是否需要验证码
         */
        private boolean anonymousCommentCaptcha = false;
        /**
         * 验证码类型
         */
        private CaptchaType captchaType = CaptchaType.ALPHANUMERIC;
        /**
         * 校验时是否忽略大小写
         */
        private boolean ignoreCase = true;
        /**
         * 字母数字验证码长度
         */
        private int captchaLength = 4;
        /**
         * 算术验证码运算数范围（1 到该值）
         */
        private int arithmeticRange = 10;

        public void setCaptchaType(CaptchaType captchaType) {
            this.captchaType = captchaType != null ? captchaType : CaptchaType.ALPHANUMERIC;
        }

        /**
         * 转为验证码生成参数。
         */
        public CaptchaConfig toCaptchaConfig() {
            // A new CaptchaConfig is built on every call, so changing the result leaves this
            // settings object untouched.
            CaptchaConfig config = new CaptchaConfig();
            config.setType(captchaType);
            // Values below 1 are raised to 1: a length of 0 would issue an empty code that no
            // answer can fill in, and a range below 1 cannot produce operands.
            config.setCaptchaLength(Math.max(1, captchaLength));
            // Example: a stored captchaLength of 0 and an arithmeticRange of -5 become 1 and 1,
            // while a length of 6 passes through unchanged. No upper bound is applied to either
            // value.
            config.setArithmeticRange(Math.max(1, arithmeticRange));
            return config;
        }
    }

    /**
     * 编辑器配置
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    class EditorConfig {
        /**
         * 输入框占位文字，为空时使用组件默认文案
         */
        private String placeholder = "";
        /**
         * 评论内容最大字数，0 表示不限制
         */
        private int maxLength = 0;
    }

    /**
     * 提示消息配置
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ToastConfig {
        /**
         * 提示位置：top / top-center / bottom 等，由评论组件解释
         */
        private String position = "top-center";
        /**
         * 提示显示时长（毫秒）
         */
        private int duration = 3000;
    }

    /**
     * 表情配置
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    class EmojiConfig {
        /**
         * 是否在编辑器中启用表情选择
         */
        private boolean enable = true;
    }

    /**
     * 验证码生成参数
     */
    @Data
    class CaptchaConfig {
        /**
         * These defaults match SecurityConfig's, so a CaptchaConfig built directly, without
         * toCaptchaConfig, still has type ALPHANUMERIC, length 4 and range 10.
         */
        private CaptchaType type = CaptchaType.ALPHANUMERIC;
        private int captchaLength = 4;
        private int arithmeticRange = 10;

        /**
         * This applies the same null fallback as SecurityConfig.setCaptchaType, so the captcha
         * generator never receives a null type even when this object is filled some other way.
         */
        public void setType(CaptchaType type) {
            this.type = type != null ? type : CaptchaType.ALPHANUMERIC;
        }
    }
}
