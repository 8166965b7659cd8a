/*
 * Gives access to the user, home, temp and OS-specific folders through one shared instance per OS,
 * picked by the local OS type. The base class reads Java system properties. The Windows variant
 * prefers environment variables and falls back to the base values. The Linux variant adds a cached
 * check for running in a virtual machine. The macOS variant derives the Application Support folder
 * from the home.
 */
package io.miraria.app.core;

import io.miraria.core.OsType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public abstract class AppSystemInfo {

    private static final Windows WINDOWS = new Windows();
    private static final Linux LINUX = new Linux();
    private static final MacOs MACOS = new MacOs();

    public static AppSystemInfo ofCurrent() {
        return switch (OsType.ofLocal()) {
            case OsType.Windows ignored -> WINDOWS;
            case OsType.Linux ignored -> LINUX;
            case OsType.MacOs ignored -> MACOS;
        };
    }

    public static Windows ofWindows() {
        return WINDOWS;
    }

    public static Linux ofLinux() {
        return LINUX;
    }

    public static MacOs ofMacOs() {
        return MACOS;
    }

    /**
     * Cached by the base getUserHome on first call; the Windows override still evaluates it as its
     * fallback on each call but returns USERPROFILE when that is set.
     */
    private Path userHome;

    public String getUser() {
        return System.getProperty("user.name");
    }

    public synchronized Path getUserHome() {
        if (userHome == null) {
            userHome = Path.of(System.getProperty("user.home")).toAbsolutePath();
        }
        return userHome;
    }

    public Path getTemp() {
        return Path.of(System.getProperty("java.io.tmpdir"));
    }

    protected static Path fromEnvironment(String variable, Path fallback) {
        var value = System.getenv(variable);
        // A blank variable and a value Path.of rejects both yield the fallback, so a bad variable
        // never throws here.
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Path.of(value.strip());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static final class Windows extends AppSystemInfo {

        @Override
        public Path getUserHome() {
            return fromEnvironment("USERPROFILE", super.getUserHome());
        }

        @Override
        public Path getTemp() {
            return fromEnvironment("TEMP", super.getTemp());
        }

        public Path getSystemRoot() {
            return fromEnvironment("SystemRoot", Path.of("C:\\Windows"));
        }

        public Path getLocalAppData() {
            // The fallback is built from getUserHome, so it follows USERPROFILE when LOCALAPPDATA
            // is unset.
            return fromEnvironment("LOCALAPPDATA", getUserHome().resolve("AppData", "Local"));
        }

        public Path getRoamingAppData() {
            return fromEnvironment("APPDATA", getUserHome().resolve("AppData", "Roaming"));
        }
    }

    public static final class Linux extends AppSystemInfo {

        private Boolean virtualMachine;

        /**
         * Detection runs once per instance under its lock; an error during detection counts as no
         * virtual machine.
         */
        public synchronized boolean isVirtualMachine() {
            if (virtualMachine == null) {
                virtualMachine = detectVirtualMachine();
            }
            return virtualMachine;
        }

        private static boolean detectVirtualMachine() {
            try {
                var cpuInfo = Path.of("/proc/cpuinfo");
                if (Files.isReadable(cpuInfo)) {
                    try (var lines = Files.lines(cpuInfo)) {
                        // A cpuinfo flags line carrying the hypervisor flag decides at once; only
                        // otherwise is the DMI product name read.
                        if (lines.anyMatch(l -> l.startsWith("flags") && l.contains(" hypervisor"))) {
                            return true;
                        }
                    }
                }

                var product = Path.of("/sys/class/dmi/id/product_name");
                if (Files.isReadable(product)) {
                    // Lowercased with the root locale, so matching does not depend on the default
                    // locale.
                    var name = Files.readString(product).toLowerCase(Locale.ROOT);
                    return name.contains("virtual")
                            || name.contains("vmware")
                            || name.contains("kvm")
                            || name.contains("qemu")
                            || name.contains("hvm");
                }
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    public static final class MacOs extends AppSystemInfo {

        public Path getApplicationSupport() {
            return getUserHome().resolve("Library", "Application Support");
        }
    }
}
