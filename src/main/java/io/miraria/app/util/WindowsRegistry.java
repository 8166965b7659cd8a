package io.miraria.app.util;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;

import java.util.Optional;
import java.util.regex.Pattern;

public final class WindowsRegistry {

    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /**
     * The registry of the local Windows machine, read with {@code reg query}.
     */
    public static Local local() {
        return new Local();
    }

    private static String rootName(int hkey) {
        return hkey == HKEY_LOCAL_MACHINE ? "HKEY_LOCAL_MACHINE" : "HKEY_CURRENT_USER";
    }

    public static final class Local {

        public Optional<String> readStringValueIfPresent(int hkey, String key) throws Exception {
            return readStringValueIfPresent(hkey, key, null);
        }

        public Optional<String> readStringValueIfPresent(int hkey, String key, String valueName) throws Exception {
            var command = CommandBuilder.of().add("reg", "query").addQuoted(rootName(hkey) + "\\" + key);
            if (valueName != null) {
                command.add("/v").addQuoted(valueName);
            } else {
                command.add("/ve");
            }
            var output = LocalShell.getShell().command(command).readStdoutIfPossible();
            return output.flatMap(Remote::readOutputValue);
        }
    }

    public static final class Remote {

        private static final Pattern VALUE = Pattern.compile("^\\s+\\S+\\s+REG_\\w+\\s+(.*)$", Pattern.MULTILINE);

        public static Optional<String> readOutputValue(String output) {
            var m = VALUE.matcher(output);
            return m.find() ? Optional.of(m.group(1).strip()) : Optional.empty();
        }
    }
}
