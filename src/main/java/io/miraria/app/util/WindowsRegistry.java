package io.miraria.app.util;

import java.util.Optional;
import java.util.regex.Pattern;

public final class WindowsRegistry {

    public static final class Remote {

        private static final Pattern VALUE = Pattern.compile("^\\s+\\S+\\s+REG_\\w+\\s+(.*)$", Pattern.MULTILINE);

        public static Optional<String> readOutputValue(String output) {
            var m = VALUE.matcher(output);
            return m.find() ? Optional.of(m.group(1).strip()) : Optional.empty();
        }
    }
}
