/*
 * Flattens a paid question-and-answer resource into one response object for display. The static
 * factory `from` copies the resource name, then the question fields from its spec and the progress
 * and revenue fields from its status. It copies the answer text only when asked to. `from` never
 * fills `hasAccess` or `authors`, so callers set those afterwards.
 */
package com.dravelor.knowsphere.pro.vo;

import com.dravelor.knowsphere.pro.extension.Question;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 付费问答详情 VO
 *
 */
@Getter
@Setter
@Schema(description = "付费问答详情")
public class QuestionVo {

    @Schema(description = "资源名称")
    private String name;

    @Schema(description = "问题标题")
    private String title;

    @Schema(description = "问题内容")
    private String content;

    /**
     * Stays null unless `from` is called with `includeAnswer` true, so a caller can return the
     * question without exposing the paid answer.
     */
    @Schema(description = "回答内容")
    private String answer;

    @Schema(description = "提问价格")
    private BigDecimal price;

    @Schema(description = "围观价格")
    private BigDecimal watchPrice;

    @Schema(description = "是否允许围观")
    private Boolean allowWatch;

    @Schema(description = "提问者用户名")
    private String asker;

    @Schema(description = "回答者用户名")
    private String answerer;

    @Schema(description = "提问时间")
    private Instant askedAt;

    @Schema(description = "支付时间")
    private Instant paidAt;

    @Schema(description = "回答时间")
    private Instant answeredAt;

    @Schema(description = "采纳时间")
    private Instant acceptedAt;

    @Schema(description = "状态")
    private String phase;

    @Schema(description = "围观次数")
    private Integer watchCount;

    @Schema(description = "总收入")
    private BigDecimal totalRevenue;

    @Schema(description = "平台收入")
    private BigDecimal platformRevenue;

    @Schema(description = "回答者收入")
    private BigDecimal answererRevenue;

    /**
     * `from` leaves this and `authors` null, so whoever builds the response must set both after
     * conversion.
     */
    @Schema(description = "当前用户是否有访问权限")
    private Boolean hasAccess;

    @Schema(description = "作者展示列表")
    private List<AuthorDisplayVo> authors;

    /**
     * 从资源对象转换
     *
     * @param question    问答资源
     * @param includeAnswer 是否包含回答内容
     * @return VO
     */
    public static QuestionVo from(Question question, boolean includeAnswer) {
        QuestionVo vo = new QuestionVo();
        // The question and its metadata must be non-null, or this line throws NullPointerException
        // before any other field is copied.
        vo.setName(question.getMetadata().getName());

        Question.QuestionSpec spec = question.getSpec();
        Question.QuestionStatus status = question.getStatus();

        // With no spec, title, content, prices, watch flag, both usernames, asked time and answer
        // all stay null, even when `includeAnswer` is true.
        if (spec != null) {
            vo.setTitle(spec.getTitle());
            vo.setContent(spec.getContent());
            vo.setPrice(spec.getPrice());
            vo.setWatchPrice(spec.getWatchPrice());
            vo.setAllowWatch(spec.getAllowWatch());
            vo.setAsker(spec.getAsker());
            vo.setAnswerer(spec.getAnswerer());
            vo.setAskedAt(spec.getAskedAt());

            if (includeAnswer) {
                vo.setAnswer(spec.getAnswer());
            }
        }

        // With no status, the phase, the three timestamps, the watch count and the three revenue
        // figures stay null rather than zero.
        if (status != null) {
            vo.setPhase(status.getPhase());
            vo.setPaidAt(status.getPaidAt());
            vo.setAnsweredAt(status.getAnsweredAt());
            vo.setAcceptedAt(status.getAcceptedAt());
            vo.setWatchCount(status.getWatchCount());
            vo.setTotalRevenue(status.getTotalRevenue());
            vo.setPlatformRevenue(status.getPlatformRevenue());
            vo.setAnswererRevenue(status.getAnswererRevenue());
        }

        return vo;
    }
}
