/*
 * Builds a display view of a UserAccess grant, adding the target's title and link by type and the
 * linked order's number and completion time. Each known type fetches its own extension. A missing
 * target gets a fixed placeholder title and an empty link, and an unknown type uses its name as
 * the title. Title, link and order are zipped, so the view is emitted once all three complete.
 */
package com.dravelor.knowsphere.core.service.internal.access;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.extension.UserAccess;
import com.dravelor.knowsphere.core.service.ThemeRouteRuleService;
import com.dravelor.knowsphere.core.vo.UserAccessVo;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.Question;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Tag;
import run.halo.app.extension.ReactiveExtensionClient;

@Component
@RequiredArgsConstructor
public class UserAccessViewAssembler {
    private final ReactiveExtensionClient client;
    private final ThemeRouteRuleService themeRouteRuleService;

    /**
     * Post, single page, category and tag targets are fetched twice, once for the title and once
     * for the permalink. A column's link is built from its name whether or not the column exists,
     * and questions get no link.
     */
    public Mono<UserAccessVo> assemble(UserAccess access) {
        String targetType = access.getSpec().getTargetType();
        String targetName = access.getSpec().getTargetName();
        Mono<String> titleMono;
        Mono<String> permalinkMono;
        if ("post".equals(targetType)) {
            titleMono = client.fetch(Post.class, targetName)
                    .map(post -> post.getSpec().getTitle())
                    .defaultIfEmpty("已删除的文章");
            // mapNotNull drops a null permalink, so the empty-string default applies.
            permalinkMono = client.fetch(Post.class, targetName)
                    .mapNotNull(post -> post.getStatusOrDefault().getPermalink())
                    .defaultIfEmpty("");
        } else if ("singlePage".equals(targetType)) {
            titleMono = client.fetch(SinglePage.class, targetName)
                    .map(page -> page.getSpec().getTitle())
                    .defaultIfEmpty("已删除的页面");
            permalinkMono = client.fetch(SinglePage.class, targetName)
                    .mapNotNull(page -> page.getStatusOrDefault().getPermalink())
                    .defaultIfEmpty("");
        } else if ("column".equals(targetType)) {
            titleMono = client.fetch(Column.class, targetName)
                    .map(column -> column.getSpec().getDisplayName())
                    .defaultIfEmpty("已删除的专栏");
            permalinkMono = Mono.just(themeRouteRuleService.buildColumnPath(targetName));
        } else if ("category".equals(targetType)) {
            titleMono = client.fetch(Category.class, targetName)
                    .map(category -> category.getSpec().getDisplayName())
                    .defaultIfEmpty("已删除的分类");
            permalinkMono = client.fetch(Category.class, targetName)
                    .mapNotNull(category -> category.getStatusOrDefault().getPermalink())
                    .defaultIfEmpty("");
        } else if ("tag".equals(targetType)) {
            titleMono = client.fetch(Tag.class, targetName)
                    .map(tag -> tag.getSpec().getDisplayName())
                    .defaultIfEmpty("已删除的标签");
            permalinkMono = client.fetch(Tag.class, targetName)
                    .mapNotNull(tag -> tag.getStatusOrDefault().getPermalink())
                    .defaultIfEmpty("");
        } else if ("question".equals(targetType)) {
            titleMono = client.fetch(Question.class, targetName)
                    .map(question -> question.getSpec().getTitle())
                    .defaultIfEmpty("已删除的问答");
            permalinkMono = Mono.just("");
        } else {
            titleMono = Mono.just(targetName);
            permalinkMono = Mono.just("");
        }

        // With no order name, or a missing order, a bare new Order takes its place, and its number
        // and completion time are read only when spec or status is non-null.
        Mono<Order> orderMono = Mono.empty();
        if (access.getSpec().getOrderName() != null && !access.getSpec().getOrderName().isBlank()) {
            orderMono = client.fetch(Order.class, access.getSpec().getOrderName());
        }

        // Every source has a default because Mono.zip completes empty when any source is empty,
        // which would drop the whole view. purchasedAt repeats effectiveAt, and expired is simply
        // the negation of isValid.
        return Mono.zip(titleMono, permalinkMono, orderMono.defaultIfEmpty(new Order()))
                .map(tuple -> UserAccessVo.builder()
                        .name(access.getMetadata().getName())
                        .username(access.getSpec().getUsername())
                        .productType(targetType)
                        .productName(targetName)
                        .productTitle(tuple.getT1())
                        .permalink(tuple.getT2())
                        .acquireType(access.getSpec().getAcquireType())
                        .orderNo(tuple.getT3().getSpec() != null ? tuple.getT3().getSpec().getOrderNo() : null)
                        .orderCompletedAt(tuple.getT3().getStatus() != null ? tuple.getT3().getStatus().getCompletedAt() : null)
                        .effectiveAt(access.getSpec().getEffectiveAt())
                        .purchasedAt(access.getSpec().getEffectiveAt())
                        .expireAt(access.getSpec().getExpireAt())
                        .expired(!access.isValid())
                        .build());
    }
}
