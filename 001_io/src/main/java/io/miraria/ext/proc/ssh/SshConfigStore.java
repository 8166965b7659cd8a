/*
 * Points at an SSH config file on a shell and derives one child host store for each usable host
 * entry. Listing children opens a session on the host, or uses the local shell when the host is
 * null, and resolves the file path. It then loads the config and fully resolves every host entry
 * that is not a pattern. Entries with duplicate names or duplicate options are dropped, and so are
 * wildcard names. Each remaining child gets an identity: a breakout identity if one exists,
 * otherwise one derived from its resolved key settings. Equality is generated from host and
 * configFile.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("sshConfig")
@EqualsAndHashCode
@Getter
public final class SshConfigStore implements FixedHierarchyStore, SelfReferentialStore {

    private final DataStoreEntryRef<ShellStore> host;
    private final ContextualFileReference configFile;

    @Override
    public void checkComplete() throws ValidationException {
        // A null host is accepted; the provider and listChildren treat it as the local machine.
        if (host != null) {
            Validators.isType(host, ShellStore.class);
        }
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var sc = host != null ? host.getStore().getOrStartSession() : LocalShell.getShell();
        var file = configFile != null ? configFile.toAbsoluteFilePath(sc) : null;
        if (configFile != null) {
            // A directory is read as the config file inside it, so ~/.ssh becomes ~/.ssh/config.
            if (sc.view().directoryExists(file)) {
                file = file.join("config");
            }

            if (!sc.view().fileExists(file)) {
                throw ErrorEventFactory.expected(new IllegalArgumentException("SSH config file " + file + " does not exist"));
            }
        }

        var config = SshConfig.load(sc, file);
        var fullResolve = new LinkedHashMap<String, SshConfig.HostEntry>();
        for (SshConfig.HostEntry he : config.getHostEntries()) {
            // Pattern entries have no single host to resolve, but they still count toward
            // hasGlobalDefaults below.
            if (he.isPattern()) {
                continue;
            }

            var full = SshConfig.resolve(sc, he.getName(), file);
            // Default key files picked up during resolution are dropped unless the host sets one itself
            if (!he.hasOption("IdentityFile")) {
                // Example: a host without its own IdentityFile that resolves to ~/.ssh/id_ed25519
                // loses that option, while a resolved /keys/work.pem stays because it lacks "id_".
                full.getConfig().removeIf(keyValue -> keyValue.getKey().equalsIgnoreCase("IdentityFile")
                        && keyValue.getValue().contains("id_"));
            }
            fullResolve.put(he.getName(), full);
        }

        // Keeps the first entry for each name in file order and drops any later entry whose raw
        // options equal ones already kept, so two aliases with identical options give a single
        // child.
        var filtered = new LinkedHashMap<String, List<KeyValue>>();
        for (SshConfig.HostEntry he : config.getHostEntries()) {
            var nameExists = filtered.entrySet().stream().anyMatch(e -> e.getKey().equals(he.getName()));
            if (nameExists) {
                continue;
            }

            var configExists = filtered.entrySet().stream().anyMatch(e -> e.getValue().equals(he.getConfig()));
            if (configExists) {
                continue;
            }

            filtered.put(he.getName(), he.getConfig());
        }

        // When any pattern entry carries options, hosts with no derivable key get the explicit
        // none identity instead of no identity at all.
        var hasGlobalDefaults = config.getHostEntries().stream().anyMatch(he -> he.isPattern() && !he.getConfig().isEmpty());
        // Names containing !, * or ? are patterns and produce no child.
        return filtered.entrySet().stream()
                .filter(entry -> !entry.getKey().contains("!")
                        && !entry.getKey().contains("*")
                        && !entry.getKey().contains("?"))
                .map(entry -> {
                    var storeBuilder = SshConfigFileHostStore.builder()
                            .config(getSelfEntry().ref())
                            .hostEntry(new SshConfig.HostEntry(entry.getKey(), entry.getValue()));
                    // A breakout identity wins; only when it is null is an identity derived from
                    // the fully resolved config.
                    var breakout = IdentityValue.ofBreakout(getSelfEntry());
                    storeBuilder.identity(breakout);
                    if (breakout == null) {
                        var resolved = fullResolve.get(entry.getKey());
                        var user = resolved.getOption("User", null);
                        // Whether the shell is local is passed along when building the key
                        // strategy.
                        var sshIdentityStrategy = SshConfig.toIdentityStrategy(resolved, sc.isLocal());
                        if (sshIdentityStrategy.isPresent()) {
                            // The identity stores no password, and the user is null when no User
                            // option resolves.
                            storeBuilder.identity(
                                    IdentityValue.of(
                                            user, new SecretNoneStrategy(), sshIdentityStrategy.get()));
                        } else if (hasGlobalDefaults) {
                            storeBuilder.identity(IdentityValue.none());
                        }
                    }
                    var store = storeBuilder.build();
                    return DataStoreEntry.createNew(store.getHostEntry().getName(), store)
                            .ref();
                }).toList();
    }

    @Override
    public String toString() {
        return "SshConfigFileStore(host=" + getHost() + ", configFile=" + getConfigFile() + ")";
    }
}
