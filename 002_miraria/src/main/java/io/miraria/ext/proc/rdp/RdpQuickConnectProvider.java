/*
 * Turns a typed quick-connect line such as "rdp admin@srv:3390" into an RDP direct store, and
 * looks for a stored entry that already matches it. findExisting searches usable RdpDirectStore
 * entries first. Only if none matches does it fall back to RdpTunnelStore entries whose tunnel
 * host equals the query's associated host. Each search keeps the most recently accessed match.
 * createStore parses the input and, when it can, links the host to an existing host-address entry
 * instead of keeping the raw name.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.action.QuickConnectProvider;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.util.HostHelper;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

public final class RdpQuickConnectProvider implements QuickConnectProvider {

    @Override
    public String getName() {
        return "rdp";
    }

    @Override
    public Optional<DataStoreEntry> findExisting(DataStore store) {
        // Only direct stores are looked up; any other store type yields an empty result.
        if (store instanceof RdpDirectStore s) {
            var foundDirect = DataStorage.get().getStoreEntries().stream()
                    .filter(entry -> {
                        var es = entry.getStore();
                        // The username is compared only when the query names a user. Host
                        // reference and host string must both be equal. A query port of 3389,
                        // which createStore also uses when no port is typed, acts as a wildcard,
                        // so "rdp srv" also matches a stored entry on port 3390.
                        return entry.getValidity().isUsable()
                                && (es instanceof RdpDirectStore eds
                                        && (!s.getIdentity().unwrap().getUsername().hasUser()
                                                || Objects.equals(
                                                        eds.getIdentity().unwrap().getUsername().getFixedUsername().orElse(null),
                                                        s.getIdentity().unwrap().getUsername().getFixedUsername().orElse(null)))
                                        && Objects.equals(eds.getAssociatedHost(), s.getAssociatedHost())
                                        && Objects.equals(eds.getHost(), s.getHost())
                                        && (s.getPort() == 3389 || Objects.equals(eds.getPort(), s.getPort())));
                    })
                    .max(Comparator.comparing(entry -> entry.getLastAccess()));
            // A matching direct entry is preferred over any tunnel entry.
            if (foundDirect.isPresent()) {
                return foundDirect;
            }

            var foundTunnel = DataStorage.get().getStoreEntries().stream()
                    .filter(entry -> {
                        var es = entry.getStore();
                        // A tunnel entry without an identity accepts any requested user. Otherwise
                        // the same username and port rules as for direct entries apply.
                        return entry.getValidity().isUsable()
                                && (es instanceof RdpTunnelStore eds
                                        && (!s.getIdentity().unwrap().getUsername().hasUser()
                                                || eds.getIdentity() == null
                                                || Objects.equals(
                                                        eds.getIdentity().unwrap().getUsername().getFixedUsername().orElse(null),
                                                        s.getIdentity().unwrap().getUsername().getFixedUsername().orElse(null)))
                                        && Objects.equals(eds.getTunnelHost(), s.getAssociatedHost())
                                        && (s.getPort() == 3389 || Objects.equals(eds.getPort(), s.getPort())));
                    })
                    .max(Comparator.comparing(entry -> entry.getLastAccess()));
            return foundTunnel;
        }

        return Optional.empty();
    }

    @Override
    public DataStore createStore(String input, DataStore parentStore) {
        // The input is [user@]host[:port], for example "admin@srv:3390"; without a port, 3389 is
        // used. It is split by hand, as URI refuses a domain user ("DOM\bob") and leaves a host
        // with an underscore unparsed.
        var at = input.lastIndexOf('@');
        // Splitting at the last '@' lets the user part hold '@' itself: "bob@dom@srv" gives user
        // "bob@dom" and host "srv". Input without '@' gives a null user and keeps the whole string
        // as host and port.
        var user = at != -1 ? input.substring(0, at) : null;
        var hostPort = input.substring(at + 1);
        var colon = hostPort.lastIndexOf(':');
        // A colon counts as a port separator only when it comes after any closing bracket.
        // "[::1]:3390" has its colon at index 5 and its bracket at 4, so the port is 3390. "[::1]"
        // has its last colon at 3, so it has no port and the host keeps its brackets. "srv:3390"
        // has no bracket (-1), so it has port 3390 and host "srv".
        var hasPort = colon > hostPort.lastIndexOf(']');
        var host = hasPort ? hostPort.substring(0, colon) : hostPort;
        var port = hasPort ? Integer.parseInt(hostPort.substring(colon + 1)) : 3389;

        var store = RdpDirectStore.builder().build();
        var builder = store.toBuilder();
        // The identity carries only the typed user, or null, with no secret and no key strategy.
        builder.identity(IdentityValue.of(user, new SecretNoneStrategy(), new NoIdentityStrategy()));
        // Localhost never gets a parent. For any other host, the most recently accessed usable
        // host-address entry is chosen whose address, or whose entry name, equals the typed host.
        Optional<DataStoreEntryRef> parent = HostHelper.isLocalhost(host)
                ? Optional.empty()
                : DataStorage.get().getStoreEntries().stream()
                        .filter(entry -> {
                            var es = entry.getStore();
                            return entry.getValidity().isUsable()
                                    && es instanceof HostAddressStore eds
                                    && (eds.getHostAddress().get().equals(host)
                                            || entry.getName().equals(host));
                        })
                        .max(Comparator.comparing(entry -> entry.getLastAccess()))
                        .map(s -> s.ref());
        // Exactly one of associatedHost and host is set, which is what findExisting compares
        // against.
        if (parent.isPresent()) {
            builder.associatedHost(parent.get());
        } else {
            builder.host(host);
        }
        builder.port(port);
        return builder.build();
    }

    @Override
    public String getPlaceholder() {
        return "rdp user@host[:port]";
    }

    @Override
    public String getTemplate() {
        return "rdp user@host";
    }

    @Override
    public boolean skipDialogIfPossible() {
        return true;
    }
}
