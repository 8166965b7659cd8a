/*
 * Each getter looks up the store's storage entry, builds the connection options, appends the
 * shared options from buildBaseOptions and then prunes PKCS11Provider lines. The resulting host
 * entries go either to writeTempConfig, which writes a file named by a content hash into the
 * shell's system temporary directory, or to writeUserConfig, which replaces earlier generated
 * blocks in the local user's ~/.ssh/config. Both writers limit the file to owner read and write on
 * systems other than Windows.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.teleport.TeleportStore;
import io.miraria.ext.proc.vm.VmSshStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Builds SSH host entries for stores and writes them to a temporary or the user config file. Entry
 * names are always the store entry name with non-word characters replaced by underscores, plus
 * "_miraria".
 */
public final class SshConfigProcessor {

    public static Optional<SshConfig.HostEntry> getTeleportConfig(TeleportStore store) {
        return Optional.empty();
    }

    public static Optional<SshConfig.HostEntry> getVmSshConfig(VmSshStore<?> store) throws Exception {
        // A store without a storage entry yields an empty result and no host entry is built.
        var entry = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (entry.isEmpty()) {
            return Optional.empty();
        }

        // For example, "My Server-1" becomes "My_Server_1_miraria". The suffix is what
        // writeUserConfig matches when it removes earlier blocks.
        var name = entry.get().getName().replaceAll("\\W", "_") + "_miraria";
        var options = new ArrayList<KeyValue>();

        // Set local entries
        options.add(new KeyValue("HostName", store.usesGatewayTunnelSession() ? "localhost" : store.getEffectiveIp()));
        options.add(new KeyValue("User", store.getIdentity().unwrap().getUsername().retrieveUsername()));
        // Without a tunnel, a port of 2222 gives "2222", and a null port falls back to "22".
        options.add(new KeyValue(
                "Port",
                "" + (store.usesGatewayTunnelSession()
                        ? store.getLocalGatewayTunnelPort()
                        : store.getPort() != null ? store.getPort() : 22)));
        options.addAll(buildBaseOptions(
                store.getIdentity().unwrap().getPassword(),
                store.getIdentity().unwrap().getSshIdentity()));

        // This runs after the identity options are added, because those options can contribute
        // PKCS11Provider lines.
        removeUnusedPkcs11Provider(options);
        return Optional.of(new SshConfig.HostEntry(name, options));
    }

    public static Optional<SshConfig.HostEntry> getHostConfig(SshConfigStringStore store) {
        var entry = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (entry.isEmpty()) {
            return Optional.empty();
        }

        // The stored text is parsed as SSH config, and only text holding exactly one host entry is
        // accepted; zero or several entries give an empty result.
        var config = SshConfig.parse(store.getContent());
        if (config.getConfigEntries().size() != 1) {
            return Optional.empty();
        }

        var name = entry.get().getName().replaceAll("\\W", "_") + "_miraria";
        var configEntry = config.getConfigEntries().getFirst();
        // The options are copied into a new list so the removals below leave the parsed entry
        // untouched.
        var options = new ArrayList<KeyValue>(configEntry.getConfig());

        // Set local entries
        options.removeIf(keyValue -> keyValue.getKey().equals("Port"));
        options.add(new KeyValue("Port", "" + store.getEffectivePort()));

        options.removeIf(keyValue -> keyValue.getKey().equals("HostName"));
        options.add(new KeyValue("HostName", store.getEffectiveHostName()));

        options.addAll(buildBaseOptions(store.getPassword(), store.getIdentityStrategy()));
        removeUnusedPkcs11Provider(options);
        return Optional.of(new SshConfig.HostEntry(name, options));
    }

    public static Optional<SshConfig.HostEntry> getSshHostStoreConfig(SshStore store) throws Exception {
        return getSshTargetConfig(store);
    }

    public static Optional<SshConfig.HostEntry> getCloudConfig(CloudHostSshStore<?, ?> store) throws Exception {
        return getSshTargetConfig(store);
    }

    /**
     * Shared by SSH host stores and cloud stores; both supply host name, user, port, password and
     * identity through SshBaseStore.
     */
    private static Optional<SshConfig.HostEntry> getSshTargetConfig(SshBaseStore<?> store) throws Exception {
        var entry = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (entry.isEmpty()) {
            return Optional.empty();
        }

        var name = entry.get().getName().replaceAll("\\W", "_") + "_miraria";
        var options = new ArrayList<KeyValue>();

        // Set local entries
        options.add(new KeyValue("HostName", store.getEffectiveHostName()));
        options.add(new KeyValue("User", store.getUser().retrieveUsername()));
        options.add(new KeyValue("Port", store.getEffectivePort() + ""));
        options.addAll(buildBaseOptions(store.getPassword(), store.getIdentityStrategy()));
        removeUnusedPkcs11Provider(options);
        return Optional.of(new SshConfig.HostEntry(name, options));
    }

