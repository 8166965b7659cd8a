/*
 * Reads the Windows registry by running reg query in a shell, either the local one or a given one,
 * and parsing the text it prints. Shell builds the command from a root constant and a key path and
 * reads stdout when possible; its public methods filter that output for subkeys, matching keys or
 * value data. Value data is pulled by Remote.readOutputValue from lines made of a name, a REG_
 * type and the data.
 */
package io.miraria.app.util;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Value;

public final class WindowsRegistry {

    /**
     * keyName knows only these two roots; any other number is treated as the current-user root.
     */
    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /**
     * The registry of the local Windows machine, read with {@code reg query}.
     */
    public static Shell local() {
        return new Shell(null);
    }

    /**
     * The registry of the Windows system that a shell runs on, read with {@code reg query} in that shell.
     */
    public static Shell ofShell(ShellControl sc) {
        return new Shell(sc);
    }

    private static String keyName(int hkey, String key) {
        // Example: HKEY_LOCAL_MACHINE with "SOFTWARE\X" gives "HKEY_LOCAL_MACHINE\SOFTWARE\X".
        return (hkey == HKEY_LOCAL_MACHINE ? "HKEY_LOCAL_MACHINE" : "HKEY_CURRENT_USER") + "\\" + key;
    }

    public static final class Shell {

        private final ShellControl shell;

        private Shell(ShellControl shell) {
            this.shell = shell;
        }

        private ShellControl shell() {
            // A null shell is resolved to the local shell on each call rather than stored.
            return shell != null ? shell : LocalShell.getShell();
        }

        private Optional<String> query(int hkey, String key, CommandBuilder options) throws Exception {
            var command = CommandBuilder.of().add("reg", "query").addQuoted(keyName(hkey, key)).add(options);
            // Callers treat an empty result as the key or value not being found.
            return shell().command(command).readStdoutIfPossible();
        }

        public boolean keyExists(int hkey, String key) throws Exception {
            return query(hkey, key, CommandBuilder.of()).isPresent();
        }

        public List<String> listSubKeys(int hkey, String key) throws Exception {
            // Subkeys are printed as full paths and compared case-insensitively: under
            // "HKEY_CURRENT_USER\Software" the line "HKEY_CURRENT_USER\Software\Foo" yields "Foo".
            // Value lines start with the value name, not the key path, so they are dropped.
            var prefix = keyName(hkey, key).toLowerCase() + "\\";
            return query(hkey, key, CommandBuilder.of()).stream()
                    .flatMap(String::lines)
                    .map(String::strip)
                    .filter(l -> l.toLowerCase().startsWith(prefix))
                    .map(l -> l.substring(prefix.length()))
                    .toList();
        }

        /**
         * The first key below the given one (searched recursively) holding a value whose data equals the given text.
         */
        public Optional<Key> findKeyForEqualValueMatchRecursive(int hkey, String key, String value) throws Exception {
            // keyName with an empty key ends in a backslash, so the returned Key holds the path
            // below the root, for example "SOFTWARE\Foo".
            var root = keyName(hkey, "").toLowerCase();
            // /s searches recursively, /f gives the search text, /d limits the search to value
            // data and /e requires an exact match.
            return query(hkey, key, CommandBuilder.of().add("/s", "/f").addQuoted(value).add("/d", "/e")).stream()
                    .flatMap(String::lines)
                    .map(String::strip)
                    .filter(l -> l.toLowerCase().startsWith(root))
                    .map(l -> new Key(hkey, l.substring(root.length())))
                    .findFirst();
        }

        /**
         * The data of every value of that name in the key and the keys below it, one per line.
         */
        public Optional<String> findValuesRecursive(int hkey, String key, String valueName) throws Exception {
            // Each output line that holds a value contributes its data; key header lines and blank
            // lines yield nothing and are dropped.
            return query(hkey, key, CommandBuilder.of().add("/v").addQuoted(valueName).add("/s"))
                    .map(out -> out.lines()
                            .map(Remote::readOutputValue)
                            .flatMap(Optional::stream)
                            .collect(Collectors.joining("\n")));
        }

        public Optional<String> readStringValueIfPresent(int hkey, String key) throws Exception {
            // /ve reads the key's default, unnamed value.
            return query(hkey, key, CommandBuilder.of().add("/ve")).flatMap(Remote::readOutputValue);
        }

        public Optional<String> readStringValueIfPresent(int hkey, String key, String valueName) throws Exception {
            return query(hkey, key, CommandBuilder.of().add("/v").addQuoted(valueName)).flatMap(Remote::readOutputValue);
        }

        public Optional<Integer> readIntegerValueIfPresent(int hkey, String key, String valueName) throws Exception {
            return readStringValueIfPresent(hkey, key, valueName)
                    .map(v -> v.startsWith("0x") ? Integer.parseUnsignedInt(v.substring(2), 16) : Integer.parseInt(v));
        }
    }

    @Value
    public static class Key {
        /**
         * One of the root constants and the key path below that root.
         */
        int hkey;
        String key;
    }

    public static final class Remote {

        /**
         * Matches an indented line holding a name without spaces, a REG_ type and the data;
         * MULTILINE lets ^ and $ match at each line.
         */
        private static final Pattern VALUE = Pattern.compile("^\\s+\\S+\\s+REG_\\w+\\s+(.*)$", Pattern.MULTILINE);

        public static Optional<String> readOutputValue(String output) {
            var m = VALUE.matcher(output);
            // Only the first matching line counts: "    Path    REG_SZ    C:\x" gives "C:\x".
            return m.find() ? Optional.of(m.group(1).strip()) : Optional.empty();
        }
    }
}
