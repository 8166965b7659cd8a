/*
 * Reads OpenSSH client configuration through a ShellControl, keeps it as ordered HostEntry blocks,
 * turns options into ssh command-line flags and writes blocks back out as text. load picks a start
 * file and loadRecursive reads it, following Include lines depth-first with one shared set of
 * visited paths, while parseReader splits each file's text into blocks. Every parsed file yields a
 * "*" entry, so a loaded config can hold several; getGlobalEntry, findHostEntry and getOption all
 * return the first match. toFileContents renders the blocks with the global block last, and copy
 * gives new lists that can be edited without touching the source lists.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.ConnectionFileSystem;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.CustomPkcs11LibraryStrategy;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.identity.ssh.YubikeyPivStrategy;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;

@Value
@AllArgsConstructor
public class SshConfig {

    /**
     * Entries from included files come before the entries of the file that included them, because
     * loadRecursive adds a file's own entries only after its includes.
     */
    List<HostEntry> configEntries;
    /**
     * Include values exactly as written, unresolved; load always leaves this empty because it has
     * already followed them.
     */
    List<String> rawIncludes;

    /**
     * Both lists come from List.of, so they are unmodifiable.
     */
    public SshConfig(HostEntry globalEntry) {
        this(List.of(globalEntry), List.of());
    }

    /**
     * Surrounding quotes are stripped before use. IdentityFile, PKCS11Provider and User become -i,
     * -I and -l unless their value is "none". Any other key becomes -oKey="value", e.g. Port 22
     * gives -oPort="22". IdentityFile none falls through to -oIdentityFile="none", and
     * PKCS11Provider none is dropped entirely when SshShellControlConfig.isProxyJumpDisabled() is
     * true.
     */
    public static CommandBuilder toArguments(List<KeyValue> options) {
        var builder = CommandBuilder.of();
        for (var option : options) {
            var value = option.getValue();
            if (value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // Each remaining quote becomes backslash-quote, e.g. a"b gives a\"b, so the value
            // cannot close the quotes that the -o form wraps around it.
            value = value.replaceAll("\"", "\\\\\"");
            if (option.getKey().equalsIgnoreCase("IdentityFile") && !"none".equals(value)) {
                builder.add("-i").addQuoted(value);
            } else if (option.getKey().equalsIgnoreCase("PKCS11Provider") && !"none".equals(value)) {
                builder.add("-I").addQuoted(value);
            } else if (option.getKey().equalsIgnoreCase("PKCS11Provider")
                    && "none".equals(value)
                    && SshShellControlConfig.isProxyJumpDisabled()) {
                // The option is left out in this case
            } else if (option.getKey().equalsIgnoreCase("User") && !"none".equals(value)) {
                builder.add("-l").addQuoted(value);
            } else {
                builder.add("-o" + option.getKey() + "=\"" + value + "\"");
            }
        }
        return builder;
    }

    /**
     * This may cd the given shell to the home directory, so the ssh command must run in that same
     * shell afterwards. Example: with home C:\Users\A B and file C:\Users\A B\.ssh\config, the
     * shell moves to home and the result is -F .ssh\config.
     */
    public static CommandBuilder buildConfigFileArgs(ShellControl command, FilePath file) throws Exception {
        if (OsType.ofLocal() == OsType.WINDOWS) {
            var home = AppSystemInfo.ofCurrent().getUserHome();
            var homeHasSpaces = home.toString().contains(" ");
            // Only turn absolute paths to relative paths if the system home has spaces
            if (homeHasSpaces && file.asLocalPath().startsWith(home)) {
                var rel = home.relativize(file.asLocalPath());
                // cd to the home first so that the relative path resolves
                command.view().cd(FilePath.of(home));
                return CommandBuilder.of().add("-F").addFile(rel);
            }
        }

        return CommandBuilder.of().add("-F").addFile(file);
    }

    /**
     * IdentityFile wins over PKCS11Provider, and only the first IdentityFile option is used. A
     * provider path containing "ykcs" gives YubikeyPivStrategy; any other path is used as a custom
     * library. With neither option the result is empty.
     */
    public static Optional<SshIdentityStrategy> toIdentityStrategy(HostEntry hostEntry) {
        var file = hostEntry.getOption("IdentityFile", null);
        if (file != null) {
            var fileString = file;
            if (file.startsWith("\"") && file.endsWith("\"")) {
                fileString = file.substring(1, file.length() - 1);
            }
            return Optional.of(new KeyFileStrategy(ContextualFileReference.of(fileString), new SecretPromptStrategy()));
        }

        var pkcs11Provider = hostEntry.getOption("PKCS11Provider", null);
        if (pkcs11Provider != null) {
            var hint = pkcs11Provider.contains("ykcs");
            return Optional.of(
                    hint ? new YubikeyPivStrategy() : new CustomPkcs11LibraryStrategy(FilePath.of(pkcs11Provider)));
        }

        return Optional.empty();
    }

    /**
     * Resolved against the home directory of the shell's own system, which may be remote.
     */
    public static FilePath getUserConfigFile(ShellControl sc) throws Exception {
        return sc.view().userHome().join(".ssh", "config");
    }

    public static FilePath getSystemConfigFile(ShellControl sc) throws Exception {
        if (sc.getOsType() == OsType.WINDOWS) {
            // Throws if the shell has no programdata variable.
            var programData = sc.view().getEnvironmentVariableOrThrow("programdata");
            return FilePath.of(programData).join("ssh", "ssh_config");
        } else {
            return FilePath.of("/etc/ssh/ssh_config");
        }
    }

    /**
     * Despite its name, systemConfig is just the start file, and null selects the user's
     * ~/.ssh/config.
     */
    public static SshConfig load(ShellControl sc, FilePath systemConfig) throws Exception {
        var file = systemConfig != null ? systemConfig : getUserConfigFile(sc);
        var results = new ArrayList<HostEntry>();
        loadRecursive(results, sc, file, new HashSet<>());
        // Any entry whose ProxyCommand contains "tsh" is dropped, including a "*" entry.
        results.removeIf(hostEntry -> {
            var proxyCommand = hostEntry.getOption("ProxyCommand", "");
            return proxyCommand.contains("tsh");
        });

        // Remove miraria config entries
        results.removeIf(hostEntry -> hostEntry.getName().endsWith("_miraria"));

        // Ensure that root config block always exists
        if (results.isEmpty()) {
            // Covers a start file rejected by loadRecursive, or one whose entries were all
            // filtered out, so getGlobalEntry finds a "*" entry.
            results.add(new HostEntry("*", List.of()));
        }

        return new SshConfig(results, List.of());
    }

    /**
     * Depth-first: each Include is followed before the current file's entries are added. The
     * readFiles set is shared across the whole recursion.
     */
    private static void loadRecursive(
            List<HostEntry> results, ShellControl sc, FilePath currentConfig, Set<FilePath> readFiles)
            throws Exception {
        // If we have already read this file, don't read it again
        if (readFiles.contains(currentConfig)) {
            return;
        }

        // The path is marked before parsing, so a file that includes itself, or a cycle of
        // includes, stops here instead of recursing forever.
        readFiles.add(currentConfig);

        // Check if config file is valid for this system
        var fs = OsFileSystem.of(sc.getOsType());
        // A path that makeFileSystemCompatible would change is taken to be written for another OS
        // and is skipped.
        var valid = fs.makeFileSystemCompatible(currentConfig).equals(currentConfig);
        if (!valid) {
            return;
        }

        // A missing file is parsed as empty text, which still adds an empty "*" entry to the
        // results.
        var file = sc.view().fileExists(currentConfig) ? sc.view().readTextFile(currentConfig) : "";
        var parsed = SshConfig.parse(file);
        for (String rawInclude : parsed.rawIncludes) {
            var includedPaths = resolveIncludes(sc, currentConfig, rawInclude);
            for (FilePath includePath : includedPaths) {
                loadRecursive(results, sc, includePath, readFiles);
            }
        }
        results.addAll(parsed.getConfigEntries());
    }

    /**
     * Tries in order: the path as given (with "~" resolved against the shell's home and "."
     * against the including file's directory), a directory listing when the file name holds "*",
     * the path joined to the including file's directory, and finally each whitespace-separated
     * token.
     */
    private static List<FilePath> resolveIncludes(ShellControl sc, FilePath config, String include) throws Exception {
        var includePath = FilePath.of(include);
        if (include.startsWith("~")) {
            includePath = includePath.resolveTildeHome(sc.view().userHome());
        } else if (include.startsWith(".")) {
            includePath = config.getParent().join(include);
        }

        // See if we have a normal path
        var exists = sc.view().fileExists(includePath);
        if (exists) {
            return List.of(includePath);
        }

        // We might also have a path that also includes a directory wildcard
        var hasWildcard = includePath.getFileName().contains("*");
        if (hasWildcard) {
            // A wildcard with no parent gives an empty string here.
            var parent = includePath.getParent() != null ? includePath.getParent().toString() : "";
            // The parent is used as written if it exists on the shell. Otherwise it is joined to
            // the including file's directory, provided that directory exists.
            Object result = sc.getShellDialect().directoryExists(sc, parent).executeAndCheck()
                    ? parent
                    : sc.view().directoryExists(config.getParent())
                            ? config.getParent().join(parent)
                            : null;
            if (result == null) {
                return List.of();
            }

            var list = new ArrayList<FilePath>();
            // Every path that listFiles yields for the directory is returned.
            try (var files = sc.getShellDialect().listFiles(new ConnectionFileSystem(sc), sc, result.toString(), true)) {
                files.forEach(f -> {
                    list.add(f.getPath());
                });
            }
            return list;
        }

        // Just try again under a relative path
        var fixed = config.getParent().join(includePath.toString());
        var existsFixed = sc.view().fileExists(fixed);
        if (existsFixed) {
            return List.of(fixed);
        }

        // Maybe we have multiple include entries on one line?
        var multi = includePath.toString().split("\\s+");
        if (multi.length == 1) {
            return List.of();
        }

        var all = new ArrayList<FilePath>();
        for (String s : multi) {
            all.addAll(resolveIncludes(sc, config, s));
        }
        return all;
    }

    @SneakyThrows
    public static SshConfig parse(String configString) {
        // Null is handled as empty text, which yields just an empty "*" entry.
        if (configString == null) {
            return parse("");
        }

        try (var reader = new StringReader(configString);
                var bufferedReader = new BufferedReader(reader)) {
            return parseReader(bufferedReader);
        }
    }

    @SneakyThrows
    private static SshConfig parseReader(BufferedReader reader) {
        var configEntries = new ArrayList<HostEntry>();
        var rawIncludes = new ArrayList<String>();
        var currentHostnames = List.of("*");
        var currentConfig = new ArrayList<KeyValue>();

        String line;
        while ((line = reader.readLine()) != null) {
            var l = line.strip();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }

            // Splits at the first "=", space or tab, together with the whitespace around it, so
            // "Port = 22" and "Port=22" both give ["Port", "22"]. Lines with no value are skipped
            // below.
            var parts = l.split("\\s*[= \t]\\s*", 2);
            if (parts.length > 1) {
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = parts[i].strip();
                }
            }

            if (parts.length <= 1) {
                continue;
            }

            if (parts[0].equalsIgnoreCase("Host")) {
                // Add all host entries for the current config
                for (String currentHostname : currentHostnames) {
                    addHostEntry(configEntries, currentHostname, currentConfig);
                }

                // Begin next block
                currentHostnames = Arrays.stream(parts[1].split("\\s+")).toList();
                // Clearing is possible because addHostEntry copies the options into the stored
                // entry instead of keeping this list.
                currentConfig.clear();
            } else if (parts[0].equalsIgnoreCase("Include")) {
                // Include values are recorded raw and are not stored as options.
                rawIncludes.add(parts[1]);
            } else {
                currentConfig.add(new KeyValue(parts[0], parts[1]));
            }
        }

        // Flushes the last block, which has no following Host line to trigger it.
        for (String currentHostname : currentHostnames) {
            addHostEntry(configEntries, currentHostname, currentConfig);
        }

        // Move an empty global config part last
        var globalConfig =
                configEntries.stream().filter(e -> e.getName().equals("*")).findFirst().orElseThrow();
        if (globalConfig.getConfig().isEmpty()) {
            configEntries.remove(globalConfig);
            configEntries.add(globalConfig);
        }

        return new SshConfig(configEntries, rawIncludes);
    }

    private static void addHostEntry(List<HostEntry> entries, String currentHostname, List<KeyValue> currentConfig) {
        var existing = entries.stream()
                .filter(e -> e.getName().equals(currentHostname))
                .findFirst();
        if (existing.isPresent()) {
            // Entries built through the HostEntry constructor hold an ArrayList, so this append
            // works.
            existing.get().getConfig().addAll(currentConfig);
        } else {
            entries.add(new HostEntry(currentHostname, new ArrayList<>(currentConfig)));
        }
    }

    /**
     * Each block ends with a newline and blocks are joined with another, which leaves a blank line
     * between them. Example: [a with Port 22, empty *] gives "Host a\n    Port 22\n\n". The global
     * block is written only if it has options.
     */
    public final String toFileContents() {
        var global = getGlobalEntry();
        // Equality compares name and options, so any other entry equal to the global one is
        // dropped too.
        var globalRemoved =
                configEntries.stream().filter(e -> !e.equals(global)).toList();
        var globalString =
                globalRemoved.stream().map(HostEntry::toHostBlock).collect(Collectors.joining("\n"));
        globalString += "\n";
        if (!global.getConfig().isEmpty()) {
            globalString += global.toHostBlock() + "\n";
        }
        return globalString;
    }

    public final SshConfig copy() {
        var c = new ArrayList<HostEntry>();
        // The HostEntry objects and lists are new, but the KeyValue objects are shared.
        c.addAll(configEntries.stream().map(HostEntry::copy).toList());
        var ri = new ArrayList<String>();
        ri.addAll(rawIncludes);
        return new SshConfig(c, ri);
    }

    /**
     * The name must match exactly, ignoring case; patterns are not expanded.
     */
    public final Optional<HostEntry> findHostEntry(String host) {
        return configEntries.stream()
                .filter(hostEntry -> hostEntry.getName().equalsIgnoreCase(host))
                .findFirst();
    }

    /**
     * Takes the first ProxyJump of each entry, skips entries without one and removes duplicates,
     * keeping entry order.
     */
    public final List<String> getProxyJumps() {
        return configEntries.stream()
                .map(hostEntry -> hostEntry.getOption("ProxyJump", null))
                .filter(but -> but != null)
                .distinct()
                .toList();
    }

    /**
     * Throws NoSuchElementException if no "*" entry exists.
     */
    public final HostEntry getGlobalEntry() {
        return configEntries.stream().filter(e -> e.getName().equals("*")).findFirst().orElseThrow();
    }

    @Value
    @Builder
    public static class HostEntry {
        @JsonProperty("name")
        String name;

        @JsonProperty("config")
        List<KeyValue> config;

        public HostEntry(String name, List<KeyValue> config) {
            this.name = name;
            // Options with a null key or value are dropped. The result is a new ArrayList, so
            // addHostEntry can append to it.
            this.config = config.stream()
                    .filter(keyValue -> keyValue.getKey() != null && keyValue.getValue() != null)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        public final HostEntry copy() {
            return new HostEntry(name, new ArrayList<>(config));
        }

        public final boolean isOptionEnabled(String name) {
            // Only "yes", in any case, counts; a missing option falls back to "No".
            return getOption(name, "No").equalsIgnoreCase("yes");
        }

        public final boolean hasOption(String name) {
            return config.stream().anyMatch(keyValue -> keyValue.getKey().equalsIgnoreCase(name));
        }

        public final String getOption(String name, String defaultValue) {
            return config.stream()
                    .filter(keyValue -> keyValue.getKey().equalsIgnoreCase(name))
                    .findFirst()
                    .map(keyValue -> keyValue.getValue())
                    .orElse(defaultValue);
        }

        boolean isPattern() {
            return name.contains("!") || name.contains("*") || name.contains("?");
        }

        private String formatConfig() {
            return config.stream()
                    .map(entry -> {
                        var value = entry.getValue();
                        // Only IdentityFile, matched case-sensitively, gets quotes, and only if it
                        // holds a space or tab and no quote yet. Example: ~/my key is written as
                        // IdentityFile "~/my key".
                        var useQuotes = entry.getKey().equals("IdentityFile")
                                && !value.contains("\"")
                                && (value.contains(" ") || value.contains("\t"));
                        return entry.getKey() + " " + (useQuotes ? "\"" + value + "\"" : value);
                    })
                    .collect(Collectors.joining("\n"));
        }

        public final String getConfigBody() {
            return formatConfig();
        }

        public final String toHostBlock() {
            var conf = formatConfig();
            // Indents each option four spaces; an entry with no options renders as "Host x\n\n".
            var ident = conf.lines().map(s -> "    " + s).collect(Collectors.joining("\n"));
            return "Host %s\n%s\n".formatted(name, ident);
        }
    }
}
