package io.miraria.app.util;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class StoreStateFormat {

    private final LicensedFeature licensedFeature;
    private final String[] states;

    public StoreStateFormat(LicensedFeature licensedFeature, String... states) {
        this.licensedFeature = licensedFeature;
        this.states = states != null ? states : new String[0];
    }

    public static String formattedOsName(String osName) {
        if (osName == null) {
            return null;
        }

        var s = osName.strip()
                .replaceAll("\\(.*?\\)", "")
                .replace("GNU/Linux", "Linux")
                .replaceFirst("^Microsoft\\s+", "")
                .replaceAll("\\s+", " ")
                .strip();
        return s.isEmpty() ? null : s;
    }

    public String format() {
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

        return joined.isEmpty() ? suffix.get() : joined + " | " + suffix.get();
    }
}
