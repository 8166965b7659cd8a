/*
 * Formats a byte count for display: under 1024 it stays an exact count of bytes, otherwise it is
 * divided by 1024 until it fits a unit, up to EB, with one decimal place.
 */
package io.miraria.app.util;

import java.util.Locale;

public final class HumanReadableFormat {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    private HumanReadableFormat() {}

    public static String byteCount(long bytes) {
        if (bytes < 0) {
            // Long.MIN_VALUE has no positive counterpart, so it is clamped to -Long.MAX_VALUE
            // before negating.
            return "-" + byteCount(-Math.max(bytes, -Long.MAX_VALUE));
        }

        if (bytes < 1024) {
            return bytes + " B";
        }

        var value = (double) bytes;
        var unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }

        // Example: 1536 is divided once to 1.5 and unit index 1, giving "1.5 KB"; Locale.ROOT
        // keeps the decimal point a dot everywhere.
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }
}
