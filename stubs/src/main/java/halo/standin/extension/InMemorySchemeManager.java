/*
 * Part of the Halo host stand-in: stands in for Halo's scheme manager
 * (run.halo.app.extension.SchemeManager), keeping the registered schemes and, per scheme, the
 * index specs its extensions are queried by.
 */
package halo.standin.extension;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import org.springframework.util.Assert;
import run.halo.app.extension.Extension;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.MetadataOperator;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.extension.index.ValueIndexSpec;

/**
 * Registered schemes with their indexes. Every scheme gets Halo's own indexes
 * ({@value #NAME_INDEX} (unique), {@value #CREATION_TIMESTAMP_INDEX},
 * {@value #DELETION_TIMESTAMP_INDEX}); labels are always queryable through label conditions.
 */
public class InMemorySchemeManager implements SchemeManager {

    public static final String NAME_INDEX = "metadata.name";
    public static final String CREATION_TIMESTAMP_INDEX = "metadata.creationTimestamp";
    public static final String DELETION_TIMESTAMP_INDEX = "metadata.deletionTimestamp";

    /** Registrations in registration order, guarded by {@code this}. */
    private final Map<GroupVersionKind, Registration> registrations = new LinkedHashMap<>();

    /**
     * A registered scheme with its index specs, and those specs keyed by index name.
     */
    record Registration(Scheme scheme, List<ValueIndexSpec<?, ?>> indexSpecs,
                        Map<String, IndexField> fields) {
    }

    @Override
    public <E extends Extension> void register(Class<E> type,
        Consumer<IndexSpecs<E>> specsConsumer) {
        Assert.notNull(type, "Extension type must not be null");
        Scheme scheme = Scheme.buildFromType(type);
        synchronized (this) {
            if (registrations.containsKey(scheme.groupVersionKind())) {
                // Halo registers a scheme once; a repeated registration changes nothing.
                return;
            }
            var indexSpecs = new InMemoryIndexSpecs<E>();
            addDefaultIndexSpecs(indexSpecs);
            if (specsConsumer != null) {
                specsConsumer.accept(indexSpecs);
            }
            var fields = new LinkedHashMap<String, IndexField>();
            for (ValueIndexSpec<E, ?> spec : indexSpecs.getIndexSpecs()) {
                fields.put(spec.getName(), IndexField.of(spec));
            }
            registrations.put(scheme.groupVersionKind(), new Registration(scheme,
                List.copyOf(indexSpecs.getIndexSpecs()), Map.copyOf(fields)));
        }
    }

    @Override
    public synchronized void unregister(Scheme scheme) {
        Assert.notNull(scheme, "Scheme must not be null");
        registrations.remove(scheme.groupVersionKind());
    }

    @Override
    public synchronized List<Scheme> schemes() {
        var schemes = new ArrayList<Scheme>(registrations.size());
        registrations.values().forEach(registration -> schemes.add(registration.scheme()));
        return List.copyOf(schemes);
    }

    @Override
    public synchronized Optional<Scheme> fetch(GroupVersionKind gvk) {
        return registration(gvk).map(Registration::scheme);
    }

    synchronized Optional<Registration> registration(GroupVersionKind gvk) {
        return Optional.ofNullable(registrations.get(gvk));
    }

    private static <E extends Extension> void addDefaultIndexSpecs(IndexSpecs<E> indexSpecs) {
        indexSpecs.add(IndexSpecs.<E, String>single(NAME_INDEX, String.class)
            .indexFunc(extension -> metadata(extension, MetadataOperator::getName))
            .unique(true));
        indexSpecs.add(IndexSpecs.<E, Instant>single(CREATION_TIMESTAMP_INDEX, Instant.class)
            .indexFunc(extension -> metadata(extension, MetadataOperator::getCreationTimestamp)));
        indexSpecs.add(IndexSpecs.<E, Instant>single(DELETION_TIMESTAMP_INDEX, Instant.class)
            .indexFunc(extension -> metadata(extension, MetadataOperator::getDeletionTimestamp)));
    }

    private static <T> T metadata(Extension extension,
        java.util.function.Function<MetadataOperator, T> getter) {
        MetadataOperator metadata = extension.getMetadata();
        return metadata == null ? null : getter.apply(metadata);
    }
}
