/*
 * Builds VNC stores from quick-connect input such as "user@host:port" and finds existing usable
 * entries that such a store could reuse. createStore turns the input into a direct VNC store and
 * fills in 5900 when no port is given. It links the store to an existing host-address entry when
 * one matches the host, and otherwise keeps the raw host. findExisting first searches direct VNC
 * entries, then falls back to tunnel VNC entries. In both searches the most recently accessed
 * match wins.
 */
package io.miraria.ext.proc.vnc;

import io.miraria.app.action.QuickConnectProvider;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.util.HostHelper;
import io.miraria.ext.base.identity.IdentityValue;

import java.net.URI;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

public final class VncQuickConnectProvider implements QuickConnectProvider {

    @Override
    public String getName() {
        return "vnc";
    }

    @Override
    public Optional<DataStoreEntry> findExisting(DataStore store) {
        // Only direct VNC stores are looked up; any other store yields an empty result.
        if (store instanceof VncDirectStore direct) {
            return DataStorage.get().getStoreEntries().stream()
                    .filter(dataStoreEntry -> {
                        var other = dataStoreEntry.getStore();
                        if (!dataStoreEntry.getValidity().isUsable()) {
                            return false;
                        }

                        if (!(other instanceof VncDirectStore otherVnc)) {
                            return false;
                        }

                        // A request without a user matches any entry's identity. Otherwise the
                        // fixed usernames must be equal, with two absent usernames counting as
                        // equal.
                        var identityMatches = !direct.getIdentity().unwrap().getUsername().hasUser()
                                || Objects.equals(
                                        otherVnc.getIdentity()
                                                .unwrap()
                                                .getUsername()
                                                .getFixedUsername()
                                                .orElse(null),
                                        direct.getIdentity()
                                                .unwrap()
                                                .getUsername()
                                                .getFixedUsername()
                                                .orElse(null));
                        var machineMatches = Objects.equals(otherVnc.getAssociatedHost(), direct.getAssociatedHost());
                        var hostMatches = Objects.equals(otherVnc.getHost(), direct.getHost());
                        // A requested port of 5900 matches any entry port. Because createStore
                        // fills in 5900 when the input has none, "vnc host" reuses an entry on any
                        // port, while "vnc host:5901" needs port 5901 exactly.
                        return identityMatches
                                && machineMatches
                                && hostMatches
                                && (direct.getPort() == 5900 || Objects.equals(otherVnc.getPort(), direct.getPort()));
                    })
                    .max(Comparator.comparing(e -> e.getLastAccess()))
                    .or(() -> DataStorage.get().getStoreEntries().stream()
                            .filter(dataStoreEntry -> {
                                var other = dataStoreEntry.getStore();
                                if (!dataStoreEntry.getValidity().isUsable()) {
                                    return false;
                                }

                                // Fallback used only when no direct entry matched: tunnel entries
                                // are compared by tunnel host against the requested associated
                                // host; the raw host field is not compared here.
                                if (!(other instanceof TunnelVncStore otherTunnel)) {
                                    return false;
                                }

                                var identityMatches = !direct.getIdentity().unwrap().getUsername().hasUser()
                                        || Objects.equals(
                                                otherTunnel
                                                        .getIdentity()
                                                        .unwrap()
                                                        .getUsername()
                                                        .getFixedUsername()
                                                        .orElse(null),
                                                direct.getIdentity()
                                                        .unwrap()
                                                        .getUsername()
                                                        .getFixedUsername()
                                                        .orElse(null));
                                var machineMatches =
                                        Objects.equals(otherTunnel.getTunnelHost(), direct.getAssociatedHost());
                                return identityMatches
                                        && machineMatches
                                        && (direct.getPort() == 5900
                                                || Objects.equals(otherTunnel.getPort(), direct.getPort()));
                            })
                            .max(Comparator.comparing(dataStoreEntry -> dataStoreEntry.getLastAccess())));
        }

        return Optional.empty();
    }

    @Override
    public DataStore createStore(String input, DataStore parent) {
        URI uri = URI.create("vnc://" + input);
        var host = uri.getHost();
        var user = uri.getUserInfo();
        var port = uri.getPort() != -1 ? uri.getPort() : 5900;

        // Starting from a freshly built store gives the builder its default values before the
        // parsed fields overwrite them.
        var base = VncDirectStore.builder().build();
        var builder = base.toBuilder();
        // The user may be null when the input has none; the secret is left to be prompted for.
        builder.identity(
                IdentityValue.of(user, new SecretPromptStrategy(), new NoIdentityStrategy()));

        // Localhost never links to a stored host. Otherwise usable host-address entries match when
        // either their address or their entry name equals the parsed host, and the most recently
        // accessed one is used.
        var existingTarget = HostHelper.isLocalhost(host)
                ? Optional.<DataStoreEntryRef<HostAddressStore>>empty()
                : DataStorage.get().getStoreEntries().stream()
                        .filter(dataStoreEntry -> {
                            var other = dataStoreEntry.getStore();
                            if (!dataStoreEntry.getValidity().isUsable()) {
                                return false;
                            }

                            if (!(other instanceof HostAddressStore)) {
                                return false;
                            }

                            return ((HostAddressStore) other).getHostAddress().get().equals(host)
                                    || dataStoreEntry.getName().equals(host);
                        })
                        .max(Comparator.comparing(e -> e.getLastAccess()))
                        .map(DataStoreEntry::<HostAddressStore>ref);

        // The store gets either the linked host entry or the raw host string, never both.
        if (existingTarget.isPresent()) {
            builder.associatedHost(existingTarget.get());
        } else {
            builder.host(host);
        }

        builder.port(port);
        return builder.build();
    }

    @Override
    public String getPlaceholder() {
        return "vnc [user@]host[:port]";
    }

    @Override
    public String getTemplate() {
        return getName() + " host";
    }

    @Override
    public boolean skipDialogIfPossible() {
        return true;
    }
}
