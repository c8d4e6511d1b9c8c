/*
 * Declares one operation that turns an Order into a list of author revenue records, emitted as one
 * Mono.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.pro.extension.AuthorRevenueRecord;

import java.util.List;

import reactor.core.publisher.Mono;

public interface AuthorRevenueAllocatorService {
    Mono<List<AuthorRevenueRecord>> allocateForOrder(Order order);
}
