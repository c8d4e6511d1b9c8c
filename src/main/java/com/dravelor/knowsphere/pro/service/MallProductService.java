/*
 * Reactive contract for products that carry a points cost. It covers creating and updating them
 * from request records, deleting, listing by a ProductQuery and fetching one by name. Stock
 * changes either directly through adjustStock or through reservations tied to a reservation key
 * and user, which releaseStock undoes. checkStock answers with a Boolean for one product.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.MallProduct;

import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface MallProductService {

    Mono<MallProduct> createProduct(ProductCreateRequest request);

    Mono<MallProduct> updateProduct(String name, ProductUpdateRequest request);

    Mono<Void> deleteProduct(String name);

    Flux<MallProduct> listProducts(ProductQuery query);

    Mono<MallProduct> getProduct(String name);

    /**
     * Takes an int delta plus a reason, not a new absolute stock value.
     */
    Mono<MallProduct> adjustStock(String name, int delta, String reason);

    /**
     * A reservation is tied to a reservation key and user; releaseStock takes the same pair to undo
     * it.
     */
    Mono<MallProduct> reserveStock(String name, String reservationKey, String username, Integer exchangeLimit);

    Mono<MallProduct> releaseStock(String name, String reservationKey, String username);

    Mono<Boolean> checkStock(String name);

    /**
     * Most fields are boxed, so a caller can leave any of them null; what a null means is decided
     * by the implementation.
     */
    record ProductCreateRequest(
        String displayName,
        String description,
        String cover,
        MallProduct.ProductType productType,
        Integer pointsCost,
        Integer stock,
        Integer exchangeLimit,
        Boolean enabled,
        Integer sortOrder,
        MallProduct.RewardType rewardType,
        String rewardValue,
        String specifications,
        List<String> images,
        String shippingNotes
    ) {}

    /**
     * Has the same fields, in the same order, as ProductCreateRequest, but is a separate type.
     */
    record ProductUpdateRequest(
        String displayName,
        String description,
        String cover,
        MallProduct.ProductType productType,
        Integer pointsCost,
        Integer stock,
        Integer exchangeLimit,
        Boolean enabled,
        Integer sortOrder,
        MallProduct.RewardType rewardType,
        String rewardValue,
        String specifications,
        List<String> images,
        String shippingNotes
    ) {}

    /**
     * Every filter and the paging values are nullable, since they are boxed or String.
     */
    record ProductQuery(
        MallProduct.ProductType productType,
        Boolean enabled,
        String keyword,
        Integer page,
        Integer size
    ) {
        public static ProductQueryBuilder builder() {
            return new ProductQueryBuilder();
        }

        /**
         * Mutable builder whose setters return the builder for chaining. Fields never set stay
         * null in the built query. Each build() call creates a new ProductQuery from the current
         * values.
         */
        public static class ProductQueryBuilder {
            private MallProduct.ProductType productType;
            private Boolean enabled;
            private String keyword;
            private Integer page;
            private Integer size;

            public ProductQueryBuilder productType(MallProduct.ProductType productType) {
                this.productType = productType;
                return this;
            }

            public ProductQueryBuilder enabled(Boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public ProductQueryBuilder keyword(String keyword) {
                this.keyword = keyword;
                return this;
            }

            public ProductQueryBuilder page(Integer page) {
                this.page = page;
                return this;
            }

            public ProductQueryBuilder size(Integer size) {
                this.size = size;
                return this;
            }

            public ProductQuery build() {
                return new ProductQuery(productType, enabled, keyword, page, size);
            }
        }
    }
}
