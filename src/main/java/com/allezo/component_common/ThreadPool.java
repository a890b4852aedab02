/*
 * Creates executors whose threads come from a named ThreadFactory: a pool that grows on demand and
 * sheds idle threads, and a single-thread scheduler hidden behind the JDK's delegating wrapper.
 */
package com.allezo.component_common;

import com.allezo.component_log.Log;

import java.lang.reflect.Constructor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    public static final String TAG = ThreadPool.class.getSimpleName();

    public static ExecutorService newCachedThreadPool(String factoryName) {
        // A SynchronousQueue holds no tasks, so each submit goes to an idle thread or starts a new
        // one; with 127 threads busy the next submit is rejected, and threads idle for 20 seconds
        // exit.
        return new ThreadPoolExecutor(
                0 /*coreSize*/,
                127,
                20L /*timeout*/,
                TimeUnit.SECONDS /*timeout unit*/,
                new SynchronousQueue<Runnable>(),
                new ThreadFactory(factoryName)
        );
    }

    public static ScheduledExecutorService newSingleThreadScheduledExecutor(String factoryName) {
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1,
                new ThreadFactory(factoryName));

        // Mirrors the JDK single-thread scheduler so the pool stays at one worker.
        scheduledThreadPoolExecutor.setMaximumPoolSize(1);
        scheduledThreadPoolExecutor.setKeepAliveTime(0, TimeUnit.SECONDS);

        return newSingleThreadScheduledExecutor(scheduledThreadPoolExecutor);
    }

    private static final ScheduledExecutorService newSingleThreadScheduledExecutor(ScheduledExecutorService scheduledExecutorService) {
        try {

            // class DelegatedScheduledExecutorService
            Class<?> delegatedScheduledExecutorClass = Class.forName("java.util.concurrent.Executors$DelegatedScheduledExecutorService");
            Constructor<?> delegatedScheduledExecutorCon = delegatedScheduledExecutorClass.getDeclaredConstructor(ScheduledExecutorService.class);
            // The wrapper's constructor is not public, so access must be opened before
            // newInstance.
            delegatedScheduledExecutorCon.setAccessible(true);
            return (ScheduledExecutorService) delegatedScheduledExecutorCon.newInstance(scheduledExecutorService);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "invoke newSingleThreadScheduledExecutor", e);
        }
        // Reached only if reflection fails; callers then get the unwrapped executor.
        return scheduledExecutorService;
    }
}
