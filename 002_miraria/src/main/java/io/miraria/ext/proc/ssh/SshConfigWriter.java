/*
 * Turns stored SSH connections into ssh_config host blocks. It writes them either to a temporary
 * per-user file reached through a shell, or into the local ~/.ssh/config. Host entries come from
 * VM stores or jump servers, with names reduced to word characters. writeUserConfig replaces
 * earlier blocks whose name ends in _miraria before appending the new one. Outside Windows, both
 * writers restrict the file to owner read and write.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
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

public final class SshConfigWriter {

    /**
     * Returns empty when the store has no data storage entry. With a gateway tunnel, the host is
     * localhost at the local tunnel port. Otherwise it uses the effective IP and the store port,
     * defaulting to 22, followed by the store's base SSH options.
     */
    public static Optional<SshConfig.HostEntry> createHostConfig(VmSshStore<?> store) throws Exception {
        var dbEntry = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (dbEntry.isEmpty()) {
            return Optional.empty();
        }

        List<KeyValue> entries = new ArrayList<>();
        entries.add(KeyValue.raw("HostName", store.usesGatewayTunnelSession() ? "localhost" : store.getEffectiveIp()));
        entries.add(KeyValue.raw("User", store.getIdentity().unwrap().getUsername().retrieveUsername()));
        entries.add(KeyValue.raw(
                "Port",
                "" + (store.usesGatewayTunnelSession()
                        ? store.getLocalGatewayTunnelPort()
                        : store.getPort() != null ? store.getPort() : 22)));
        entries.addAll(store.createBaseSshConfig("ssh").buildSshOptions(LocalShell.getShell()));

        // Non-word characters become underscores and "_miraria" is appended, which lets
        // writeUserConfig's pattern find and replace the block later. For example, "my vm" gives
        // "my_vm_miraria".
        var hostName = dbEntry.get().getName().replaceAll("\\W", "_") + "_miraria";
        return Optional.of(new SshConfig.HostEntry(hostName, entries));
    }

    /**
     * The first host entry of the jump server's config host is used, and the shell control options
     * are appended to its config list. No _miraria suffix is added, so writeUserConfig's cleanup
     * pattern would not match a block written from it.
     */
    public static Optional<SshConfig.HostEntry> createHostConfigForControl(SshBaseStore<?> jumpServer) {
        var host = jumpServer
                .toConfigHost()
                .copy()
                .getFirstHostEntry();
        var hostName = host.getName().replaceAll("\\W", "_");
        var entries = host.getConfig();

        var controlConfig = jumpServer.buildShellControlConfig("ssh");
        entries.addAll(controlConfig.buildSshOptions(LocalShell.getShell()));

        return Optional.of(new SshConfig.HostEntry(hostName, entries));
    }

    public static FilePath writeTempConfig(ShellControl sc, SshConfig g) throws Exception {
        var val = g.toContentString();
        // The name depends on the content, the config flag and the shell's user. Identical configs
        // for one user share a file, and different users get different names.
        var hash = Math.abs(Objects.hash(val, SshCommands.isConfigEnabled(), sc.view().user()));
        var file = sc.getSystemTemporaryDirectory().join("miraria-config-" + hash);
        // An existing file is returned without rewriting it or logging. Outside Windows its
        // permissions are set again, which fails when the file belongs to another user: such a
        // file is refused.
        if (sc.view().fileExists(file)) {
            if (sc.getOsType() != OsType.WINDOWS
                    && !sc.command(CommandBuilder.of().add("chmod", "600").addFile(file))
                            .executeAndCheck()) {
                throw ErrorEventFactory.expected(
                        new IllegalStateException("SSH config file " + file + " belongs to another user"));
            }
            return file;
        }

        sc.view().writeTextFile(file, val);
        if (sc.getOsType() != OsType.WINDOWS) {
            sc.command(CommandBuilder.of().add("chmod", "600").addFile(file))
                    .executeAndCheck();
        }

        // Only newly written files are logged, and the log carries their full content.
        TrackEvent.withInfo("Writing SSH config")
                .tag("file", file)
                .tag("content", val)
                .handle();
        return file;
    }

    /**
     * The name is sanitized again here, so callers may pass any entry. When no config file exists
     * yet, the new block alone becomes the file.
     */
    public static String writeUserConfig(SshConfig.HostEntry e) throws IOException {
        var hostName = e.getName().replaceAll("\\W", "_");
        var newConfig = new SshConfig.HostEntry(hostName, e.getConfig()).entryString();
        var configFile = AppSystemInfo.ofCurrent().getUserHome().resolve(".ssh", "config");
        Files.createDirectories(configFile.getParent());
        if (!Files.exists(configFile)) {
            Files.writeString(configFile, newConfig);
            if (OsType.ofLocal() != OsType.WINDOWS) {
                Files.setPosixFilePermissions(configFile, PosixFilePermissions.fromString("rw-------"));
            }
            return hostName;
        }

        // Lines are rejoined with \n and a trailing newline is added. This way CRLF files and
        // files without a final newline can still match the block pattern below.
        var content = Files.readString(configFile).lines().collect(Collectors.joining("\n")) + "\n";

        // Removes each earlier "Host ..._miraria" block: its header, its indented option lines and
        // the blank line that follows.
        var regex = Pattern.compile("Host [\\w_]+_miraria\n([ \\t]+.+\n)+\n");
        var matcher = regex.matcher(content);
        var removed = matcher.replaceAll("");
        // Trailing whitespace is trimmed, then one blank line separates the old content from the
        // new block. Example: "Host a\n  HostName h\n\n" becomes "Host a\n  HostName h", then
        // "\n\n", the block and a final "\n".
        Files.writeString(configFile, removed.replaceFirst("\\s+$", "") + "\n\n" + newConfig + "\n");
        if (OsType.ofLocal() != OsType.WINDOWS) {
            Files.setPosixFilePermissions(configFile, PosixFilePermissions.fromString("rw-------"));
        }
        return hostName;
    }
}
