/*
 * Part of the Halo host stand-in: stands in for Halo's collection of index specs that a scheme
 * registration fills (the server-side implementation of run.halo.app.extension.index.IndexSpecs).
 */
package halo.standin.extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import run.halo.app.extension.Extension;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.extension.index.ValueIndexSpec;

/**
 * The index specs of one scheme, in the order they were added.
 */
public class InMemoryIndexSpecs<E extends Extension> implements IndexSpecs<E> {

    private final List<ValueIndexSpec<E, ?>> indexSpecs = new ArrayList<>();

    @Override
    public <K extends Comparable<K>> void add(ValueIndexSpec<E, K> indexSpec) {
        Assert.notNull(indexSpec, "Index spec must not be null");
        String name = indexSpec.getName();
        if (!StringUtils.hasText(name)) {
            throw new IllegalArgumentException("Index name must not be blank");
        }
        if (indexSpec.getKeyType() == null) {
            throw new IllegalArgumentException("Key type of index '" + name + "' must not be null");
        }
        for (ValueIndexSpec<E, ?> existing : indexSpecs) {
            if (existing.getName().equals(name)) {
                throw new IllegalArgumentException(
                    "An index spec named '" + name + "' already exists");
            }
        }
        indexSpecs.add(indexSpec);
    }

    @Override
    public List<ValueIndexSpec<E, ?>> getIndexSpecs() {
        return Collections.unmodifiableList(indexSpecs);
    }
}
