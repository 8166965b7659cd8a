package io.miraria.ext.proc.ssh;

import io.miraria.app.util.ThreadHelper;

import java.time.Duration;
import java.time.Instant;

public final class SkHelperProcessWaiter {

    private static Instant lastProcessCheck = Instant.EPOCH;

    // Within 10 seconds of the last call, waits for an ssh-sk-helper process to show up,
    // then waits until no ssh-sk-helper process is running anymore
    public static synchronized void waitForSkHelperExit() {
        while (Duration.between(lastProcessCheck, Instant.now()).toMillis() < 10_000 && !isSkHelperRunning()) {
            ThreadHelper.sleep(100);
        }

        while (isSkHelperRunning()) {
            ThreadHelper.sleep(100);
        }

        lastProcessCheck = Instant.now();
    }

    private static boolean isSkHelperRunning() {
        var p = ProcessHandle.allProcesses()
                .filter(processHandle -> {
                    var cmd = processHandle.info().command().orElse("");
                    return cmd.contains("ssh-sk-helper");
                }).toList();
        return !p.isEmpty();
    }
}
