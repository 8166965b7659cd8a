/*
 * Runs wsl commands through a shell control and parses their output, decoding each as UTF-16LE.
 * Availability needs a Windows host and a successful exit of wsl --list. The version is taken from
 * the first output line, and listing parses wsl -l -v into name, state and version entries.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Value;

public final class WslHelper {

    public static String queryVersion(ShellControl cc) throws Exception {
        return cc.command("wsl --version")
                .withCustomCharset(StandardCharsets.UTF_16LE)
                .readStdoutIfPossible()
                .flatMap(s -> s.lines()
                        .findFirst()
                        .map(o -> o.toLowerCase().replace("wsl version: ", "WSL v")))
                .orElse(null);
    }

    public static boolean isWslAvailable(ShellControl cc) throws Exception {
        if (cc.getOsType() != OsType.WINDOWS) {
            return false;
        }

        // Non-Windows hosts never reach this command; the result depends only on the exit status.
        try (var sc = cc.command("wsl --list")
                .withCustomCharset(StandardCharsets.UTF_16LE)
                .start()) {
            return sc.discardAndCheckExit();
        }
    }

    public static List<WslListEntry> listDistributions(ShellControl proc) throws Exception {
        var output = proc.command("wsl -l -v").withCustomCharset(StandardCharsets.UTF_16LE).readStdoutIfPossible();
        if (output.isEmpty()) {
            return List.of();
        }

        return output.get().lines()
                .skip(1)
                .filter(s -> !s.isBlank())
                .map(s -> {
                    var split = s.split("\\s+");
                    // A leading default marker or indentation produces an extra first column
                    var off = split.length > 3 ? 1 : 0;
                    // Example: "* Alpha Running 2" splits into four tokens, so off is 1 and the
                    // entry is Alpha, Running, 2; an indented line also gives four tokens, the
                    // first being empty.
                    return new WslListEntry(split[0 + off], split[1 + off], Integer.parseInt(split[2 + off]));
                })
                // Skip distributions managed by container tools
                .filter(entry -> {
                    var name = entry.getName();
                    // Entries whose names carry any of these three prefixes are dropped.
                    return !(name.startsWith("docker-")
                            || name.startsWith("podman-")
                            || name.startsWith("rancher-"));
                })
                .toList();
    }

    @Value
    public static class WslListEntry {
        String name;
        String state;
        int version;
    }
}
