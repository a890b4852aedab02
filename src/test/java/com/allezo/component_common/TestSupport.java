package com.allezo.component_common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Starts ConfigManager as an app does, with every part built anew, and lets the main looper run.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static ConfigManager init(File downloadDir, File cacheDir) {
        ConfigManager manager = ConfigManager.getInstance();
        manager.setNetRequest(null);
        manager.setNetRequest2(null);
        manager.setImageLoad(null);
        manager.setDownload(null);
        manager.setCache(null);
        manager.init(RuntimeEnvironment.getApplication(),
                downloadDir == null ? null : downloadDir.getPath(),
                cacheDir == null ? null : cacheDir.getPath());
        return manager;
    }

    /**
     * Runs the main looper until done holds, for at most ten seconds.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
