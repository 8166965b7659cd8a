package io.miraria.app.core;

import io.miraria.app.util.LicenseProvider;

import java.nio.file.Path;
import java.util.UUID;

import lombok.Getter;

@Getter
public final class AppProperties {

    public static final String DATA_DIR_PROPERTY = "io.miraria.app.dataDir";
    public static final String LOG_LEVEL_PROPERTY = "io.miraria.app.logLevel";

    private static AppProperties INSTANCE;

    private final UUID sessionId;
    private final Path dataDir;
    private final String logLevel;

    private AppProperties() {
        this.sessionId = UUID.randomUUID();
        this.dataDir = parseDataDir(System.getProperty(DATA_DIR_PROPERTY));
        var level = System.getProperty(LOG_LEVEL_PROPERTY);
        this.logLevel = level != null && !level.isBlank() ? level.strip().toLowerCase() : "info";
    }

    public static synchronized AppProperties get() {
        if (INSTANCE == null) {
            INSTANCE = new AppProperties();
        }
        return INSTANCE;
    }

    private static Path parseDataDir(String value) {
        if (value != null && !value.isBlank()) {
            var v = value.strip();
            if (v.equals("~") || v.startsWith("~/") || v.startsWith("~\\")) {
                return AppSystemInfo.ofCurrent().getUserHome().resolve(v.substring(1).replaceFirst("^[/\\\\]+", "")).normalize();
            }
            return Path.of(v).toAbsolutePath().normalize();
        }

        return AppSystemInfo.ofCurrent().getUserHome().resolve(".miraria");
    }

    public Path getDataBinDir() {
        return dataDir.resolve("bin");
    }

    public Path getLogsDir() {
        return dataDir.resolve("logs");
    }

    public Path getStorageDir() {
        return dataDir.resolve("storage");
    }

    public boolean isFullVersion() {
        return LicenseProvider.get().hasPaidLicense();
    }

    public boolean isDevelopmentEnvironment() {
        return false;
    }

    public boolean isTest() {
        return false;
    }
}
