/*
 * Formats names for display: capitalize upper-cases the first character. formatHostName fits a
 * host name or address into a character limit, dropping whole domain labels from names and cutting
 * anything still too long with an ellipsis.
 */
package io.miraria.app.util;

import io.miraria.app.ext.HostAddress;

import java.util.regex.Pattern;

public final class DataStoreFormatter {

    private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");

    private DataStoreFormatter() {}

    public static String capitalize(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }

        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static String formatHostName(HostAddress address, int length) {
        return address != null ? formatHostName(address.get(), length) : null;
    }

    public static String formatHostName(String input, int length) {
        if (input == null) {
            return null;
        }

        var name = input.strip();
        // One trailing root dot is removed, but a lone dot stays as it is.
        if (name.endsWith(".") && name.length() > 1) {
            name = name.substring(0, name.length() - 1);
        }

        if (name.length() <= length) {
            return name;
        }

        // Addresses are only cut, host names first lose their trailing domain labels
        if (!isAddress(name)) {
            // Example with limit 13: build.eu-west.example.com drops labels from the end until
            // build.eu-west (13 characters) fits. The first label is always kept and is cut below
            // if it is still too long.
            var labels = name.split("\\.");
            var count = labels.length;
            while (count > 1 && String.join(".", java.util.Arrays.copyOf(labels, count)).length() > length) {
                count--;
            }
            name = String.join(".", java.util.Arrays.copyOf(labels, count));
            if (name.length() <= length) {
                return name;
            }
        }

        return cut(name, length);
    }

    private static boolean isAddress(String name) {
        return IPV4.matcher(name).matches() || name.contains(":");
    }

    private static String cut(String s, int length) {
        // The result has exactly length characters, so for limit 10 averyverylonghost becomes
        // averyve... ; limits of three or less get no ellipsis, and a negative limit gives an
        // empty string.
        if (length <= 3) {
            return s.substring(0, Math.max(0, length));
        }

        return s.substring(0, length - 3) + "...";
    }
}
