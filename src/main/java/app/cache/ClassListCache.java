package app.cache;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import t2.j_2;

public class ClassListCache {

    // a single key instance reused across lookups
    private final AtomicReference<j_2> reusableKey =
            new AtomicReference<>();
    private final l.a_2<j_2, List<Class<?>>> cache =
            new l.a_2<>();

    public List<Class<?>> get(Class<?> modelClass,
                              Class<?> dataClass, Class<?> resourceClass) {
        // Taking the key out prevents two threads from reassigning the same instance. Whoever
        // finds null builds a fresh key.
        j_2 key = reusableKey.getAndSet(null);
        if (key == null) {
            key = new j_2(modelClass, dataClass, resourceClass);
        } else {
            key.a(modelClass, dataClass, resourceClass);
        }
        List<Class<?>> result;
        synchronized (cache) {
            result = cache.get(key);
        }
        // Handed back only after the lookup, ready for the next caller.
        reusableKey.set(key);
        return result;
    }

    public void put(
            Class<?> modelClass,
            Class<?> dataClass,
            Class<?> resourceClasses,
            List<Class<?>> transcodeClasses) {
        synchronized (cache) {
            // A new key instance is stored, because the reusable one is reassigned on every get.
            cache.put(new j_2(modelClass, dataClass,
                    resourceClasses), transcodeClasses);
        }
    }
}
