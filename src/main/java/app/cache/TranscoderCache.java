/*
 * Caches LoadPath results keyed by data, resource and transcode classes, including lookups that
 * found nothing. put replaces a null result with a shared placeholder. A null from get therefore
 * means nothing was stored for those classes, while isEmptyResult recognises a stored miss. get
 * borrows a single reusable key through an atomic reference and returns it afterward, and every
 * map access locks on the map.
 */
package app.cache;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import androidx.collection.ArrayMap;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import com.bumptech.glide.util.MultiClassKey;

public class TranscoderCache {
    // stored in place of null so that misses can be cached too
    private static final LoadPath<?, ?, ?> EMPTY_RESULT = new LoadPath(
            Object.class, Object.class, Object.class,
            Collections.singletonList(
                    new DecodePath(Object.class, Object.class, Object.class,
                            Collections.emptyList(), new UnitTranscoder(), null)
            ), null
    );

    private final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> cache = new ArrayMap<>();

    // a single key instance reused across lookups
    private final AtomicReference<MultiClassKey> currentKey = new AtomicReference<>();

    /**
     * Takes the shared key if no other call holds it, otherwise creates one. The caller must hand
     * it back through currentKey.set after the lookup so that later calls can reuse it.
     */
    private MultiClassKey takeKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        MultiClassKey key = currentKey.getAndSet(null);
        if (key == null)
            key = new MultiClassKey();

        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
        MultiClassKey key = takeKey(dataClass, resourceClass, transcodeClass);
        final LoadPath<Data, TResource, Transcode> result;
        synchronized (cache) {
            result = (LoadPath<Data, TResource, Transcode>) cache.get(key);
        }
        // The key is returned only after the read, so no other thread can change it while the map
        // compares it.
        currentKey.set(key);
        return result;
    }

    /**
     * Checks whether a result from get is the placeholder that put stores for null, meaning a miss
     * was cached for these classes.
     */
    public boolean isEmptyResult(LoadPath<?, ?, ?> result) {
        return EMPTY_RESULT.equals(result);
    }

    public void put(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass, LoadPath<?, ?, ?> result) {
        synchronized (cache) {
            // A fresh key is stored because the shared key changes on every lookup.
            cache.put(
                    new MultiClassKey(dataClass, resourceClass, transcodeClass),
                    result == null ? EMPTY_RESULT : result);
        }
    }
}
