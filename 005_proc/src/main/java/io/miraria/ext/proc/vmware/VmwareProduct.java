/*
 * Describes the three VMware desktop products and, for each, how to detect it on a host reached
 * through a ShellControl and where its vmrun tool and default VM folder sit. A scan calls
 * findInstallationDirectory on each constant, and the directory it yields is later passed as dir
 * to getVmrunPath, so both must agree on what that directory means. Windows detection reads the
 * App Paths registry entry, Fusion checks the fixed application bundle on macOS, and Workstation
 * on Linux checks whether vmrun can be found with the shell's which command. Methods marked
 * SneakyThrows let checked shell failures escape unchecked.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import lombok.SneakyThrows;

import java.util.Optional;

public enum VmwareProduct {
    PLAYER {
        @Override
        public String getProductName(ShellControl sc) {
            return "VMware Player";
        }

        @Override
        public String queryVersion(ShellControl sc) {
            // Returns a fixed label without running any command on the host, unlike FUSION, which
            // reads its version from the bundle.
            return "vmrun v1.17.0";
        }

        @Override
        @SneakyThrows
        public FilePath getDefaultVmDirectory(ShellControl sc) {
            // The home directory is resolved through the shell connection, so the result points
            // into the account on the host the shell runs on.
            var home = sc.view().userHome();
            if (sc.getOsType() == OsType.WINDOWS) {
                return home.join("Documents", "Virtual Machines");
            }

            return home.join("vmware");
        }

        @Override
        public FilePath getVmrunPath(ShellControl sc, String dir) {
            // Player resolves vmrun inside the given installation directory on every OS, i.e. dir
            // joined with vmrun.
            return FilePath.of(dir).join("vmrun");
        }

        @Override
        public String getName() {
            return "VMware Player";
        }

        @Override
        public String getIconName() {
            return "proc:vmware_player_icon.png";
        }

        @Override
        @SneakyThrows
        public Optional<String> findInstallationDirectory(ShellControl sc) {
            // Only Windows can yield a directory for Player; every other OS type returns empty, so
            // the scan never finds Player there.
            return switch (sc.getOsType()) {
                case OsType.MacOs macOs -> Optional.empty();
                case OsType.Linux linux -> Optional.empty();
                case OsType.Solaris solaris -> Optional.empty();
                case OsType.Bsd bsd -> Optional.empty();
                case OsType.Windows windows -> {
                    // Reads the Path value registered for vmplayer.exe; when it is absent the
                    // result is an empty Optional.
                    yield WindowsRegistry.ofShell(sc)
                            .readStringValueIfPresent(
                                    // HKEY_LOCAL_MACHINE
                                    0x80000002,
                                    "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\vmplayer.exe",
                                    "Path");
                }
            };
        }
    },
    WORKSTATION {
        @Override
        public String getProductName(ShellControl sc) {
            return "VMware Workstation";
        }

        @Override
        public String queryVersion(ShellControl sc) {
            return "vmrun v1.17.0";
        }

        @Override
        @SneakyThrows
        public FilePath getDefaultVmDirectory(ShellControl sc) {
            var home = sc.view().userHome();
            if (sc.getOsType() == OsType.WINDOWS) {
                return home.join("Documents", "Virtual Machines");
            }

            return home.join("vmware");
        }

        @Override
        public FilePath getVmrunPath(ShellControl sc, String dir) {
            // On Windows vmrun is addressed inside the installation directory; elsewhere the bare
            // name is returned and dir is ignored, leaving resolution to the host's PATH.
            if (sc.getOsType() == OsType.WINDOWS) {
                return FilePath.of(dir).join("vmrun");
            } else {
                return FilePath.of("vmrun");
            }
        }

        @Override
        public String getName() {
            return "VMware Workstation";
        }

        @Override
        public String getIconName() {
            return "proc:vmware_workstation_icon.svg";
        }

        @Override
        @SneakyThrows
        public Optional<String> findInstallationDirectory(ShellControl sc) {
            return switch (sc.getOsType()) {
                case OsType.MacOs macOs -> Optional.empty();
                case OsType.Linux linux -> {
                    // Runs the dialect's which command for vmrun; executeAndCheck yields whether
                    // that command succeeded.
                    var out = sc.command(
                                    sc.getShellDialect().getWhichCommand("vmrun"))
                            .executeAndCheck();
                    // Success only shows vmrun can be found; the fixed directory returned is not
                    // checked, and getVmrunPath ignores dir off Windows anyway.
                    yield out ? Optional.of("/usr/lib/vmware") : Optional.empty();
                }
                case OsType.Solaris solaris -> Optional.empty();
                case OsType.Bsd bsd -> Optional.empty();
                case OsType.Windows windows -> {
                    yield WindowsRegistry.ofShell(sc)
                            .readStringValueIfPresent(
                                    // HKEY_LOCAL_MACHINE
                                    0x80000002,
                                    "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\vmware.exe",
                                    "Path");
                }
            };
        }
    },
    FUSION {
        @Override
        @SneakyThrows
        public String getProductName(ShellControl sc) {
            // Reads the bundle name from the Info.plist at the fixed /Applications path with the
            // defaults tool, so this only works on macOS; a failed read surfaces as an exception
            // from readStdoutOrThrow.
            return sc.command(CommandBuilder.of()
                            .add("defaults", "read")
                            .addFile("/Applications/VMware Fusion.app/Contents/Info.plist")
                            .add("CFBundleName"))
                    .readStdoutOrThrow();
        }

        @Override
        @SneakyThrows
        public String queryVersion(ShellControl sc) {
            // Prefixes the bundle's short version string, e.g. an output of 13.5.0 gives vmrun
            // v13.5.0, the same format as the fixed strings of the other products.
            return "vmrun v"
                    + sc.command(CommandBuilder.of()
                                    .add("defaults", "read")
                                    .addFile("/Applications/VMware Fusion.app/Contents/Info.plist")
                                    .add("CFBundleShortVersionString"))
                    .readStdoutOrThrow();
        }

        @Override
        @SneakyThrows
        public FilePath getDefaultVmDirectory(ShellControl sc) {
            var home = sc.view().userHome();
            // Unlike the other products, Fusion has no OS check here because it is only ever
            // detected on macOS.
            return home.join("Virtual Machines.localized");
        }

        @Override
        public FilePath getVmrunPath(ShellControl sc, String dir) {
            // vmrun lives inside the app bundle, e.g. dir /Applications/VMware Fusion.app gives
            // /Applications/VMware Fusion.app/Contents/Public/vmrun.
            return FilePath.of(dir).join("Contents", "Public", "vmrun");
        }

        @Override
        public String getName() {
            return "VMware Fusion";
        }

        @Override
        public String getIconName() {
            return "proc:vmware_fusion_icon.png";
        }

        @Override
        @SneakyThrows
        public Optional<String> findInstallationDirectory(ShellControl sc) {
            return switch (sc.getOsType()) {
                case OsType.MacOs macOs -> {
                    var dir = "/Applications/VMware Fusion.app";
                    // Detection only tests whether the default bundle directory exists, so a
                    // Fusion installed at another path is not found.
                    var found =
                            sc.getShellDialect().directoryExists(sc, dir).executeAndCheck();
                    yield found ? Optional.of(dir) : Optional.empty();
                }
                case OsType.Linux linux -> Optional.empty();
                case OsType.Solaris solaris -> Optional.empty();
                case OsType.Bsd bsd -> Optional.empty();
                case OsType.Windows windows -> Optional.empty();
            };
        }
    };

    public abstract String getProductName(ShellControl sc);

    public abstract String queryVersion(ShellControl sc);

    public abstract FilePath getDefaultVmDirectory(ShellControl sc);

    public abstract FilePath getVmrunPath(ShellControl sc, String dir);

    public abstract String getName();

    public abstract String getIconName();

    public abstract Optional<String> findInstallationDirectory(ShellControl sc);
}
