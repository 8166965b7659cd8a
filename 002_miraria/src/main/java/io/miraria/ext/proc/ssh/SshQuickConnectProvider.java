/*
 * Turns quick connect text such as "user@host:port" into an SSH store and finds an existing entry
 * to reuse. findExisting matches usable VM SFTP entries on host, fixed user and port and returns
 * the most recently accessed one. createStore parses the text as an ssh URI and updates a copy of
 * the given store, or of a new one.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.QuickConnectProvider;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.LocalIdentityStore;
import io.miraria.ext.proc.vm.VmSftpStore;

import java.net.URI;
import java.util.Comparator;
import java.util.Optional;

public class SshQuickConnectProvider implements QuickConnectProvider {

    @Override
    public String getName() {
        return "ssh";
    }

    @Override
    public Optional<DataStoreEntry> findExisting(DataStore store) {
        // The cast assumes the caller passes an SshStore; any other type throws
        // ClassCastException.
        var sshStore = (SshStore) store;
        // Without a host or a fixed user name there is nothing to compare, so no lookup is made.
        if (sshStore.getHost() == null || sshStore.getUser().getFixedUsername().isEmpty()) {
            return Optional.empty();
        }

        var found =
                DataStorage.get().getStoreEntries().stream().filter(dataStoreEntry -> {
                    var s = dataStoreEntry.getStore();
                    if (!dataStoreEntry.getValidity().isUsable()) {
                        return false;
                    }

                    if (!(s instanceof VmSftpStore sftpStore)) {
                        return false;
                    }

                    if (sftpStore.getSftpUser() == null) {
                        return false;
                    }

                    if (sftpStore.getSftpHostAddress().equals(sshStore.getHost().get()) &&
                            sftpStore.getSftpUser().equals(sshStore.getUser().getFixedUsername().orElseThrow()) &&
                            sftpStore.getSftpPort() == sshStore.getPort()) {
                        return true;
                    }
                    return false;
                })
                        .max(Comparator.comparing(dataStoreEntry -> dataStoreEntry.getLastAccess()));
        return found;
    }

    @Override
    public DataStore createStore(String content, DataStore store) {
        var uri = URI.create("ssh://" + content);
        var host = uri.getHost();
        var user = uri.getUserInfo();
        var port = uri.getPort() != -1 ? uri.getPort() : 22;
        var current = store instanceof SshStore ? (SshStore) store :
                SshStore.builder().build();
        var s = current.toBuilder();
        // sameUser is true only when the current identity has a fixed user name equal to the
        // parsed user, and in that case the identity is kept unchanged.
        var sameUser = current.getIdentity() != null && current.getIdentity().unwrap().getUsername()
                .getFixedUsername().map(fixedName -> fixedName.equals(user)).orElse(false);
        if (!sameUser) {
            // An in-place local identity keeps its other settings and changes only the user name;
            // otherwise a fresh identity with a prompted secret and no key strategy replaces it.
            if (current.getIdentity() != null && current.getIdentity().isInPlace()) {
                s.identity(IdentityValue.of(((LocalIdentityStore) current.getIdentity().unwrap()).toBuilder().username(user).build()));
            } else {
                s.identity(IdentityValue.of(user, new SecretPromptStrategy(), new NoIdentityStrategy()));
            }
        }
        s.host(HostAddress.of(host));
        s.port(port);
        return s.build();
    }

    @Override
    public String getPlaceholder() {
        return "ssh user@host[:port]";
    }

    @Override
    public String getTemplate() {
        return "ssh user@host";
    }

    @Override
    public boolean skipDialogIfPossible() {
        return false;
    }
}
