package com.dravelor.knowsphere.core.finder;

import com.dravelor.knowsphere.core.extension.UserWallet;
import com.dravelor.knowsphere.core.vo.AccessCheckVo;
import com.dravelor.knowsphere.core.vo.CouponVo;
import com.dravelor.knowsphere.core.vo.MembershipPlanVo;
import com.dravelor.knowsphere.core.vo.MembershipVo;
import com.dravelor.knowsphere.core.vo.OrderVo;
import com.dravelor.knowsphere.core.vo.PluginInfoVo;
import com.dravelor.knowsphere.core.vo.TaskFinderVo;
import com.dravelor.knowsphere.core.vo.UserAccessVo;
import com.dravelor.knowsphere.core.vo.UserTaskFinderVo;
import com.dravelor.knowsphere.pro.vo.ChapterVo;
import com.dravelor.knowsphere.pro.vo.ColumnDetailVo;
import com.dravelor.knowsphere.pro.vo.ColumnVo;
import com.dravelor.knowsphere.pro.vo.DistributionSettingsVo;
import com.dravelor.knowsphere.pro.vo.DistributionStatisticsVo;
import com.dravelor.knowsphere.pro.vo.DistributionVo;
import com.dravelor.knowsphere.pro.vo.DistributorVo;
import com.dravelor.knowsphere.pro.vo.RatingStatisticsVo;
import com.dravelor.knowsphere.pro.vo.RewardStatisticsVo;
import com.dravelor.knowsphere.pro.vo.TeamMemberVo;
import com.dravelor.knowsphere.pro.vo.UserDripStatusVo;
import com.dravelor.knowsphere.pro.vo.UserProgressVo;

import java.math.BigDecimal;
import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;

/**
 * 知识星球统一查询门面.
 *
 * <p>对外提供 VO 类型; 除插件信息外, 返回值均为 {@code reactor.core.publisher}
 * 响应式类型.</p>
 */
public interface KnowSphereFinder {

    // ==========================================================================
    // 基础信息查询.
    // ==========================================================================

    /**
     * 获取插件基础与授权版本信息.
     *
     * @return 插件信息
     */
    PluginInfoVo getPluginInfo();

    // ==========================================================================
    // 内容访问与会员 / 商城查询.
    // ==========================================================================

    /**
     * 检查当前用户（未登录为匿名）对目标内容的访问权限.
     *
     * @param targetType 目标类型
     * @param targetName 目标名称
     * @return 访问检查结果
     */
    Mono<AccessCheckVo> checkAccess(String targetType, String targetName);

    /**
     * 查询当前登录用户的会员状态.
     *
     * @return 会员信息
     */
    Mono<MembershipVo> getMembershipStatus();

    /**
     * 列出可用的会员套餐.
     *
     * @return 会员套餐流
     */
    Flux<MembershipPlanVo> listMembershipPlans();

    /**
     * 列出当前用户在目标下可用的优惠券.
     *
     * @param productType 商品类型
     * @param orderAmount 订单金额
     * @return 优惠券流
     */
    Flux<CouponVo> listAvailableCoupons(String productType, BigDecimal orderAmount);

    /**
     * 查询当前用户的钱包.
     *
     * @return 钱包
     */
    Mono<UserWallet> getMyWallet();

    // ==========================================================================
    // 购买与权益中心查询.
    // ==========================================================================

    /**
     * 分页查询当前用户的订单列表.
     *
     * @param page 页码
     * @param size 每页条数
     * @return 订单分页结果
     */
    Mono<ListResult<OrderVo>> listMyOrders(Integer page, Integer size);

    /**
     * 查询当前用户的优惠券.
     *
     * @param status 状态过滤
     * @return 优惠券流
     */
    Flux<CouponVo> listMyCoupons(String status);

    /**
     * 分页查询当前用户的已购列表.
     *
     * @param page 页码
     * @param size 每页条数
     * @return 已购分页结果
     */
    Mono<ListResult<UserAccessVo>> listMyPurchases(Integer page, Integer size);

    // ==========================================================================
    // 任务中心查询.
    // ==========================================================================

    /**
     * 列出可用的激励任务.
     *
     * @return 任务流
     */
    Flux<TaskFinderVo> getAvailableTasks();

