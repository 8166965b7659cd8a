/*
 * Names each tool a webtop can install with three strings: an id that is also its JSON form, the
 * executable to look for, and the package to install. Lookups accept either the id or the constant
 * name.
 */
package io.miraria.app.webtop;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import lombok.Getter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A command-line tool that an integration needs and that a webtop installs on request.
 */
@Getter
public enum WebtopApp {
    AWS("aws", "aws", "awscli"),
    HCLOUD("hcloud", "hcloud", "hcloud-cli"),
    KUBECTL("kubectl", "kubectl", "kubectl"),
    NETBIRD("netbird", "netbird", "netbird"),
    TAILSCALE("tailscale", "tailscale", "tailscale"),
    TELEPORT("teleport", "tsh", "teleport");

    @JsonValue
    private final String id;

    private final String executable;
    private final String packageName;

    WebtopApp(String id, String executable, String packageName) {
        this.id = id;
        this.executable = executable;
        this.packageName = packageName;
    }

    /**
     * Strips and lowercases the text, then matches it against the id or the lowercased constant
     * name, so "Teleport" and " teleport " find TELEPORT but "tsh" finds nothing; null gives an
     * empty result.
     */
    public static Optional<WebtopApp> fromString(String s) {
        if (s == null) {
            return Optional.empty();
        }

        var lower = s.strip().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(app -> app.getId().equals(lower) || app.name().toLowerCase(Locale.ROOT).equals(lower))
                .findFirst();
    }

    /**
     * Unknown text becomes null rather than an error, so JSON naming an unknown tool reads as a
     * null entry.
     */
    @JsonCreator
    private static WebtopApp ofJson(String s) {
        return fromString(s).orElse(null);
    }
}
