package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.Distributor;
import com.dravelor.knowsphere.pro.extension.DistributorRelation;
import com.dravelor.knowsphere.pro.query.DistributorQuery;
import com.dravelor.knowsphere.pro.vo.DistributionSettingsVo;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 分销商服务接口
 * 
 */
public interface DistributorService {

    /**
     * 申请成为分销商
     * 
     * @param request 申请请求
     * @return 分销商记录
     */
    Mono<Distributor> apply(DistributorApplyRequest request);

    /**
     * 审核通过分销商申请
     * 
     * @param name 分销商名称
     * @return 更新后的分销商
     */
    Mono<Distributor> approve(String name);

    /**
     * 拒绝分销商申请
     * 
     * @param name     分销商名称
     * @param reason   拒绝原因
     * @return 更新后的分销商
     */
    Mono<Distributor> reject(String name, String reason);

    /**
     * 禁用分销商
     * 
     * @param name 分销商名称
     * @return 更新后的分销商
     */
    Mono<Distributor> disable(String name);

    /**
     * 启用分销商
     * 
     * @param name 分销商名称
     * @return 更新后的分销商
     */
    Mono<Distributor> enable(String name);

    /**
     * 管理员直接创建分销商
     * 
     * @param username       用户名
     * @param level          分销等级（可选）
     * @param promotionCode  推广码（可选）
     * @return 分销商记录
     */
    Mono<Distributor> createByAdmin(String username, String level, String promotionCode);

    /**
     * 删除分销商
     * 
     * @param name 分销商名称
     * @return 无返回值
     */
    Mono<Void> delete(String name);

    /**
     * 根据用户名获取分销商
     * 
     * @param username 分销商用户名
     * @return 分销商记录
     */
    Mono<Distributor> getByUsername(String username);

    /**
     * 根据推广码获取分销商
     * 
     * @param promotionCode 推广码
     * @return 分销商记录
     */
    Mono<Distributor> getByPromotionCode(String promotionCode);

    /**
     * 查询分销商列表
     * 
     * @param query 查询条件
     * @return 分销商列表
     */
    Flux<Distributor> list(DistributorQuery query);

    /**
     * 查询分销商总数
     * 
     * @param query 查询条件
     * @return 总数
     */
    Mono<Long> count(DistributorQuery query);

    /**
     * 内部查询分销商列表（支持上级用户名筛选）
     * 
     * @param query 查询条件
     * @return 分销商列表
     */
    Flux<Distributor> list(InternalDistributorQuery query);

    /**
     * 内部统计分销商总数（支持上级用户名筛选）
     * 
     * @param query 查询条件
     * @return 总数
     */
    Mono<Long> count(InternalDistributorQuery query);

    /**
     * 绑定上下级关系
     * 
     * @param username       被绑定的用户名
     * @param promotionCode  推广码
     * @param source         绑定来源
     * @param productType    商品类型（可选）
     * @param productId      商品 ID（可选）
     * @return 分销关系记录
     */
    Mono<DistributorRelation> bindRelation(String username, String promotionCode,
                                           String source, String productType, String productId);

    /**
     * 获取分销关系
     * 
     * @param username 分销商用户名
     * @return 分销关系记录
     */
    Mono<DistributorRelation> getRelation(String username);

    /**
     * 增加直推数
     * 
     * @param username 分销商用户名
     * @return 无返回值
     */
    Mono<Void> incrementDirectCount(String username);

    /**
     * 增加团队数
     * 
     * @param username 分销商用户名
     * @return 无返回值
     */
    Mono<Void> incrementTeamCount(String username);

    /**
     * 增加订单数
     * 
     * @param username 分销商用户名
     * @return 无返回值
     */
    Mono<Void> incrementOrderCount(String username);

    /**
     * 获取分销中心配置
     * 
     * @return 分销中心配置
     */
    Mono<DistributionSettingsVo> getDistributionSettings();

    /**
     * 分销商申请请求
     */
    record DistributorApplyRequest(
            String username,
            String applyReason,
            String realName,
            String contactInfo,
            String promotionCode
    ) {}

    /**
     * 内部分销商查询条件（含 parentUsername）
     */
    record InternalDistributorQuery(
            String phase,
            String level,
            String keyword,
            String parentUsername,
            Integer page,
            Integer size
    ) {
        public static InternalDistributorQueryBuilder builder() {
            return new InternalDistributorQueryBuilder();
        }

        /**
         * Fields start as null, and null means the filter is unset. Calling list(null) or
         * count(null) does not compile, because both the DistributorQuery and
         * InternalDistributorQuery overloads match.
         */
        public static class InternalDistributorQueryBuilder {
            private String phase;
            private String level;
            private String keyword;
            private String parentUsername;
            private Integer page;
            private Integer size;

            public InternalDistributorQueryBuilder phase(String phase) {
                this.phase = phase;
                return this;
            }

            public InternalDistributorQueryBuilder level(String level) {
                this.level = level;
                return this;
            }

            public InternalDistributorQueryBuilder keyword(String keyword) {
                this.keyword = keyword;
                return this;
            }

            /**
             * Each setter overwrites, so passing null after a value clears that filter again.
             */
            public InternalDistributorQueryBuilder parentUsername(String parentUsername) {
                this.parentUsername = parentUsername;
                return this;
            }

            /**
             * page and size are boxed, so an unset value stays null rather than becoming 0. Zero
             * or negative values pass through unchecked.
             */
            public InternalDistributorQueryBuilder page(Integer page) {
                this.page = page;
                return this;
            }

            public InternalDistributorQueryBuilder size(Integer size) {
                this.size = size;
                return this;
            }

            public InternalDistributorQuery build() {
                // Argument order must follow the record components: phase, level, keyword,
                // parentUsername, page, size. The first four are all String, so swapping two of
                // them compiles silently. The builder can be reused, and later setter calls don't
                // affect records already built.
                return new InternalDistributorQuery(phase, level, keyword, parentUsername, page, size);
            }
        }
    }
}
