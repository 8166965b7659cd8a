package io.miraria.app.core;

import io.miraria.core.OsType;

import java.nio.file.Path;

public final class AppInstallation {

    private static final AppInstallation CURRENT = new AppInstallation();

    public static AppInstallation ofCurrent() {
        return CURRENT;
    }

    public Path getCliExecutablePath() {
        var prop = System.getProperty("io.miraria.app.cliExecutable");
        if (prop != null && !prop.isBlank()) {
            return Path.of(prop);
        }
        var name = OsType.ofLocal() == OsType.WINDOWS ? "miraria.bat" : "miraria";
        return AppProperties.get().getDataBinDir().resolve(name);
    }
}
