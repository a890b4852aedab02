/*
 * Throttles download reading to a shared bytes-per-second budget. Readers report each chunk
 * through readOffset; once the bytes counted in the current one-second window reach the limit, the
 * caller sleeps out the rest of the window. A scheduled task also opens a new window every second,
 * and since readOffset is synchronized, a sleeping caller holds up all other reporting threads.
 */
package com.allezo.component_common.download;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadSpeedLimitManager {

    public static final String TAG = DownloadSpeedLimitManager.class.getSimpleName();
    private static final DownloadSpeedLimitManager mDownloadSpeedLimitManager = new DownloadSpeedLimitManager();
    private static final int KB = 1024;
    /**
     * Bytes allowed per window; zero or below, including the initial -1, turns throttling off.
     */
    private AtomicInteger speedLimit = new AtomicInteger(-1);
    private AtomicLong atomicOffsetCount = new AtomicLong(0);
    private AtomicLong atomicTimeMillis = new AtomicLong(0);
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    private DownloadSpeedLimitManager() {
        scheduledExecutorService.scheduleAtFixedRate(() -> {
            atomicTimeMillis.set(System.currentTimeMillis());
            atomicOffsetCount.set(0);
        }, 0, 1, TimeUnit.SECONDS);
    }

    public static DownloadSpeedLimitManager getInstance() {
        return mDownloadSpeedLimitManager;
    }

    public synchronized void setSpeedLimit(int speedLimitKb) {
        // Kilobytes become bytes, e.g. 100 gives 102400.
        speedLimit.set(speedLimitKb * KB);
    }

    public synchronized void readOffset(String requestUri, long total, long start, long current, int len) {
        if (speedLimit.get() <= 0) {
            return;
        }
        long count = atomicOffsetCount.addAndGet(len);
        if (count >= speedLimit.get()) {
            long currentTimeMillis = System.currentTimeMillis();
            long diff = currentTimeMillis - atomicTimeMillis.get();
            // With a 102400-byte limit, reaching it 300 ms into the window gives diff 300 and a
            // 700 ms sleep; reaching it 1000 ms or more after the window start gives no sleep.
            if (diff < 1000) {
                try {
                    Thread.sleep(1000 - diff);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
            // The next window starts here, so what is read before the scheduler's reset counts too.
            atomicTimeMillis.set(System.currentTimeMillis());
            atomicOffsetCount.set(0);
        }
    }
}
