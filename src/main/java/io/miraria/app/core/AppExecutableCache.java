package io.miraria.app.core;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.LocalShell;
import io.miraria.core.FailableConsumer;
import io.miraria.core.OsType;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Command-line tools that the program fetches itself where the local system lacks them. They go into the data
 * directory's bin folder, which the local shell puts first on its PATH.
 */
public final class AppExecutableCache {

    /**
     * Makes sure that the local shell finds the executable, installing it from its source where it doesn't.
     */
    public static synchronized void getOrInstall(
            String executable, String source, FailableConsumer<Path, Exception> installer) throws Exception {
        if (LocalShell.getShell().view().findProgram(executable).isPresent()) {
            return;
        }

        var file = AppProperties.get().getDataBinDir()
                .resolve(OsType.ofLocal() == OsType.WINDOWS ? executable + ".exe" : executable);
        if (Files.exists(file)) {
            return;
        }

        TrackEvent.withInfo("Installing " + executable).tag("source", source).handle();
        Files.createDirectories(file.getParent());
        installer.accept(file);
        file.toFile().setExecutable(true);
    }
}
