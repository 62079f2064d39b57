/*
 * Executors shared by the middleware: a single-thread queue that runs core tasks one at a time in
 * submission order, an unbounded cached pool for other work, and one scheduler thread for periodic
 * tasks.
 */
package com.welrarex.middleware.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutorUtils {

    // 核心任务(加载、学习)按顺序执行
    private static final ExecutorService core = Executors.newSingleThreadExecutor();
    /**
     * Creates threads as needed with no upper limit, so tasks here do not wait behind each other.
     */
    private static final ExecutorService other = Executors.newCachedThreadPool();
    /**
     * One thread serves every periodic task, so a slow run delays the others.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public static void executeOnCore(Runnable runnable) {
        core.execute(runnable);
    }

    public static void executeOnOther(Runnable runnable) {
        other.execute(runnable);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        // Under the ScheduledExecutorService contract, a run that throws cancels all later runs of
        // that task.
        return scheduler.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption after the
            // sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
