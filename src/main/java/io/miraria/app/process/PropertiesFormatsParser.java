package io.miraria.app.process;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the key-value output of system tools, such as /etc/os-release, lsb_release or sw_vers.
 */
public final class PropertiesFormatsParser {

    private PropertiesFormatsParser() {}

    /**
     * One entry per line, split at the first separator. Keys and values are stripped, and a value
     * enclosed in double or single quotes loses them. Lines without the separator are skipped.
     */
    public static Map<String, String> parse(String content, String separator) {
        var map = new LinkedHashMap<String, String>();
        if (content == null) {
            return map;
        }

        content.lines().forEach(line -> {
            var index = line.indexOf(separator);
            if (index <= 0) {
                return;
            }

            var key = line.substring(0, index).strip();
            var value = unquote(line.substring(index + separator.length()).strip());
            if (!key.isEmpty()) {
                map.put(key, value);
            }
        });
        return map;
    }

    /**
     * Several entries in one line, separated by whitespace, like key='some value' other=x. Values
     * may be quoted with the given quote character to contain whitespace.
     */
    public static Map<String, String> parseLine(String line, String separator, String quote) {
        var map = new LinkedHashMap<String, String>();
        if (line == null) {
            return map;
        }

        var i = 0;
        var n = line.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            var sepIndex = line.indexOf(separator, i);
            if (sepIndex < 0) {
                break;
            }

            var key = line.substring(i, sepIndex).strip();
            i = sepIndex + separator.length();
            String value;
            if (line.startsWith(quote, i)) {
                var end = line.indexOf(quote, i + quote.length());
                if (end < 0) {
                    end = n;
                }
                value = line.substring(i + quote.length(), end);
                i = Math.min(n, end + quote.length());
            } else {
                var end = i;
                while (end < n && !Character.isWhitespace(line.charAt(end))) {
                    end++;
                }
                value = line.substring(i, end);
                i = end;
            }

            if (!key.isEmpty()) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static String unquote(String value) {
        if (value.length() >= 2) {
            var first = value.charAt(0);
            var last = value.charAt(value.length() - 1);
            if ((first == '"' || first == '\'') && first == last) {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }
}
