/*
 * Turns an SSH config file into child host stores. listChildren resolves the file through the
 * local shell and loads it with SshConfig. It then drops pattern entries and builds one
 * SshConfigHostStore per remaining host, each referring back to this store's own entry. Each child
 * starts with the breakout identity when one is available. When none is available and the host or
 * global options name an identity strategy, it gets IdentityValue.none() instead. Hosts whose
 * names appear in the config's proxy jumps are flagged as jump servers.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Value
@JsonTypeName("sshConfig")
public class SshConfigFileStore implements FixedHierarchyStore, SelfReferentialStore {

    ContextualFileReference configFile;

    public SshConfigFileStore(ContextualFileReference configFile) {
        this.configFile = configFile;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var control = LocalShell.getShell();
        // A null configFile leaves p null and skips both existence checks, so SshConfig.load is
        // called with a null path.
        var p = configFile != null ? configFile.toAbsoluteFilePath(control) : null;
        if (configFile != null) {
            // A directory is taken to hold a file named config, e.g. a folder path resolves to
            // folder/config before the existence check.
            if (control.view().directoryExists(p)) {
                p = p.join("config");
            }
            // A missing file aborts the whole listing with an IllegalArgumentException passed
            // through ErrorEventFactory.expected; no children are returned.
            if (!control.view().fileExists(p)) {
                throw ErrorEventFactory.expected(new IllegalArgumentException("SSH config file " + p + " does not exist"));
            }
        }

        var conf = SshConfig.load(control, p);
        var global = conf.getGlobalEntry();
        var proxyJumps = conf.getProxyJumps();
        return conf.getConfigEntries().stream()
                .filter(hostEntry -> {
                    // Pattern entries are skipped
                    if (hostEntry.isPattern()) {
                        return false;
                    }

                    return true;
                })
                .map(hostEntry -> {
                    // Computed once per host entry from this store's own entry; a null result is
                    // what lets the system-identity check below apply.
                    var breakoutAvailable = IdentityValue.ofBreakout(getSelfEntry());
                    var b = SshConfigHostStore.builder()
                            .config(getSelfEntry().ref())
                            .hostEntry(hostEntry)
                            .identity(breakoutAvailable);

                    // If the host entry (+ the global config options!)
                    // uses a system identity strategy,
                    // then we skip the creation of a pwd auth for our own identity management
                    if (breakoutAvailable == null && (SshConfig.toIdentityStrategy(hostEntry).isPresent() ||
                            SshConfig.toIdentityStrategy(global).isPresent())) {
                        b.identity(IdentityValue.none());
                    }

                    // Matching is by exact host name against the names collected in the loaded
                    // config's proxy jumps.
                    if (proxyJumps.contains(hostEntry.getName())) {
                        b.jumpServer(true);
                    }

                    var store = b.build();
                    // Each child entry is named after its host entry, and a new entry is created
                    // on every listing.
                    return DataStoreEntry.createNew(store.getHostEntry().getName(), store).ref();
                })
                .toList();
    }
}
