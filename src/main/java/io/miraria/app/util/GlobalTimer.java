package io.miraria.app.util;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GlobalTimer {

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        var t = new Thread(r, "global-timer");
        t.setDaemon(true);
        return t;
    });

    public static void delay(Runnable r, Duration delay) {
        EXECUTOR.schedule(r, delay.toMillis(), TimeUnit.MILLISECONDS);
    }
}
