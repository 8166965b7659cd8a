/*
 * Lists the modes the daemon can run in, each with a lookup name, a display name and whether it
 * supports windows; byName turns text into a mode.
 */
package io.miraria.app.util;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum MiraRiaDaemonMode {
    BACKGROUND("background", "Background", false),
    TRAY("tray", "System tray", true),
    GUI("gui", "GUI", true);

    private final String name;
    private final String displayName;
    private final boolean withWindowSupport;

    public static Optional<MiraRiaDaemonMode> byName(String name) {
        if (name == null) {
            return Optional.empty();
        }

        // Lookup ignores surrounding whitespace and case, so " Tray " finds TRAY; null or unknown
        // names give an empty result.
        var n = name.strip().toLowerCase(Locale.ROOT);
        return Arrays.stream(values()).filter(m -> m.name.equals(n)).findFirst();
    }
}
