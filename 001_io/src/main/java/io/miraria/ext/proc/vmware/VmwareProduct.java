/*
 * Describes the three VMware products that can be detected and, for each, how to locate it through
 * a connected shell and where its parts live. Detection runs through findInstallationDir, whose
 * directory string is the one getVmrunPath expects for reaching the vmrun binary. The other
 * methods give labels, icons, a version string and the usual folder for VMs. Each constant checks
 * the shell's OS type itself and returns an empty Optional on systems it does not handle, so
 * callers can try every constant.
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
        public String getDisplayName(ShellControl shellControl) {
            return "VMware Player";
        }

        @Override
        public String queryVersion(ShellControl shellControl) {
            // Returns a constant string and runs no command on the shell.
            return "vmrun v1.17.0";
        }

        @Override
        @SneakyThrows
        public FilePath getDefaultVmDirectory(ShellControl shellControl) {
            // On Windows VMs sit under the home directory's Documents folder, in Virtual Machines.
            // Every other OS uses a vmware folder directly in the home directory.
            var userHome = shellControl.view().userHome();
            return shellControl.getOsType() == OsType.WINDOWS
                    ? userHome.join("Documents", "Virtual Machines")
                    : userHome.join("vmware");
        }

        @Override
        public FilePath getVmrunPath(ShellControl shellControl, String installationDirectory) {
            return FilePath.of(installationDirectory).join("vmrun");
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
        public Optional<String> findInstallationDir(ShellControl sc) {
            return switch (sc.getOsType()) {
                // Player is only looked up on Windows, through the Path value of the vmplayer.exe
                // App Paths key under HKEY_LOCAL_MACHINE. If that value is absent, or the OS is
                // anything else, the result is empty.
                case OsType.Windows ignored ->
                        WindowsRegistry.ofShell(sc)
                                .readStringValueIfPresent(
                                        WindowsRegistry.HKEY_LOCAL_MACHINE,
                                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\vmplayer.exe",
                                        "Path");
                default -> Optional.empty();
            };
        }
    },
    WORKSTATION {
        @Override
        public String getDisplayName(ShellControl shellControl) {
            return "VMware Workstation";
        }

        @Override
        public String queryVersion(ShellControl shellControl) {
            return "vmrun v1.17.0";
        }

        @Override
        @SneakyThrows
        public FilePath getDefaultVmDirectory(ShellControl shellControl) {
            var userHome = shellControl.view().userHome();
            return shellControl.getOsType() == OsType.WINDOWS
                    ? userHome.join("Documents", "Virtual Machines")
                    : userHome.join("vmware");
        }

        @Override
        public FilePath getVmrunPath(ShellControl shellControl, String installationDirectory) {
            // Outside Windows the directory argument is ignored and the bare name vmrun is
            // returned. This matches Linux detection, which reports a fixed directory rather than
            // where vmrun was found.
            return shellControl.getOsType() == OsType.WINDOWS
                    ? FilePath.of(installationDirectory).join("vmrun")
                    : FilePath.of("vmrun");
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
        public Optional<String> findInstallationDir(ShellControl sc) {
            return switch (sc.getOsType()) {
                // Linux only checks that vmrun is on the PATH, then reports /usr/lib/vmware
                // regardless of vmrun's actual location.
                case OsType.Linux ignored ->
                        sc.view().isInPath("vmrun", false) ? Optional.of("/usr/lib/vmware") : Optional.empty();
                case OsType.Windows ignored ->
                        WindowsRegistry.ofShell(sc)
                                .readStringValueIfPresent(
                                        WindowsRegistry.HKEY_LOCAL_MACHINE,
                                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\vmware.exe",
                                        "Path");
                default -> Optional.empty();
            };
        }
    },
    FUSION {
        @Override
        @SneakyThrows
        public String getDisplayName(ShellControl shellControl) {
            // Reads CFBundleName from the app bundle's Info.plist with the macOS defaults tool.
            // readStdoutOrThrow turns a failed read into an exception, which @SneakyThrows lets
            // escape without a throws clause.
            return shellControl
                    .command(CommandBuilder.of()
                            .add("defaults", "read")
                            .addFile("/Applications/VMware Fusion.app/Contents/Info.plist")
                            .add("CFBundleName"))
                    .readStdoutOrThrow();
        }

        @Override
        @SneakyThrows
        public String queryVersion(ShellControl shellControl) {
            // Reads CFBundleShortVersionString the same way and adds the vmrun v prefix the other
            // products use. For example, stdout of 13.5.0 gives vmrun v13.5.0.
            var v = shellControl
                    .command(CommandBuilder.of()
                            .add("defaults", "read")
                            .addFile("/Applications/VMware Fusion.app/Contents/Info.plist")
                            .add("CFBundleShortVersionString"))
                    .readStdoutOrThrow();
            return "vmrun v" + v;
        }

        @Override
        @SneakyThrows
        public FilePath getDefaultVmDirectory(ShellControl shellControl) {
            return shellControl.view().userHome().join("Virtual Machines.localized");
        }

        @Override
        public FilePath getVmrunPath(ShellControl shellControl, String installationDirectory) {
            // Fusion's directory is the .app bundle itself, so vmrun lies inside it at
            // /Applications/VMware Fusion.app/Contents/Public/vmrun.
            return FilePath.of(installationDirectory).join("Contents", "Public", "vmrun");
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
        public Optional<String> findInstallationDir(ShellControl sc) {
            return switch (sc.getOsType()) {
                // Only macOS and only the standard /Applications location are checked. The shell
                // dialect's directory-exists command is run, and its success decides the result.
                case OsType.MacOs ignored ->
                        sc.getShellDialect()
                                        .directoryExists(sc, "/Applications/VMware Fusion.app")
                                        .executeAndCheck()
                                ? Optional.of("/Applications/VMware Fusion.app")
                                : Optional.empty();
                default -> Optional.empty();
            };
        }
    };

    /**
     * Only getName and getIconName are independent of a shell. The shell-taking methods can run
     * commands, as Fusion's do.
     */
    public abstract String getDisplayName(ShellControl shellControl);

    public abstract String queryVersion(ShellControl shellControl);

    public abstract FilePath getDefaultVmDirectory(ShellControl shellControl);

    public abstract FilePath getVmrunPath(ShellControl shellControl, String installationDirectory);

    public abstract String getName();

    public abstract String getIconName();

    public abstract Optional<String> findInstallationDir(ShellControl sc);
}
