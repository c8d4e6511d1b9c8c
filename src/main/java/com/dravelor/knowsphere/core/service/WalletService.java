/*
 * Declares reactive wallet operations on a user's balance and points: lookup, credit, spend,
 * refund, card recharge, reservation, history and sufficiency checks. Each overload taking an
 * operationKey defaults to dropping the key and calling the shorter overload, so the key has
 * effect only where an implementation overrides it. The three reservation methods default to a
 * Mono that fails with UnsupportedOperationException, so an implementation must override them
 * before callers can reserve, release or spend reserved balance.
 */
package com.dravelor.knowsphere.core.service;

import com.dravelor.knowsphere.core.extension.UserWallet;
import com.dravelor.knowsphere.core.extension.WalletTransaction;

import java.math.BigDecimal;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 钱包服务
 */
public interface WalletService {

    /**
     * 获取钱包
     */
    Mono<UserWallet> getWallet(String username);

    /**
     * 获取或创建钱包
     */
    Mono<UserWallet> getOrCreateWallet(String username);

    /**
     * 充值余额
     */
    Mono<UserWallet> rechargeBalance(String username, BigDecimal amount, String remark);

    default Mono<UserWallet> rechargeBalance(String username, BigDecimal amount, String remark, String operationKey) {
        // The operationKey is discarded here; the call behaves exactly like the three-argument
        // recharge unless an implementation overrides this overload.
        return rechargeBalance(username, amount, remark);
    }

    /**
     * 发放余额
     */
    Mono<UserWallet> creditBalance(String username, BigDecimal amount, String transactionType, String orderName, String remark);

    default Mono<UserWallet> creditBalance(
        String username,
        BigDecimal amount,
        String transactionType,
        String orderName,
        String remark,
        String operationKey
    ) {
        // Drops operationKey and delegates with the other five arguments in the same order.
        return creditBalance(username, amount, transactionType, orderName, remark);
    }

    /**
     * 通过充值卡充值
     */
    Mono<UserWallet> rechargeByCard(String username, String cardCode);

    /**
     * 消费余额
     */
    Mono<UserWallet> spendBalance(String username, BigDecimal amount, String orderName, String remark);

    default Mono<UserWallet> spendBalance(
        String username,
        BigDecimal amount,
        String orderName,
        String remark,
        String operationKey
    ) {
        // Drops operationKey; any balance check and the failure when funds run short come only
        // from the four-argument spendBalance.
        return spendBalance(username, amount, orderName, remark);
    }

    /**
     * 退款到余额
     */
    Mono<UserWallet> refundBalance(String username, BigDecimal amount, String orderName, String remark);

    default Mono<UserWallet> refundBalance(
        String username,
        BigDecimal amount,
        String orderName,
        String remark,
        String operationKey
    ) {
        // Drops operationKey, so without an override a repeated call with the same key is handled
        // like a new refund.
        return refundBalance(username, amount, orderName, remark);
    }

    /**
     * 添加积分
     */
    Mono<UserWallet> addPoints(String username, Integer points, String remark);

    /**
     * Unlike the three-argument addPoints, this overload also takes a transaction type, and the
     * keyed default below delegates here.
     */
    Mono<UserWallet> addPoints(String username, Integer points, String transactionType, String remark);

    default Mono<UserWallet> addPoints(
        String username,
        Integer points,
        String transactionType,
        String remark,
        String operationKey
    ) {
        // Drops operationKey and forwards the transaction type unchanged.
        return addPoints(username, points, transactionType, remark);
    }

    /**
     * 消费积分
     */
    Mono<UserWallet> spendPoints(String username, Integer points, String orderName, String remark);

    default Mono<UserWallet> spendPoints(
        String username,
        Integer points,
        String orderName,
        String remark,
        String operationKey
    ) {
        // Drops operationKey and delegates to the four-argument spendPoints.
        return spendPoints(username, points, orderName, remark);
    }

    /**
     * 冻结用户可用余额。
     */
    default Mono<UserWallet> reserveBalance(String username, BigDecimal amount, String operationKey, String remark) {
        // The error is emitted to subscribers rather than thrown at call time, so callers see it
        // through the Mono's error signal.
        return Mono.error(new UnsupportedOperationException("当前钱包实现不支持余额冻结"));
    }

    /**
     * 释放冻结余额回可用余额。
     */
    default Mono<UserWallet> releaseReservedBalance(String username, BigDecimal amount, String operationKey, String remark) {
        // Fails the same deferred way as reserveBalance until an implementation overrides it.
        return Mono.error(new UnsupportedOperationException("当前钱包实现不支持释放冻结余额"));
    }

    /**
     * 扣减冻结余额。
     */
    default Mono<UserWallet> spendReservedBalance(String username, BigDecimal amount, String operationKey, String remark) {
        // Fails the same deferred way as reserveBalance until an implementation overrides it.
        return Mono.error(new UnsupportedOperationException("当前钱包实现不支持冻结余额扣款"));
    }

    /**
     * 获取交易记录
     */
    Flux<WalletTransaction> listTransactions(String username, int page, int size);

    /**
     * 检查余额是否足够
     */
    Mono<Boolean> hasEnoughBalance(String username, BigDecimal amount);

    /**
     * 检查积分是否足够
     */
    Mono<Boolean> hasEnoughPoints(String username, Integer points);
}
