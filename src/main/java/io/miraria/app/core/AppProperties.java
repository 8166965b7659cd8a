/*
 * Reads the start-up settings from Java system properties into one lazily created instance, built
 * by the first call of get(). The constructor reads the data directory, log level, local webtop
 * file path and login target, each with a fallback when its property is missing or blank. The
 * version comes from the jar manifest, or else from a resource the build writes. The canonical
 * version and the staging flag are derived from it. The bin, logs and storage directories and the
 * persisted installation id all live below the data directory.
 */
package io.miraria.app.core;

import io.miraria.app.util.LicenseProvider;
import io.miraria.core.FilePath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import lombok.Getter;

@Getter
public final class AppProperties {

    public static final String DATA_DIR_PROPERTY = "io.miraria.app.dataDir";
    public static final String LOG_LEVEL_PROPERTY = "io.miraria.app.logLevel";
    public static final String LOCAL_WEBTOP_DOCKERFILE_PROPERTY = "io.miraria.app.localWebtopDockerfile";
    public static final String LOGIN_PROPERTY = "io.miraria.app.login";

    /**
     * Created by get() under the class lock and null until its first call.
     */
    private static AppProperties INSTANCE;

    /**
     * A new random value on each start, unlike getUuid, which reads the id kept on disk.
     */
    private final UUID sessionId;
    private final Path dataDir;
    private final String logLevel;
    private final String version;
    private final FilePath localWebtopDockerfile;
    private final String loginTarget;

    private AppProperties() {
        this.sessionId = UUID.randomUUID();
        this.dataDir = parseDataDir(System.getProperty(DATA_DIR_PROPERTY));
        var level = System.getProperty(LOG_LEVEL_PROPERTY);
        // A missing or blank level becomes "info"; a value of " DEBUG " becomes "debug".
        this.logLevel = level != null && !level.isBlank() ? level.strip().toLowerCase() : "info";
        var implementationVersion = AppProperties.class.getPackage().getImplementationVersion();
        // Without a manifest version, as when started from class directories rather than a jar,
        // the build resource is read instead.
        this.version = implementationVersion != null ? implementationVersion : buildVersion();
        var dockerfile = System.getProperty(LOCAL_WEBTOP_DOCKERFILE_PROPERTY);
        var login = System.getProperty(LOGIN_PROPERTY);
        // Null when the property is missing or blank; otherwise the stripped value.
        this.loginTarget = login != null && !login.isBlank() ? login.strip() : null;
        this.localWebtopDockerfile = dockerfile != null && !dockerfile.isBlank() ? FilePath.parse(dockerfile.strip()) : null;
    }

    /**
     * The version the build writes into the resources, for a start from the build's classes.
     */
    private static String buildVersion() {
        // A missing resource leaves the properties empty, so the result is "dev", the same as on a
        // read failure.
        try (var in = AppProperties.class.getResourceAsStream("/io/miraria/app/resources/version.properties")) {
            var properties = new Properties();
            if (in != null) {
                properties.load(in);
            }
            return properties.getProperty("version", "dev");
        } catch (IOException e) {
            return "dev";
        }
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
            // "~", "~/x" and "~\x" resolve against the user home: "~/data" drops the tilde and any
            // leading slashes, leaving "data". Any other value is made absolute against the
            // working directory.
            if (v.equals("~") || v.startsWith("~/") || v.startsWith("~\\")) {
                return AppSystemInfo.ofCurrent().getUserHome().resolve(v.substring(1).replaceFirst("^[/\\\\]+", "")).normalize();
            }
            return Path.of(v).toAbsolutePath().normalize();
        }

        // Without the property, the data directory is .miraria in the user home.
        return AppSystemInfo.ofCurrent().getUserHome().resolve(".miraria");
    }

    public Optional<AppVersion> getCanonicalVersion() {
        return AppVersion.parse(version);
    }

    /**
     * Staging builds are public test builds, marked by their version suffix.
     */
    public boolean isStaging() {
        return version.contains("-ptb");
    }

    /**
     * The identifier of this installation, created on first use and kept in the data directory.
     */
    public synchronized UUID getUuid() {
        // Reads settings/installation-id. Content that is not a valid UUID falls through to a
        // fresh id that overwrites the file, so the id changes only when the file is missing or
        // malformed.
        var file = dataDir.resolve("settings").resolve("installation-id");
        try {
            if (Files.exists(file)) {
                var content = Files.readString(file).strip();
                try {
                    return UUID.fromString(content);
                } catch (IllegalArgumentException ignored) {
                }
            }

            var uuid = UUID.randomUUID();
            Files.createDirectories(file.getParent());
            Files.writeString(file, uuid.toString());
            return uuid;
        } catch (IOException e) {
            // I/O failures, including one while writing a new id, surface as unchecked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The processor architecture, as x86_64 or arm64.
     */
    public String getArch() {
        var arch = System.getProperty("os.arch");
        // amd64 and x86_64 both give x86_64 and aarch64 gives arm64; any other value passes
        // unchanged.
        return arch.equals("amd64") || arch.equals("x86_64") ? "x86_64" : arch.equals("aarch64") ? "arm64" : arch;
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

    /**
     * No password logs in by itself: every login asks for the user's secret.
     */
    public String getDevLoginPassword() {
        return null;
    }

    public boolean isTest() {
        return false;
    }
}
