// Stand-in for the shz utility library: only the members this project calls.
package shz;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import shz.p.PRException;

/**
 * Builds objects from maps and merges joined rows.
 */
public final class ToObject {

    private ToObject() {
    }

    /**
     * How fromMap sets a field, and how it fills nested objects. setKeys gives, for a field, the
     * keys present in the source; setExecutor gives the function (key, class) that builds a nested
     * object whose values sit under "key.".
     */
    public abstract static class SetFieldStrategy {
        private Function<Field, Set<String>> keys;
        private BiFunction<String, Class<?>, Object> executor;

        public void setKeys(Function<Field, Set<String>> keys) {
            this.keys = keys;
        }

        public void setExecutor(BiFunction<String, Class<?>, Object> executor) {
            this.executor = executor;
        }

        /**
         * Sets the field of target to value, which is already of the field's type.
         */
        protected abstract void set(Object target, Field field, Object value);

        /**
         * Builds the nested object for key, or null when no source key starts with key + ".".
         */
        private Object nested(Field field, String key, Class<?> cls) {
            if (keys == null || executor == null) {
                return null;
            }
            final String prefix = key + ".";
            final Set<String> present = keys.apply(field);
            if (present == null || present.stream().noneMatch(k -> k.startsWith(prefix))) {
                return null;
            }
            return executor.apply(key, cls);
        }
    }

    private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(boolean.class, Boolean.class,
            byte.class, Byte.class, short.class, Short.class, char.class, Character.class, int.class, Integer.class,
            long.class, Long.class, float.class, Float.class, double.class, Double.class);

    /**
     * Makes a new cls through its no-arg constructor (which may be non-public) and fills it from
     * map. For each field of AccessibleHelp.fields(cls) whose key (keyOfField) is in the map with a
     * non-null value, the value is passed through valTrans, converted to the field's type and set
     * through the strategy. A field whose key is absent or null is left as constructed. When the
     * key is absent, a field of a non-common, non-map class, or a collection field whose single
     * element type is such a class, is filled by the strategy's executor when some map key starts
     * with key + "."; a collection field gets a new collection holding that one object. Returns
     * null when nothing was set. A null strategy sets fields directly and fills no nested objects.
     */
    public static <T> T fromMap(Class<T> cls, Map<String, ?> map, Function<Field, String> keyOfField,
                                Function<Object, Object> valTrans, SetFieldStrategy strategy) {
        final T target = newInstance(cls);
        boolean set = false;
        for (Field field : AccessibleHelp.fields(cls)) {
            final String key = keyOfField.apply(field);
            final Class<?> type = field.getType();
            Object value = null;
            if (map.containsKey(key)) {
                final Object raw = map.get(key);
                value = raw == null ? null : convert(valTrans == null ? raw : valTrans.apply(raw), type);
            } else if (strategy != null && Collection.class.isAssignableFrom(type)) {
                final Type[] types = AccessibleHelp.getTypes(field);
                final Class<?> elementType;
                if (types != null && types.length == 1 && isNested(elementType = AccessibleHelp.typeToClass(types[0]))) {
                    final Object element = strategy.nested(field, key, elementType);
                    if (element != null) {
                        final Collection<Object> collection = newCollection(type);
                        collection.add(element);
                        value = collection;
                    }
                }
            } else if (strategy != null && isNested(type)) {
                value = strategy.nested(field, key, type);
            }
            if (value != null) {
                if (strategy == null) {
                    AccessibleHelp.setField(field, target, value);
                } else {
                    strategy.set(target, field, value);
                }
                set = true;
            }
        }
        return set ? target : null;
    }

    /**
     * Merges one-to-many join results in place. Rows whose non-collection fields are all equal
     * (nested objects compared field by field) become one: the first keeps its place and gets the
     * later rows' collection elements added to its collection fields, and the later rows are
     * removed.
     */
    @SuppressWarnings("unchecked")
    public static <T> void merge(List<T> list) {
        if (list == null || list.size() < 2) {
            return;
        }
        final Map<List<Object>, T> firsts = new HashMap<>();
        final List<T> kept = new ArrayList<>(list.size());
        for (T t : list) {
            if (t == null) {
                kept.add(null);
                continue;
            }
            final List<Field> fields = AccessibleHelp.fields(t.getClass());
            final List<Object> key = new ArrayList<>(fields.size() + 1);
            key.add(t.getClass());
            for (Field field : fields) {
                if (!Collection.class.isAssignableFrom(field.getType())) {
                    key.add(keyOf(AccessibleHelp.getField(field, t)));
                }
            }
            final T first = firsts.putIfAbsent(key, t);
            if (first == null) {
                kept.add(t);
                continue;
            }
            for (Field field : fields) {
                if (Collection.class.isAssignableFrom(field.getType())) {
                    final Collection<?> more = (Collection<?>) AccessibleHelp.getField(field, t);
                    if (more == null || more.isEmpty()) {
                        continue;
                    }
                    Collection<Object> into = (Collection<Object>) AccessibleHelp.getField(field, first);
                    if (into == null) {
                        AccessibleHelp.setField(field, first, into = newCollection(field.getType()));
                    }
                    into.addAll(more);
                }
            }
        }
        if (kept.size() < list.size()) {
            list.clear();
            list.addAll(kept);
        }
    }

    /**
     * The value itself for null and common values; for a nested object, its class and the keys of
     * its field values, so two rows with equal nested objects share one key.
     */
    private static Object keyOf(Object value) {
        if (value == null || !isNested(value.getClass())) {
            return value;
        }
        final List<Object> key = new ArrayList<>();
        key.add(value.getClass());
        for (Field field : AccessibleHelp.fields(value.getClass())) {
            key.add(keyOf(AccessibleHelp.getField(field, value)));
        }
        return key;
    }

