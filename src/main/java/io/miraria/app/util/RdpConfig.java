/*
 * Reads RDP connection files into an ordered map of name to typed value. Raw bytes are decoded by
 * byte order mark or by a zero-byte check, and each name:type:value line becomes an entry under
 * its lower-cased name. The stored map is an unmodifiable copy kept in line order; overlay returns
 * a new config and leaves this one untouched, and get matches keys exactly, so callers pass
 * lower-case names.
 */
package io.miraria.app.util;

import io.miraria.core.FilePath;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.Value;

@Value
public class RdpConfig {

    Map<String, TypedValue> content;

    public RdpConfig(Map<String, TypedValue> content) {
        // Copying before wrapping means later changes to the caller's map do not show up here.
        this.content = Collections.unmodifiableMap(new LinkedHashMap<>(content));
    }

    public static RdpConfig parseFile(FilePath file) throws IOException {
        var bytes = Files.readAllBytes(file.asLocalPath());
        return parseContent(decode(bytes));
    }

    public static RdpConfig parseContent(String content) {
        var map = new LinkedHashMap<String, TypedValue>();
        if (content == null) {
            // Null content gives an empty config rather than an error.
            return new RdpConfig(map);
        }

        for (var raw : content.lines().toList()) {
            var line = raw.strip();
            if (line.isEmpty()) {
                continue;
            }

            // Each line has the form name:type:value, where the value may contain colons itself
            var split = line.split(":", 3);
            if (split.length != 3) {
                continue;
            }

            // Names are lower-cased and a later line with the same name replaces the earlier one.
            var key = split[0].strip().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) {
                continue;
            }

            // The type is stripped but the value is kept as written after the second colon, so
            // "full address:s: host" keeps the leading space.
            map.put(key, new TypedValue(split[1].strip(), split[2]));
        }
        return new RdpConfig(map);
    }

    private static String decode(byte[] bytes) {
        // FF FE marks little-endian UTF-16; the two mark bytes are skipped before decoding.
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        }

        // UTF-16 without byte order mark shows up as every second byte being zero
        if (bytes.length >= 2 && bytes[1] == 0 && bytes[0] != 0) {
            return new String(bytes, Charset.forName("UTF-16LE"));
        }
        // Anything else, including an empty file, is read as UTF-8.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public Optional<TypedValue> get(String key) {
        return Optional.ofNullable(content.get(key));
    }

    /**
     * Override keys are not lower-cased here, so a differently cased name is added beside the
     * existing one instead of replacing it.
     */
    public RdpConfig overlay(Map<String, TypedValue> override) {
        var map = new LinkedHashMap<>(content);
        map.putAll(override);
        return new RdpConfig(map);
    }

    @Value
    public static class TypedValue {

        String type;
        String value;

        public static TypedValue string(String value) {
            // Builds an entry with type code "s", the string type of these files.
            return new TypedValue("s", value);
        }
    }
}
