/*
 * Part of the Halo host stand-in: stands in for the value extraction of Halo's index store,
 * which reads the key(s) an index spec gives for each stored extension.
 */
package halo.standin.extension;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import run.halo.app.extension.Extension;
import run.halo.app.extension.index.ValueIndexSpec;

/**
 * One registered index of a scheme: its name, key type, flags and how to read its values.
 *
 * <p>The specs built by {@code IndexSpecs.single(...)} and {@code IndexSpecs.multi(...)} implement
 * the API jar's package-private {@code SingleValueIndexSpec#getValue(E)} and
 * {@code MultiValueIndexSpec#getValues(E)}; those methods are found and called reflectively.
 */
final class IndexField {

    /** Key type of the deprecated string attributes; its keys are compared as their text. */
    private static final String UNKNOWN_KEY_TYPE = "run.halo.app.extension.index.UnknownKey";

    private final String name;
    private final Class<?> keyType;
    private final boolean unique;
    private final boolean nullable;
    private final boolean multiValue;
    private final boolean textKeys;
    private final ValueIndexSpec<?, ?> spec;
    private final Method reader;

    private IndexField(ValueIndexSpec<?, ?> spec, Method reader, boolean multiValue) {
        this.spec = spec;
        this.reader = reader;
        this.multiValue = multiValue;
        this.name = spec.getName();
        this.unique = spec.isUnique();
        this.nullable = spec.isNullable();
        Class<?> declared = spec.getKeyType();
        this.textKeys = declared == null || UNKNOWN_KEY_TYPE.equals(declared.getName());
        this.keyType = textKeys ? String.class : declared;
    }

    static IndexField of(ValueIndexSpec<?, ?> spec) {
        Method single = findReader(spec, "getValue");
        if (single != null) {
            return new IndexField(spec, single, false);
        }
        Method multi = findReader(spec, "getValues");
        if (multi != null) {
            return new IndexField(spec, multi, true);
        }
        throw new IllegalArgumentException("Index spec '" + spec.getName()
            + "' has neither getValue(E) nor getValues(E): " + spec.getClass().getName());
    }

    private static Method findReader(ValueIndexSpec<?, ?> spec, String methodName) {
        Method found = null;
        for (Method method : spec.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == 1
                && method.getParameterTypes()[0].isAssignableFrom(Extension.class)) {
                if (found == null || found.isBridge()) {
                    found = method;
                }
            }
        }
        if (found != null) {
            // the declaring classes are package-private in the API jar
            found.setAccessible(true);
        }
        return found;
    }

    String name() {
        return name;
    }

    Class<?> keyType() {
        return keyType;
    }

    boolean unique() {
        return unique;
    }

    boolean nullable() {
        return nullable;
    }

    boolean multiValue() {
        return multiValue;
    }

    /**
     * The keys this index gives for the extension, converted to the key type; empty when the
     * index function gives null.
     */
    Set<Object> values(Extension extension) {
        Object raw;
        try {
            raw = reader.invoke(spec, extension);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Index function of '" + name + "' failed", cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call index function of '" + name + "'", e);
        }
        if (raw == null) {
            return Set.of();
        }
        Collection<?> items = multiValue ? (Collection<?>) raw : List.of(raw);
        var values = new LinkedHashSet<>();
        for (Object item : items) {
            if (item != null) {
                values.add(IndexKeys.convert(textKeys ? item.toString() : item, keyType, name));
            }
        }
        return values;
    }
}
