/*
 * Works out which operating system sits behind a shell connection, where that system keeps
 * temporary files, and a readable name for it. Detection either runs probe commands through a
 * caller-supplied success test or inspects the live ShellControl's dialect and command output. The
 * other two methods then branch on the ShellControl's already-known OS type. Each lookup goes
 * through the dialect's robust bootstrap output command, and missing or blank output moves on to
 * the next fallback rather than failing, except where a method throws.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.PropertiesFormatsParser;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.Locale;

import lombok.SneakyThrows;

public final class ShellOsDetector {

    /**
     * The test runs the given command and reports whether it succeeded. Probes run in the order
     * Windows, macOS, Solaris, and the first success wins.
     */
    public static OsType.Any detectOsFromCommands(FailableFunction<CommandBuilder, Boolean, Exception> test)
            throws Exception {
        // An absolute PowerShell path is used so that this probe does not depend on PATH.
        if (test.apply(CommandBuilder.of()
                .addQuoted("C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe")
                .add("-NoProfile", "-NoLogo", "-Command", "echo", "hi"))) {
            return OsType.WINDOWS;
        }

        // $(uname) is added literally so the substitution happens inside sh -c, and the test then
        // compares the uname output with the quoted name.
        if (test.apply(CommandBuilder.of()
                .add("/bin/sh", "-c", "test")
                .addLiteral("$(uname)")
                .add("=")
                .addQuoted("Darwin"))) {
            return OsType.MACOS;
        }

        if (test.apply(CommandBuilder.of()
                .add("/bin/sh", "-c", "test")
                .addLiteral("$(uname)")
                .add("=")
                .addQuoted("SunOS"))) {
            return OsType.SOLARIS;
        }

        // Reached when no probe succeeds, with no check that the target really is Linux.
        return OsType.LINUX;
    }

    public static OsType.Any detectOsFromShell(ShellControl pc) throws Exception {
        // No command is run for cmd, since this method maps it straight to Windows.
        if (pc.getShellDialect().equals(ShellDialects.CMD)) {
            return OsType.WINDOWS;
        }

        if (pc.getShellDialect().equals(ShellDialects.POWERSHELL)
                || pc.getShellDialect().equals(ShellDialects.POWERSHELL_CORE)) {
            // The output is the runtime's platform name, or an empty string when the command
            // yields nothing.
            var s = pc.getShellDialect()
                    .executeRobustBootstrapOutputCommand(pc, "[System.Environment]::OSVersion.Platform")
                    .orElse("");
            // For example "Win32NT" contains "Win" and maps to WINDOWS. Any unrecognised value,
            // including empty output, also maps to WINDOWS.
            if (s.contains("Win")) {
                return OsType.WINDOWS;
            } else if (s.equals("Unix")) {
                return OsType.LINUX;
            } else if (s.equals("MacOSX")) {
                return OsType.MACOS;
            } else {
                return OsType.WINDOWS;
            }
        }

        // Only reached for dialects other than cmd and the two PowerShell kinds.
        var name = pc.getShellDialect().executeRobustBootstrapOutputCommand(pc, "uname");
        if (name.isPresent()) {
            if (name.get().equalsIgnoreCase("Darwin")) {
                return OsType.MACOS;
            } else if (name.get().equalsIgnoreCase("SunOS")) {
                return OsType.SOLARIS;
            } else if (name.get().toLowerCase(Locale.ROOT).contains("bsd")) {
                return OsType.BSD;
            }
        }

        // An sh dialect short-circuits, so the probe command runs only for other dialects. A
        // usable sh is taken to mean Linux.
        boolean hasSh = pc.getShellDialect() == ShellDialects.SH || pc.executeSimpleBooleanCommand("sh -c \"echo a\"");
        if (hasSh) {
            return OsType.LINUX;
        }

        throw new IllegalStateException("""
                Unable to determine operating system:
                - cmd.exe not available
                - sh not available
                - uname not recognized

                Is your PATH variable corrupt?
                """);
    }

    /**
     * Prefers a MIRARIA_TEMP directory set on the target, then an OS-specific default. Remote
     * values are read by printing the variable through the shell.
     */
    public static FilePath findTempDirectory(ShellControl command) throws Exception {
        var d = command.getShellDialect();

        // Only use miraria temp if it will really exist
        var envTemp = d.environmentVariable("MIRARIA_TEMP");
        var readMirariaTemp = d.executeRobustBootstrapOutputCommand(
                command, d.getPrintEnvironmentVariableCommand("MIRARIA_TEMP"));
        FilePath mirariaTemp = null;
        // Output that is blank, or equal to the dialect's environmentVariable form of the name, is
        // treated as unset, so no path is parsed from it.
        if (readMirariaTemp.isPresent()
                && !readMirariaTemp.get().isBlank()
                && !readMirariaTemp.get().equals(envTemp)) {
            mirariaTemp = FilePath.parse(readMirariaTemp.get());
        }

        // The variable alone is not enough; the directory must also exist on the target.
        if (mirariaTemp != null && d.directoryExists(command, mirariaTemp.toString()).executeAndCheck()) {
            return mirariaTemp;
        }

        return switch (command.getOsType()) {
            case OsType.MacOs ignored -> {
                var tmpdir = d.executeRobustBootstrapOutputCommand(command, d.getPrintEnvironmentVariableCommand("TMPDIR"))
                        .orElse("");
                // TMPDIR is used without an existence check, and only a blank value falls back to
                // /tmp.
                if (tmpdir.isBlank()) {
                    yield FilePath.of("/tmp");
                } else {
                    yield FilePath.of(tmpdir);
                }
            }
            case OsType.Windows ignored -> {
                // A local shell takes the temp path from local system info instead of running a
                // command.
                var tmpdir = command.isLocal()
                        ? AppSystemInfo.ofWindows().getTemp().toString()
                        : d.executeRobustBootstrapOutputCommand(command, d.getPrintEnvironmentVariableCommand("TEMP"))
                                .orElse("");
                // A non-blank path is accepted if the dialect says it requires a script or if the
                // directory exists. Otherwise the LOCALAPPDATA fallback is tried.
                if (!tmpdir.isBlank()
                        && (command.getShellDialect().requiresScript(tmpdir)
                                || d.directoryExists(command, tmpdir)
                                        .executeAndCheck())) {
                    yield FilePath.of(tmpdir);
                }

                // On some systems the %TEMP% variable might not point to a valid directory
                var p = d.executeRobustBootstrapOutputCommand(
                                command, d.getPrintEnvironmentVariableCommand("LOCALAPPDATA"))
                        .map(s -> s + "\\Temp")
                        .orElse("");
                // A LOCALAPPDATA value of X is tried as X\Temp. Missing output gives an empty
                // string, which skips this candidate.
                if (!p.isBlank() && d.directoryExists(command, p).executeAndCheck()) {
                    yield FilePath.of(p);
                }

                // Thrown only after both Windows candidates fail, and marked as an expected error.
                throw ErrorEventFactory.expected(
                        new IllegalStateException("No temporary directory exists at %TEMP% or %LOCALAPPDATA%\\Temp on system"));
            }
            default -> {
                var p = FilePath.of("/tmp/");
                // Linux, BSD and Solaris all land in this branch.
                if (d.directoryExists(command, p.toString()).executeAndCheck()) {
                    yield p;
                }

                // When /tmp/ is absent, mktemp -d creates a fresh directory on each call and its
                // printed path is used.
                var mkTemp = command.command(CommandBuilder.of().add("mktemp", "-d")).readStdoutIfPossible();
                if (mkTemp.isPresent()) {
                    yield FilePath.of(mkTemp.get());
                }

                // Falls back to /tmp/ even though it was just found missing.
                yield p;
            }
        };
    }

    // Shared name lookup for Linux, BSD and Solaris systems
    private static String getUnixOsName(ShellControl pc) throws Exception {
        var r = pc.getShellDialect();

        // Three sources are tried in order: PRETTY_NAME from os-release parsed as key=value pairs,
        // then Description from lsb_release parsed with a colon separator, then uname output.
        var osReleaseOutput = r.executeRobustBootstrapOutputCommand(pc, "cat /etc/os-release").orElse("");
        if (!osReleaseOutput.isBlank()) {
            var id = PropertiesFormatsParser.parse(osReleaseOutput, "=");
            var n = id.get("PRETTY_NAME");
            if (n != null) {
                return n;
            }
        }

        var lsbReleaseOutput = r.executeRobustBootstrapOutputCommand(pc, "lsb_release -a").orElse("");
        if (!lsbReleaseOutput.isBlank()) {
            var id = PropertiesFormatsParser.parse(lsbReleaseOutput, ":");
            var n = id.get("Description");
            if (n != null) {
                return n;
            }
        }

        // Each uname part has its own default, so if both commands print nothing the result is
        // "Unknown ?".
        var os = "Unknown";
        var u = r.executeRobustBootstrapOutputCommand(pc, "uname -o").orElse("");
        if (!u.isBlank()) {
            os = u;
        }
        var version = "?";
        var v = r.executeRobustBootstrapOutputCommand(pc, "uname -r").orElse("");
        if (!v.isBlank()) {
            version = v;
        }

        // Appending kernel version
        return os + " " + version;
    }

    /**
     * SneakyThrows lets checked exceptions from the Unix lookups escape without a throws clause.
     * The Windows branch instead catches everything and yields "Windows".
     */
    @SneakyThrows
    public static String getOsName(ShellControl pc) {
        return switch (pc.getOsType()) {
            case OsType.Windows ignored -> {
                try {
                    var d = pc.getShellDialect();
                    var NAME_KEY =
                            d.executeRobustBootstrapOutputCommand(pc, "REG QUERY \"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\" /v ProductName")
                                    .flatMap(WindowsRegistry.Remote::readOutputValue);
                    // Each registry query's output is reduced to its value by
                    // WindowsRegistry.Remote, and a missing product name defaults to "Windows".
                    String name = NAME_KEY.orElse("Windows");

                    var BUILD_KEY = d.executeRobustBootstrapOutputCommand(pc, "REG QUERY \"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\" /v CurrentBuild")
                            .flatMap(WindowsRegistry.Remote::readOutputValue);
                    if (BUILD_KEY.isPresent()) {
                        try {
                            int buildNumber = Integer.parseInt(BUILD_KEY.get());
                            // For example a build of 22631 is at least 22000, so "Windows 10 Pro"
                            // becomes "Windows 11 Pro". A non-numeric build leaves the name
                            // unchanged.
                            if (buildNumber >= 22000) {
                                name = name.replace("10", "11");
                            }
                        } catch (NumberFormatException e) {
                            // Ignore parsing errors
                        }
                    }

                    var DISPLAY_VERSION_KEY = d.executeRobustBootstrapOutputCommand(pc, "REG QUERY \"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\" /v DisplayVersion")
                            .flatMap(WindowsRegistry.Remote::readOutputValue)
                            .orElse(null);
                    String toAppend = DISPLAY_VERSION_KEY;
                    // CSDBuildNumber is queried only when DisplayVersion is missing. With neither
                    // value, the name is returned without a suffix.
                    if (toAppend == null) {
                        var CSDVERSION_KEY = d.executeRobustBootstrapOutputCommand(pc, "REG QUERY \"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\" /v CSDBuildNumber")
                                .flatMap(WindowsRegistry.Remote::readOutputValue);
                        if (CSDVERSION_KEY.isPresent()) {
                            toAppend = CSDVERSION_KEY.get();
                        }
                    }
                    yield name + (toAppend != null ? " " + toAppend : "");
                } catch (Throwable ex) {
                    yield "Windows";
                }
            }
            case OsType.Linux ignored -> {
                var result = getUnixOsName(pc);
                // Replace any development branch comment if present
                result = result.replace(" (development branch)", "");
                yield result;
            }
            case OsType.Bsd ignored -> {
                var result = getUnixOsName(pc);
                // For example "FreeBSD 14.0-RELEASE" becomes "FreeBSD 14.0".
                result = result.replace("-RELEASE", "");
                yield result;
            }
            case OsType.Solaris ignored -> {
                var result = getUnixOsName(pc);
                // Solaris names are returned as found, with no suffix stripped.
                yield result;
            }
            case OsType.MacOs ignored -> {
                var r = pc.getShellDialect();
                // sw_vers output is parsed as colon-separated pairs to supply ProductName and
                // ProductVersion.
                var id = PropertiesFormatsParser.parse(
                        r.executeRobustBootstrapOutputCommand(pc, "sw_vers").orElse(""), ":");
                // The awk chain keeps the license-agreement line of the setup assistant's license
                // file, takes the text after its last "macOS " and drops the final character.
                // Missing output gives an empty string.
                var versionName = r.executeRobustBootstrapOutputCommand(
                                pc,
                                "awk '/SOFTWARE LICENSE AGREEMENT FOR macOS/' '/System/Library/CoreServices/Setup Assistant.app/Contents/Resources/en.lproj/OSXSoftwareLicense.rtf' | awk -F 'macOS ' '{print $NF}' | awk '{print substr($0, 0, length($0)-1)}'")
                        .orElse("");
                // A trailing space and number is stripped from the version name, so "X 14" becomes
                // "X". The name is inserted only if something remains.
                yield id.get("ProductName")
                        + (!versionName.replaceAll(" \\d+$", "").isBlank() ? " " + versionName.replaceAll(" \\d+$", "") : "")
                        + " "
                        + id.get("ProductVersion");
            }
        };
    }
}
