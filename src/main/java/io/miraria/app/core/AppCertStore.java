package io.miraria.app.core;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * The bundle of additional trusted certificates that tools started by the application are pointed at.
 */
public final class AppCertStore {

    private AppCertStore() {}

    public static Path getBundleFileFilePath() {
        return AppProperties.get().getDataDir().resolve("certs").resolve("bundle.crt");
    }

    /**
     * The bundle, where one has been written.
     */
    public static Optional<Path> getBundleFile() {
        var file = getBundleFileFilePath();
        return Files.exists(file) ? Optional.of(file) : Optional.empty();
    }
}
