/*
 * Turns ssh URLs into actions. createAction copies the URI's user info, host and port into a
 * serializable Action. When executed, the Action opens a terminal on the most recently accessed
 * usable SSH store that matches the host, user and port. If no store matches, it opens the
 * creation dialog prefilled with a new store.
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
    public AbstractAction createAction(URI uri) {
        return Action.builder()
                .user(uri.getUserInfo())
                .host(uri.getHost())
                .port(uri.getPort())
                .build();
    }

    @Override
    public String getId() {
        return "openSshUrl";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends SerializableAction {

        String user;
        String host;
        int port;

        @SneakyThrows
        @Override
        public void executeImpl() {
            // A URI without a host yields null here, and then the action does nothing.
            if (host == null) {
                return;
            }

            // A URI without an explicit port reports -1
            int targetPort = port != -1 ? port : 22;
            // Only usable SshStore entries that list the host among their available addresses and
            // match the user and port pass. The max by last access then picks the most recently
            // used one.
            var match = DataStorage.get().getStoreEntries().stream().filter(storeEntryWrapper -> {
                var store = storeEntryWrapper.getStore();
                if (!storeEntryWrapper.getValidity().isUsable()) {
                    return false;
                }

                if (!(store instanceof SshStore)) {
                    return false;
                }

                var ssh = (SshStore) store;
                if (!ssh.getHostAddress().getAvailable().contains(host)) {
                    return false;
                }

                var fixedUser = ssh.getUser().getFixedUsername();
                // A user given in the URL only excludes stores whose fixed username differs, and
                // stores without a fixed username accept any user. For example, alice@h rejects a
                // store fixed to bob but accepts one with no fixed user.
                if (user != null && !fixedUser.map(s -> s.equals(user)).orElse(true)) {
                    return false;
                }

                if (ssh.getPort() != targetPort) {
                    return false;
                }

                return true;
            }).max(Comparator.comparing(entry -> entry.getLastAccess()));

            if (match.isPresent()) {
                // The terminal runs the command returned by getOrStartSession on the matched
                // store.
                var store = (SshStore) match.get().getStore().asNeeded();
                TerminalLaunch.builder()
                        .entry(match.get())
                        .command(store.getOrStartSession())
                        .launch();
                return;
            }

            // The fallback store uses the local machine as gateway, the URL host, the resolved
            // port, and an identity built from the URL user, which may be null.
            var store = SshStore.builder()
                    .proxy(DataStorage.get().local().ref())
                    .host(HostAddress.of(host))
                    .port(targetPort)
                    .identity(IdentityValue.of(user))
                    .build();
            // The new entry gets a random id, goes into the currently active category and is named
            // after the host. It goes to the edit dialog rather than being launched.
            var entry = DataStoreEntry.createNew(UUID.randomUUID(), StoreViewState.get().getActiveCategory()
                    .getValue()
                    .getCategory()
                    .getUuid(), host, store);
            StoreCreationDialog.showEdit(entry);
        }
    }
}
