/*
 * Parses version strings into numeric major, minor and patch values that compare in that order,
 * ignoring any suffix after - or +.
 */
package io.miraria.app.core;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.Value;

/**
 * A release version of the form major.minor[.patch], optionally with a leading v and a suffix.
 */
@Value
public class AppVersion implements Comparable<AppVersion> {

    private static final Pattern PATTERN = Pattern.compile("^v?(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:[-+].*)?$");

    int major;
    int minor;
    int patch;

    public static Optional<AppVersion> parse(String version) {
        if (version == null) {
            return Optional.empty();
        }

        var matcher = PATTERN.matcher(version.strip());
        if (!matcher.matches()) {
            return Optional.empty();
        }

        // A missing patch counts as 0, so 1.2 compares equal to 1.2.0. A number beyond the int
        // range throws NumberFormatException instead of giving empty.
        var patch = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0;
        return Optional.of(new AppVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), patch));
    }

    public boolean greaterThan(AppVersion other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(AppVersion o) {
        // The suffix takes no part in the comparison, so 1.2.0-ptb equals 1.2.0.
        if (major != o.major) {
            return Integer.compare(major, o.major);
        }
        if (minor != o.minor) {
            return Integer.compare(minor, o.minor);
        }
        return Integer.compare(patch, o.patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
