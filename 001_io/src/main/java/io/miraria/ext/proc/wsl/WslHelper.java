/*
 * Runs wsl commands through a shell and parses their UTF-16LE output into a version string, an
 * availability flag and a filtered list of distributions.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Value;

public final class WslHelper {

    public static String queryVersion(ShellControl pc) throws Exception {
        return pc.command("wsl --version")
                .withCustomCharset(StandardCharsets.UTF_16LE)
                .readStdoutIfPossible()
                .flatMap(s -> s.lines().findFirst().map(s2 -> s2.toLowerCase().replace("wsl version: ", "WSL v")))
                .orElse(null);
    }

    public static boolean isWslAvailable(ShellControl pc) throws Exception {
        // Non-Windows shells return false without any command being run.
        if (pc.getOsType() != OsType.WINDOWS) {
            return false;
        }

        try (var cc = pc.command("wsl --list").withCustomCharset(StandardCharsets.UTF_16LE).start()) {
            return cc.discardAndCheckExit();
        }
    }

    public static List<WslListEntry> listDistributions(ShellControl pc) throws Exception {
        var output = pc.command("wsl -l -v")
                .withCustomCharset(StandardCharsets.UTF_16LE)
                .readStdoutIfPossible();
        if (output.isEmpty()) {
            return List.of();
        }

        var result = output.get().lines()
                .skip(1)
                .filter(s -> !s.isBlank())
                .map(s -> {
                    var split = s.split("\\s+");
                    // A fourth token shifts the columns by one: "* Ubuntu Running 2", or a line
                    // with leading spaces that splits into "", "Ubuntu", "Running", "2", gives
                    // offset 1 and so name Ubuntu, state Running and version 2; a non-numeric
                    // version throws NumberFormatException.
                    var offset = split.length > 3 ? 1 : 0;
                    return new WslListEntry(split[offset], split[offset + 1], Integer.parseInt(split[offset + 2]));
                })
                // Filter out the internal distributions of docker, podman and rancher
                .filter(wslListEntry -> !wslListEntry.getName().startsWith("docker-")
                        && !wslListEntry.getName().startsWith("podman-")
                        && !wslListEntry.getName().startsWith("rancher-"))
                .toList();
        return result;
    }

    @Value
    public static class WslListEntry {
        String name;
        String state;
        int version;
    }
}
