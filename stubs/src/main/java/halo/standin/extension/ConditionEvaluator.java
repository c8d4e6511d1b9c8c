/*
 * Part of the Halo host stand-in: stands in for Halo's index query engine, which answers the
 * conditions of ListOptions (run.halo.app.extension.index.query) and sorts by index values.
 */
package halo.standin.extension;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import org.springframework.data.domain.Sort;
import run.halo.app.extension.Extension;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.MetadataOperator;
import run.halo.app.extension.index.query.Condition;

/**
 * Evaluates query conditions and sort orders of one scheme against the values of its registered
 * indexes.
 *
 * <p>The condition classes of the API jar are package-private records; their components are read
 * through the record accessors.
 */
final class ConditionEvaluator {

    private static final Map<Class<?>, Map<String, Method>> ACCESSORS = new ConcurrentHashMap<>();

    private final GroupVersionKind gvk;
    private final Map<String, IndexField> fields;

    ConditionEvaluator(GroupVersionKind gvk, Map<String, IndexField> fields) {
        this.gvk = gvk;
        this.fields = fields;
    }

    /**
     * An extension being matched, with the index values read so far.
     */
    static final class Candidate {
        private final String name;
        private final Extension extension;
        private final Map<String, Set<Object>> values = new HashMap<>();

        Candidate(String name, Extension extension) {
            this.name = name;
            this.extension = extension;
        }

        String name() {
            return name;
        }

        Set<Object> values(IndexField field) {
            return values.computeIfAbsent(field.name(), key -> field.values(extension));
        }

        Map<String, String> labels() {
            MetadataOperator metadata = extension.getMetadata();
            Map<String, String> labels = metadata == null ? null : metadata.getLabels();
            return labels == null ? Map.of() : labels;
        }
    }

    /**
     * Checks that every index the condition names is registered and that its values can be read
     * as the index's key type.
     *
     * @throws IllegalArgumentException if not
     */
    void validate(Condition condition) {
        switch (kind(condition)) {
            case "EmptyCondition", "LabelEqualsCondition", "LabelNotEqualsCondition",
                 "LabelExistsCondition", "LabelNotExistsCondition", "LabelInCondition",
                 "LabelNotInCondition" -> {
            }
            case "And", "AndCondition", "OrCondition" -> {
                validate(condition(condition, "left"));
                validate(condition(condition, "right"));
            }
            case "NotCondition" -> validate(condition(condition, "condition"));
            case "AllCondition", "NoneCondition", "IsNullCondition", "IsNotNullCondition",
                 "StringContainsCondition", "StringNotContainsCondition",
                 "StringStartsWithCondition", "StringNotStartsWithCondition",
                 "StringEndsWithCondition", "StringNotEndsWithCondition" -> field(condition);
            case "EqualCondition", "NotEqualCondition" -> key(condition, field(condition), "key");
            case "InCondition", "NotInCondition" -> keys(condition, field(condition));
            case "GreaterThanCondition" -> key(condition, field(condition), "lowerBound");
            case "LessThanCondition" -> key(condition, field(condition), "upperBound");
            case "BetweenCondition", "NotBetweenCondition" -> {
                IndexField field = field(condition);
                key(condition, field, "fromKey");
                key(condition, field, "toKey");
            }
            default -> throw unsupported(condition);
        }
    }

    /**
     * Checks that every sorted property is a registered index.
     *
     * @throws IllegalArgumentException if not
     */
    void validate(Sort sort) {
        for (Sort.Order order : sort) {
            field(order.getProperty());
        }
    }

