/*
 * Reads OpenSSH client configuration text into named host sections, follows its Include lines
 * across a shell connection, writes sections back as text, and turns a section's options into ssh
 * arguments or identity strategies. parse splits text into HostEntry sections plus raw Include
 * values. load applies parse to a file, then recursively to each included file, and collects the
 * entries of included files before those of the including file. resolve asks the ssh binary for
 * the effective options through ssh -G. render emits Host blocks with the "*" section last.
 * mergeHost appends to a HostEntry's option list in place, so those lists are mutable.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.ConnectionFileSystem;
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
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;

@Value
@AllArgsConstructor
public class SshConfig {

    /**
     * Kept in parse order; findEntry, getDefaultEntry and getFirstNonDefaultEntry return the first
     * match, so this order decides which of two same-named sections wins.
     */
    List<HostEntry> configEntries;
    /**
     * Include arguments exactly as written and not yet resolved; load follows them and returns an
     * empty list here.
     */
    List<String> rawIncludes;

    /**
     * Both lists come from List.of and are unmodifiable, and there is no "*" section, so
     * getDefaultEntry throws on this instance unless entry itself is named "*".
     */
    public SshConfig(HostEntry entry) {
        this.configEntries = List.of(entry);
        this.rawIncludes = List.of();
    }

    /**
     * Each option maps to one flag: IdentityFile becomes -i, PKCS11Provider becomes -I, User
     * becomes -l, and IdentityAgent becomes the SSH_AUTH_SOCK environment variable. Anything else
     * becomes -oKey="value". A value of "none" falls through to that form, so User none yields
     * -oUser="none".
     */
    public static CommandBuilder toCommandArguments(List<KeyValue> c) {
        var args = CommandBuilder.of();
        for (var option : c) {
            var value = option.getValue();
            // One pair of surrounding quotes is stripped so that an already quoted value is not
            // quoted twice, e.g. "a b" becomes a b.
            if (value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // Any quote left inside the value is escaped as \", so a"b becomes a\"b and the quotes
            // that wrap the -o value stay balanced.
            value = value.replaceAll("\"", "\\\\\"");
            if (option.getKey().equalsIgnoreCase("IdentityFile") && !"none".equals(value)) {
                args.add("-i").addQuoted(value);
            } else if (option.getKey().equalsIgnoreCase("PKCS11Provider")
                    && !"none".equals(value)) {
                args.add("-I").addQuoted(value);
            } else if (option.getKey().equalsIgnoreCase("PKCS11Provider")
                    && "none".equals(value)
                    && SshShellControlConfig.isInternalMode()) {
                // In internal mode a PKCS11Provider of none emits nothing; outside internal mode
                // it reaches the -o branch.
                continue;
            } else if (option.getKey().equalsIgnoreCase("User") && !"none".equals(value)) {
                args.add("-l").addQuoted(value);
            } else if (option.getKey().equalsIgnoreCase("IdentityAgent")) {
                // The value set here has already had its quotes stripped and escaped.
                args.fixedEnvironment("SSH_AUTH_SOCK", value);
            } else {
                // The key keeps the case it was written with.
                var line = "-o" + option.getKey() + "=" + "\"" + value + "\"";
                args.add(line);
            }
        }

        return args;
    }

    /**
     * When config is null, ~/.ssh/config of the shell's user is used. readStdoutOrThrow fails the
     * call if ssh cannot be run. The output is parsed, and the section whose name equals host,
     * ignoring case, is returned. If none matches, an empty entry with that name is built.
     */
    public static HostEntry resolve(ShellControl pc, String host, FilePath config) throws Exception {
        if (config == null) {
            config = defaultConfigFile(pc);
        }

        var output = pc.command(CommandBuilder.of().add("ssh", "-G", "-F").addFile(config).addQuoted(host))
                .readStdoutOrThrow();
        var found = SshConfig.parse(output).findEntry(host);
        if (found.isEmpty()) {
            return HostEntry.builder().name(host).config(new ArrayList<>()).build();
        }

        return found.get();
    }

    /**
     * The Windows check looks at the local OS, not at sc. The shortcut also changes the shell's
     * working directory, so the relative path works only for commands run later in that same
     * shell. Example: home C:\Users\x y and config C:\Users\x y\.ssh\config yield -F .ssh\config.
     */
    public static CommandBuilder configFileOption(ShellControl sc, FilePath config) throws Exception {
        // On Windows, a config inside a user home containing spaces is passed relative to the home directory,
        // which becomes the working directory
        if (OsType.ofLocal() == OsType.WINDOWS) {
            var home = AppSystemInfo.ofCurrent().getUserHome();
            if (home.toString().contains(" ") && config.asLocalPath().startsWith(home)) {
                var relative = home.relativize(config.asLocalPath());
                sc.view().cd(FilePath.of(home));
                return CommandBuilder.of().add("-F").addFile(relative);
            }
        }
        return CommandBuilder.of().add("-F").addFile(config);
    }

    /**
     * IdentityFile is checked before PKCS11Provider, and only the first value of each is read. A
     * path that does not end in .pub is treated as a private key file, with a passphrase prompt
     * when needsPassword is set. A .pub path means the key is held by an agent: a custom agent off
     * Windows, or an external agent on Windows. Forwarding is on only when ForwardAgent is exactly
     * "yes". Empty when neither option is present.
     */
    public static Optional<SshIdentityStrategy> toIdentityStrategy(HostEntry e, boolean needsPassword) {
        var file = e.getOption("IdentityFile", null);
        if (file != null) {
            var normalizedKey = file;
            if (file.startsWith("\"") && file.endsWith("\"")) {
                normalizedKey = file.substring(1, file.length() - 1);
            }
            if (!normalizedKey.endsWith(".pub")) {
                return Optional.of(new KeyFileStrategy(
                        ContextualFileReference.of(normalizedKey),
                        needsPassword ? new SecretPromptStrategy() : new SecretNoneStrategy(),
                        null));
            }

            var forward = "yes".equals(e.getOption("ForwardAgent", null));
            // The agent strategies receive file as written, which may still include its quotes,
            // unlike the key file branch.
            if (OsType.ofLocal() != OsType.WINDOWS) {
                return Optional.of(CustomAgentStrategy.builder()
                        .publicKey(file)
                        .forwardAgent(forward)
                        .build());
            }
            return Optional.of(OtherExternalAgentStrategy.builder()
                    .publicKey(file)
                    .forwardAgent(forward)
                    .build());
        }

        var pkcs11 = e.getOption("PKCS11Provider", null);
        if (pkcs11 != null) {
            // A provider path containing "ykcs", such as one ending in libykcs11.so, selects the
            // YubiKey PIV strategy; any other provider path is used as a custom library.
            var yubi = pkcs11.contains("ykcs");
            return Optional.of(yubi ? new YubikeyPivStrategy() : new CustomPkcs11LibraryStrategy(FilePath.of(pkcs11)));
        }

        return Optional.empty();
    }

    /**
     * Builds the path under the shell's home without checking that the file exists.
     */
    public static FilePath defaultConfigFile(ShellControl sc) throws Exception {
        var dir = sc.view().userHome().join(".ssh", "config");
        return dir;
    }

    /**
     * Uses the OS of the connected shell. On Windows the path is %ProgramData%\ssh\ssh_config, and
     * the call throws if that variable is not set.
     */
    public static FilePath systemConfigFile(ShellControl sc) throws Exception {
        if (sc.getOsType() == OsType.WINDOWS) {
            var data = sc.view().getEnvironmentVariableOrThrow("programdata");
            return FilePath.of(data).join("ssh", "ssh_config");
        }
        return FilePath.of("/etc/ssh/ssh_config");
    }

    public static SshConfig load(ShellControl sc, FilePath config) throws Exception {
        if (config == null) {
            config = defaultConfigFile(sc);
        }

        var entries = new ArrayList<HostEntry>();
        // The processed set makes each file read at most once, which also ends include cycles.
        collectEntries(entries, sc, config, new HashSet<>());

        // Remove entries using a tsh proxy command
        entries.removeIf(e -> {
            var proxy = e.getOption("ProxyCommand", "");
            return proxy.contains("tsh");
        });
        // Remove entries whose name ends with _miraria
        entries.removeIf(e -> e.getName().endsWith("_miraria"));

        // Guarantees a "*" section, so getDefaultEntry cannot throw after the filters removed
        // every entry.
        if (entries.isEmpty()) {
            entries.add(new HostEntry("*", List.of()));
        }
        return new SshConfig(entries, List.of());
    }

    /**
     * Depth first: the entries of included files are added before this file's own, so findEntry
     * prefers a same-named section from an included file.
     */
    private static void collectEntries(
            List<HostEntry> entries, ShellControl sc, FilePath file, Set<FilePath> processed) throws Exception {
        if (processed.contains(file)) {
            return;
        }
        processed.add(file);

        // A path that makeFileSystemCompatible would change is skipped without being read.
        if (!OsFileSystem.of(sc.getOsType())
                .makeFileSystemCompatible(file)
                .equals(file)) {
            return;
        }

        // A missing file counts as empty text, which still contributes an empty "*" section from
        // parse.
        var content = sc.view().fileExists(file) ? sc.view().readTextFile(file) : "";
        var config = SshConfig.parse(content);
        for (String include : config.rawIncludes) {
            var includedSet = expandIncludes(sc, file, include);
            for (FilePath inc : includedSet) {
                collectEntries(entries, sc, inc, processed);
            }
        }
        entries.addAll(config.getConfigEntries());
    }

    /**
     * Resolves one Include argument against the including file and returns the matching paths; the
     * result is empty when nothing matches.
     */
    private static List<FilePath> expandIncludes(ShellControl sc, FilePath file, String string) throws Exception {
        // An argument holding several whitespace-separated paths is expanded token by token and
        // the results are concatenated.
        var split = string.split("\\s+");
        if (split.length > 1) {
            var array = new ArrayList<FilePath>();
            for (String s : split) {
                array.addAll(expandIncludes(sc, file, s));
            }
            return array;
        }

        var include = FilePath.of(string);
        // A path starting with "~" uses the shell's home. A path starting with "." or any other
        // relative path is joined to the including file's directory, e.g. conf.d/x in
        // ~/.ssh/config becomes ~/.ssh/conf.d/x.
        if (string.startsWith("~")) {
            include = include.resolveTildeHome(sc.view().userHome());
        } else if (string.startsWith(".")) {
            include = file.getParent().join(string);
        }
        if (!include.isAbsolute()) {
            include = file.getParent().join(include.toString());
        }

        if (!include.getFileName().contains("*") && sc.view().fileExists(include)) {
            return List.of(include);
        }

        // A directory named without a wildcard contributes every entry that listFiles returns for
        // it.
        if (!include.getFileName().contains("*") && sc.view().directoryExists(include)) {
            var found = new ArrayList<FilePath>();
            try (var s = sc.getShellDialect().listFiles(new ConnectionFileSystem(sc), sc, include.toString(), true)) {
                s.forEach(fileEntry -> found.add(fileEntry.getPath()));
            }
            return found;
        }

        // Wildcards are only matched in the file name, not in the parent directory
        if (!include.getParent().toString().contains("*")) {
            // A missing parent directory yields no files rather than an error.
            if (!sc.view().directoryExists(include.getParent())) {
                return List.of();
            }

            var fileName = include.getFileName();
            // Only simple patterns are supported. "*" or "**" match everything. A leading "*" is a
            // suffix test on the whole path, so *.conf matches /a/x.conf. A trailing "*" is a
            // prefix test on the file name, so host* matches hostA. Any other pattern, such as a*b
            // or one using ?, matches nothing.
            Predicate<FilePath> test = filePath -> {
                if (fileName.equals("*") || fileName.equals("**")) {
                    return true;
                }

                if (fileName.startsWith("*")) {
                    return filePath.toString().endsWith(fileName.substring(1));
                }

                if (fileName.endsWith("*")) {
                    return filePath.getFileName().startsWith(fileName.substring(0, fileName.length() - 1));
                }

                return false;
            };
            var found = new ArrayList<FilePath>();
            try (var s = sc.getShellDialect()
                    .listFiles(new ConnectionFileSystem(sc), sc, include.getParent().toString(), true)) {
                s.filter(fileEntry -> test.test(fileEntry.getPath())).forEach(fileEntry -> found.add(fileEntry.getPath()));
            }
            return found;
        }

        return List.of();
    }

    /**
     * Null text is parsed as empty. The result always contains a "*" section, because the options
     * before the first Host line are stored under "*" even when there are none.
     */
    @SneakyThrows
    public static SshConfig parse(String text) {
        if (text == null) {
            text = "";
        }

        try (var r = new StringReader(text)) {
            try (var bf = new BufferedReader(r)) {
                return parseReader(bf);
            }
        }
    }

    @SneakyThrows
    private static SshConfig parseReader(BufferedReader bf) {
        var sections = new ArrayList<HostEntry>();
        var rawIncludes = new ArrayList<String>();

        var placeholderName = List.of("*");
        var entries = new ArrayList<KeyValue>();
        var line = "";
        while ((line = bf.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            // Splits at the first "=", space or tab, together with the whitespace around it; the
            // limit of 2 keeps the rest of the line as the value. "Port = 22" gives Port and 22,
            // and "Host a b" gives Host and "a b".
            var split = line.split("\\s*[= \t]\\s*", 2);
            // A keyword with no value is dropped.
            if (split.length <= 1) {
                continue;
            }

            for (int i = 0; i < split.length; i++) {
                split[i] = split[i].strip();
            }

            // A Host line flushes the pending options to every name from the previous Host line.
            // After "Host a b" and "User x", both a and b get User x.
            if (split[0].equalsIgnoreCase("Host")) {
                for (String s : placeholderName) {
                    mergeHost(sections, s, entries);
                }
                // Each name becomes its own section. Negated and wildcard names are stored
                // literally.
                placeholderName = Arrays.stream(split[1].split("\\s+")).toList();
                entries.clear();
            } else if (split[0].equalsIgnoreCase("Include")) {
                // Include is recorded globally, whichever Host block it appears in.
                rawIncludes.add(split[1]);
            } else {
                entries.add(new KeyValue(split[0], split[1]));
            }
        }
        // Flushes the last block, which is never followed by a Host line.
        for (String s : placeholderName) {
            mergeHost(sections, s, entries);
        }

        // This cannot throw, because "*" was the first name flushed. Options from a later "Host *"
        // block merge into that first section.
        var defaultEntry = sections.stream()
                .filter(hostEntry -> hostEntry.getName().equals("*"))
                .findFirst()
                .orElseThrow();
        // An empty "*" section moves to the end; a non-empty one stays first.
        if (defaultEntry.getConfig().isEmpty()) {
            sections.remove(defaultEntry);
            sections.add(defaultEntry);
        }

        return new SshConfig(sections, rawIncludes);
    }

    // Appends the options to an existing entry of the same name or adds a new entry
    private static void mergeHost(List<HostEntry> sections, String name, List<KeyValue> entries) {
        var existing = sections.stream()
                .filter(hostEntry -> hostEntry.getName().equals(name))
                .findFirst();
        if (existing.isPresent()) {
            existing.get().getConfig().addAll(entries);
        } else {
            sections.add(new HostEntry(name, new ArrayList<>(entries)));
        }
    }

    /**
     * Sections equal to the first "*" section are held back. The others are joined in list order,
     * and since each block ends with a newline this leaves a blank line between blocks. The "*"
     * block is appended at the end only if it has options, so an empty one disappears from the
     * output.
     */
    public final String render() {
        // Make sure the * entry comes last
        var defaultEntry = getDefaultEntry();
        var text = configEntries.stream()
                .filter(hostEntry -> !hostEntry.equals(defaultEntry))
                .toList()
                .stream()
                .map(HostEntry::toConfigText)
                .collect(Collectors.joining("\n"));
        text = text + "\n";
        if (!defaultEntry.getConfig().isEmpty()) {
            text = text + defaultEntry.toConfigText() + "\n";
        }
        return text;
    }

    /**
     * Each HostEntry gets its own option list, so editing the copy leaves this config untouched;
     * the KeyValue objects themselves are shared.
     */
    public SshConfig copy() {
        var list = new ArrayList<HostEntry>();
        list.addAll(configEntries.stream().map(HostEntry::copy).toList());
        var rawIncludes = new ArrayList<String>();
        rawIncludes.addAll(this.rawIncludes);
        return new SshConfig(list, rawIncludes);
    }

    /**
     * Compares the name literally, ignoring case, with no pattern matching, so a section named "*"
     * matches only the host "*".
     */
    public Optional<HostEntry> findEntry(String host) {
        return configEntries.stream()
                .filter(hostEntry ->
                        hostEntry.getName().equalsIgnoreCase(host))
                .findFirst();
    }

    /**
     * True if any section has the key, compared ignoring case.
     */
    public boolean hasOption(String option) {
        return configEntries.stream()
                .anyMatch(hostEntry -> hostEntry.getConfig().stream()
                        .anyMatch(kv -> kv.getKey().equalsIgnoreCase(option)));
    }

    public HostEntry getDefaultEntry() {
        return configEntries.stream()
                .filter(hostEntry -> hostEntry.getName().equals("*"))
                .findFirst()
                .orElseThrow();
    }

    /**
     * Throws when every section is named "*".
     */
    public HostEntry getFirstNonDefaultEntry() {
        return configEntries.stream()
                .filter(hostEntry -> !hostEntry.getName().equals("*"))
                .findFirst()
                .orElseThrow();
    }

    @Value
    @Builder
    public static class HostEntry {

        @JsonProperty("name")
        String name;

        @JsonProperty("config")
        List<KeyValue> config;

        /**
         * Drops options whose key or value is null and copies the rest into a new ArrayList. As a
         * result, the caller's list is never aliased and mergeHost can append to it.
         */
        public HostEntry(String name, List<KeyValue> config) {
            this.name = name;
            this.config = config.stream()
                    .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        public HostEntry copy() {
            return new HostEntry(name, new ArrayList<>(config));
        }

        /**
         * A missing option defaults to "No", so only a value of yes, in any case, enables the
         * option.
         */
        public boolean isOptionEnabled(String option) {
            return getOption(option, "No").equalsIgnoreCase("yes");
        }

        public boolean hasOption(String option) {
            return config.stream().anyMatch(c -> c.getKey().equalsIgnoreCase(option));
        }

        /**
         * The first occurrence wins, so later values of a repeated key are ignored.
         */
        public String getOption(String option, String defaultValue) {
            return config.stream()
                    .filter(c -> c.getKey().equalsIgnoreCase(option))
                    .findFirst()
                    .map(KeyValue::getValue)
                    .orElse(defaultValue);
        }

        boolean isPattern() {
            return name.contains("!") || name.contains("*") || name.contains("?");
        }

        private String buildOptionLines() {
            return config.stream()
                    .map(kv -> {
                        var v = kv.getValue();
                        // Only an IdentityFile key, with exactly that case, is quoted, and only
                        // when the value contains a space or tab and no quote already. C:\My
                        // Keys\id becomes "C:\My Keys\id", while other keys are written raw.
                        var quote = kv.getKey().equals("IdentityFile")
                                && !v.contains("\"")
                                && (v.contains(" ") || v.contains("\t"));
                        return kv.getKey() + " " + (quote ? '"' + v + '"' : v);
                    })
                    .collect(Collectors.joining("\n"));
        }

        public String getOptionsText() {
            return buildOptionLines();
        }

        public String toConfigText() {
            // Indents each option by four spaces under a Host line, e.g. "Host a\n    User x\n". A
            // section with no options gives "Host a\n\n".
            var options = buildOptionLines().lines().map(s -> "    " + s).collect(Collectors.joining("\n"));
            return "Host %s\n%s\n".formatted(name, options);
        }
    }
}
