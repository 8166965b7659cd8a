/*
 * Finds remote-viewer on the local shell and starts it on the entry's connection file. A missing
 * program raises an expected error that names the package to install. The process runs with its
 * output and error discarded and is not waited for, so launchClient returns once it has started.
 */
package io.miraria.app.spice;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.LocalShell;

import java.util.List;

/**
 * The SPICE client of the local system, virt-viewer's remote-viewer, started with a connection file.
 */
public final class ExternalSpiceClient {

    public static void launchClient(SpiceLaunchConfig config) throws Exception {
        var executable = LocalShell.getShell().view().findProgram("remote-viewer")
                .orElseThrow(() -> ErrorEventFactory.expected(new IllegalStateException(
                        "remote-viewer is not installed. Install virt-viewer to open SPICE connections")));
        TrackEvent.withDebug("Launching SPICE client")
                .tag("entry", config.getEntry().getName())
                .handle();
        new ProcessBuilder(List.of(executable.toString(), config.getFile().toString()))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }
}
