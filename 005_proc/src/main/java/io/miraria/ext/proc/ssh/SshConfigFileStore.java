/*
 * Turns an SSH config file on the local machine into one child store per host block it lists.
 * `listChildren` resolves the configured file on the local shell and parses it with
 * `SshConfigHost.parse`. It then maps every host entry that is not ignored to a new
 * `SshConfigHostStore` entry named after the host. Each child gets this store's own entry as its
 * `config` reference, an identity derived from that entry, and a jump server flag when the parsed
 * config lists the host among its jump hosts.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FixedHierarchyStore;
import io.miraria.app.util.LocalShell;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("sshConfig")
@SuperBuilder
@Jacksonized
@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public final class SshConfigFileStore implements SelfReferentialStore, FixedHierarchyStore {

    /**
     * May be null, in which case no existence check runs and a null path is handed to the parser.
     */
    private final ContextualFileReference configFile;

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var localShell = LocalShell.getShell();
        var configFilePath = configFile != null ? configFile.toAbsoluteFilePath(localShell) : null;

        if (configFile != null) {
            // A reference to a directory D is read as the file D/config.
            if (localShell.view().directoryExists(configFilePath)) {
                configFilePath = configFilePath.join("config");
            }

            // Checked only after the directory case, so a directory without a config file inside
            // also fails here, before any parsing.
            if (!localShell.view().fileExists(configFilePath)) {
                throw ErrorEventFactory.expected(new IllegalArgumentException(
                        "SSH config file " + configFilePath + " does not exist"));
            }
        }

        var config = SshConfigHost.parse(
                localShell,
                configFilePath
        );
        var globalOption = config.getGlobalOption();
        // Names of hosts that the config uses as jump hosts; each host entry's name is matched
        // against it below.
        var allConnections = config.getJumpHosts();

        var list = config.getHosts()
                .stream()
                .filter(hostEntry -> {
                    return !hostEntry.isIgnored();
                })
                .map(hostEntry -> {
                    // Computed from this store's own entry, so every child starts from the same
                    // breakout identity.
                    var id = IdentityValue.ofBreakout(getSelfEntry());
                    var store = SshConfigHostStore.builder()
                            .config(getSelfEntry().ref())
                            .hostEntry(hostEntry)
                            .identity(id);

                    // Without a breakout identity, a host whose own block or the global options
                    // set an identity strategy gets an explicit none identity; otherwise the
                    // identity stays null.
                    if (id == null) {
                        var userProvided = SshConfigHost.findIdentityStrategy(hostEntry).isPresent()
                                || SshConfigHost.findIdentityStrategy(globalOption).isPresent();
                        if (userProvided) {
                            store.identity(IdentityValue.none());
                        }
                    }

                    // Entries that the config lists as jump hosts are marked as jump servers
                    if (allConnections.contains(hostEntry.getName())) {
                        store.jumpServer(true);
                    }

                    var s = store.build();
                    // Each child is a freshly created entry whose name is the host alias from the
                    // config.
                    return DataStoreEntry.createNew(s.getHostEntry().getName(), s)
                            .ref();
                })
                .toList();
        return list;
    }
}
