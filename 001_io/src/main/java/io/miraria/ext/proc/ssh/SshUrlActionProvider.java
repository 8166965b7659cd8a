/*
 * Handles ssh: URLs passed to the launcher. The URL's user, host and port are stored in a
 * serializable action. When run, the action opens a terminal on the most recently used matching
 * SSH connection, or, when none matches, opens the edit dialog for a new SSH store filled from the
 * URL.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.action.SerializableAction;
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

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SshUrlActionProvider implements LauncherUrlProvider {

    @Override
    public String getScheme() {
        return "ssh";
    }

    @Override
    public AbstractAction createAction(URI source) {
        return Action.builder()
                .user(source.getUserInfo())
                .host(source.getHost())
                .port(source.getPort())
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

        @SneakyThrows
        @Override
        public void executeImpl() {
            // A URL without a host has nothing to connect to, so the action does nothing.
            if (host == null) {
                return;
            }

            var chosenPort = port != -1 ? port : 22;
            var existing = DataStorage.get().getStoreEntries().stream()
                    .filter(e -> {
                        var store = e.getStore();
                        if (e.getValidity().isUsable() && store instanceof SshBaseStore s) {
                            if (!s.getHostAddress().getAvailable().contains(host)) {
                                return false;
                            }

                            // The user filter applies only when the URL names a user. A store
                            // without a fixed username matches any user, because the empty
                            // Optional falls back to true.
                            if (user != null && !s.getUser().getFixedUsername().map(u -> u.equals(user)).orElse(true)) {
                                return false;
                            }

                            if (s.getPort() != chosenPort) {
                                return false;
                            }

                            return true;
                        }

                        return false;
                    })
                    .max(Comparator.comparing(store -> store.getLastAccess()));
            if (existing.isPresent()) {
                // The match was found as an SshBaseStore, but this branch casts it to SshStore
                // before starting the session.
                var store = (SshStore) existing.get().getStore().asNeeded();
                var launch = TerminalLaunch.builder()
                        .entry(existing.get())
                        .command(store.getOrStartSession());
                launch.launch();
                return;
            }

            // The new store uses the local machine as its proxy. It takes the host, the chosen
            // port and an identity built from the URL user, which is null when the URL has none.
            var store = SshStore.builder()
                    .proxy(DataStorage.get().local().ref())
                    .host(HostAddress.of(host))
                    .port(chosenPort)
                    .identity(IdentityValue.of(user))
                    .build();
            // The new entry gets a random id, the active category and the host as its name. It is
            // only handed to the edit dialog here, so the user confirms it before it is used.
            var entry = DataStoreEntry.createNew(
                    UUID.randomUUID(),
                    StoreViewState.get()
                            .getActiveCategory()
                            .getValue()
                            .getCategory()
                            .getUuid(),
                    host,
                    store);
            StoreCreationDialog.showEdit(entry);
        }
    }
}
