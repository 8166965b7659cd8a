/*
 * Runs wsl commands through a Windows shell and parses their output, which is read as UTF-16LE. It
 * can report the WSL version line, test whether the wsl command exits successfully, and list
 * distributions with their state and WSL version.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.SneakyThrows;
import lombok.Value;

public final class WslHelper {

    public static String queryVersion(ShellControl sc) throws Exception {
        return sc.command("wsl --version")
                .withCustomCharset(StandardCharsets.UTF_16LE)
                .readStdoutIfPossible()
                .flatMap(s -> s.lines()
                        .findFirst()
                        .map(line -> line.toLowerCase().replace("wsl version: ", "WSL v")))
                .orElse(null);
    }

    @SneakyThrows
    public static boolean isWslInstalled(ShellControl sc) {
        if (sc.getOsType() != OsType.WINDOWS) {
            return false;
        }

        // Only the exit status matters and the output is discarded. @SneakyThrows rethrows checked
        // exceptions from the command without declaring them.
        try (var cc = sc.command("wsl --list").withCustomCharset(StandardCharsets.UTF_16LE).start()) {
            return cc.discardAndCheckExit();
        }
    }

    public static List<WslListEntry> listDistros(ShellControl parent) throws Exception {
        var out = parent.command("wsl -l -v")
                .withCustomCharset(StandardCharsets.UTF_16LE)
                .readStdoutIfPossible();
        if (out.isEmpty()) {
            return List.of();
        }

        // The first line is the column header. Example: "* Ubuntu Running 2" splits into four
        // tokens, so name, state and version come from indices 1 to 3. A row indented with spaces
        // also yields four tokens, because the leading empty string is kept. A non-numeric version
        // column throws NumberFormatException.
        var list = out.get().lines()
                .skip(1)
                .filter(s -> !s.isBlank())
                .map(s -> {
                    var split = s.split("\\s+");
                    // More than three columns means a leading marker column precedes the name
                    var hasIndicator = split.length > 3;
                    return new WslListEntry(split[hasIndicator ? 1 : 0], split[hasIndicator ? 2 : 1], Integer.parseInt(split[hasIndicator ? 3 : 2]));
                })
                .filter(s -> {
                    var name = s.getName();
                    // Distributions whose names start with docker-, podman- or rancher- are left
                    // out.
                    return !name.startsWith("docker-") && !name.startsWith("podman-") && !name.startsWith("rancher-");
                })
                .toList();
        return list;
    }

    @Value
    public static class WslListEntry {
        String name;
        String state;
        int version;
    }
}
