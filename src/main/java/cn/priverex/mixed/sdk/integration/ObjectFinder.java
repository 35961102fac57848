/*
 * Keeps one lazily created instance per class, keyed by class name and built through the class's
 * no-argument constructor. find returns the cached object, cast to whatever type the caller
 * expects.
 */
package cn.priverex.mixed.sdk.integration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ObjectFinder {
    private static Map<String, Object> objects = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Checks without locking first, then re-checks under the map's lock so concurrent first calls
     * create only one instance per name.
     */
    public static <T> T find(Class<?> clazz) {
        String className = clazz.getName();
        if (objects.containsKey(className)) {
            return (T) objects.get(className);
        }
        synchronized (objects) {
            if (!objects.containsKey(className)) {
                objects.put(className, create(clazz));
            }
            return (T) objects.get(className);
        }
    }

    private static <T> T create(Class<?> clazz) {
        try {
            // Needs an accessible no-argument constructor; reflection failures are rethrown
            // unchecked.
            return (T) clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
