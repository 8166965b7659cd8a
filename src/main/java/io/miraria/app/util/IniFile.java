/*
 * Parses INI-style text into a read-only map from section name to a key/value map, keeping the
 * order in which sections and keys first appear. Each line is stripped; blank lines and lines
 * starting with # or ; are skipped, as are lines before the first section header and lines without
 * an equals sign. A repeated section header continues the earlier section, and a repeated key
 * overwrites its earlier value.
 */
package io.miraria.app.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Value;

@Value
public class IniFile {

    Map<String, Map<String, String>> entries;

    public static IniFile load(Path file) throws IOException {
        return parse(Files.readString(file, StandardCharsets.UTF_8));
    }

    public static IniFile parse(String content) {
        var entries = new LinkedHashMap<String, Map<String, String>>();
        Map<String, String> current = null;
        for (var raw : content.lines().toList()) {
            var line = raw.strip();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }

            if (line.startsWith("[") && line.endsWith("]")) {
                // The section name is stripped inside the brackets, so "[ main ]" and "[main]"
                // name the same section.
                var name = line.substring(1, line.length() - 1).strip();
                current = entries.computeIfAbsent(name, k -> new LinkedHashMap<>());
                continue;
            }

            if (current == null) {
                continue;
            }

            // Splitting at the first equals sign lets values contain more: "a = b=c" gives key "a"
            // and value "b=c".
            var sep = line.indexOf('=');
            if (sep == -1) {
                continue;
            }

            var key = line.substring(0, sep).strip();
            var value = line.substring(sep + 1).strip();
            current.put(key, value);
        }

        // Both levels are wrapped, so the result cannot be changed through either the outer or the
        // inner maps.
        entries.replaceAll((k, v) -> Collections.unmodifiableMap(v));
        return new IniFile(Collections.unmodifiableMap(entries));
    }
}
