/*
 * Checks that ConfigManager, started through TestSupport.init with two temporary folders, builds
 * one default implementation per getter and keeps returning it. It also checks that the defaults
 * use those folders and that each setter's object replaces the default.
 */
package com.allezo.component_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.allezo.component_common.cache.ICache;
import com.allezo.component_common.cache.MMKVCacheImp;
import com.allezo.component_common.download.IDownload;
import com.allezo.component_common.download.XUtilsDownloadImp;
import com.allezo.component_common.img.NativeImageDisplayImp;
import com.allezo.component_common.net.NativeRequestImp;
import com.allezo.component_common.net2.OkHttpRequestImp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gettersBuildEachDefaultOnceAndSettersReplaceIt() throws Exception {
        File downloadDir = tmp.newFolder("download");
        File cacheDir = tmp.newFolder("cache");
        // TestSupport.init clears every part before init, so each getter below builds its default
        // from these two folders.
        ConfigManager manager = TestSupport.init(downloadDir, cacheDir);

        assertTrue(manager.getNetRequest() instanceof NativeRequestImp);
        assertTrue(manager.getNetRequest2() instanceof OkHttpRequestImp);
        assertTrue(manager.getImageLoader() instanceof NativeImageDisplayImp);
        assertTrue(manager.getDownload() instanceof XUtilsDownloadImp);
        assertTrue(manager.getCache() instanceof MMKVCacheImp);
        // Each getter gives the same object when called twice, which shows the default is built
        // once and then kept.
        assertSame(manager.getNetRequest(), manager.getNetRequest());
        assertSame(manager.getNetRequest2(), manager.getNetRequest2());
        assertSame(manager.getImageLoader(), manager.getImageLoader());
        assertSame(manager.getDownload(), manager.getDownload());
        assertSame(manager.getCache(), manager.getCache());

        // For a URL ending in /a.bin the default download gives downloadDir/a.bin, which ties it
        // to the folder passed to init.
        assertEquals(new File(downloadDir, "a.bin"), manager.getDownload().url2File("http://127.0.0.1/a.bin"));
        manager.getCache().put("key", "value");
        assertEquals("value", manager.getCache().get("key", String.class));
        // A put through the default cache leaves a file named defConfig in the cache folder.
        assertTrue(new File(cacheDir, "defConfig").isFile());

        ICache cache = new MMKVCacheImp(RuntimeEnvironment.getApplication(), cacheDir.getPath());
        // Setters take the handed-in object as it is; assertSame proves the getter neither wraps
        // nor rebuilds it.
        manager.setCache(cache);
        assertSame(cache, manager.getCache());
        IDownload download = new XUtilsDownloadImp(RuntimeEnvironment.getApplication());
        manager.setDownload(download);
        assertSame(download, manager.getDownload());
    }
}
