package io.miraria.app.core;

import java.nio.file.Path;
import java.util.UUID;

import lombok.Getter;

@Getter
public final class AppProperties {

    private static AppProperties INSTANCE;

    private final Path dataDir;
    private final UUID sessionId = UUID.randomUUID();

    private AppProperties() {
        var prop = System.getProperty("io.miraria.app.dataDir");
        dataDir = prop != null && !prop.isBlank()
                ? Path.of(prop).toAbsolutePath()
                : Path.of(System.getProperty("user.home"), ".miraria");
    }

    public static synchronized AppProperties get() {
        if (INSTANCE == null) {
            INSTANCE = new AppProperties();
        }
        return INSTANCE;
    }

    public Path getDataBinDir() {
        return dataDir.resolve("bin");
    }

    public boolean isFullVersion() {
        return false;
    }
}
