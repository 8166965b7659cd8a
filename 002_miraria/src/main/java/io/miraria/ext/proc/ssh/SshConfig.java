/*
 * Reads, merges and rewrites OpenSSH client configuration files, and turns host options into ssh
 * command arguments or identity strategies. parse splits raw text into per-host key/value entries
 * plus unresolved Include values. load walks a config file and its includes through collectEntries
 * and resolveIncludes, and funnels every block into one list through mergeEntry. Entries with the
 * same name are joined in the order they are found. The "*" entry holds options that appear before
 * any Host line; getGlobalEntry relies on it, so both parse and load make sure it exists.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.ConnectionFileSystem;
import io.miraria.app.ext.FileEntry;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.CustomAgentStrategy;
import io.miraria.ext.base.identity.ssh.CustomPkcs11LibraryStrategy;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.ext.base.identity.ssh.OtherExternalAgentStrategy;
import io.miraria.ext.base.identity.ssh.YubikeyPivStrategy;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@AllArgsConstructor
public class SshConfig {

    /**
     * Each value is wrapped in double quotes, with inner quotes escaped. For example a"b becomes
     * "a\"b". A value that is already quoted is passed through unchanged, and val keeps the
     * unquoted text for the "none" checks.
     */
    public static CommandBuilder toCommandArguments(List<KeyValue> config) {
        var command = CommandBuilder.of();

        for (var c : config) {
            var replaced = c.getValue().replaceAll("\"", "\\\\\"");
            var encoded = "\"" + replaced + "\"";
            var val = c.getValue();
            if ((val.startsWith("\"") && val.endsWith("\""))) {
                val = val.substring(1, val.length() - 1);
                encoded = c.getValue();
            }

            if ((c.getKey().equalsIgnoreCase("IdentityFile")
                            || c.getKey().equalsIgnoreCase("CertificateFile"))
                    && !"none".equals(val)) {
                // IdentityFile and CertificateFile both map to -i, so a certificate is passed the
                // same way as a key.
                command.add("-i").add(encoded);
            } else if (c.getKey().equalsIgnoreCase("PKCS11Provider") && !"none".equals(val)) {
                command.add("-I").add(encoded);
            } else if (c.getKey().equalsIgnoreCase("PKCS11Provider")
                    && "none".equals(val)
                    && SshCommands.isConfigEnabled()) {
                // Omit PKCS11Provider=none in this case
            } else if (c.getKey().equalsIgnoreCase("User") && !"none".equals(val)) {
                command.add("-l").add(encoded);
            } else if (c.getKey().equalsIgnoreCase("IdentityAgent")) {
                // The agent socket is passed through the environment rather than as an option.
                // Doubled backslashes are collapsed, so C:\\agent becomes C:\agent.
                command.fixedEnvironment("SSH_AUTH_SOCK", val.replaceAll("\\\\\\\\", "\\\\"));
            } else {
                // Any other key becomes a single -oKey="value" token.
                command.add("-o" + c.getKey() + "=" + encoded);
            }
        }

        return command;
    }

    /**
     * Without an explicit config this falls back to the remote user's ~/.ssh/config.
     */
    public static HostEntry findHostEntry(ShellControl shellControl, String host, FilePath config) throws Exception {
        config = config != null ? config : getUserConfigFile(shellControl);

        // ssh -G prints the resolved options for the host. IgnoreUnknown lists the supported
        // options so that unsupported ones in the file do not make ssh fail.
        var cmd = SshCommands.createSshCommand("ssh", false)
                .add("-oIgnoreUnknown=\"" + String.join(",", SshCommands.getSupportedOptions()) + "\"")
                .add("-G", "-F")
                .addFile(config)
                .addQuoted(host);
        var resultString = shellControl.command(cmd).readStdoutOrThrow();
        var conf = parse(resultString);
        var entry = conf.findEntry(host);
        // When no entry with the host's name is found, an empty entry for that host is returned
        // instead of nothing.
        return entry.isEmpty() ? new HostEntry(host, new ArrayList<>()) : entry.get();
    }

    public static CommandBuilder configFileOption(ShellControl shellControl, FilePath config) throws Exception {
        // There is a special case on Windows
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return CommandBuilder.of().add("-F").addFile(config);
        }

        // If the user home directory contains spaces, use a relative path
        // and change the working directory if the config file is inside the user home
        var userDir = AppSystemInfo.ofCurrent().getUserHome();
        // For example, with home C:\Users\A B and config C:\Users\A B\.ssh\config, the shell is
        // moved to the home directory and gets -F .ssh\config. This cd changes the shell's working
        // directory, so the ssh command must run in that same shell afterwards.
        if (userDir.toString().contains(" ") && config.asLocalPath().startsWith(userDir)) {
            var relativeConfig = userDir.relativize(config.asLocalPath());
            shellControl.view().cd(FilePath.of(userDir));
            return CommandBuilder.of().add("-F").addFile(relativeConfig);
        } else {
            return CommandBuilder.of().add("-F").addFile(config);
        }
    }

    /**
     * The first IdentityFile value wins over PKCS11Provider, and only the first value of each key
     * is looked at.
     */
    public static Optional<SshIdentityStrategy> toIdentityStrategy(SshConfig.HostEntry config, boolean prompt) {
        var identityFile = config.getOrDefault("IdentityFile", null);
        if (identityFile != null) {
            if (identityFile.startsWith("\"") && identityFile.endsWith("\"")) {
                identityFile = identityFile.substring(1, identityFile.length() - 1);
            }

            // A .pub path means the private key lives in an agent. Outside Windows the public key
            // is kept so that the agent can pick it. On Windows a generic external agent strategy
            // is used.
            if (identityFile.endsWith(".pub")) {
                if (OsType.ofLocal() != OsType.WINDOWS) {
                    return Optional.of(CustomAgentStrategy.builder()
                            .publicKey(identityFile)
                            .build());
                } else {
                    return Optional.of(OtherExternalAgentStrategy.builder().build());
                }
            } else {
                // prompt decides whether a passphrase is asked for or no secret is used.
                return Optional.of(new KeyFileStrategy(
                        ContextualFileReference.of(identityFile),
                        prompt ? new SecretPromptStrategy() : new SecretNoneStrategy(),
                        null));
            }
        }

        var pkcs11Provider = config.getOrDefault("PKCS11Provider", null);
        if (pkcs11Provider != null) {
            // A provider path that contains "ykcs" selects the Yubikey PIV strategy. Any other
            // path is used as a custom PKCS#11 library.
            var clientId = pkcs11Provider.contains("ykcs");
            return Optional.of(
                    clientId
                            ? new YubikeyPivStrategy()
                            : new CustomPkcs11LibraryStrategy(FilePath.of(pkcs11Provider)));
        }

        return Optional.empty();
    }

    public static FilePath getUserConfigFile(ShellControl sc) throws Exception {
        return sc.view().userHome().join(".ssh", "config");
    }

    public static FilePath getSystemConfigFile(ShellControl sc) throws Exception {
        // On Windows the system file is %programdata%\ssh\ssh_config on the target shell.
        // Elsewhere it is /etc/ssh/ssh_config.
        return sc.getOsType() == OsType.WINDOWS
                ? FilePath.of(sc.view().getEnvironmentVariableOrThrow("programdata"))
                        .join("ssh", "ssh_config")
                : FilePath.of("/etc/ssh/ssh_config");
    }

    public static SshConfig load(ShellControl sc, FilePath config) throws Exception {
        config = config != null ? config : getUserConfigFile(sc);

        var cs = new ArrayList<SshConfig.HostEntry>();
        // visited starts empty, so include cycles stop after each file has been read once.
        collectEntries(cs, sc, config, new HashSet<>());

        // Remove TSH config block
        cs.removeIf(hostEntry ->
                hostEntry.getOrDefault("ProxyCommand", "").contains("tsh"));

        // Remove MiraRia config block
        var xp = Pattern.compile("_xpipe(_\\w+)?$");
        cs.removeIf(hostEntry -> xp.matcher(hostEntry.getName()).find());
        cs.removeIf(hostEntry -> hostEntry.getName().equals(".host") || hostEntry.getName().equals("machine/.host"));

        // Remove systemd-ssh-proxy entries
        cs.removeIf(hostEntry ->
                hostEntry.getOrDefault("ProxyCommand", "").contains("systemd-ssh-proxy"));

        // Add a global host entry if none exist
        if (cs.isEmpty()) {
            // Without this entry getGlobalEntry and toContentString would throw on a config that
            // was empty or fully filtered out.
            cs.add(new HostEntry("*", List.of()));
        }

        // Includes are already expanded into entries here, so rawIncludes is left empty.
        return new SshConfig(cs, List.of());
    }

    private static void collectEntries(
            List<SshConfig.HostEntry> aliasOverrides, ShellControl sc, FilePath current, Set<FilePath> visited)
            throws Exception {
        // A path is marked visited before the compatibility check, so an incompatible path is also
        // skipped only once.
        if (visited.contains(current)) {
            return;
        }

        visited.add(current);
        // Can't process this
        if (!OsFileSystem.of(sc.getOsType()).makeFileSystemCompatible(current).equals(current)) {
            return;
        }

        // A missing file counts as empty rather than as an error.
        var read = sc.view().fileExists(current) ? sc.view().readTextFile(current) : "";
        var conf = parse(read);

        // Included files are merged before this file's own entries, wherever the Include line
        // stood. Because getOrDefault returns the first match, values from included files win over
        // later ones for the same host name.
        for (var include : conf.rawIncludes) {
            var includes = resolveIncludes(sc, current, include);
            for (var i : includes) {
                collectEntries(aliasOverrides, sc, i, visited);
            }
        }

        for (var entry : conf.getConfigEntries()) {
            mergeEntry(aliasOverrides, entry.getName(), entry.getConfig());
        }
    }

    private static List<FilePath> resolveIncludes(ShellControl sc, FilePath current, String includeString)
            throws Exception {
        // Handle multitude of includes
        var split = includeString.split("\\s+");
        if (split.length > 1) {
            var toProcess = new ArrayList<FilePath>();
            for (String s : split) {
                toProcess.addAll(resolveIncludes(sc, current, s));
            }
            return toProcess;
        }

        // Remove quotes if they were specified
        if (includeString.length() >= 2 && includeString.startsWith("\"") && includeString.endsWith("\"")) {
            includeString = includeString.substring(1, includeString.length() - 1);
        }

        var includePath = FilePath.of(includeString);

        try {
            // Skip includes that are not valid local paths
            includePath.asLocalPath();
        } catch (Exception ex) {
            return List.of();
        }

        if (includeString.startsWith("~")) {
            includePath = includePath.resolveTildeHome(sc.view().userHome());
        } else if (includeString.startsWith("./") || includeString.startsWith(".\\")) {
            includePath = current.getParent().join(includeString.substring(2));
        }

        if (!includePath.isAbsolute()) {
            includePath = current.getParent().join(includePath.toString());
        }

        var hasWildcard = includePath.getFileName().contains("*");
        if (!hasWildcard && sc.view().fileExists(includePath)) {
            return List.of(includePath);
        }

        // A directory without a wildcard includes every file that the dialect lists in it.
        if (!hasWildcard && sc.view().directoryExists(includePath)) {
            var files = new ArrayList<FilePath>();
            try (Stream<FileEntry> s = sc.getShellDialect()
                    .listFiles(new ConnectionFileSystem(sc), sc, includePath.toString(), true)) {
                s.forEach(file -> {
                    files.add(file.getPath());
                });
            }
            return files;
        }

        // It seems pretty unlikely that wildcards expand to folder names...
        var parent = includePath.getParent();
        if (parent.toString().contains("*")) {
            return List.of();
        }

        if (!sc.view().directoryExists(parent)) {
            return List.of();
        }

        // Emulate simple file name wildcards ourselves
        final String fileName = includePath.getFileName();
        // Only three forms are matched. "*" or "**" matches everything. A leading * matches a
        // suffix of the full path, so *.conf matches /x/a.conf. A trailing * matches a prefix of
        // the file name, so host* matches hosts1. Any other form, such as a*b, matches nothing.
        Predicate<FilePath> filter = (path) -> {
            if (fileName.equals("*") || fileName.equals("**")) {
                return true;
            }

            if (fileName.startsWith("*")) {
                return path.toString().endsWith(fileName.substring(1));
            }

            if (fileName.endsWith("*")) {
                return path.getFileName().startsWith(fileName.substring(0, fileName.length() - 1));
            }

            return false;
        };

        var files = new ArrayList<FilePath>();
        try (Stream<FileEntry> s = sc.getShellDialect()
                .listFiles(new ConnectionFileSystem(sc), sc, parent.toString(), true)) {
            s.filter(file -> filter.test(file.getPath())).forEach(file -> files.add(file.getPath()));
        }
        return files;
    }

    @SneakyThrows
    public static SshConfig parse(String fileContnet) {
        // null is handled like empty text, which yields a config holding only an empty "*" entry.
        if (fileContnet == null) {
            return parse("");
        }

        try (var sr = new StringReader(fileContnet);
                var br = new BufferedReader(sr)) {
            var entries = new ArrayList<SshConfig.HostEntry>();
            var includeList = new ArrayList<String>();
            // Lines before the first Host line belong to "*", which is why parsing starts with
            // that host.
            var currentHosts = List.of("*");
            var buffer = new ArrayList<KeyValue>();

            String line;
            while ((line = br.readLine()) != null) {
                line = line.strip();
                // Empty line
                if (line.isEmpty()) {
                    continue;
                }

                if (line.startsWith("#")) {
                    continue;
                }

                // The key is split from the rest at the first space, tab or = along with any
                // whitespace around it. So "HostName = example.org" gives HostName and
                // example.org. Lines with only a key are dropped.
                var split = line.split("\\s*[= \t]\\s*", 2);
                if (split.length <= 1) {
                    continue;
                }

                for (int i = 0; i < split.length; i++) {
                    split[i] = split[i].strip();
                }

                if (split[0].equalsIgnoreCase("Host")) {
                    // When a new Host line starts, the options collected so far are flushed to
                    // every name of the previous block. Clearing the buffer afterwards is fine
                    // because mergeEntry either copies it into a new list or appends its elements.
                    for (var host : currentHosts) {
                        mergeEntry(entries, host, buffer);
                    }

                    currentHosts = Arrays.stream(split[1].split("\\s+")).toList();
                    buffer.clear();
                } else if (split[0].equalsIgnoreCase("Include")) {
                    var includeVal = split[1];
                    // Include values are kept raw and in order, and they never become options of
                    // the current host.
                    includeList.add(includeVal);
                } else {
                    buffer.add(KeyValue.raw(split[0], split[1]));
                }
            }

            for (var host : currentHosts) {
                mergeEntry(entries, host, buffer);
            }

            // Move an empty global entry to the end
            var globalEntry = entries.stream()
                    .filter(hostEntry -> hostEntry.getName().equals("*"))
                    .findFirst()
                    .orElseThrow();
            // An empty global entry is moved to the end so that real hosts come first in the list.
            if (globalEntry.getConfig().isEmpty()) {
                entries.remove(globalEntry);
                entries.add(globalEntry);
            }
            return new SshConfig(entries, includeList);
        }
    }

    /**
     * Names are compared case-sensitively here, while findEntry ignores case. Options from a
     * duplicate block are appended after the earlier ones.
     */
    private static void mergeEntry(List<SshConfig.HostEntry> entries, String host, List<KeyValue> buffer) {
        var existingEntry = entries.stream()
                .filter(hostEntry -> hostEntry.getName().equals(host))
                .findFirst();
        if (existingEntry.isPresent()) {
            existingEntry.get().getConfig().addAll(buffer);
        } else {
            entries.add(new SshConfig.HostEntry(host, new ArrayList<>(buffer)));
        }
    }

    /**
     * These are host entries in file order, each holding its options in the order they were read.
     */
    List<SshConfig.HostEntry> configEntries;
    /**
     * These are Include arguments as written, not resolved. They are empty for configs built by
     * load.
     */
    List<String> rawIncludes;

    public SshConfig(SshConfig.HostEntry e) {
        this(List.of(e), List.of());
    }

    /**
     * Non-global entries are written first. Each entryString ends in a newline, so the joining
     * newline leaves a blank line between blocks. The global block is written last, and only if it
     * has options. getGlobalEntry throws if there is no "*" entry.
     */
    public String toContentString() {
        var global = getGlobalEntry();

        var out = "";
        var hosts = configEntries.stream()
                .filter(hostEntry -> {
                    if (hostEntry.equals(global)) {
                        return false;
                    }

                    return true;
                })
                .toList();
        out += hosts.stream().map(hostEntry -> hostEntry.entryString()).collect(Collectors.joining("\n"));
        out += "\n";
        if (!global.getConfig().isEmpty()) {
            out += global.entryString() + "\n";
        }
        return out;
    }

    /**
     * Both the entry list and each entry's option list are new, so changing the copy's lists
     * leaves this config untouched.
     */
    public SshConfig copy() {
        var list = new ArrayList<SshConfig.HostEntry>();
        list.addAll(configEntries.stream().map(hostEntry -> hostEntry.copy()).toList());
        var includes = new ArrayList<String>();
        includes.addAll(rawIncludes);
        return new SshConfig(list, includes);
    }

    /**
     * The name is matched exactly, ignoring case, with no Host pattern expansion. A name with
     * wildcards only matches a literally equal host.
     */
    public Optional<HostEntry> findEntry(String host) {
        var e = configEntries.stream()
                .filter(hostEntry -> hostEntry.getName().equalsIgnoreCase(host))
                .findFirst();
        return e;
    }

    /**
     * This is true if any entry, global or host-specific, sets the key, whatever its case.
     */
    public boolean hasOption(String name) {
        return configEntries.stream().anyMatch(
                en -> en.getConfig().stream().anyMatch(kv -> kv.getKey().equalsIgnoreCase(name)));
    }

    public HostEntry getGlobalEntry() {
        return configEntries.stream()
                .filter(hostEntry -> hostEntry.getName().equals("*"))
                .findFirst()
                .orElseThrow();
    }

    /**
     * This throws NoSuchElementException when only the global entry exists. Pattern names such as
     * *.example count as hosts here.
     */
    public HostEntry getFirstHostEntry() {
        return configEntries.stream()
                .filter(hostEntry -> !hostEntry.getName().equals("*"))
                .findFirst()
                .orElseThrow();
    }

    @Value
    @Builder
    @Jacksonized
    public static class HostEntry {

        String name;
        List<KeyValue> config;

        /**
         * Pairs with a null key or value are dropped. The result is always a mutable ArrayList,
         * even for List.of() input, which mergeEntry needs for addAll.
         */
        public HostEntry(String name, List<KeyValue> config) {
            this.name = name;
            this.config = config.stream()
                    .filter(kv -> kv.getKey() != null && kv.getValue() != null)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        public HostEntry copy() {
            return new HostEntry(name, new ArrayList<>(config));
        }

        public boolean isEnabled(String key) {
            // A missing key defaults to "No". Only a value of "yes", in any case, counts as
            // enabled.
            var val = getOrDefault(key, "No");
            return val.equalsIgnoreCase("yes");
        }

        public boolean containsKey(String key) {
            return config.stream().anyMatch(kv -> kv.getKey().equalsIgnoreCase(key));
        }

        /**
         * The first matching key wins, ignoring case, which matches the order built by mergeEntry
         * and collectEntries.
         */
        public String getOrDefault(String key, String def) {
            return config.stream()
                    .filter(kv -> kv.getKey().equalsIgnoreCase(key))
                    .findFirst()
                    .map(kv -> kv.getValue())
                    .orElse(def);
        }

        boolean isPattern() {
            return name.contains("!") || name.contains("*") || name.contains("?");
        }

        private String resolvedContentString() {
            return config.stream()
                    .map(e -> {
                        var key = e.getKey();
                        var value = e.getValue();
                        return key + " " + value;
                    })
                    .collect(Collectors.joining("\n"));
        }

        public String rawContentString() {
            return resolvedContentString();
        }

        /**
         * For example, name web with option User root gives "Host web\n    User root\n".
         */
        public String entryString() {
            return "Host %s\n%s\n"
                    .formatted(
                            name,
                            resolvedContentString().lines().map(s -> "    " + s).collect(Collectors.joining("\n")));
        }
    }
}
