/*
 * Runs paid rewards on comments. Admins set the allowed reward amounts (tiers) and a commission
 * percentage through FeatureConfigService. A user creates a pending order for one tier against
 * another user's comment. When the order is paid, a completed reward record is stored and that
 * comment's total count and amount are rebuilt. Orders, comments, rewards and per-comment
 * statistics all go through the reactive extension client, and the query methods load records,
 * filter or sort them in memory, then page them with one shared helper.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.core.extension.FeatureSettings;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.core.service.FeatureConfigService;
import com.dravelor.knowsphere.pro.extension.CommentReward;
import com.dravelor.knowsphere.pro.extension.RewardStatistics;
import com.dravelor.knowsphere.pro.service.CommentRewardService;
import com.dravelor.knowsphere.pro.vo.CommentRewardVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Comment;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 评论打赏服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CommentRewardServiceImpl implements CommentRewardService {

    /**
     * Holds every stored record this service reads or writes: comments, orders, rewards and
     * per-comment statistics.
     */
    private final ReactiveExtensionClient client;
    /**
     * Source of the reward tiers and commission rate; the service does not cache them, so each
     * call reads them again.
     */
    private final FeatureConfigService featureConfigService;

    /**
     * Gives 14 digits, from the year down to the second, used in the middle of every order number.
     */
    private static final DateTimeFormatter ORDER_NO_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    // ==================== 配置管理 ====================

    @Override
    public Mono<RewardConfig> getConfig() {
        // Copies the stored feature config into the service's own record; if nothing is stored,
        // the empty Mono passes through unchanged.
        return featureConfigService.getCommentRewardConfig()
            .map(config -> new RewardConfig(config.getAmountTiers(), config.getCommissionRate()));
    }

    /**
     * Validates before writing anything, so a bad tier or rate leaves the stored config untouched.
     * A null tier list is stored as an empty list and a null rate as zero, and the method returns
     * the config read back after the write.
     */
    @Override
    public Mono<RewardConfig> updateConfig(RewardConfig config) {
        // 校验档位金额
        if (config.amountTiers() != null) {
            for (BigDecimal amount : config.amountTiers()) {
                // Scale counts the digits after the point: 5.00 and 9.9 pass, 5.125 fails, and 0
                // or any negative amount fails.
                if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0
                    || amount.scale() > 2) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "打赏金额必须为正数且最多两位小数"));
                }
            }
        }

        // 校验佣金比例
        if (config.commissionRate() != null) {
            // The rate is a percentage with both ends allowed, so 0 and 100 pass and 100.01 fails.
            if (config.commissionRate().compareTo(BigDecimal.ZERO) < 0
                || config.commissionRate().compareTo(BigDecimal.valueOf(100)) > 0) {
                return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "佣金比例必须在 0-100 之间"));
            }
        }

        // Replaces nulls here so later readers can expect a list and a rate; onOrderPaid still
        // guards the rate against null.
        FeatureSettings.CommentRewardConfig featureConfig = FeatureSettings.CommentRewardConfig
            .builder()
            .amountTiers(config.amountTiers() != null ? config.amountTiers() : new ArrayList<>())
            .commissionRate(
                config.commissionRate() != null ? config.commissionRate() : BigDecimal.ZERO)
            .build();

        // Re-reads after the write so the caller gets the values as actually persisted.
        return featureConfigService.updateCommentRewardConfig(featureConfig)
            .then(getConfig());
    }

    // ==================== 订单管理 ====================

    @Override
    public Mono<Order> createRewardOrder(String username, String commentName, BigDecimal amount) {
        // 1. 先获取配置的档位金额
        return getConfig()
            .flatMap(config -> {
                // Reward orders are refused until at least one tier is configured.
                if (config.amountTiers() == null || config.amountTiers().isEmpty()) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "请先配置打赏金额档位"));
                }

                // 2. 校验金额是否在档位内
                boolean validAmount = config.amountTiers().stream()
                    .anyMatch(tier -> tier.compareTo(amount) == 0);
                // Tiers are matched with compareTo, not equals, so a request for 10 matches a tier
                // of 10.00 even though the scales differ.
                if (!validAmount) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "请选择有效的打赏金额"));
                }

                // 3. 获取评论信息
                return client.fetch(Comment.class, commentName)
                    .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "评论不存在")))
                    .flatMap(comment -> {
                        // 4. 校验不是自己的评论
                        String commentOwner = getCommentOwner(comment);
                        // The owner is null unless the comment is owned by a User, and
                        // username.equals(null) is false, so such comments can be rewarded by
                        // anyone; username itself must be non-null here.
                        if (username.equals(commentOwner)) {
                            return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                                "不能打赏自己的评论"));
                        }

                        // 5. 构建订单标题（取评论内容前 20 字）
                        String content = getCommentContent(comment);
                        // Keeps the first 20 UTF-16 characters: a 30-character comment becomes a
                        // 20-character title, and a shorter one is kept whole.
                        String title =
                            content != null && content.length() > 20 ? content.substring(0, 20) :
                                content;
                        // Content is null only when the comment has no spec or neither content nor
                        // raw is set; a fixed title is used in that case.
                        if (title == null) {
                            title = "评论打赏";
                        }

                        // 6. 创建订单
                        return createOrder(username, commentName, title, amount);
                    });
            });
    }

    /**
     * Builds a pending order whose paid amount equals the list amount with no discount. Only
     * generateName is set, so the server assigns the final name with the "order-" prefix, and that
     * name later links the reward back to this order.
     */
    private Mono<Order> createOrder(String username, String commentName, String title,
                                    BigDecimal amount) {
        Order order = new Order();
        order.setMetadata(new Metadata());
        order.getMetadata().setGenerateName("order-");

        Order.OrderSpec spec = new Order.OrderSpec();
        spec.setOrderNo(generateOrderNo());
        spec.setUsername(username);
        // onOrderPaid reads productId back as the comment name, so the product type and id
        // together identify the rewarded comment.
        spec.setProductType("comment-reward");
        spec.setProductId(commentName);
        spec.setProductTitle(title);
        spec.setAmount(amount);
        spec.setPaidAmount(amount);
        spec.setDiscountAmount(BigDecimal.ZERO);
        // 订单 30 分钟内支付
        spec.setExpiredAt(Instant.now().plusSeconds(1800));
        order.setSpec(spec);

        Order.OrderStatus status = new Order.OrderStatus();
        // Orders start in the pending phase; this service does not change the phase itself.
        status.setPhase("pending");
        order.setStatus(status);

        return client.create(order);
    }

    /**
     * Builds "KS" plus the 14-digit timestamp plus a four-digit number, 20 characters in all.
     */
    private String generateOrderNo() {
        String timestamp =
            LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(ORDER_NO_FORMATTER);
        // The upper bound of nextInt is exclusive, so the suffix runs from 1000 to 9998.
        int random = ThreadLocalRandom.current().nextInt(1000, 9999);
        return "KS" + timestamp + random;
    }

    /**
     * Turns a paid order into a completed reward, then rebuilds the comment's statistics. If the
     * comment no longer exists, the fetch is empty and the whole chain completes without storing a
     * reward or touching statistics.
     */
    @Override
    public Mono<Void> onOrderPaid(Order order) {
        String commentName = order.getSpec().getProductId();
        // Prefers the paid amount and falls back to the list amount; createOrder sets both to the
        // same value.
        BigDecimal amount = order.getSpec().getPaidAmount() != null ?
            order.getSpec().getPaidAmount() : order.getSpec().getAmount();
        String senderUsername = order.getSpec().getUsername();
        // The server-assigned order name is the key used both to find an existing reward and to
        // derive the reward's name.
        String orderName = order.getMetadata().getName();

        // 1. 获取评论发布者
        return client.fetch(Comment.class, commentName)
            .flatMap(comment -> {
                // May be null for comments not owned by a User; the reward then stores a null
                // owner.
                String commentOwner = getCommentOwner(comment);

                // 2. 计算佣金
                return getConfig()
                    .flatMap(config -> {
                        BigDecimal commissionRate = config.commissionRate() != null
                            ? config.commissionRate() : BigDecimal.ZERO;
                        // Rate 5 on 10.00 gives 0.50 commission and 9.50 net; rate 3.3 on 9.99
                        // gives 0.32967, rounded half-up to 0.33, so net is 9.66.
                        BigDecimal commissionAmount =
                            amount.multiply(commissionRate)
                                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                        BigDecimal netAmount = amount.subtract(commissionAmount);

                        // An existing reward for the order is reused. Otherwise one is created
                        // inside defer, so it is built only when needed. If creation hits a
                        // duplicate key, the lookup runs again, and only when that still finds
                        // nothing does the original error surface.
                        return findRewardByOrder(orderName)
                            .switchIfEmpty(Mono.defer(() -> client.create(
                                    buildOrderReward(orderName, senderUsername, commentName,
                                        commentOwner, amount, commissionAmount, netAmount))
                                .onErrorResume(DuplicateKeyException.class,
                                    error -> findRewardByOrder(orderName)
                                        .switchIfEmpty(Mono.error(error)))))
                            // 3. 重算统计
                            .then(recalculateStatistics(commentName)
                                .onErrorResume(e -> {
                                        // A statistics failure is logged and swallowed so the paid
                                        // order still counts as handled; calling
                                        // recalculateStatistics again rebuilds the totals from the
                                        // reward records.
                                        log.warn("统计重算失败: commentName={}", commentName, e);
                                        return Mono.empty();
                                    }
                                ));
                    });
            });
    }

    /**
     * Returns the first reward whose spec.orderName matches, or empty when none does.
     */
    private reactor.core.publisher.Mono<CommentReward> findRewardByOrder(String orderName) {
        var options = run.halo.app.extension.ListOptions.builder()
            .fieldQuery(Queries.equal("spec.orderName", orderName))
            .build();
        return client.listAll(CommentReward.class, options, Sort.unsorted()).next();
    }

    private CommentReward buildOrderReward(String orderName,
                                           String senderUsername,
                                           String commentName,
                                           String commentOwner,
                                           BigDecimal amount,
                                           BigDecimal commissionAmount,
                                           BigDecimal netAmount) {
        CommentReward reward = new CommentReward();
        reward.setMetadata(new Metadata());
        // nameUUIDFromBytes is deterministic for the same bytes, so one order name always maps to
        // one reward name, and a second create for that order collides instead of adding a record.
        reward.getMetadata().setName(
            "comment-reward-" + UUID.nameUUIDFromBytes(
                orderName.getBytes(StandardCharsets.UTF_8)));

        CommentReward.CommentRewardSpec rewardSpec = new CommentReward.CommentRewardSpec();
        rewardSpec.setSenderUsername(senderUsername);
        rewardSpec.setCommentName(commentName);
        rewardSpec.setCommentOwner(commentOwner);
        rewardSpec.setAmount(amount);
        rewardSpec.setCommissionAmount(commissionAmount);
        rewardSpec.setNetAmount(netAmount);
        rewardSpec.setOrderName(orderName);
        // Rewards are written as completed at once; the statistics and overview queries count only
        // completed rewards.
        rewardSpec.setStatus("completed");
        rewardSpec.setCreatedAt(Instant.now());
        reward.setSpec(rewardSpec);

        return reward;
    }

    /**
     * Rebuilds totals from scratch from the stored completed rewards, so calling it twice gives
     * the same result. No rewards gives count 0 and amount zero, and a statistics record is still
     * written.
     */
    @Override
    public Mono<Void> recalculateStatistics(String commentName) {
        // 重算指定评论的已完成打赏聚合，不校验评论是否存在。
        // 获取该评论的所有已完成打赏
        return client.listAll(
                CommentReward.class,
                ListOptions.builder()
                    .fieldQuery(Queries.and(
                        Queries.equal("spec.commentName", commentName),
                        Queries.equal("spec.status", "completed")
                    ))
                    .build(),
                Sort.unsorted()
            )
            .collectList()
            .flatMap(rewards -> {
                // 计算统计
                String statsName = "reward-stats-" + commentName;
                int totalCount = rewards.size();
                // Rewards of 5.00 and 10.00 give a count of 2 and a total of 15.00.
                BigDecimal totalAmount = rewards.stream()
                    .map(r -> r.getSpec().getAmount())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

                // 更新或创建统计
                return client.fetch(RewardStatistics.class, statsName)
                    .flatMap(existing -> {
                        // Only the totals and timestamp are overwritten; the rest of the existing
                        // record, including its metadata, is sent back with the update.
                        existing.getSpec().setTotalCount(totalCount);
                        existing.getSpec().setTotalAmount(totalAmount);
                        existing.getSpec().setLastUpdatedAt(Instant.now());
                        return client.update(existing);
                    })
                    .switchIfEmpty(Mono.defer(() -> {
                        RewardStatistics stats = new RewardStatistics();
                        stats.setMetadata(new Metadata());
                        stats.getMetadata().setName(statsName);

                        RewardStatistics.RewardStatisticsSpec spec =
                            new RewardStatistics.RewardStatisticsSpec();
                        spec.setCommentName(commentName);
                        spec.setTotalCount(totalCount);
                        spec.setTotalAmount(totalAmount);
                        spec.setLastUpdatedAt(Instant.now());
                        stats.setSpec(spec);

                        return client.create(stats);
                    }))
                    .then();
            });
    }

    // ==================== 查询接口 ====================

    @Override
    public Mono<ListResult<CommentReward>> listRewards(RewardQuery query) {
        // Loads every reward and filters in memory, newest first. A blank text criterion or a null
        // time bound is skipped, and rewards without a creation time pass both time checks.
        return client.listAll(CommentReward.class, new ListOptions(),
                Sort.by(Sort.Order.desc("metadata.creationTimestamp")))
            .filter(r -> {
                CommentReward.CommentRewardSpec spec = r.getSpec();
                if (StringUtils.hasText(query.senderUsername()) &&
                    !query.senderUsername().equals(spec.getSenderUsername())) {
                    return false;
                }
                if (StringUtils.hasText(query.commentOwner()) &&
                    !query.commentOwner().equals(spec.getCommentOwner())) {
                    return false;
                }
                if (StringUtils.hasText(query.commentName()) &&
                    !query.commentName().equals(spec.getCommentName())) {
                    return false;
                }
                if (query.startTime() != null && spec.getCreatedAt() != null &&
                    spec.getCreatedAt().isBefore(query.startTime())) {
                    return false;
                }
                // The end bound is inclusive: a reward created exactly at endTime is kept.
                return query.endTime() == null || spec.getCreatedAt() == null ||
                        !spec.getCreatedAt().isAfter(query.endTime());
            })
            .collectList()
            .map(list -> paginate(list, query.page(), query.size()));
    }

    /**
     * Filters by sender in the query, by comment name in memory, and attaches up to the first 50
     * characters of each comment. When the comment cannot be fetched, the snippet is null.
     */
    @Override
    public Mono<ListResult<CommentRewardVo>> listMyRewards(String username, String commentName, int page, int size) {
        return client.listAll(CommentReward.class,
                ListOptions.builder()
                    .fieldQuery(Queries.equal("spec.senderUsername", username))
                    .build(),
                Sort.by(Sort.Order.desc("metadata.creationTimestamp")))
            .filter(r -> {
                if (StringUtils.hasText(commentName) &&
                    !commentName.equals(r.getSpec().getCommentName())) {
                    return false;
                }
                return true;
            })
            .flatMap(reward -> {
                // flatMap runs these fetches concurrently and may emit out of order, which is why
                // the collected list is sorted again before paging.
                String cn = reward.getSpec().getCommentName();
                return client.fetch(Comment.class, cn)
                    .map(comment -> {
                        String content = getCommentContent(comment);
                        String snippet = content != null && content.length() > 50
                            ? content.substring(0, 50) : content;
                        return toVo(reward, snippet);
                    })
                    .defaultIfEmpty(toVo(reward, null));
            })
            .collectList()
            .map(list -> {
                // 按创建时间降序排序，创建时间为空的排在最后
                list.sort(Comparator.comparing(CommentRewardVo::createdAt,
                    Comparator.nullsLast(Comparator.reverseOrder())));
                return paginate(list, page, size);
            });
    }

    @Override
    public Mono<StatsOverview> getStatsOverview() {
        // Sums over completed rewards only; with none, the count is 0 and all three sums are zero.
        return client.listAll(CommentReward.class,
                ListOptions.builder()
                    .fieldQuery(Queries.equal("spec.status", "completed"))
                    .build(),
                Sort.unsorted())
            .collectList()
            .map(rewards -> {
                long totalCount = rewards.size();
                BigDecimal totalAmount = rewards.stream()
                    .map(r -> r.getSpec().getAmount())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal totalCommission = rewards.stream()
                    .map(r -> r.getSpec().getCommissionAmount())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal totalNetPayout = rewards.stream()
                    .map(r -> r.getSpec().getNetAmount())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

                return new StatsOverview(totalCount, totalAmount, totalCommission, totalNetPayout);
            });
    }

    @Override
    public Mono<ListResult<RewardStatistics>> getTopRewardedComments(int page, int size) {
        // Loads every statistics record and ranks them in memory. Totals of 20.00 from 1 reward
        // rank above 15.00 from 5, and two entries at 15.00 with counts 5 and 3 rank the 5 first.
        return client.listAll(RewardStatistics.class, new ListOptions(), Sort.unsorted())
            .collectList()
            .map(list -> {
                // 按总金额降序，总次数降序排序
                List<RewardStatistics> sorted = list.stream()
                    .sorted((a, b) -> {
                        int amountCompare = b.getSpec().getTotalAmount()
                            .compareTo(a.getSpec().getTotalAmount());
                        if (amountCompare != 0) {
                            return amountCompare;
                        }
                        return Integer.compare(b.getSpec().getTotalCount(), a.getSpec().getTotalCount());
                    })
                    .toList();
                return paginate(sorted, page, size);
            });
    }

    @Override
    public Mono<RewardStatistics> getRewardStatistics(String commentName) {
        // A comment with no stored statistics gets an in-memory zero record, which is not saved.
        String statsName = "reward-stats-" + commentName;
        return client.fetch(RewardStatistics.class, statsName)
            .defaultIfEmpty(buildZeroStatistics(commentName));
    }

    @Override
    public Flux<RewardStatistics> batchGetRewardStatistics(List<String> commentNames) {
        // flatMap may emit results in a different order from the input names, and a repeated name
        // yields a repeated result.
        return Flux.fromIterable(commentNames)
            .flatMap(this::getRewardStatistics);
    }

    /**
     * Uses the same "reward-stats-" naming as recalculateStatistics so callers see a consistent
     * name even before any reward exists.
     */
    private RewardStatistics buildZeroStatistics(String commentName) {
        RewardStatistics stats = new RewardStatistics();
        stats.setMetadata(new Metadata());
        stats.getMetadata().setName("reward-stats-" + commentName);

        RewardStatistics.RewardStatisticsSpec spec = new RewardStatistics.RewardStatisticsSpec();
        spec.setCommentName(commentName);
        spec.setTotalCount(0);
        spec.setTotalAmount(BigDecimal.ZERO);
        spec.setLastUpdatedAt(Instant.now());
        stats.setSpec(spec);
        return stats;
    }

    // ==================== 辅助方法 ====================

    private String getCommentOwner(Comment comment) {
        // Returns the owner's name only when the owner kind is "User"; a missing spec, a missing
        // owner or any other kind gives null.
        if (comment.getSpec() != null && comment.getSpec().getOwner() != null) {
            var owner = comment.getSpec().getOwner();
            if ("User".equals(owner.getKind())) {
                return owner.getName();
            }
        }
        return null;
    }

    /**
     * Prefers the content field and falls back to raw; null only when the spec is missing or both
     * are null.
     */
    private String getCommentContent(Comment comment) {
        if (comment.getSpec() == null) {
            return null;
        }
        String content = comment.getSpec().getContent();
        if (content == null) {
            content = comment.getSpec().getRaw();
        }
        return content;
    }

    /**
     * The snippet may be null; every other field is copied straight from the reward and its
     * metadata.
     */
    private CommentRewardVo toVo(CommentReward reward, String commentSnippet) {
        CommentReward.CommentRewardSpec spec = reward.getSpec();
        return new CommentRewardVo(
            reward.getMetadata().getName(),
            spec.getCommentName(),
            spec.getCommentOwner(),
            commentSnippet,
            spec.getAmount(),
            spec.getOrderName(),
            spec.getStatus(),
            spec.getCreatedAt()
        );
    }

    /**
     * The total passed on is the full list size before slicing, so callers can work out the page
     * count from it.
     */
    private <T> ListResult<T> paginate(List<T> list, int page, int size) {
        // Pages count from 1 as in Halo's lists (0 also gives the first page), and size 0 gives
        // every item. With total 25 and size 10, page 3 covers items 20 to 24.
        return new ListResult<>(page, size, list.size(), ListResult.subList(list, page, size));
    }
}
