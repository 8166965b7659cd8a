package io.miraria.app.core;

import io.miraria.app.core.mode.AppOperationMode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Restarts the running application with the same command line once it has shut down.
 */
public final class AppRestart {

    private AppRestart() {}

    public static void restart() {
        var info = ProcessHandle.current().info();
        var command = info.command();
        if (command.isEmpty()) {
            throw new IllegalStateException("Unable to determine the command of the running application");
        }

        var list = new ArrayList<String>();
        list.add(command.get());
        info.arguments().ifPresent(args -> list.addAll(Arrays.asList(args)));
        AppOperationMode.executeAfterShutdown(() -> {
            try {
                new ProcessBuilder(list).inheritIO().start();
            } catch (Exception ex) {
                throw new IllegalStateException("Unable to restart", ex);
            }
        });
        AppOperationMode.shutdown();
        AppOperationMode.halt(0);
    }
}
