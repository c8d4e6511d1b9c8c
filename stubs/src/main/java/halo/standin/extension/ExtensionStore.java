/*
 * Part of the Halo host stand-in: stands in for Halo's extension storage (the database behind
 * the server's ExtensionClient and ReactiveExtensionClient, its index store and its watchers).
 * It keeps every extension in memory as JSON, so each read hands out a fresh copy.
 */
package halo.standin.extension;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import halo.standin.extension.ConditionEvaluator.Candidate;
import halo.standin.extension.InMemorySchemeManager.Registration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import run.halo.app.extension.Extension;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.JsonExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.MetadataOperator;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.exception.SchemeNotFoundException;
import run.halo.app.extension.index.IndexedQueryEngine;
import run.halo.app.extension.index.query.Condition;

/**
 * The extensions of every registered scheme, shared by {@link InMemoryReactiveExtensionClient}
 * and {@link InMemoryExtensionClient}.
 *
 * <p>As in Halo: a create fills {@code metadata.name} from {@code metadata.generateName} when the
 * name is blank, sets {@code metadata.creationTimestamp} and starts {@code metadata.version} at
 * 0; names and unique indexes stay unique ({@link DuplicateKeyException}); an update and a delete
 * must carry the stored version ({@link OptimisticLockingFailureException}), and an update that
 * changes nothing is not written; a delete marks {@code metadata.deletionTimestamp}, and an
 * extension being deleted is removed once it has no finalizers. Queries answer
 * {@link ListOptions} through the indexes registered with the {@link InMemorySchemeManager}.
 * Watchers hear of every change after it is stored.
 */
@SuppressWarnings("removal")
public class ExtensionStore {

    private static final Logger log = LoggerFactory.getLogger(ExtensionStore.class);

    private static final String NAME_SUFFIX_CHARS = "abcdefghijklmnopqrstuvwxyz";
    private static final int NAME_SUFFIX_LENGTH = 5;

    private final InMemorySchemeManager schemeManager;
    private final ObjectMapper mapper;
    /**
     * Nothing here is written to disk, so extensions last only as long as this store does, whereas
     * Halo keeps them in its database across restarts.
     */
    private final Map<GroupVersionKind, ConcurrentNavigableMap<String, Stored>> objects =
        new ConcurrentHashMap<>();
    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();
    private final IndexedQueryEngine queryEngine = new QueryEngine();

    /**
     * A stored extension: its JSON (never handed out), a private typed copy that the index
     * functions read, and its version.
     */
    private record Stored(ObjectNode json, Extension snapshot, long version) {
    }

    private record Hit(String name, Stored stored) {
    }

    private record Match(Candidate candidate, Hit hit) {
    }

    public ExtensionStore(InMemorySchemeManager schemeManager) {
        this(schemeManager, defaultObjectMapper());
    }

    public ExtensionStore(InMemorySchemeManager schemeManager, ObjectMapper mapper) {
        Assert.notNull(schemeManager, "Scheme manager must not be null");
        Assert.notNull(mapper, "Object mapper must not be null");
        this.schemeManager = schemeManager;
        this.mapper = mapper;
    }

