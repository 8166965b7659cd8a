/*
 * Finds the directory the application is installed in, once per process, and derives paths inside
 * it. A non-blank system property named by INSTALLATION_DIR_PROPERTY takes priority. Otherwise the
 * parent of the running Java home is used. The CLI executable and logo paths differ between
 * Windows and other systems.
 */
package io.miraria.app.core;

import io.miraria.core.OsType;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;

/**
 * Lombok generates getBaseInstallationPath. The single instance is created on the first ofCurrent
 * call, which is synchronized so concurrent first calls share it.
 */
@Getter
public final class AppInstallation {

    public static final String INSTALLATION_DIR_PROPERTY = "io.miraria.app.installationDir";

    private static AppInstallation CURRENT;

    private final Path baseInstallationPath;

    private AppInstallation(Path baseInstallationPath) {
        this.baseInstallationPath = baseInstallationPath;
    }

    public static synchronized AppInstallation ofCurrent() {
        if (CURRENT == null) {
            CURRENT = new AppInstallation(determineBase());
        }
        return CURRENT;
    }

    private static Path determineBase() {
        var property = System.getProperty(INSTALLATION_DIR_PROPERTY);
        if (property != null && !property.isBlank()) {
            return Path.of(property.strip()).toAbsolutePath().normalize();
        }

        // Assumes the runtime sits one level below the installation. For example, a Java home of
        // /opt/app/runtime gives /opt/app.
        return Path.of(System.getProperty("java.home")).toAbsolutePath().normalize().getParent();
    }

    public Path getCliExecutablePath() {
        var name = AppNames.ofCurrent().getExecutableName();
        return OsType.ofLocal() == OsType.WINDOWS
                ? baseInstallationPath.resolve("bin", name + ".exe")
                : baseInstallationPath.resolve("bin", name);
    }

    public Path getLogoPath() {
        return OsType.ofLocal() == OsType.WINDOWS
                ? baseInstallationPath.resolve("logo.ico")
                : baseInstallationPath.resolve("logo.png");
    }

    public boolean isCliAvailable() {
        // Also false when the file exists but isn't executable.
        return Files.isExecutable(getCliExecutablePath());
    }
}
