/*
 * Describes an SSH config file on a host shell store and expands it into one child store per
 * concrete host entry. With no host the local shell is used, and a path that points at a directory
 * is read as the config file inside it. Each child carries its host entry and an identity. The
 * identity is a breakout identity from this store's entry when one exists. Otherwise it is mapped
 * from the host's user and key settings, or set to none when nothing maps but some pattern block
 * has identity settings.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.core.KeyValue;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("sshConfig")
@Value
public class SshConnectionStore implements FixedHierarchyStore, SelfReferentialStore {

    /**
     * Null means the local machine.
     */
    DataStoreEntryRef<ShellStore> host;

    /**
     * May name a file or a directory, and may be null.
     */
    ContextualFileReference configFile;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    @Override
    public void checkComplete() throws ValidationException {
        // A missing host is valid; only a set host must be a shell store.
        if (host != null) {
            Validators.isType(host, ShellStore.class);
        }
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var sc = host != null ? host.getStore().getOrStartSession() : LocalShell.getShell();
        var path = configFile != null ? configFile.toAbsoluteFilePath(sc) : null;
        if (configFile != null) {
            // A directory is taken to hold the config, e.g. a path ~/.ssh becomes ~/.ssh/config.
            if (sc.view().directoryExists(path)) {
                path = path.join("config");
            }
            // A missing file raises an expected error instead of yielding no children.
            if (!sc.view().fileExists(path)) {
                throw ErrorEventFactory.expected(
                        new IllegalArgumentException("SSH config file " + path + " does not exist"));
            }
        }

        var config = SshConfig.load(
                sc, path);
        var hostMap = new LinkedHashMap<String, SshConfig.HostEntry>();
        for (var e : config.getConfigEntries()) {
            // Only named hosts get a resolved entry for identity mapping.
            if (e.isPattern()) {
                continue;
            }

            // Each host is resolved again through findHostEntry against the same file, and
            // identity mapping uses that result rather than the raw block.
            var named = SshConfig.findHostEntry(sc, e.getName(), path);
            // Default id_ key files only count if the host entry itself names one
            if (e.containsKey("IdentityFile") && e.getOrDefault("IdentityFile", "").contains("id_")) {} else {
                // E.g. a host whose own block has no IdentityFile loses any id_ key lines in its
                // resolved entry, while a host declaring IdentityFile ~/.ssh/id_ed25519 itself
                // keeps them.
                named.getConfig().removeIf(val -> {
                    return val.getKey().equalsIgnoreCase("IdentityFile") && val.getValue().contains("id_");
                });
            }
            hostMap.put(e.getName(), named);
        }

        // Keeps blocks in file order, skipping a repeated name and any block whose key-value list
        // equals one already kept, e.g. hosts web and db both holding only User=admin yield just
        // web.
        var patternMap = new LinkedHashMap<String, List<KeyValue>>();
        for (var val : config.getConfigEntries()) {
            if (patternMap.entrySet().stream().anyMatch(stringHostConfigEntry -> stringHostConfigEntry.getKey().equals(val.getName()))) {
                continue;
            }

            if (patternMap.entrySet().stream().anyMatch(hostConfigEntry -> hostConfigEntry.getValue().equals(val.getConfig()))) {
                continue;
            }

            patternMap.put(val.getName(), val.getConfig());
        }

        // True when some pattern block has settings that map to an identity strategy; hosts that
        // map to no strategy then get an explicit none identity.
        var anyPattern = config.getConfigEntries().stream().anyMatch(hostEntry -> {
            return hostEntry.isPattern() && !hostEntry.getConfig().isEmpty() && SshConfig.toIdentityStrategy(hostEntry, sc.isLocal()).isPresent();
        });
        // Names containing !, * or ? are wildcards and are dropped, so only concrete host names
        // become children.
        return patternMap.entrySet().stream()
                .filter(e -> !e.getKey().contains("!") && !e.getKey().contains("*") && !e.getKey().contains("?"))
                .map(e -> {
                    // A breakout identity from this store's own entry takes precedence; the
                    // host-derived identity is worked out only when it is null.
                    var val = IdentityValue.ofBreakout(getSelfEntry());
                    var hostConfigBuilder = WebtopMobileConnect.builder()
                            .config(getSelfEntry().ref())
                            .hostEntry(new SshConfig.HostEntry(e.getKey(), e.getValue()))
                            .identity(val);
                    if (val == null) {
                        // Uses the resolved entry with id_ lines pruned above, not the raw block.
                        var n = hostMap.get(e.getKey());
                        var user = n.getOrDefault("User", null);
                        var mapped = SshConfig.toIdentityStrategy(n, sc.isLocal());
                        if (mapped.isPresent()) {
                            hostConfigBuilder.identity(
                                    IdentityValue.of(user, new SecretNoneStrategy(), mapped.get()));
                        } else if (anyPattern) {
                            hostConfigBuilder.identity(IdentityValue.none());
                        }
                    }
                    var newHostConfig = hostConfigBuilder.build();

                    // Each child is a new entry named after its host, with this store's entry as
                    // its config reference.
                    return DataStoreEntry.createNew(newHostConfig.getHostEntry().getName(), newHostConfig).<FixedChildStore>ref();
                })
                .toList();
    }

    @Override
    public String toString() {
        return "SshConfigFileStore(host=" + getHost() + ", configFile=" + getConfigFile() + ")";
    }
}
