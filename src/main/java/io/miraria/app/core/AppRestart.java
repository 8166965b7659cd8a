package io.miraria.app.core;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.process.ShellDialect;

import java.nio.file.Path;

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

    /**
     * The command that starts the daemon again in the background on the data directory, its login prompt naming
     * the user; it runs once this daemon has shut down.
     */
    public static String getBackgroundRestartCommand(Path dataDir, String user, ShellDialect dialect) {
        var daemon = AppInstallation.ofCurrent().getCliExecutablePath().resolveSibling("miraria-daemon");
        var command = dialect.fileArgument(daemon.toString())
                + " " + dialect.quoteArgument("-D" + MiraRiaDaemon.MODE_PROPERTY + "=gui")
                + " " + dialect.quoteArgument("-D" + AppProperties.DATA_DIR_PROPERTY + "=" + dataDir)
                + (user != null ? " " + dialect.quoteArgument("-D" + AppProperties.LOGIN_PROPERTY + "=" + user) : "");
        return "nohup " + command + " >/dev/null 2>&1 &";
    }
}
