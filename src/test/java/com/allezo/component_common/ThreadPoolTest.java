/*
 * Checks that ThreadPool's cached pool names its threads after the given name, and that its
 * single-thread scheduled executor runs overlapping tasks one at a time on one thread.
 */
package com.allezo.component_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {

    @Test
    public void cachedPoolRunsTasksOnNamedThreads() throws Exception {
        ExecutorService pool = ThreadPool.newCachedThreadPool("worker");
        // The task returns the name of the thread it ran on; get waits up to five seconds.
        String name = pool.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS);
        assertTrue(name, name.startsWith("worker-"));
        pool.shutdown();
    }

    @Test
    public void scheduledExecutorRunsTasksOneAtATime() throws Exception {
        ScheduledExecutorService executor = ThreadPool.newSingleThreadScheduledExecutor("timer");
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        List<ScheduledFuture<String>> futures = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // All four tasks are due at the same 10 ms and each sleeps 20 ms, so on more than one
            // thread they would overlap.
            futures.add(executor.schedule(() -> {
                // most keeps the highest count of tasks running at once; 1 means no overlap.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                Thread.sleep(20);
                running.decrementAndGet();
                return Thread.currentThread().getName();
            }, 10, TimeUnit.MILLISECONDS));
        }
        for (ScheduledFuture<String> future : futures) {
            // timer-1 is the pool name plus a counter starting at 1, so every task ran on the
            // first thread.
            assertEquals("timer-1", future.get(5, TimeUnit.SECONDS));
        }
        assertEquals(1, most.get());
        executor.shutdown();
    }
}
