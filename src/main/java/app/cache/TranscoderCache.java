package app.cache;

import a2.i_2;
import a2.t_2;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import m2.g_2;

import t2.j_2;

public class TranscoderCache {
    // stored in place of null so that misses can be cached too
    private static final t_2<?, ?, ?> EMPTY_RESULT = new t_2(
            Object.class, Object.class, Object.class,
            Collections.singletonList(
                    new i_2(Object.class, Object.class, Object.class,
                            Collections.emptyList(), new g_2(), null)
            ), null
    );

    private final l.a_2<j_2, t_2<?, ?, ?>> cache = new l.a_2<>();

    // a single key instance reused across lookups
    private final AtomicReference<j_2> currentKey = new AtomicReference<>();

    /**
     * getAndSet(null) gives this caller sole use of the shared key. A concurrent caller finds null
     * and builds its own.
     */
    private j_2 takeKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        j_2 key = currentKey.getAndSet(null);
        if (key == null)
            key = new j_2();

        key.a(dataClass, resourceClass, transcodeClass);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <Data, TResource, Transcode> t_2<Data, TResource, Transcode> get(Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
        j_2 key = takeKey(dataClass, resourceClass, transcodeClass);
        final t_2<Data, TResource, Transcode> result;
        synchronized (cache) {
            result = (t_2<Data, TResource, Transcode>) cache.get(key);
        }
        // The key goes back for reuse only after the lookup. It is never stored in the map.
        currentKey.set(key);
        return result;
    }

    /**
     * get returns null for triples never put, and EMPTY_RESULT for triples put with null. This
     * check tells the two apart.
     */
    public boolean isEmptyResult(t_2<?, ?, ?> result) {
        return EMPTY_RESULT.equals(result);
    }

    public void put(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass, t_2<?, ?, ?> result) {
        // A new key is built because the shared one is reassigned on later lookups.
        synchronized (cache) {
            cache.put(
                    new j_2(dataClass, resourceClass, transcodeClass),
                    result == null ? EMPTY_RESULT : result);
        }
    }
}
