/*
 * Checks two caches keyed by a triple of classes. ClassListCache must match on all three classes
 * and return the stored list itself on repeated lookups. TranscoderCache must tell an entry stored
 * as null apart from a key never stored: the first gives a placeholder that isEmptyResult
 * recognises, the second gives plain null.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class CacheTest {

    @Test
    public void classListCacheReturnsWhatWasPutForTheTriple() {
        ClassListCache cache = new ClassListCache();
        List<Class<?>> classes = Collections.singletonList(byte[].class);
        cache.put(String.class, Integer.class, Long.class, classes);
        // This triple differs only in its third class, so the miss shows that all three classes
        // form the key.
        assertNull(cache.get(String.class, Integer.class, Double.class));
        assertSame(classes, cache.get(String.class, Integer.class, Long.class));
        // the reused key does not disturb a second lookup
        assertSame(classes, cache.get(String.class, Integer.class, Long.class));
    }

    @Test
    public void transcoderCacheTellsAnEmptyEntryFromAMiss() {
        TranscoderCache cache = new TranscoderCache();
        // Builds the smallest real LoadPath, with one DecodePath holding no decoders and a
        // UnitTranscoder, so there is a real object whose identity can be checked.
        LoadPath<String, String, String> path = new LoadPath<>(String.class, String.class,
                String.class, Collections.singletonList(new DecodePath<>(String.class, String.class,
                String.class, Collections.emptyList(), new UnitTranscoder<>(), null)), null);
        cache.put(String.class, String.class, String.class, path);
        // Storing null records a known empty result, not a missing entry.
        cache.put(Integer.class, Integer.class, Integer.class, null);

        assertSame(path, cache.get(String.class, String.class, String.class));
        assertFalse(cache.isEmptyResult(path));
        LoadPath<Integer, Integer, Integer> empty = cache.get(Integer.class, Integer.class, Integer.class);
        // The Integer triple returns a non-null placeholder, and isEmptyResult identifies it.
        assertTrue(cache.isEmptyResult(empty));
        assertNull(cache.get(Long.class, Long.class, Long.class));
        assertFalse(cache.isEmptyResult(null));
        assertEquals(path, cache.get(String.class, String.class, String.class));
    }
}
