// Stand-in for the shz utility library: only the members this project calls.
package shz;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import shz.p.PRException;

/**
 * Bean property helpers.
 */
public final class PropHelp {

    private PropHelp() {
    }

    /**
     * Sets a field through its public setter (setXxx taking the field's type) when the class has
     * one, otherwise directly. Setters are looked up once per field; an instance is not
     * thread-safe.
     */
    public static class PropSetFieldStrategy extends ToObject.SetFieldStrategy {
        private final Map<Field, Optional<Method>> setters = new HashMap<>();

        @Override
        protected void set(Object target, Field field, Object value) {
            final Method setter = setters.computeIfAbsent(field, f -> findSetter(target.getClass(), f)).orElse(null);
            if (setter == null) {
                AccessibleHelp.setField(field, target, value);
                return;
            }
            try {
                setter.invoke(target, value);
            } catch (InvocationTargetException e) {
                throw PRException.of(e.getCause());
            } catch (IllegalAccessException e) {
                throw PRException.of(e);
            }
        }

        private static Optional<Method> findSetter(Class<?> cls, Field field) {
            final String name = field.getName();
            try {
                final Method method = cls.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), field.getType());
                // A public setter of a non-public class still needs to be made accessible.
                return method.trySetAccessible() ? Optional.of(method) : Optional.empty();
            } catch (NoSuchMethodException e) {
                return Optional.empty();
            }
        }
    }
}
