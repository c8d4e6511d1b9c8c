package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.pro.extension.Distribution;
import com.dravelor.knowsphere.pro.vo.DistributionStatisticsVo;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 佣金计算与结算服务接口
 * 
 */
public interface CommissionService {

    /**
     * 计算订单佣金
     * 
     * @param order 订单
     * @return 分销记录
     */
    Mono<Distribution> calculateCommission(Order order);

    /**
     * 结算佣金
     * 
     * @param distributionName 分销记录名称
     * @return 无返回值
     */
    Mono<Void> settleCommission(String distributionName);

    /**
     * 查询待结算记录
     * 
     * @param daysAfterCompletion 订单完成后的天数
     * @return 待结算记录列表
     */
    Flux<Distribution> listPendingSettlements(int daysAfterCompletion);

    /**
     * 取消分销记录
     * 
     * @param orderName 订单名称
     * @param reason    取消原因
     * @return 无返回值
     */
    Mono<Void> cancelDistribution(String orderName, String reason);

    /**
     * 查询分销商的分销记录
     * 
     * @param distributorUsername 分销商用户名
     * @param query 查询条件
     * @return 分销记录列表
     */
    Flux<Distribution> listByDistributor(String distributorUsername, DistributionQuery query);

    /**
     * 查询全部分销记录（控制台）
     *
     * @param query 查询条件
     * @return 分销记录列表
     */
    Flux<Distribution> list(DistributionQuery query);

    /**
     * 统计分销记录总数，与 list 使用相同的查询条件
     *
     * @param query 查询条件
     * @return 总数
     */
    Mono<Long> count(DistributionQuery query);

    /**
     * 获取分销统计
     * 
     * @param distributorUsername 分销商用户名
     * @return 分销统计
     */
    Mono<DistributionStatisticsVo> getStatistics(String distributorUsername);

    /**
     * 分销记录查询条件
     */
    record DistributionQuery(
            String phase,
            Integer page,
            Integer size
    ) {
        public static DistributionQueryBuilder builder() {
            return new DistributionQueryBuilder();
        }

        /**
         * Hand-written builder. Every field starts as null, so any setter left uncalled yields a
         * null record component, and consumers must read a null phase, page or size as "not set".
         */
        public static class DistributionQueryBuilder {
            private String phase;
            private Integer page;
            private Integer size;

            public DistributionQueryBuilder phase(String phase) {
                this.phase = phase;
                return this;
            }

            public DistributionQueryBuilder page(Integer page) {
                this.page = page;
                return this;
            }

            public DistributionQueryBuilder size(Integer size) {
                this.size = size;
                return this;
            }

            public DistributionQuery build() {
                // Argument order must follow the record components. page and size are both
                // Integer, so swapping them still compiles. Each call builds a new record, so
                // later setter calls never change one already built.
                return new DistributionQuery(phase, page, size);
            }
        }
    }
}
