package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.ext.base.identity.IdentityValue;

import java.net.URI;
import java.util.Comparator;
import java.util.UUID;

import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
public class SshUrlActionProvider implements LauncherUrlProvider {

    @Override
    public String getScheme() {
        return "ssh";
    }

    @Override
    public AbstractAction createAction(URI u) {
        // URI.getPort returns -1 when the URL has no port, and getUserInfo returns null when it
        // has no user part; the action handles both cases.
        return Action.builder()
                .user(u.getUserInfo())
                .host(u.getHost())
                .port(u.getPort())
                .build();
    }

    @Override
    public String getId() {
        return "openSshUrl";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends SerializableAction {

        String user;
        String host;
        int port;

        @Override
        @SneakyThrows
        public void executeImpl()  {
            // An ssh URL without a host has nothing to connect to, so the action does nothing.
            if (host == null) {
                return;
            }

            // Check if we already have this host
            var port = this.port != -1 ? this.port : 22;
            var found = DataStorage.get().getStoreEntries().stream()
                    .filter(dataStoreEntry -> {
                        DataStore store = dataStoreEntry.getStore();
                        if (!dataStoreEntry.getValidity().isUsable()) {
                            return false;
                        }

                        if (!(store instanceof SshBaseStore s)) {
                            return false;
                        }

                        if (!s.getHostAddress().getAvailable().contains(host)) {
                            return false;
                        }

                        // A store with no fixed username matches any user, and a URL without a
                        // user matches any store whose host and port fit.
                        if (user != null && !s.getUser().getFixedUsername().map(u -> u.equals(user)).orElse(true)) {
                            return false;
                        }

                        if (s.getPort() != port) {
                            return false;
                        }

                        return true;
                    })
                    .max(Comparator.comparing(dataStoreEntry -> dataStoreEntry.getLastAccess()));

            if (found.isPresent()) {
                // Launch connection
                SshStore existing = found.get().getStore().asNeeded();
                TerminalLaunch.builder().entry(found.get()).command(existing.getOrStartSession()).launch();
            } else {
                // Create new store
                SshStore store = SshStore.builder()
                        .proxy(DataStorage.get().local().ref())
                        .host(HostAddress.of(host))
                        .port(port)
                        .identity(IdentityValue.of(user))
                        .build();
                // The new entry is named after the host, gets a random id and is placed in the
                // category currently active in the store view before it is opened in the edit
                // dialog.
                DataStoreEntry entry = DataStoreEntry.createNew(
                        UUID.randomUUID(),
                        StoreViewState.get().getActiveCategory().getValue().getCategory().getUuid(),
                        host,
                        store);
                StoreCreationDialog.showEdit(entry);
            }
        }
    }
}
