/*
 * Caches class lists keyed by a triple of model, data and resource classes, locking on the map for
 * each read and write. get borrows one shared key instead of allocating one per lookup. put always
 * stores a fresh key, since the shared key is changed by later lookups and would corrupt a stored
 * entry.
 */
package app.cache;

import androidx.collection.ArrayMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.util.MultiClassKey;

public class ClassListCache {

    // a single key instance reused across lookups
    private final AtomicReference<MultiClassKey> reusableKey =
            new AtomicReference<>();
    private final ArrayMap<MultiClassKey, List<Class<?>>> cache =
            new ArrayMap<>();

    public List<Class<?>> get(Class<?> modelClass,
                              Class<?> dataClass, Class<?> resourceClass) {
        // getAndSet(null) gives the key to one thread at a time; a concurrent caller sees null and
        // builds its own. The result is null when nothing was put for the triple.
        MultiClassKey key = reusableKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey(modelClass, dataClass, resourceClass);
        } else {
            key.set(modelClass, dataClass, resourceClass);
        }
        List<Class<?>> result;
        synchronized (cache) {
            result = cache.get(key);
        }
        reusableKey.set(key);
        return result;
    }

    public void put(
            Class<?> modelClass,
            Class<?> dataClass,
            Class<?> resourceClasses,
            List<Class<?>> transcodeClasses) {
        synchronized (cache) {
            cache.put(new MultiClassKey(modelClass, dataClass,
                    resourceClasses), transcodeClasses);
        }
    }
}
