/*
 * Turns stored connections into SSH config host entries and writes them out, either as a temporary
 * file on a shell's system or into the local user's ~/.ssh/config. Host names are sanitized by
 * turning every non-word character into an underscore, so each generated name is a single ssh
 * alias token. installSshConfig removes earlier blocks whose alias ends in _miraria before
 * appending the new entry. writeTempConfig reuses a file whose name already matches its content
 * hash.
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
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class SshConfigFiles {

    public static Optional<SshConfig.HostEntry> getVmConfigHostFor(VmSshStore<?> store) throws Exception {
        var name = DataStorage.get().getStoreEntryIfPresent(store, true);
        // Returns empty when the store has no storage entry, because the alias comes from the
        // entry's name; an entry named "Dev box.1" gives the alias Dev_box_1_miraria.
        if (name.isEmpty()) {
            return Optional.empty();
        }

        var config = new ArrayList<KeyValue>();
        // With a gateway tunnel session, ssh connects to the tunnel's local end, so HostName is
        // localhost and Port is the local tunnel port. Otherwise the effective IP is used with the
        // store's port, or 22 when that is null.
        config.add(new KeyValue("HostName", store.usesGatewayTunnelSession() ? "localhost" : store.getEffectiveIp()));
        config.add(new KeyValue("User", store.getIdentity().unwrap().getUsername().retrieveUsername()));
        config.add(new KeyValue("Port", (store.usesGatewayTunnelSession() ? store.getLocalGatewayTunnelPort() : store.getPort() != null ? store.getPort() : 22) + ""));
        config.addAll(store.createBaseSshConfig("ssh").buildConfigOptions(LocalShell.getShell()));

        var hostEntryName = name.get().getName().replaceAll("\\W", "_")+"_miraria";
        var entry = new SshConfig.HostEntry(hostEntryName, config);
        return Optional.of(entry);
    }

    public static Optional<SshConfig.HostEntry> getConfigHostFor(SshBaseStore<?> store) {
        // Always returns a present value built from the first non-default entry; unlike
        // getVmConfigHostFor, the sanitized name gets no _miraria suffix.
        var entry = store.toConfigHost().copy().getFirstNonDefaultEntry();
        var hostEntryName = entry.getName().replaceAll("\\W", "_");
        var config = entry.getConfig();
        config.addAll(store.buildShellControlConfig("ssh").buildConfigOptions(LocalShell.getShell()));

        return Optional.of(new SshConfig.HostEntry(hostEntryName,config));
    }

    public static FilePath writeTempConfig(ShellControl sc, SshConfig config) throws Exception {
        var content = config.render();
        // The file name is a hash of the content, the internal-mode flag and the shell user, so
        // the same config for the same user maps to one file, and an existing file of that name is
        // reused as is.
        var hash = Math.abs(Objects.hash(content, SshShellControlConfig.isInternalMode(), sc.view().user()));
        var file = sc.getSystemTemporaryDirectory().join("miraria-config-" + hash);
        if (sc.view().fileExists(file)) {
            // On non-Windows systems an existing file is set to mode 600 again. A failing chmod is
            // taken to mean another user owns it, and that is raised as an expected error instead
            // of the file being used.
            if (sc.getOsType() != OsType.WINDOWS
                    && !sc.command(CommandBuilder.of().add("chmod", "600").addFile(file)).executeAndCheck()) {
                throw ErrorEventFactory.expected(
                        new IllegalStateException("SSH config file " + file + " belongs to another user"));
            }
            return file;
        }

        sc.view().writeTextFile(file, content);
        if (sc.getOsType() != OsType.WINDOWS) {
            sc.command(CommandBuilder.of()
                            .add("chmod", "600")
                            .addFile(file))
                    .executeAndCheck();
        }
        TrackEvent.withInfo("Writing SSH config")
                .tag("file", file)
                .tag("content", content)
                .handle();
        return file;
    }

    public static String installSshConfig(SshConfig.HostEntry entry) throws IOException {
        var copyName = entry.getName().replaceAll("\\W", "_");
        var copy = new SshConfig.HostEntry(copyName, entry.getConfig());
        var toWrite = copy.toConfigText();
        var configPath = AppSystemInfo.ofCurrent().getUserHome().resolve(".ssh", "config");
        Files.createDirectories(configPath.getParent());
        if (!Files.exists(configPath)) {
            Files.writeString(configPath, toWrite);
            if (OsType.ofLocal() != OsType.WINDOWS) {
                Files.setPosixFilePermissions(configPath, PosixFilePermissions.fromString("rw-------"));
            }
            return copyName;
        }

        // Rejoining the lines with \n normalizes CRLF endings and ensures a final newline, which
        // the block pattern needs in order to match the last lines.
        var content = Files.readString(configPath).lines().collect(Collectors.joining("\n")) + "\n";
        // Matches a Host line whose alias ends in _miraria, then one or more indented option
        // lines, then a blank line; every such block is removed, not only one with the same alias.
        var pattern = Pattern.compile("Host \\w+_miraria\n([ \\t]+.+\n)+\n");
        var existing = pattern.matcher(content);
        if (existing.find()) {
            content = existing.replaceAll("");
        }
        // Trimming trailing whitespace leaves exactly one blank line between the old content and
        // the appended entry.
        content = content.replaceFirst("\\s+$", "");
        content += "\n\n" + toWrite + "\n";

        Files.writeString(configPath, content);
        if (OsType.ofLocal() != OsType.WINDOWS) {
            Files.setPosixFilePermissions(configPath, PosixFilePermissions.fromString("rw-------"));
        }
        return copyName;
    }
}