    /**
     * 查询单个激励任务.
     *
     * @param taskName 任务名称
     * @return 任务信息
     */
    Mono<TaskFinderVo> getTask(String taskName);

    /**
     * 查询当前用户的任务进度.
     *
     * @return 用户任务进度流
     */
    Flux<UserTaskFinderVo> getMyTasks();

    // ==========================================================================
    // Pro 能力 - 专栏与章节查询.
    // ==========================================================================

    /**
     * 列出所有专栏 (分页).
     *
     * @param page 页码
     * @param size 每页大小
     * @return 专栏流
     */
    Flux<ColumnVo> listColumns(Integer page, Integer size);

    /**
     * 查询专栏详情.
     *
     * @param columnName 专栏名称
     * @return 专栏详情
     */
    Mono<ColumnDetailVo> getColumnDetail(String columnName);

    /**
     * 根据关联分类查询专栏.
     *
     * @param categoryName 分类名称
     * @return 专栏
     */
    Mono<ColumnVo> getColumnByCategory(String categoryName);

    /**
     * 查询当前用户在专栏下的学习进度.
     *
     * @param columnName 专栏名称
     * @return 用户学习进度
     */
    Mono<UserProgressVo> getUserProgress(String columnName);

    /**
     * 按标签筛选章节.
     *
     * @param columnName 专栏名称
     * @param tag        标签
     * @return 章节流
     */
    Flux<ChapterVo> listChaptersByTag(String columnName, String tag);

    /**
     * 列出当前用户已购的专栏.
     *
     * @return 已购专栏流
     */
    Flux<ColumnVo> listPurchasedColumns();

    /**
     * 查询当前用户在专栏内的章节解锁状态.
     *
     * @param columnName 专栏名称
     * @return 用户滴灌解锁状态
     */
    Mono<UserDripStatusVo> getDripStatus(String columnName);

    // ==========================================================================
    // Pro 能力 - 分销中心查询.
    // ==========================================================================

    /**
     * 查询当前用户的分销身份信息.
     *
     * @return 分销者信息
     */
    Mono<DistributorVo> getDistributorProfile();

    /**
     * 查询分销统计数据.
     *
     * @return 分销统计数据
     */
    Mono<DistributionStatisticsVo> getDistributorStatistics();

    /**
     * 生成分销推广链接.
     *
     * @param targetType 目标类型
     * @param targetName 目标名称
     * @return 推广链接
     */
    Mono<String> getPromotionUrl(String targetType, String targetName);

    /**
     * 生成分销推广二维码.
     *
     * @param targetType 目标类型
     * @param targetName 目标名称
     * @return 二维码
     */
    Mono<String> getPromotionQrCode(String targetType, String targetName);

    /**
     * 判断当前用户是否为分销者.
     *
     * @return 是否为分销者
     */
    Mono<Boolean> isDistributor();

    /**
     * 查询分销中心基础配置.
     *
     * @return 分销中心基础配置
     */
    Mono<DistributionSettingsVo> getDistributionSettings();

    /**
     * 查询最近几笔分销佣金.
     *
     * @param limit 条数限制
     * @return 最近分销佣金
     */
    Flux<DistributionVo> getRecentCommissions(int limit);

    /**
     * 查询分销团队成员.
     *
     * @param limit 条数限制
     * @return 团队成员
     */
    Flux<TeamMemberVo> getTeamMembers(int limit);

    // ==========================================================================
    // Pro 能力 - 评价与打赏查询.
    // ==========================================================================

    /**
     * 查询目标的评分统计.
     *
     * @param targetType 目标类型
     * @param targetName 目标名称
     * @return 评分统计数据
     */
    Mono<RatingStatisticsVo> getRatingStatistics(String targetType, String targetName);

    /**
     * 获取评分最高的内容列表.
     *
     * @param limit 限制数量
     * @return 评分统计列表
     */
    Flux<RatingStatisticsVo> getTopRatedContent(int limit);

    /**
     * 查询评论的打赏统计.
     *
     * @param commentName 评论名称
     * @return 打赏统计数据
     */
    Mono<RewardStatisticsVo> getCommentRewardStatistics(String commentName);

    /**
     * 批量查询评论的打赏统计.
     *
     * @param commentNames 评论名称列表
     * @return 打赏统计流
     */
    Flux<RewardStatisticsVo> batchGetCommentRewardStatistics(List<String> commentNames);
}