    /**
     * The JSON mapping of stored extensions: Java time as ISO text, unknown properties ignored,
     * null fields kept so that a read gives back what was written.
     */
    public static ObjectMapper defaultObjectMapper() {
        return JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            // Decimal amounts keep their scale, as they do in the JSON Halo stores.
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false)
            .build();
    }

    public InMemorySchemeManager schemeManager() {
        return schemeManager;
    }

    // ---------------------------------------------------------------- reads

    public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        GroupVersionKind gvk = groupVersionKind(type);
        return Optional.ofNullable(stored(gvk, name)).map(stored -> read(stored.json(), type));
    }

    /**
     * Like {@link #fetch(Class, String)}, but a missing extension is an
     * {@link ExtensionNotFoundException}.
     */
    public <E extends Extension> E get(Class<E> type, String name) {
        return fetch(type, name)
            .orElseThrow(() -> new ExtensionNotFoundException(groupVersionKind(type), name));
    }

    public Optional<Unstructured> fetch(GroupVersionKind gvk, String name) {
        registration(gvk);
        return Optional.ofNullable(stored(gvk, name))
            .map(stored -> read(stored.json(), Unstructured.class));
    }

    public JsonExtension getJsonExtension(GroupVersionKind gvk, String name) {
        registration(gvk);
        Stored stored = stored(gvk, name);
        if (stored == null) {
            throw new ExtensionNotFoundException(gvk, name);
        }
        return new JsonExtension(mapper, stored.json().deepCopy());
    }

    /**
     * All extensions of the type that pass the predicate (all when null), sorted by the
     * comparator (by name when null).
     */
    public <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        GroupVersionKind gvk = groupVersionKind(type);
        var result = new ArrayList<E>();
        for (Stored stored : bucket(gvk).values()) {
            E extension = read(stored.json(), type);
            if (predicate == null || predicate.test(extension)) {
                result.add(extension);
            }
        }
        if (comparator != null) {
            result.sort(comparator);
        }
        return result;
    }

    /**
     * One page of {@link #list(Class, Predicate, Comparator)}; page 0 and 1 are both the first
     * page, a size below 1 means all.
     */
    public <E extends Extension> ListResult<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator, int page, int size) {
        List<E> all = list(type, predicate, comparator);
        return new ListResult<>(page, size, all.size(),
            new ArrayList<>(ListResult.subList(all, page, size)));
    }

    public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        var result = new ArrayList<E>();
        for (Hit hit : select(groupVersionKind(type), options, sort)) {
            result.add(read(hit.stored().json(), type));
        }
        return result;
    }

    public List<String> listAllNames(GroupVersionKind gvk, ListOptions options, Sort sort) {
        return names(select(gvk, options, sort));
    }

    public List<String> listTopNames(GroupVersionKind gvk, ListOptions options, Sort sort,
        int topN) {
        List<String> names = listAllNames(gvk, options, sort);
        return new ArrayList<>(names.subList(0, Math.max(0, Math.min(topN, names.size()))));
    }

    public <E extends Extension> ListResult<E> listBy(Class<E> type, ListOptions options,
        PageRequest page) {
        List<Hit> hits = select(groupVersionKind(type), options, sortOf(page));
        ListResult<Hit> result = page(hits, page);
        var items = new ArrayList<E>(result.getItems().size());
        result.getItems().forEach(hit -> items.add(read(hit.stored().json(), type)));
        return new ListResult<>(result.getPage(), result.getSize(), result.getTotal(), items);
    }

    public ListResult<String> listNamesBy(GroupVersionKind gvk, ListOptions options,
        PageRequest page) {
        return page(names(select(gvk, options, sortOf(page))), page);
    }

    public long countBy(GroupVersionKind gvk, ListOptions options) {
        return select(gvk, options, Sort.unsorted()).size();
    }

    /**
     * The group, version and kind of a registered extension type.
     *
     * @throws SchemeNotFoundException if the type is not registered
     */
    public GroupVersionKind groupVersionKind(Class<? extends Extension> type) {
        Assert.notNull(type, "Extension type must not be null");
        GroupVersionKind gvk = GroupVersionKind.fromExtension(type);
        registration(gvk);
        return gvk;
    }

    public IndexedQueryEngine indexedQueryEngine() {
        return queryEngine;
    }

    // ---------------------------------------------------------------- writes

    /**
     * Stores a new extension. As Halo does, this fills {@code metadata.name} (when generated) and
     * {@code metadata.creationTimestamp} on the given object, and clears its
     * {@code metadata.deletionTimestamp} and {@code metadata.version}.
     *
     * @return a copy of the stored extension
     */
    @SuppressWarnings("unchecked")
    public <E extends Extension> E create(E extension) {
        MetadataOperator metadata = requireMetadata(extension);
        Registration registration = registration(extension.groupVersionKind());
        GroupVersionKind gvk = registration.scheme().groupVersionKind();
        metadata.setCreationTimestamp(Instant.now());
        metadata.setDeletionTimestamp(null);
        metadata.setVersion(null);
        Stored created;
        synchronized (this) {
            var bucket = bucket(gvk);
            if (!StringUtils.hasText(metadata.getName())) {
                String generateName = metadata.getGenerateName();
                if (!StringUtils.hasText(generateName)) {
                    throw new IllegalArgumentException("The metadata.generateName must not be "
                        + "blank when metadata.name is blank");
                }
                String generated;
                do {
                    generated = generateName + randomSuffix();
                } while (bucket.containsKey(generated));
                metadata.setName(generated);
            }
            String name = metadata.getName();
            if (bucket.containsKey(name)) {
                throw new DuplicateKeyException(
                    "Extension " + gvk + "/" + name + " already exists.");
            }
            Extension snapshot = snapshot(extension, registration);
            snapshot.getMetadata().setVersion(0L);
            created = new Stored(mapper.valueToTree(snapshot), snapshot, 0L);
            checkIndexes(registration, bucket, name, snapshot);
            bucket.put(name, created);
        }
        Class<? extends Extension> schemeType = registration.scheme().type();
        fire(watcher -> watcher.onAdd(read(created.json(), schemeType)));
        return read(created.json(), (Class<E>) extension.getClass());
    }

    /**
     * Stores a new state of an existing extension. The given {@code metadata.version} must be the
     * stored one; the creation time (and a deletion time once set) are kept. An update that
     * changes nothing is not written. An extension being deleted whose finalizers are all gone
     * is removed.
     *
     * @return a copy of the stored (or removed) extension
     */
    @SuppressWarnings("unchecked")
    public <E extends Extension> E update(E extension) {
        MetadataOperator metadata = requireMetadata(extension);
        String name = requireName(metadata);
        Registration registration = registration(extension.groupVersionKind());
        GroupVersionKind gvk = registration.scheme().groupVersionKind();
        Class<E> type = (Class<E>) extension.getClass();
        Stored previous;
        Stored current;
        boolean removed;
        synchronized (this) {
            var bucket = bucket(gvk);
            previous = bucket.get(name);
            if (previous == null) {
                throw new ExtensionNotFoundException(gvk, name);
            }
            Extension snapshot = snapshot(extension, registration);
            MetadataOperator next = snapshot.getMetadata();
            MetadataOperator stored = previous.snapshot().getMetadata();
            Long givenVersion = next.getVersion();
            next.setCreationTimestamp(stored.getCreationTimestamp());
            if (stored.getDeletionTimestamp() != null) {
                next.setDeletionTimestamp(stored.getDeletionTimestamp());
            }
            next.setVersion(previous.version());
            if (mapper.valueToTree(snapshot).equals(previous.json())) {
                return read(previous.json(), type);
            }
            checkVersion(gvk, name, givenVersion, previous);
            long version = previous.version() + 1;
            next.setVersion(version);
            current = new Stored(mapper.valueToTree(snapshot), snapshot, version);
            // An update that leaves a marked extension with no finalizers removes it within this
            // same call, whereas Halo keeps it stored until its garbage collector removes it
            // later.
            removed = next.getDeletionTimestamp() != null
                && CollectionUtils.isEmpty(next.getFinalizers());
            if (removed) {
                bucket.remove(name);
            } else {
                checkIndexes(registration, bucket, name, snapshot);
                bucket.put(name, current);
            }
        }
        Class<? extends Extension> schemeType = registration.scheme().type();
        if (removed) {
            fire(watcher -> watcher.onDelete(read(current.json(), schemeType)));
        } else {
            fire(watcher -> watcher.onUpdate(read(previous.json(), schemeType),
                read(current.json(), schemeType)));
        }
        return read(current.json(), type);
    }

    /**
     * Deletes an extension: marks {@code metadata.deletionTimestamp} and removes it when it has
     * no finalizers; with finalizers it stays until an update clears them. The given
     * {@code metadata.version} must be the stored one.
     *
     * @return a copy of the deleted extension
     */
    @SuppressWarnings("unchecked")
    public <E extends Extension> E delete(E extension) {
        MetadataOperator metadata = requireMetadata(extension);
        String name = requireName(metadata);
        Registration registration = registration(extension.groupVersionKind());
        GroupVersionKind gvk = registration.scheme().groupVersionKind();
        Stored deleted;
        synchronized (this) {
            var bucket = bucket(gvk);
            Stored previous = bucket.get(name);
            if (previous == null) {
                throw new ExtensionNotFoundException(gvk, name);
            }
            Extension snapshot = snapshot(extension, registration);
            MetadataOperator next = snapshot.getMetadata();
            MetadataOperator stored = previous.snapshot().getMetadata();
            checkVersion(gvk, name, next.getVersion(), previous);
            next.setCreationTimestamp(stored.getCreationTimestamp());
            next.setDeletionTimestamp(stored.getDeletionTimestamp() != null
                ? stored.getDeletionTimestamp() : Instant.now());
            long version = previous.version() + 1;
            next.setVersion(version);
            deleted = new Stored(mapper.valueToTree(snapshot), snapshot, version);
            // With no finalizers the extension is removed at once, within this call, whereas in
            // Halo a delete only stores the deletion mark and its garbage collector removes the
            // extension later, once no finalizers remain.
            if (CollectionUtils.isEmpty(next.getFinalizers())) {
                bucket.remove(name);
            } else {
                checkIndexes(registration, bucket, name, snapshot);
                bucket.put(name, deleted);
            }
        }
        Class<? extends Extension> schemeType = registration.scheme().type();
        fire(watcher -> watcher.onDelete(read(deleted.json(), schemeType)));
        return read(deleted.json(), (Class<E>) extension.getClass());
    }

    /**
     * Tells the watcher of every later change, until it is disposed.
     */
    public void watch(Watcher watcher) {
        Assert.notNull(watcher, "Watcher must not be null");
        if (watcher.isDisposed()) {
            return;
        }
        watchers.add(watcher);
        watcher.registerDisposeHook(() -> watchers.remove(watcher));
    }

    // ---------------------------------------------------------------- internals

    private List<Hit> select(GroupVersionKind gvk, ListOptions options, Sort sort) {
        Registration registration = registration(gvk);
        var evaluator = new ConditionEvaluator(gvk, registration.fields());
        Condition condition = options == null ? Condition.empty() : options.toCondition();
        Sort order = sort == null ? Sort.unsorted() : sort;
        evaluator.validate(condition);
        evaluator.validate(order);
        var matches = new ArrayList<Match>();
        // the bucket iterates by name, which is the order when nothing else is asked for
        for (var entry : bucket(gvk).entrySet()) {
            var candidate = new Candidate(entry.getKey(), entry.getValue().snapshot());
            if (evaluator.matches(condition, candidate)) {
                matches.add(new Match(candidate, new Hit(entry.getKey(), entry.getValue())));
            }
        }
        if (order.isSorted()) {
            matches.sort(Comparator.comparing(Match::candidate, evaluator.comparator(order)));
        }
        var result = new ArrayList<Hit>(matches.size());
        matches.forEach(match -> result.add(match.hit()));
        return result;
    }

    private static List<String> names(List<Hit> hits) {
        var names = new ArrayList<String>(hits.size());
        hits.forEach(hit -> names.add(hit.name()));
        return names;
    }

    private static Sort sortOf(PageRequest page) {
        return page == null || page.getSort() == null ? Sort.unsorted() : page.getSort();
    }

    private static <T> ListResult<T> page(List<T> all, PageRequest page) {
        if (page == null) {
            return new ListResult<>(new ArrayList<>(all));
        }
        int number = page.getPageNumber();
        int size = page.getPageSize();
        return new ListResult<>(number, size, all.size(),
            new ArrayList<>(ListResult.subList(all, number, size)));
    }

    private void checkIndexes(Registration registration, Map<String, Stored> bucket, String name,
        Extension snapshot) {
        GroupVersionKind gvk = registration.scheme().groupVersionKind();
        for (IndexField field : registration.fields().values()) {
            Set<Object> values = field.values(snapshot);
            if (values.isEmpty()) {
                if (!field.nullable()) {
                    throw new IllegalArgumentException("Index " + field.name() + " of " + gvk
                        + " does not allow null, but " + name + " has no value for it.");
                }
                continue;
            }
            if (!field.unique() || InMemorySchemeManager.NAME_INDEX.equals(field.name())) {
                continue;
            }
            // Uniqueness is checked by reading the index values of every other stored extension of
            // the kind, where Halo consults its index store, so each create, update or delete with
            // finalizers costs time in proportion to the kind's size.
            for (var entry : bucket.entrySet()) {
                if (entry.getKey().equals(name)) {
                    continue;
                }
                for (Object other : field.values(entry.getValue().snapshot())) {
                    for (Object value : values) {
                        if (IndexKeys.compare(value, other) == 0) {
                            throw new DuplicateKeyException("The value '" + value
                                + "' of unique index " + field.name() + " of " + gvk
                                + " is already used by " + entry.getKey() + ".");
                        }
                    }
                }
            }
        }
    }

    private static void checkVersion(GroupVersionKind gvk, String name, Long given,
        Stored stored) {
        if (!Objects.equals(given, stored.version())) {
            throw new OptimisticLockingFailureException("Extension " + gvk + "/" + name
                + " has version " + stored.version() + ", but version " + given
                + " was given.");
        }
    }

    private void fire(Consumer<Watcher> event) {
        for (Watcher watcher : watchers) {
            if (watcher.isDisposed()) {
                watchers.remove(watcher);
                continue;
            }
            try {
                event.accept(watcher);
            } catch (RuntimeException e) {
                log.warn("Watcher {} failed to handle an extension event", watcher, e);
            }
        }
    }

    private Registration registration(GroupVersionKind gvk) {
        return schemeManager.registration(gvk)
            .orElseThrow(() -> new SchemeNotFoundException(gvk));
    }

    private ConcurrentNavigableMap<String, Stored> bucket(GroupVersionKind gvk) {
        return objects.computeIfAbsent(gvk, key -> new ConcurrentSkipListMap<>());
    }

    private Stored stored(GroupVersionKind gvk, String name) {
        return name == null ? null : bucket(gvk).get(name);
    }

    private Extension snapshot(Extension extension, Registration registration) {
        try {
            ObjectNode json = mapper.valueToTree(extension);
            return mapper.treeToValue(json, registration.scheme().type());
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot read the extension as "
                + registration.scheme().type().getName() + ": " + e.getMessage(), e);
        }
    }

    private <E extends Extension> E read(ObjectNode json, Class<E> type) {
        if (JsonExtension.class.equals(type)) {
            return type.cast(new JsonExtension(mapper, json.deepCopy()));
        }
        try {
            return mapper.treeToValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot read a stored extension as " + type.getName(),
                e);
        }
    }

    private static MetadataOperator requireMetadata(Extension extension) {
        Assert.notNull(extension, "Extension must not be null");
        MetadataOperator metadata = extension.getMetadata();
        if (metadata == null) {
            throw new IllegalArgumentException("The metadata of the extension must not be null");
        }
        return metadata;
    }

    private static String requireName(MetadataOperator metadata) {
        if (!StringUtils.hasText(metadata.getName())) {
            throw new IllegalArgumentException("The metadata.name must not be blank");
        }
        return metadata.getName();
    }

    private static String randomSuffix() {
        var random = ThreadLocalRandom.current();
        var suffix = new StringBuilder(NAME_SUFFIX_LENGTH);
        for (int i = 0; i < NAME_SUFFIX_LENGTH; i++) {
            suffix.append(NAME_SUFFIX_CHARS.charAt(random.nextInt(NAME_SUFFIX_CHARS.length())));
        }
        return suffix.toString();
    }

    /**
     * Answers the index queries of Halo's deprecated query engine from the same store.
     */
    private final class QueryEngine implements IndexedQueryEngine {

        @Override
        public ListResult<String> retrieve(GroupVersionKind type, ListOptions options,
            PageRequest page) {
            return listNamesBy(type, options, page);
        }

        @Override
        public List<String> retrieveAll(GroupVersionKind type, ListOptions options, Sort sort) {
            return listAllNames(type, options, sort);
        }
    }
}
