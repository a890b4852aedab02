/*
 * Checks the ICache that ConfigManager builds over a temporary cache folder. Each value type must
 * come back from the default store, an id store and a path-plus-id store without crossing over,
 * and missing keys must give fixed defaults. Remove, clean and allKeys must touch one store only,
 * and text that is not JSON is dropped. A broken store file is replaced with an MMKV error logged,
 * and without a cache folder the stores go under the app files dir.
 */
package com.allezo.component_common.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.allezo.component_common.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    static class Foo {
        String name;
        int size;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File cacheDir;

    private ICache cache;

    @Before
    public void setUp() throws Exception {
        cacheDir = tmp.newFolder("cache");
        cache = TestSupport.init(tmp.newFolder("download"), cacheDir).getCache();
    }

    @Test
    public void everyTypeComesBackFromEachStoreApart() {
        // Each row is {path, id}: the default store, an id-only store and a store with both;
        // values vary with i, so a read from the wrong store fails.
        String[][] stores = {{null, null}, {null, "user"}, {"sub", "user"}};
        for (int i = 0; i < stores.length; i++) {
            String path = stores[i][0];
            String id = stores[i][1];
            Foo foo = new Foo();
            foo.name = "foo" + i;
            foo.size = i;
            cache.put(path, id, "string", "s" + i);
            // Store 1 holds false and the others hold true.
            cache.put(path, id, "boolean", i != 1);
            cache.put(path, id, "int", 10 + i);
            cache.put(path, id, "bytes", new byte[]{1, 2, (byte) i});
            cache.put(path, id, "double", 1.5 + i);
            cache.put(path, id, "float", 2.5f + i);
            // + binds tighter than <<, so this is 1L << (40 + i), for example 2^42 for i = 2,
            // beyond int range.
            cache.put(path, id, "long", 1L << 40 + i);
            cache.put(path, id, "foo", foo);
        }
        for (int i = 0; i < stores.length; i++) {
            String path = stores[i][0];
            String id = stores[i][1];
            assertEquals("s" + i, cache.get(path, id, "string", String.class));
            assertEquals(i != 1, cache.get(path, id, "boolean", Boolean.class));
            // Primitive classes such as int.class are accepted as well as boxed ones.
            assertEquals(10 + i, (int) cache.get(path, id, "int", int.class));
            assertArrayEquals(new byte[]{1, 2, (byte) i}, cache.get(path, id, "bytes", byte[].class));
            assertEquals(1.5 + i, cache.get(path, id, "double", Double.class), 0);
            assertEquals(2.5f + i, cache.get(path, id, "float", float.class), 0);
            assertEquals(1L << 40 + i, (long) cache.get(path, id, "long", Long.class));
            Foo foo = cache.get(path, id, "foo", Foo.class);
            assertEquals("foo" + i, foo.name);
            assertEquals(i, foo.size);
        }
        // The two-argument get reads the default store and the three-argument one reads the id
        // store.
        assertEquals("s0", cache.get("string", String.class));
        assertEquals("s1", cache.get("user", "string", String.class));
        // A store with path sub and id user is the file cacheDir/sub/user.
        assertTrue(new File(cacheDir, "sub/user").isFile());

        // A new instance over the same folder still reads the value, so puts reach disk.
        ICache reopened = new MMKVCacheImp(RuntimeEnvironment.getApplication(), cacheDir.getPath());
        assertEquals("s2", reopened.get("sub", "user", "string", String.class));
    }

    @Test
    public void missingKeysGiveTheDefaults() {
        // Missing keys give "" for String, false, -1 for numbers, and null for byte arrays and
        // objects.
        assertEquals("", cache.get("none", String.class));
        assertFalse(cache.get("none", Boolean.class));
        assertEquals(-1, (int) cache.get("none", Integer.class));
        assertNull(cache.get("none", byte[].class));
        assertEquals(-1, cache.get("none", Double.class), 0);
        assertEquals(-1, cache.get("none", Float.class), 0);
        assertEquals(-1, (long) cache.get("none", Long.class));
        assertNull(cache.get("none", Foo.class));
    }

    @Test
    public void removeCleanAndAllKeysActOnTheChosenStoreOnly() {
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("user", "a", 1);
        cache.put("sub", "user", "a", 1);

        // Putting null deletes the key: the read gives the -1 default, and allKeys no longer lists
        // a.
        cache.put("a", null);
        assertEquals(-1, (int) cache.get("a", Integer.class));
        cache.remove("user", "a");
        assertEquals(0, cache.allKeys("user").length);
        assertEquals(new HashSet<>(Arrays.asList("b")), new HashSet<>(Arrays.asList(cache.allKeys())));

        // clean empties the default store only; the sub/user store still holds a.
        cache.clean();
        assertEquals(0, cache.allKeys().length);
        assertArrayEquals(new String[]{"a"}, cache.allKeys("sub", "user"));
        cache.clean("sub", "user");
        assertEquals(0, cache.allKeys("sub", "user").length);
    }

    @Test
    public void storedTextThatIsNotJsonGivesNullAndIsRemoved() {
        cache.put("foo", "not json");
        // Parsing fails, so get gives null and also removes the key.
        assertNull(cache.get("foo", Foo.class));
        assertEquals(0, cache.allKeys().length);
    }

    @Test
    public void unreadableStoreIsDiscardedAndMmkvLogsReachComponentLog() throws Exception {
        File broken = new File(cacheDir, "broken");
        // Garbage is written where the store with id broken will live.
        Files.write(broken.toPath(), "{ not a store".getBytes());
        // Clearing the log first means only messages from this put and get are searched.
        ShadowLog.clear();
        cache.put("broken", "key", "value");
        assertEquals("value", cache.get("broken", "key", String.class));
        // MMKV's error naming the file must arrive under MMKVHandlerImp.TAG at ERROR level.
        assertTrue(ShadowLog.getLogsForTag(MMKVHandlerImp.TAG).stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("broken")));
    }

    @Test
    public void withoutCacheDirTheStoresGoUnderTheAppFilesDir() throws Exception {
        ICache cache = TestSupport.init(tmp.newFolder("download2"), null).getCache();
        cache.put("key", "value");
        assertEquals("value", cache.get("key", String.class));
        // With a null cache folder the default store file defConfig goes under getFilesDir().
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "defConfig").isFile());
    }
}
