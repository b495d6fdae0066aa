// Stand-in for the shz utility library: only the members this project calls.
package shz;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import shz.p.PRException;

/**
 * Reflection helpers.
 */
public final class AccessibleHelp {

    private AccessibleHelp() {
    }

    private static final ClassValue<List<Field>> FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> cls) {
            final List<Field> fields = cls.getSuperclass() == null
                    ? new ArrayList<>() : new ArrayList<>(FIELDS.get(cls.getSuperclass()));
            for (Field field : cls.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && field.trySetAccessible()) {
                    fields.add(field);
                }
            }
            return Collections.unmodifiableList(fields);
        }
    };

    /**
     * The instance fields of cls and its superclasses, superclass fields first, each made
     * accessible. Static and synthetic fields, and fields that cannot be made accessible (those of
     * JDK classes), are left out. The list is a fresh, mutable copy.
     */
    public static List<Field> fields(Class<?> cls) {
        return new ArrayList<>(FIELDS.get(cls));
    }

    /**
     * The first limit fields of fields(cls) that pass the predicate.
     */
    public static List<Field> fields(Class<?> cls, Predicate<Field> predicate, int limit) {
        return FIELDS.get(cls).stream().filter(predicate).limit(Math.max(limit, 0))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The field's value in target (null target for a static field).
     */
    public static Object getField(Field field, Object target) {
        try {
            try {
                return field.get(target);
            } catch (IllegalAccessException e) {
                field.setAccessible(true);
                return field.get(target);
            }
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    /**
     * Sets the field in target to value, which must already be of the field's type.
     */
    public static void setField(Field field, Object target, Object value) {
        try {
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                field.setAccessible(true);
                field.set(target, value);
            }
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    /**
     * Walks the generic superclasses from cls up to superClass and returns the class bound to
     * superClass's type variable of that name. Returns null when superClass is not a superclass
     * of cls, has no such variable, or the variable is left unbound (e.g. a raw subclass).
     */
    public static Class<?> getParameterizedType(Class<?> cls, Class<?> superClass, String name) {
        final Map<TypeVariable<?>, Type> bound = new HashMap<>();
        for (Class<?> c = cls; c != null && c != superClass; c = c.getSuperclass()) {
            final Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                final ParameterizedType pt = (ParameterizedType) type;
                final TypeVariable<?>[] vars = ((Class<?>) pt.getRawType()).getTypeParameters();
                final Type[] args = pt.getActualTypeArguments();
                for (int i = 0; i < vars.length; i++) {
                    // A subclass's own variable is replaced by what its subclass bound it to.
                    bound.put(vars[i], bound.getOrDefault(args[i], args[i]));
                }
            }
        }
        for (TypeVariable<?> var : superClass.getTypeParameters()) {
            if (var.getName().equals(name)) {
                final Type type = bound.get(var);
                return type == null || type instanceof TypeVariable ? null : typeToClass(type);
            }
        }
        return null;
    }

    /**
     * The type arguments of the field's generic type, or null when it is not parameterized.
     */
    public static Type[] getTypes(Field field) {
        final Type type = field.getGenericType();
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
    }

    /**
     * The erasure of a type: a parameterized type gives its raw class, a wildcard or type variable
     * its first upper bound, a generic array an array of its component's erasure.
     */
    public static Class<?> typeToClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof WildcardType) {
            return typeToClass(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return typeToClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(typeToClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        return Object.class;
    }

    /**
     * True for value types that map to a single column: primitives and their wrappers, numbers,
     * text, java.util.Date and its subclasses, java.time types, UUID, enums, and arrays of these
     * (byte[] and the like). Not for Object, maps, collections or other classes.
     */
    public static boolean isCommon(Class<?> cls) {
        return cls.isPrimitive()
                || cls == Boolean.class || cls == Character.class
                || Number.class.isAssignableFrom(cls)
                || CharSequence.class.isAssignableFrom(cls)
                || java.util.Date.class.isAssignableFrom(cls)
                || cls.getPackageName().equals("java.time")
                || cls == UUID.class
                || Enum.class.isAssignableFrom(cls)
                || cls.isArray() && isCommon(cls.getComponentType());
    }
}