    private static boolean isNested(Class<?> cls) {
        return !AccessibleHelp.isCommon(cls) && !Map.class.isAssignableFrom(cls)
                && !Collection.class.isAssignableFrom(cls) && cls != Object.class;
    }

    private static <T> T newInstance(Class<T> cls) {
        try {
            final Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    /**
     * A new empty collection of the given field type: the class itself when it is concrete,
     * otherwise a LinkedHashSet for a Set type and an ArrayList for the rest.
     */
    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(Class<?> type) {
        if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
            return (Collection<Object>) newInstance(type);
        }
        return Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
    }

    /**
     * Converts a non-null column value to the field type. A value that already is of the type is
     * kept. Otherwise: numbers, booleans (1/0) and numeric text to any number type; numbers (non-zero
     * is true) and text ("true" or "1") to Boolean; anything to String (byte[] as UTF-8); dates,
     * times, epoch milliseconds and ISO text to LocalDateTime, LocalDate, LocalTime, Instant and
     * java.util.Date and its java.sql subclasses, in the system zone; text to an enum constant by
     * name and to byte[] as UTF-8; text to char by its first character. Anything else throws.
     * Narrowing number conversions truncate like the primitive casts.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type) {
        final Class<?> target = type.isPrimitive() ? WRAPPERS.get(type) : type;
        if (target.isInstance(value)) {
            return value;
        }
        try {
            if (Number.class.isAssignableFrom(target)) {
                return toNumber(value, target);
            }
            if (target == Boolean.class) {
                if (value instanceof Number) {
                    return new BigDecimal(value.toString()).signum() != 0;
                }
                final String s = value.toString().trim();
                return "1".equals(s) || Boolean.parseBoolean(s);
            }
            if (target == String.class) {
                return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
            }
            if (target == Character.class && value instanceof CharSequence && ((CharSequence) value).length() > 0) {
                return ((CharSequence) value).charAt(0);
            }
            if (target == LocalDateTime.class) {
                return toLocalDateTime(value);
            }
            if (target == LocalDate.class) {
                return value instanceof java.sql.Date ? ((java.sql.Date) value).toLocalDate() : toLocalDateTime(value).toLocalDate();
            }
            if (target == LocalTime.class) {
                return value instanceof java.sql.Time ? ((java.sql.Time) value).toLocalTime()
                        : value instanceof CharSequence ? LocalTime.parse(value.toString().trim()) : toLocalDateTime(value).toLocalTime();
            }
            if (target == Instant.class) {
                return toInstant(value);
            }
            if (java.util.Date.class.isAssignableFrom(target)) {
                final Instant instant = toInstant(value);
                if (target == Timestamp.class) {
                    return Timestamp.from(instant);
                }
                final long ms = instant.toEpochMilli();
                return target == java.sql.Date.class ? new java.sql.Date(ms)
                        : target == java.sql.Time.class ? new java.sql.Time(ms) : new java.util.Date(ms);
            }
            if (target.isEnum() && value instanceof CharSequence) {
                return Enum.valueOf((Class) target, value.toString().trim());
            }
            if (target == byte[].class && value instanceof CharSequence) {
                return value.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            throw new PRException("cannot convert " + value.getClass().getName() + " " + value + " to " + type.getName(), e);
        }
        throw new PRException("cannot convert " + value.getClass().getName() + " " + value + " to " + type.getName());
    }

    private static Object toNumber(Object value, Class<?> target) {
        final Number n = value instanceof Number ? (Number) value
                : value instanceof Boolean ? (Integer) ((Boolean) value ? 1 : 0)
                : new BigDecimal(value.toString().trim());
        if (target == Integer.class) {
            return n.intValue();
        }
        if (target == Long.class) {
            return n.longValue();
        }
        if (target == Double.class) {
            return n.doubleValue();
        }
        if (target == Float.class) {
            return n.floatValue();
        }
        if (target == Short.class) {
            return n.shortValue();
        }
        if (target == Byte.class) {
            return n.byteValue();
        }
        final BigDecimal d = n instanceof BigDecimal ? (BigDecimal) n
                : n instanceof BigInteger ? new BigDecimal((BigInteger) n) : new BigDecimal(n.toString());
        if (target == BigDecimal.class) {
            return d;
        }
        if (target == BigInteger.class) {
            return d.toBigInteger();
        }
        throw new IllegalArgumentException("unsupported number type");
    }

    private static LocalDateTime toLocalDateTime(Object value) {
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toLocalDateTime();
        }
        if (value instanceof java.sql.Date) {
            return ((java.sql.Date) value).toLocalDate().atStartOfDay();
        }
        if (value instanceof CharSequence) {
            // "2024-01-02" or "2024-01-02T03:04:05" / "2024-01-02 03:04:05[.fraction]"
            final String s = value.toString().trim();
            return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s.replace(' ', 'T'));
        }
        return LocalDateTime.ofInstant(toInstant(value), ZoneId.systemDefault());
    }

    private static Instant toInstant(Object value) {
        if (value instanceof Instant) {
            return (Instant) value;
        }
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toInstant();
        }
        if (value instanceof java.util.Date) {
            return Instant.ofEpochMilli(((java.util.Date) value).getTime());
        }
        if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime) value).toInstant();
        }
        if (value instanceof ZonedDateTime) {
            return ((ZonedDateTime) value).toInstant();
        }
        if (value instanceof Number) {
            return Instant.ofEpochMilli(((Number) value).longValue());
        }
        if (value instanceof LocalDateTime || value instanceof LocalDate || value instanceof CharSequence) {
            return toLocalDateTime(value).atZone(ZoneId.systemDefault()).toInstant();
        }
        throw new IllegalArgumentException("not a point in time");
    }
}
