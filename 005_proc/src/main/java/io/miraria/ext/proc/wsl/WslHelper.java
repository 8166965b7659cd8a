/*
 * Runs wsl commands on a Windows shell and parses their output: queryVersion for a display string,
 * isInstalled as an exit-status check, listDistributions for name, state and version rows, all
 * decoded as UTF-16LE.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Value;

public final class WslHelper {

    public static String queryVersion(ShellControl proc) throws Exception {
        // Only the first line counts, lowercased; 'WSL version: x' becomes 'WSL vx', any other
        // first line comes back lowercased whole, and no output gives null.
        return proc.command("wsl --version")
                .withCustomCharset(StandardCharsets.UTF_16LE)
                .readStdoutIfPossible()
                .flatMap(s -> s.lines()
                        .findFirst()
                        .map(s1 -> s1.toLowerCase().replace("wsl version: ", "WSL v")))
                .orElse(null);
    }

    public static boolean isInstalled(ShellControl proc) throws Exception {
        if (proc.getOsType() != OsType.WINDOWS) {
            return false;
        }

        try (CommandControl cmd =
                proc.command("wsl --list").withCustomCharset(StandardCharsets.UTF_16LE).start()) {
            // Output is discarded and only the exit status decides; the try block closes the
            // command.
            return cmd.discardAndCheckExit();
        }
    }

    @Value
    public static class WslListEntry {
        String name;
        String state;
        int version;
    }

    public static List<WslListEntry> listDistributions(ShellControl proc) throws Exception {
        var o = proc.command("wsl -l -v")
                .withCustomCharset(StandardCharsets.UTF_16LE)
                .readStdoutIfPossible();
        if (o.isEmpty()) {
            return List.of();
        }

        // Skips the header and blank lines; '  Ubuntu  Running  2' splits into an empty token plus
        // three, so startAt is 1, while 'Ubuntu Running 2' starts at 0. Rows with too few tokens
        // or a non-numeric version throw; names starting docker-, podman- or rancher- are dropped.
        return o.get().lines().skip(1).filter(s -> !s.isBlank()).map(s -> {
            var split = s.split("\\s+");
            // An extra leading token shifts the columns by one
            var multipleTokens = split.length > 3;
            var startAt = multipleTokens ? 1 : 0;
            return new WslListEntry(split[startAt], split[startAt + 1], Integer.parseInt(split[startAt + 2]));
        }).filter(wslListEntry -> !(wslListEntry.getName().startsWith("docker-")
                || wslListEntry.getName().startsWith("podman-")
                || wslListEntry.getName().startsWith("rancher-")))
                .toList();
    }
}
