/*
 * Builds a one-line status text from parts such as an OS name and a shell dialect, joined by " |
 * ", with a licensed feature's description suffix added when it has one. shellEnvironment reads an
 * entry's persisted shell state, cleans up the OS name and returns the text in a plain property,
 * so it does not follow later changes of that state.
 */
package io.miraria.app.util;

import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.process.ShellStoreState;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

import lombok.Getter;

@Getter
public class StoreStateFormat {

    private final LicensedFeature licensedFeature;
    private final String[] states;

    public StoreStateFormat(LicensedFeature licensedFeature, String... states) {
        this.licensedFeature = licensedFeature;
        // A null varargs array is treated as no parts.
        this.states = states != null ? states : new String[0];
    }

    public static String formattedOsName(String osName) {
        if (osName == null) {
            return null;
        }

        // Example: "Microsoft Windows 10 Pro (Build 19045)" loses the parenthesised part and the
        // leading "Microsoft", then collapses spaces, giving "Windows 10 Pro"; "Debian GNU/Linux
        // 12 (bookworm)" gives "Debian Linux 12".
        var s = osName.strip()
                .replaceAll("\\(.*?\\)", "")
                .replace("GNU/Linux", "Linux")
                .replaceFirst("^Microsoft\\s+", "")
                .replaceAll("\\s+", " ")
                .strip();
        // Null when nothing remains, as for "(unknown)", so format drops the part.
        return s.isEmpty() ? null : s;
    }

    public static ObservableValue<String> shellEnvironment(StoreSection section, boolean includeOsName) {
        return shellEnvironment(section, includeOsName, null);
    }

    public static ObservableValue<String> shellEnvironment(
            StoreSection section, boolean includeOsName, LicensedFeature licensedFeature) {
        // A persisted state that is not a shell state, or none at all, leaves both dialect and OS
        // null, which format drops.
        var state = section.getEntry().getStorePersistentState() instanceof ShellStoreState s ? s : null;
        var dialect = state != null && state.getShellDialect() != null
                ? state.getShellDialect().getDisplayName()
                : null;
        var os = includeOsName && state != null ? formattedOsName(state.getOsName()) : null;
        return new SimpleStringProperty(new StoreStateFormat(licensedFeature, os, dialect).format());
    }

    public String format() {
        // Null and blank parts are dropped and the rest stripped: [null, " bash "] gives "bash".
        var joined = Arrays.stream(states)
                .filter(Objects::nonNull)
                .map(String::strip)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining(" | "));
        if (licensedFeature == null) {
            return joined;
        }

        var suffix = licensedFeature.getDescriptionSuffix();
        if (suffix.isEmpty()) {
            return joined;
        }

        // Example: parts "Linux | bash" with suffix "X" give "Linux | bash | X"; with no parts the
        // suffix stands alone.
        return joined.isEmpty() ? suffix.get() : joined + " | " + suffix.get();
    }
}
