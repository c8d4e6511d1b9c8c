/*
 * Part of the Halo host stand-in: stands in for Halo's ReactiveExtensionClient
 * (run.halo.app.extension.ReactiveExtensionClient) over the in-memory ExtensionStore.
 */
package halo.standin.extension;

import java.util.Comparator;
import java.util.function.Predicate;
import org.springframework.data.domain.Sort;
import org.springframework.util.Assert;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.extension.Extension;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.JsonExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;

/**
 * Reactive access to an {@link ExtensionStore}. Every call is lazy and reports failures as error
 * signals; {@code fetch} completes empty for a missing extension, {@code get} fails with
 * {@link ExtensionNotFoundException}.
 */
@SuppressWarnings("removal")
public class InMemoryReactiveExtensionClient implements ReactiveExtensionClient {

    private final ExtensionStore store;

    public InMemoryReactiveExtensionClient(ExtensionStore store) {
        Assert.notNull(store, "Extension store must not be null");
        this.store = store;
    }

    @Override
    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        return Flux.defer(() -> Flux.fromIterable(store.list(type, predicate, comparator)));
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator, int page, int size) {
        return Mono.fromCallable(() -> store.list(type, predicate, comparator, page, size));
    }

    @Override
    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        return Flux.defer(() -> Flux.fromIterable(store.listAll(type, options, sort)));
    }

    @Override
    public <E extends Extension> Flux<String> listAllNames(Class<E> type, ListOptions options,
        Sort sort) {
        return Flux.defer(() -> Flux.fromIterable(
            store.listAllNames(store.groupVersionKind(type), options, sort)));
    }

    @Override
    public <E extends Extension> Flux<String> listTopNames(Class<E> type, ListOptions options,
        Sort sort, int topN) {
        return Flux.defer(() -> Flux.fromIterable(
            store.listTopNames(store.groupVersionKind(type), options, sort, topN)));
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options,
        PageRequest pageable) {
        return Mono.fromCallable(() -> store.listBy(type, options, pageable));
    }

    @Override
    public <E extends Extension> Mono<ListResult<String>> listNamesBy(Class<E> type,
        ListOptions options, PageRequest pageable) {
        return Mono.fromCallable(
            () -> store.listNamesBy(store.groupVersionKind(type), options, pageable));
    }

    @Override
    public <E extends Extension> Mono<Long> countBy(Class<E> type, ListOptions options) {
        return Mono.fromCallable(() -> store.countBy(store.groupVersionKind(type), options));
    }

    @Override
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.fromCallable(() -> store.fetch(type, name).orElse(null));
    }

    @Override
    public Mono<Unstructured> fetch(GroupVersionKind gvk, String name) {
        return Mono.fromCallable(() -> store.fetch(gvk, name).orElse(null));
    }

    @Override
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        return Mono.fromCallable(() -> store.get(type, name));
    }

    @Override
    public Mono<JsonExtension> getJsonExtension(GroupVersionKind gvk, String name) {
        return Mono.fromCallable(() -> store.getJsonExtension(gvk, name));
    }

    @Override
    public <E extends Extension> Mono<E> create(E extension) {
        return Mono.fromCallable(() -> store.create(extension));
    }

    @Override
    public <E extends Extension> Mono<E> update(E extension) {
        return Mono.fromCallable(() -> store.update(extension));
    }

    @Override
    public <E extends Extension> Mono<E> delete(E extension) {
        return Mono.fromCallable(() -> store.delete(extension));
    }

    @Override
    public IndexedQueryEngine indexedQueryEngine() {
        return store.indexedQueryEngine();
    }

    @Override
    public void watch(Watcher watcher) {
        store.watch(watcher);
    }
}
