/*
 * Calls the public no-argument toBuilder method of any object through reflection, so a builder can
 * be obtained without knowing the concrete type.
 */
package io.miraria.app.util;

import java.lang.reflect.InvocationTargetException;

public final class LombokHelper {

    private LombokHelper() {}

    public static Object toBuilder(Object o) {
        try {
            // getMethod only finds public methods, including inherited ones, so a non-public
            // toBuilder leads to IllegalArgumentException.
            var method = o.getClass().getMethod("toBuilder");
            method.setAccessible(true);
            return method.invoke(o);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(o.getClass().getName() + " has no toBuilder method", e);
        } catch (InvocationTargetException e) {
            // Runtime exceptions from toBuilder itself are rethrown unchanged; any other cause is
            // wrapped in IllegalStateException.
            var cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
