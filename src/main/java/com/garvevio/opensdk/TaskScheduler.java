/*
 * Holds one process-wide single-thread scheduled executor, created when the class loads, so
 * scheduled retries run one at a time and never in parallel.
 */
package com.garvevio.opensdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The one scheduler shared by the SDK; request retries run on it.
 */
public class TaskScheduler {
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();

    public static ScheduledExecutorService getScheduler() {
        return SCHEDULER;
    }
}