    /**
     * Each condition is tested against one extension's own values at a time, read through its
     * index functions, where Halo's engine answers the condition from its stored indexes.
     */
    boolean matches(Condition condition, Candidate candidate) {
        return switch (kind(condition)) {
            case "EmptyCondition", "AllCondition" -> true;
            case "NoneCondition" -> false;
            case "And", "AndCondition" -> matches(condition(condition, "left"), candidate)
                && matches(condition(condition, "right"), candidate);
            case "OrCondition" -> matches(condition(condition, "left"), candidate)
                || matches(condition(condition, "right"), candidate);
            case "NotCondition" -> !matches(condition(condition, "condition"), candidate);
            case "IsNullCondition" -> values(condition, candidate).isEmpty();
            case "IsNotNullCondition" -> !values(condition, candidate).isEmpty();
            case "EqualCondition" -> {
                Object key = key(condition, field(condition), "key");
                Set<Object> values = values(condition, candidate);
                yield key == null ? values.isEmpty() : anyMatch(values, v -> same(v, key));
            }
            case "NotEqualCondition" -> {
                Object key = key(condition, field(condition), "key");
                Set<Object> values = values(condition, candidate);
                yield key == null ? !values.isEmpty() : noneMatch(values, v -> same(v, key));
            }
            case "InCondition" -> {
                Collection<Object> keys = keys(condition, field(condition));
                yield anyMatch(values(condition, candidate), v -> contains(keys, v));
            }
            case "NotInCondition" -> {
                Collection<Object> keys = keys(condition, field(condition));
                yield noneMatch(values(condition, candidate), v -> contains(keys, v));
            }
            case "GreaterThanCondition" -> {
                Object bound = key(condition, field(condition), "lowerBound");
                boolean inclusive = flag(condition, "inclusive");
                yield anyMatch(values(condition, candidate),
                    v -> above(v, bound, inclusive));
            }
            case "LessThanCondition" -> {
                Object bound = key(condition, field(condition), "upperBound");
                boolean inclusive = flag(condition, "inclusive");
                yield anyMatch(values(condition, candidate),
                    v -> below(v, bound, inclusive));
            }
            case "BetweenCondition" ->
                anyMatch(values(condition, candidate), v -> between(condition, v));
            case "NotBetweenCondition" ->
                noneMatch(values(condition, candidate), v -> between(condition, v));
            case "StringContainsCondition" -> {
                String keyword = text(condition, "keyword");
                yield anyMatch(values(condition, candidate),
                    v -> v.toString().contains(keyword));
            }
            case "StringNotContainsCondition" -> {
                String keyword = text(condition, "keyword");
                yield noneMatch(values(condition, candidate),
                    v -> v.toString().contains(keyword));
            }
            case "StringStartsWithCondition" -> {
                String prefix = text(condition, "prefix");
                yield anyMatch(values(condition, candidate),
                    v -> v.toString().startsWith(prefix));
            }
            case "StringNotStartsWithCondition" -> {
                String prefix = text(condition, "prefix");
                yield noneMatch(values(condition, candidate),
                    v -> v.toString().startsWith(prefix));
            }
            case "StringEndsWithCondition" -> {
                String suffix = text(condition, "suffix");
                yield anyMatch(values(condition, candidate),
                    v -> v.toString().endsWith(suffix));
            }
            case "StringNotEndsWithCondition" -> {
                String suffix = text(condition, "suffix");
                yield noneMatch(values(condition, candidate),
                    v -> v.toString().endsWith(suffix));
            }
            case "LabelExistsCondition" -> candidate.labels().containsKey(labelKey(condition));
            case "LabelNotExistsCondition" ->
                !candidate.labels().containsKey(labelKey(condition));
            case "LabelEqualsCondition" -> Objects.equals(
                candidate.labels().get(labelKey(condition)), text(condition, "labelValue"));
            case "LabelNotEqualsCondition" -> !Objects.equals(
                candidate.labels().get(labelKey(condition)), text(condition, "labelValue"));
            case "LabelInCondition" -> {
                Map<String, String> labels = candidate.labels();
                String labelKey = labelKey(condition);
                yield labels.containsKey(labelKey)
                    && labelValues(condition).contains(labels.get(labelKey));
            }
            case "LabelNotInCondition" -> {
                Map<String, String> labels = candidate.labels();
                String labelKey = labelKey(condition);
                yield !labels.containsKey(labelKey)
                    || !labelValues(condition).contains(labels.get(labelKey));
            }
            default -> throw unsupported(condition);
        };
    }

    /**
     * Orders candidates by the sort's index values (nulls last unless an order asks for nulls
     * first; a multi-value index sorts by its smallest value ascending, its largest descending),
     * then by name.
     */
    Comparator<Candidate> comparator(Sort sort) {
        Comparator<Candidate> comparator = (left, right) -> 0;
        for (Sort.Order order : sort) {
            IndexField field = field(order.getProperty());
            comparator = comparator.thenComparing((left, right) -> {
                Object x = sortKey(left.values(field), order.isAscending());
                Object y = sortKey(right.values(field), order.isAscending());
                if (x == null || y == null) {
                    if (x == y) {
                        return 0;
                    }
                    boolean nullsFirst = order.getNullHandling() == Sort.NullHandling.NULLS_FIRST;
                    return (x == null) == nullsFirst ? -1 : 1;
                }
                int result = order.isIgnoreCase() && x instanceof String xs
                    && y instanceof String ys ? xs.compareToIgnoreCase(ys)
                    : IndexKeys.compare(x, y);
                return order.isAscending() ? result : -result;
            });
        }
        return comparator.thenComparing(Candidate::name);
    }

