package io.miraria.app.core;

import java.nio.file.Path;

/**
 * The bundle of additional trusted certificates that tools started by the application are pointed at.
 */
public final class AppCertStore {

    private AppCertStore() {}

    public static Path getBundleFileFilePath() {
        return AppProperties.get().getDataDir().resolve("certs").resolve("bundle.crt");
    }
}
