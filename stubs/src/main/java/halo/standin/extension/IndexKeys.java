/*
 * Part of the Halo host stand-in: stands in for the key handling of Halo's index store, which
 * compares index values and query values as the key type an index spec declares.
 */
package halo.standin.extension;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * Converts values to an index's key type and compares keys.
 */
final class IndexKeys {

    private IndexKeys() {
    }

    /**
     * Converts a value (an index value or a value carried by a query condition) to the key type
     * of the index.
     *
     * @throws IllegalArgumentException if the value cannot be read as the key type
     */
    static Object convert(Object value, Class<?> keyType, String indexName) {
        if (value == null || keyType.isInstance(value)) {
            return value;
        }
        Object converted;
        try {
            converted = doConvert(value, keyType);
        } catch (RuntimeException e) {
            throw cannotConvert(value, keyType, indexName, e);
        }
        if (converted == null) {
            throw cannotConvert(value, keyType, indexName, null);
        }
        return converted;
    }

    /**
     * Compares two keys of one index. Keys of one type compare naturally; anything else falls
     * back to comparing their text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object left, Object right) {
        if (left instanceof Comparable comparable && right != null
            && (left.getClass().isInstance(right) || right.getClass().isInstance(left))) {
            try {
                return comparable.compareTo(right);
            } catch (ClassCastException e) {
                // different key classes: compare as text below
            }
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static Object doConvert(Object value, Class<?> keyType) {
        if (keyType == String.class) {
            return value instanceof Enum<?> e ? e.name() : value.toString();
        }
        if (keyType == Instant.class) {
            return toInstant(value);
        }
        if (keyType == Boolean.class) {
            String text = value.toString().trim();
            if ("true".equalsIgnoreCase(text)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(text)) {
                return Boolean.FALSE;
            }
            return null;
        }
        if (Number.class.isAssignableFrom(keyType)) {
            return toNumber(value, keyType);
        }
        if (keyType.isEnum()) {
            String text = value.toString().trim();
            for (Object constant : keyType.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(text)) {
                    return constant;
                }
            }
            return null;
        }
        var conversion = DefaultConversionService.getSharedInstance();
        if (conversion.canConvert(value.getClass(), keyType)) {
            return conversion.convert(value, keyType);
        }
        return null;
    }

    private static Instant toInstant(Object value) {
        if (value instanceof Number number) {
            return Instant.ofEpochMilli(number.longValue());
        }
        if (value instanceof Date date) {
            return date.toInstant();
        }
        if (value instanceof LocalDateTime dateTime) {
            return dateTime.toInstant(ZoneOffset.UTC);
        }
        if (value instanceof TemporalAccessor temporal) {
            return Instant.from(temporal);
        }
        String text = value.toString().trim();
        if (text.matches("-?\\d+")) {
            return Instant.ofEpochMilli(Long.parseLong(text));
        }
        try {
            return Instant.parse(text);
        } catch (DateTimeParseException e) {
            // try the other ISO forms
        }
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e) {
            // try the other ISO forms
        }
        try {
            return ZonedDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e) {
            // try the other ISO forms
        }
        try {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            // try the last ISO form
        }
        return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant();
    }

    private static Object toNumber(Object value, Class<?> keyType) {
        BigDecimal number = new BigDecimal(value.toString().trim());
        if (keyType == Integer.class) {
            return number.intValueExact();
        }
        if (keyType == Long.class) {
            return number.longValueExact();
        }
        if (keyType == Short.class) {
            return number.shortValueExact();
        }
        if (keyType == Byte.class) {
            return number.byteValueExact();
        }
        if (keyType == Double.class) {
            return number.doubleValue();
        }
        if (keyType == Float.class) {
            return number.floatValue();
        }
        if (keyType == BigDecimal.class) {
            return number;
        }
        if (keyType == BigInteger.class) {
            return number.toBigIntegerExact();
        }
        return null;
    }

    private static IllegalArgumentException cannotConvert(Object value, Class<?> keyType,
        String indexName, Exception cause) {
        return new IllegalArgumentException("Cannot read value '" + value + "' ("
            + value.getClass().getName() + ") as " + keyType.getName() + " for index '"
            + indexName + "'", cause);
    }
}
