/*
 * Describes one Teleport node, reached through tsh on the local machine, as a store that can be
 * serialized. It is identified by cluster, proxy and node name, with an identity for the login
 * user. The shell function wraps the local shell in a tsh subshell that needs a license. Tunnels
 * run as SSH sessions whose command TshControl builds from the same fields. The fixed id and merge
 * let this node be matched and combined with another store describing the same node.
 */
package io.miraria.ext.proc.teleport;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelHost;
import io.miraria.ext.proc.tunnel.SshTunnelSession;
import io.miraria.ext.proc.tunnel.SshTunnelStore;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("tshNode")
@Value
@SuperBuilder(toBuilder = true)
@Jacksonized
public class TshNodeStore
        implements EncryptionStore, FixedChildStore, NetworkTunnelStore, ShellStore, StatefulDataStore<ShellStoreState>, SshTunnelHost {

    /**
     * A reference to the install entry this node was found under; checkComplete requires it and
     * requires its type to be the install store.
     */
    DataStoreEntryRef<TshInstallStore> install;
    String cluster;
    String proxy;
    String name;
    IdentityValue identity;

    /**
     * Only the identity is rebuilt. A null identity stays null, and every other field is copied
     * unchanged.
     */
    @Override
    public DataStore withUpdatedPrincipals() {
        return toBuilder()
                .identity(identity != null ? identity.withUpdatedPrincipals() : null)
                .build();
    }

    @Override
    public boolean requiresTunnel() {
        return true;
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // The identity's dependencies are added only when an identity is set; otherwise null is
        // passed in their place.
        return DataStoreDependencies.of(install, identity != null ? identity.getDependencies() : null);
    }

    @Override
    public void checkComplete() throws Throwable {
        // Null is checked before the type and completeness checks, so a missing install fails here
        // rather than throwing a NullPointerException further down.
        Validators.nonNull(install);
        Validators.isType(install, TshInstallStore.class);
        install.checkComplete();
        Validators.nonNull(cluster);
        Validators.nonNull(proxy);
        Validators.nonNull(name);
        // The identity must be non-null before checkCompleteUser is called on it. Later code, such
        // as createTunnelSession, dereferences the identity without checking it.
        Validators.nonNull(identity);
        identity.checkCompleteUser();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            // Holds the enclosing node so the builder calls below can hand it on as the source
            // store and the state target.
            private final TshNodeStore store = TshNodeStore.this;

            @Override
            public ShellControl control(ShellControl parent) throws Exception {
                // TshControl wraps the parent shell and is set up as a subshell for this cluster,
                // proxy, node and identity. The init and fail hooks tie the shell state to this
                // store.
                var cmd = new TshControl(parent)
                        .configureSubShell(store, cluster, proxy, name, identity)
                        .withSourceStore(store)
                        .withShellStateInit(store)
                        .withShellStateFail(store);
                // The license requirement is attached to the control before it is returned, so
                // every shell built from this function carries it.
                cmd.requireLicensedFeature(LicenseProvider.get().getFeature("teleport"));
                return cmd;
            }

            @Override
            public ShellStore getParentStore() {
                // The parent is always a fresh local store, so tsh runs on this machine.
                return new LocalStore();
            }
        };
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public OptionalInt getFixedId() {
        // The id is Objects.hash over cluster, proxy and name, which is
        // 31*(31*(31+h(cluster))+h(proxy))+h(name). Identity is left out, so two stores that
        // differ only in identity get the same id, and merge decides which identity is kept.
        return OptionalInt.of(Objects.hash(cluster, proxy, name));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // The cast throws a ClassCastException if the other store is not a node store. This store
        // keeps its own identity and takes the other's only when its own is null. Install,
        // cluster, proxy and name always come from this store.
        var o = (TshNodeStore) other;
        return toBuilder()
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        return DataStorage.get().local().ref();
    }

    @Override
    public HostAddress getTunnelHostName() {
        return HostAddress.of(name);
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String remoteAddress) {
        // The local port becomes the tunnel's origin port, and the call is passed to the overload
        // that takes a tunnel store.
        return this.createTunnelSession(SshLocalTunnelStore.builder()
                .originPort(localPort)
                .remotePort(remotePort)
                .remoteAddress(remoteAddress)
                .build());
    }

    @Override
    public SshTunnelSession createTunnelSession(SshTunnelStore tunnelStore) {
        return SshTunnelSession.create(
                tunnelStore,
                () -> {
                    // A new standalone local subshell is built each time a session is created, and
                    // it is opened with the dumb-open function below.
                    var cc = new LocalStore().standaloneControl().subShell();
                    cc.setDumbOpen(new ShellOpenFunction() {
                        private final TshNodeStore store = TshNodeStore.this;

                        @Override
                        public CommandBuilder prepareWithoutInitCommand() throws Exception {
                            var t = new TshControl(LocalShell.getShell());
                            // The SSH command is built with the username taken from the identity.
                            // The boolean argument is false, and the tunnel arguments are
                            // appended.
                            return t.buildSshCommandWithInit(
                                    store.cluster,
                                    store.proxy,
                                    store.name,
                                    store.identity
                                            .unwrap()
                                            .getUsername()
                                            .retrieveUsername(),
                                    false,
                                    tunnelStore.toTunnelArguments());
                        }

                        @Override
                        public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                            throw new UnsupportedOperationException();
                        }
                    });
                    // The shell is tagged with the enclosing node store as its source, the same as
                    // the shell function does.
                    cc.withSourceStore(this);
                    return cc;
                });
    }
}