    private static Object sortKey(Set<Object> values, boolean ascending) {
        Object key = null;
        for (Object value : values) {
            if (key == null || (ascending ? IndexKeys.compare(value, key) < 0
                : IndexKeys.compare(value, key) > 0)) {
                key = value;
            }
        }
        return key;
    }

    private boolean between(Condition condition, Object value) {
        IndexField field = field(condition);
        Object from = key(condition, field, "fromKey");
        Object to = key(condition, field, "toKey");
        return (from == null || above(value, from, flag(condition, "fromInclusive")))
            && (to == null || below(value, to, flag(condition, "toInclusive")));
    }

    private static boolean above(Object value, Object bound, boolean inclusive) {
        if (bound == null) {
            return false;
        }
        int result = IndexKeys.compare(value, bound);
        return inclusive ? result >= 0 : result > 0;
    }

    private static boolean below(Object value, Object bound, boolean inclusive) {
        if (bound == null) {
            return false;
        }
        int result = IndexKeys.compare(value, bound);
        return inclusive ? result <= 0 : result < 0;
    }

    private static boolean same(Object value, Object key) {
        return IndexKeys.compare(value, key) == 0;
    }

    private static boolean contains(Collection<Object> keys, Object value) {
        for (Object key : keys) {
            if (key != null && same(value, key)) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyMatch(Set<Object> values, Predicate<Object> predicate) {
        return values.stream().anyMatch(predicate);
    }

    /**
     * True when the index has a value and none of its values matches: like a comparison in a
     * query, a negated comparison does not match an absent value.
     */
    private static boolean noneMatch(Set<Object> values, Predicate<Object> predicate) {
        return !values.isEmpty() && values.stream().noneMatch(predicate);
    }

    private Set<Object> values(Condition condition, Candidate candidate) {
        return candidate.values(field(condition));
    }

    private IndexField field(Condition condition) {
        return field((String) component(condition, "indexName"));
    }

    private IndexField field(String indexName) {
        IndexField field = fields.get(indexName);
        if (field == null) {
            throw new IllegalArgumentException("No index found for fieldPath: " + indexName
                + " of " + gvk + ", make sure you have created an index for this field.");
        }
        return field;
    }

    private static Object key(Condition condition, IndexField field, String component) {
        return IndexKeys.convert(component(condition, component), field.keyType(), field.name());
    }

    private static Collection<Object> keys(Condition condition, IndexField field) {
        Collection<?> raw = (Collection<?>) component(condition, "keys");
        if (raw == null) {
            return java.util.List.of();
        }
        var keys = new java.util.ArrayList<>(raw.size());
        for (Object key : raw) {
            keys.add(IndexKeys.convert(key, field.keyType(), field.name()));
        }
        return keys;
    }

    private static boolean flag(Condition condition, String component) {
        return Boolean.TRUE.equals(component(condition, component));
    }

    private static String text(Condition condition, String component) {
        Object value = component(condition, component);
        return value == null ? null : value.toString();
    }

    private static String labelKey(Condition condition) {
        return text(condition, "labelKey");
    }

    private static Collection<?> labelValues(Condition condition) {
        Collection<?> values = (Collection<?>) component(condition, "labelValues");
        return values == null ? java.util.List.of() : values;
    }

    private static Condition condition(Condition condition, String component) {
        return (Condition) component(condition, component);
    }

    private static String kind(Condition condition) {
        if (condition == null) {
            throw new IllegalArgumentException("Condition must not be null");
        }
        return condition.getClass().getSimpleName();
    }

    private static Object component(Object condition, String component) {
        Method accessor = ACCESSORS.computeIfAbsent(condition.getClass(),
            ConditionEvaluator::accessors).get(component);
        if (accessor == null) {
            throw new IllegalArgumentException("Unsupported condition "
                + condition.getClass().getName() + ": no component " + component);
        }
        try {
            return accessor.invoke(condition);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + component + " of " + condition, e);
        }
    }

    private static Map<String, Method> accessors(Class<?> type) {
        var accessors = new HashMap<String, Method>();
        if (type.isRecord()) {
            for (RecordComponent component : type.getRecordComponents()) {
                Method accessor = component.getAccessor();
                // the condition records of the API jar are package-private
                accessor.setAccessible(true);
                accessors.put(component.getName(), accessor);
            }
        }
        return accessors;
    }

    private static IllegalArgumentException unsupported(Condition condition) {
        return new IllegalArgumentException(
            "Unsupported condition " + condition.getClass().getName() + ": " + condition);
    }
}
