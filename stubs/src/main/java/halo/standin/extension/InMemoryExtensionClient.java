/*
 * Part of the Halo host stand-in: stands in for Halo's blocking ExtensionClient
 * (run.halo.app.extension.ExtensionClient) over the in-memory ExtensionStore that the reactive
 * client shares; the API jar's ControllerBuilder runs the reconcilers through it.
 */
package halo.standin.extension;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import org.springframework.data.domain.Sort;
import org.springframework.util.Assert;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;

/**
 * Blocking access to an {@link ExtensionStore}. Lists are fresh, modifiable copies.
 */
@SuppressWarnings("removal")
public class InMemoryExtensionClient implements ExtensionClient {

    private final ExtensionStore store;

    public InMemoryExtensionClient(ExtensionStore store) {
        Assert.notNull(store, "Extension store must not be null");
        this.store = store;
    }

    @Override
    public <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        return store.list(type, predicate, comparator);
    }

    @Override
    public <E extends Extension> ListResult<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator, int page, int size) {
        return store.list(type, predicate, comparator, page, size);
    }

    @Override
    public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        return store.listAll(type, options, sort);
    }

    @Override
    public <E extends Extension> List<String> listAllNames(Class<E> type, ListOptions options,
        Sort sort) {
        return store.listAllNames(store.groupVersionKind(type), options, sort);
    }

    @Override
    public <E extends Extension> List<String> listTopNames(Class<E> type, ListOptions options,
        Sort sort, int topN) {
        return store.listTopNames(store.groupVersionKind(type), options, sort, topN);
    }

    @Override
    public <E extends Extension> ListResult<E> listBy(Class<E> type, ListOptions options,
        PageRequest page) {
        return store.listBy(type, options, page);
    }

    @Override
    public <E extends Extension> ListResult<String> listNamesBy(Class<E> type,
        ListOptions options, PageRequest page) {
        return store.listNamesBy(store.groupVersionKind(type), options, page);
    }

    @Override
    public <E extends Extension> long countBy(Class<E> type, ListOptions options) {
        return store.countBy(store.groupVersionKind(type), options);
    }

    @Override
    public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        return store.fetch(type, name);
    }

    @Override
    public Optional<Unstructured> fetch(GroupVersionKind gvk, String name) {
        return store.fetch(gvk, name);
    }

    @Override
    public <E extends Extension> void create(E extension) {
        store.create(extension);
    }

    @Override
    public <E extends Extension> void update(E extension) {
        store.update(extension);
    }

    @Override
    public <E extends Extension> void delete(E extension) {
        store.delete(extension);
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
