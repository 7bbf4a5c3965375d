/*
 * Checks the factory functions of ExecutorFactoryKt: the shared executor is one instance that runs
 * work, the configurable pool runs four tasks at once and refuses a fifth, and both scheduler
 * kinds run a delayed task.
 */
package com.appsflyer.internal;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutorFactoryTest {
    @Test
    public void sharedExecutorIsOnePoolThatRunsTasks() throws Exception {
        ExecutorService shared = ExecutorFactoryKt.getSharedExecutorService();
        // A second call returns the very same object, so the executor is created once and reused.
        assertSame(shared, ExecutorFactoryKt.getSharedExecutorService());
        // The timeout makes a pool that never runs the task fail the test instead of hanging it.
        assertTrue(shared.submit(() -> true).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void configurablePoolRunsFourAtOnceAndRejectsAFifth() throws Exception {
        ExecutorService pool = ExecutorFactoryKt.newConfigurableThreadPool();
        // started counts the tasks that reached their body; release keeps them blocked so all four
        // threads stay busy when the fifth task is offered.
        CountDownLatch started = new CountDownLatch(4);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) {
            pool.execute(() -> {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        // Returns false after five seconds if the pool ran fewer than four tasks at once.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        try {
            // With four busy threads the fifth must be rejected, so the pool has neither a free
            // thread nor queue room for it.
            pool.execute(() -> { });
            throw new AssertionError("fifth task accepted");
        } catch (RejectedExecutionException expected) {
        } finally {
            // Runs whether or not the assertion held, so the blocked threads end and do not
            // outlive the test.
            release.countDown();
            pool.shutdown();
        }
    }

    @Test
    public void schedulersRunADelayedTask() throws Exception {
        for (ScheduledExecutorService scheduler : new ScheduledExecutorService[] {
                ExecutorFactoryKt.newSingleThreadScheduler(), ExecutorFactoryKt.newScheduledPool() }) {
            assertTrue(scheduler.schedule(() -> true, 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
            scheduler.shutdown();
        }
    }
}