    // Drops all PKCS11Provider entries unless one of them names a provider other than "none"
    private static void removeUnusedPkcs11Provider(List<KeyValue> options) {
        var legacy = options.stream()
                .anyMatch(keyValue -> {
                    if (keyValue.getKey().equals("PKCS11Provider")) {
                        if (!"none".equals(keyValue.getValue())) {
                            return true;
                        }
                    }
                    return false;
                });
        // Example: a single PKCS11Provider set to none is removed, while a list that also names a
        // library path keeps every PKCS11Provider line, including the none line.
        if (!legacy) {
            options.removeIf(keyValue -> keyValue.getKey().equals("PKCS11Provider"));
        }
    }

    /**
     * These options come first in a fixed order. IgnoreUnknown comes before RemoteCommand because
     * in OpenSSH it only covers the options that follow it, so clients that do not know
     * RemoteCommand still accept the file.
     */
    private static List<KeyValue> buildBaseOptions(SecretRetrievalStrategy ps, SshIdentityStrategy is) {
        var options = new ArrayList<KeyValue>();
        options.add(new KeyValue("ControlMaster", "no"));
        options.add(new KeyValue("StrictHostKeyChecking", "ask"));
        options.add(new KeyValue("IgnoreUnknown", "RemoteCommand"));
        options.add(new KeyValue("RemoteCommand", "none"));
        options.add(new KeyValue("NoHostAuthenticationForLocalhost", "yes"));
        // Only the no-secret strategy turns off password authentication; every other strategy
        // leaves the client's default.
        if (ps instanceof SecretNoneStrategy) {
            options.add(new KeyValue("PasswordAuthentication", "no"));
        }

        // Identity options are appended last, after the fixed ones.
        options.addAll(is.configOptions());
        return options;
    }

    /**
     * The file name depends only on the contents, the proxy jump setting and the user, so an existing file
     * with that name is reused without being rewritten. The work is done on a copy so the caller's
     * config keeps its PKCS11Provider entries.
     */
    public static FilePath writeTempConfig(ShellControl sc, SshConfig config) throws Exception {
        var copy = config.copy();
        copy.getConfigEntries().forEach(hostEntry -> {
            removeUnusedPkcs11Provider(hostEntry.getConfig());
        });
        var contents = copy.toFileContents();
        // Objects.hash combines the three values, so the same contents, proxy jump setting and
        // user always give the same name, for example "miraria-config-12345"; Math.abs keeps a
        // minus sign out of the name.
        var hash = Math.abs(Objects.hash(contents, SshShellControlConfig.isProxyJumpDisabled(), sc.view().user()));
        var file = sc.getSystemTemporaryDirectory().join("miraria-config-" + hash);
        if (sc.view().fileExists(file)) {
            // Only a file owned by the current user is reused, as chmod fails for other owners.
            if (sc.getOsType() != OsType.WINDOWS
                    && !sc.command(CommandBuilder.of().add("chmod", "600").addFile(file))
                            .executeAndCheck()) {
                throw ErrorEventFactory.expected(
                        new IllegalStateException("SSH config file " + file + " belongs to another user"));
            }
            return file;
        }

        // A new file is written and then restricted with chmod 600 on systems other than Windows.
        sc.view().writeTextFile(file, contents);
        if (sc.getOsType() != OsType.WINDOWS) {
            sc.command(CommandBuilder.of().add("chmod", "600").addFile(file))
                    .executeAndCheck();
        }

        // Logs the file path together with the full config text.
        TrackEvent.withInfo("Writing SSH config")
                .tag("file", file)
                .tag("content", contents)
                .handle();
        return file;
    }

    public static void writeUserConfig(SshConfig.HostEntry hostEntry) throws IOException {
        var newHost = hostEntry.toHostBlock();
        var configFile = AppSystemInfo.ofCurrent().getUserHome().resolve(".ssh", "config");
        // Creates the .ssh directory if needed; when no config exists yet, the file holds only the
        // new block.
        Files.createDirectories(configFile.getParent());
        if (!Files.exists(configFile)) {
            Files.writeString(configFile, newHost);

            if (OsType.ofLocal() != OsType.WINDOWS) {
                Files.setPosixFilePermissions(configFile, PosixFilePermissions.fromString("rw-------"));
            }

            return;
        }

        // Joining lines with "\n" turns CRLF endings into LF and adds a final newline, so the
        // newline-based pattern below also matches in files written on Windows.
        var contents =
                Files.readString(configFile).lines().collect(Collectors.joining("\n")) + "\n";
        // This matches a "Host <name>_miraria" line, its indented lines and the blank line after
        // them. Every such block is removed, not only the one for this entry.
        var pattern = Pattern.compile("Host \\w+_miraria\n([ \\t]+.+\n)+\n");
        var matcher = pattern.matcher(contents);
        if (matcher.find()) {
            contents = matcher.replaceAll("");
        }

        // Trailing whitespace is removed and then exactly one blank line is put before the new
        // block, with a single newline after it; for example "Host a\n  X y\n\n\n" becomes "Host
        // a\n  X y\n\n" followed by the new block.
        contents = contents.replaceFirst("\\s+$", "");
        contents += "\n\n" + newHost + "\n";
        Files.writeString(configFile, contents);

        if (OsType.ofLocal() != OsType.WINDOWS) {
            Files.setPosixFilePermissions(configFile, PosixFilePermissions.fromString("rw-------"));
        }
    }
}
