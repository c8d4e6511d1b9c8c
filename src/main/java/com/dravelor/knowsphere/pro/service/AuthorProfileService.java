/*
 * Declares reactive create, update, delete and lookup operations for author profiles keyed by
 * name, with get and getRequired as separate lookups, a username lookup and a streamed listing.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.AuthorProfile;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface AuthorProfileService {

    Mono<AuthorProfile> create(AuthorProfile profile);

    Mono<AuthorProfile> update(String name, AuthorProfile profile);

    Mono<Void> delete(String name);

    Mono<AuthorProfile> get(String name);

    Mono<AuthorProfile> getRequired(String name);

    Mono<AuthorProfile> getByUsername(String username);

    Flux<AuthorProfile> list();
}
