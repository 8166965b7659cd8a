/*
 * Keeps a process-wide list of registered shells. register appends under the class lock, and reset
 * logs each shell still running, then empties the list.
 */
package io.miraria.ext.proc;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.ShellControl;

import java.util.ArrayList;
import java.util.List;

public final class ActiveShellRegistry {

    private static final List<ShellControl> activeShells = new ArrayList<>();

    public static synchronized void register(ShellControl shell) {
        activeShells.add(shell);
    }

    public static synchronized void reset() {
        // isRunning(true) refreshes each shell's state first, so only shells confirmed live at
        // reset time are logged.
        var active = activeShells.stream().filter(s -> s.isRunning(true)).toList();
        for (var s : active) {
            TrackEvent.withInfo("Registered still active shell")
                    .tag("id", s.getUuid().toString())
                    .handle();
        }
        activeShells.clear();
    }
}
