/*
 * Builds ssh_config Host blocks from stored connections and writes them into the user's
 * ~/.ssh/config. Each create method first looks up the store's entry in DataStorage and returns
 * empty when the store is not registered. It derives a host alias from the entry name, collects
 * HostName, User and Port options, and appends the shared options from buildSshOptions.
 * writeSshConfig then removes earlier blocks with the _miraria alias suffix and appends the new
 * block.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.cloud.CloudSshStore;
import io.miraria.ext.proc.teleport.TshNodeStore;
import io.miraria.ext.proc.vm.VmSshStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class SshConfigWriter {

    public static Optional<SshConfigHost.ConfigOption> createTeleportEntry(TshNodeStore store) {
        return Optional.empty();
    }

    public static Optional<SshConfigHost.ConfigOption> createVmEntry(VmSshStore<?> store) throws Exception {
        var store1 = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (store1.isEmpty()) {
            return Optional.empty();
        }

        // Non-word characters become underscores, so "web server 1" becomes
        // "web_server_1_miraria"; the word-only alias and suffix are what the removal pattern in
        // writeSshConfig matches.
        var name = store1.get().getName().replaceAll("\\W", "_") + "_miraria";
        var options = new ArrayList<KeyValue>();
        // Through a gateway tunnel ssh must reach the locally forwarded port, so host and port
        // become localhost and the tunnel's local port; otherwise the effective IP and the stored
        // port are used, with 22 when none is set.
        options.add(new KeyValue("HostName", store.usesGatewayTunnelSession() ? "localhost" : store.getEffectiveIp()));
        options.add(new KeyValue("User", store.getIdentity().unwrap().getUsername().retrieveUsername()));
        options.add(new KeyValue(
                "Port",
                "" + (store.usesGatewayTunnelSession()
                        ? store.getLocalGatewayTunnelPort()
                        : store.getPort() != null ? store.getPort().intValue() : 22)));
        options.addAll(buildSshOptions(
                store.getIdentity().unwrap().getPassword(),
                store.getIdentity().unwrap().getSshIdentity()));
        return Optional.of(new SshConfigHost.ConfigOption(name, options));
    }

    public static Optional<SshConfigHost.ConfigOption> createConfigEntry(SshConfigContentStore store) {
        var store1 = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (store1.isEmpty()) {
            return Optional.empty();
        }

        // Only write a config if the content holds exactly one host
        var parsed = SshConfigHost.parse(store.getContent());
        if (parsed.getHosts().size() != 1) {
            return Optional.empty();
        }

        var name = store1.get().getName().replaceAll("\\W", "_") + "_miraria";

        // The size check above guarantees exactly one host here.
        var entry = parsed.getHosts().getFirst();
        // The copy keeps the parsed entry unchanged; Port and HostName are removed before
        // re-adding so only the effective values appear, once each, at the end.
        var existingOptions = new ArrayList<>(entry.getOptions());
        existingOptions.removeIf(keyValue -> keyValue.getKey().equals("Port"));
        existingOptions.add(new KeyValue("Port", store.getEffectivePort() + ""));
        existingOptions.removeIf(keyValue -> keyValue.getKey().equals("HostName"));
        existingOptions.add(new KeyValue("HostName", store.getEffectiveHostName()));

        existingOptions.addAll(buildSshOptions(store.getPassword(), store.getIdentityStrategy()));
        return Optional.of(new SshConfigHost.ConfigOption(name, existingOptions));
    }

    public static Optional<SshConfigHost.ConfigOption> createGenericEntry(SshStore store) throws Exception {
        // The cast means a store that is not an SshBaseStore fails here with a ClassCastException.
        return createCloudEntry((SshBaseStore<?>) store);
    }

    public static Optional<SshConfigHost.ConfigOption> createCloudEntry(CloudSshStore<?, ?> store) throws Exception {
        return createCloudEntry((SshBaseStore<?>) store);
    }

    private static Optional<SshConfigHost.ConfigOption> createCloudEntry(SshBaseStore<?> store) throws Exception {
        var store1 = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (store1.isEmpty()) {
            return Optional.empty();
        }

        var name = store1.get().getName().replaceAll("\\W", "_") + "_miraria";

        var options = new ArrayList<KeyValue>();
        options.add(new KeyValue("HostName", store.getEffectiveHostName()));
        options.add(new KeyValue("User", store.getUser().retrieveUsername()));
        options.add(new KeyValue("Port", "" + store.getEffectivePort()));
        options.addAll(buildSshOptions(store.getPassword(), store.getIdentityStrategy()));
        return Optional.of(new SshConfigHost.ConfigOption(name, options));
    }

    /**
     * ControlMaster no turns off connection sharing. IgnoreUnknown lets ssh clients without
     * RemoteCommand support still read the file. NoHostAuthenticationForLocalhost covers the
     * localhost tunnel case. Password login is disabled when no password source is set, and the
     * identity strategy's own options go last.
     */
    private static List<KeyValue> buildSshOptions(SecretRetrievalStrategy secretStrategy, SshIdentityStrategy identityStrategy) {
        var options = new ArrayList<KeyValue>();
        options.add(new KeyValue("ControlMaster", "no"));
        options.add(new KeyValue("IgnoreUnknown", "RemoteCommand"));
        options.add(new KeyValue("RemoteCommand", "none"));
        options.add(new KeyValue("NoHostAuthenticationForLocalhost", "yes"));
        if (secretStrategy instanceof SecretRetrievalStrategy.None) {
            options.add(new KeyValue("PasswordAuthentication", "no"));
        }
        options.addAll(identityStrategy.configOptions());
        return options;
    }

    public static void writeSshConfig(SshConfigHost.ConfigOption config) throws IOException {
        var toWrite = config.toConfigString();
        var config1 = AppSystemInfo.ofCurrent().getUserHome().resolve(".ssh", "config");
        Files.createDirectories(config1.getParent());

        // A new file gets the block as-is and, outside Windows, owner-only read/write permissions.
        if (!Files.exists(config1)) {
            Files.writeString(config1, toWrite);
            if (OsType.getLocal() != OsType.WINDOWS) {
                Files.setPosixFilePermissions(config1, PosixFilePermissions.fromString("rw-------"));
            }
        } else {
            // Lines are rejoined with \n and one \n is appended, so the pattern, written with \n
            // only, also matches files saved with \r\n line breaks.
            var content = Files.readString(config1).lines().collect(Collectors.joining("\n")) + "\n";
            // Remove previously written miraria host entries
            var pattern = Pattern.compile("Host \\w+_miraria\n([ \\t]+.+\n)+\n");
            var matcher = pattern.matcher(content);
            if (matcher.find()) {
                content = matcher.replaceAll("");
            }

            // Trailing whitespace is trimmed so that exactly one blank line separates the
            // remaining content from the new block; permissions are set again after the rewrite.
            Files.writeString(config1, content.replaceFirst("\\s+$", "") + "\n\n" + toWrite + "\n");
            if (OsType.getLocal() != OsType.WINDOWS) {
                Files.setPosixFilePermissions(config1, PosixFilePermissions.fromString("rw-------"));
            }
        }
    }
}
