package io.miraria.app.core;

import io.miraria.core.OsType;

import java.nio.file.Files;
import java.nio.file.Path;

public abstract class AppSystemInfo {

    private static final Linux LINUX = new Linux();
    private static final Windows WINDOWS = new Windows();
    private static final MacOs MACOS = new MacOs();

    public static AppSystemInfo ofCurrent() {
        var os = OsType.ofLocal();
        if (os == OsType.WINDOWS) {
            return WINDOWS;
        } else if (os == OsType.MACOS) {
            return MACOS;
        } else {
            return LINUX;
        }
    }

    public static Linux ofLinux() {
        return LINUX;
    }

    public static Windows ofWindows() {
        return WINDOWS;
    }

    public String getUser() {
        return System.getProperty("user.name");
    }

    public Path getUserHome() {
        return Path.of(System.getProperty("user.home"));
    }

    public Path getTemp() {
        return Path.of(System.getProperty("java.io.tmpdir"));
    }

    public static final class Linux extends AppSystemInfo {

        private Boolean virtualMachine;

        public synchronized boolean isVirtualMachine() {
            if (virtualMachine == null) {
                virtualMachine = readVirtualMachine();
            }
            return virtualMachine;
        }

        private static boolean readVirtualMachine() {
            try {
                var product = Path.of("/sys/class/dmi/id/product_name");
                if (Files.exists(product)) {
                    var name = Files.readString(product).toLowerCase();
                    if (name.contains("virtual") || name.contains("vmware") || name.contains("kvm")
                            || name.contains("qemu")) {
                        return true;
                    }
                }
                return Files.readString(Path.of("/proc/cpuinfo")).contains(" hypervisor");
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static final class Windows extends AppSystemInfo {

        public Path getSystemRoot() {
            var root = System.getenv("SystemRoot");
            return Path.of(root != null ? root : "C:\\Windows");
        }

        @Override
        public Path getTemp() {
            var temp = System.getenv("TEMP");
            return temp != null ? Path.of(temp) : super.getTemp();
        }
    }

    public static final class MacOs extends AppSystemInfo {}
}
