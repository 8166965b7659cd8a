/*
 * Describes one Teleport node reached through a local tsh installation, identified by cluster,
 * proxy and node name plus a login identity. Shell access wraps a local parent shell in a
 * TshControl sub-shell configured with these fields. Tunnels start a standalone local shell that
 * opens directly with a tsh ssh command carrying the tunnel arguments. The install reference ties
 * the node to its TshInstallStore, and rescans reconcile nodes through the fixed id and merge.
 */
package io.miraria.ext.proc.teleport;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.tunnel.PortForwardParams;
import io.miraria.ext.proc.tunnel.TunnelCapableStore;
import io.miraria.ext.proc.tunnel.TunnelParams;
import io.miraria.ext.proc.tunnel.TunnelSession;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@EqualsAndHashCode
@Getter
@ToString
@JsonTypeName("tshNode")
@SuperBuilder(toBuilder = true)
@Jacksonized
public final class TshNodeStore
        implements FixedChildStore, NetworkTunnelStore, ShellStore, StatefulDataStore<ShellStoreState>, TunnelCapableStore {

    private final DataStoreEntryRef<TshInstallStore> install;
    private final String cluster;
    private final String proxy;
    private final String name;
    private final IdentityValue identity;

    @Override
    public void checkComplete() throws Throwable {
        // The install reference is checked first, including its type and its own completeness,
        // then the plain fields, and last the identity's user part.
        Validators.nonNull(install);
        Validators.isType(install, TshInstallStore.class);
        install.checkComplete();
        Validators.nonNull(cluster);
        Validators.nonNull(proxy);
        Validators.nonNull(name);
        Validators.nonNull(identity);
        this.identity.checkCompleteUser();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            private final TshNodeStore store = TshNodeStore.this;

            @Override
            public ShellControl control(ShellControl parent) throws Exception {
                // The sub-shell gets the node's connection fields, and this store serves as its
                // source and as its shell state init and fail handler; the teleport license check
                // then runs on the configured control.
                var sc = new TshControl(parent)
                        .configureSubShell(store, cluster, proxy, name, identity)
                        .withSourceStore(store)
                        .withShellStateInit(store)
                        .withShellStateFail(store);
                sc.requireLicensedFeature(LicenseProvider.get().getFeature("teleport"));
                return sc;
            }

            @Override
            public ShellStore getParentStore() {
                // A new local store is the parent, so tsh runs on the local machine.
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
        // Identity is left out of the hash, so the same cluster, proxy and node name give the same
        // id across rescans even when the login user differs; merge then settles the identity.
        return OptionalInt.of(Objects.hash(cluster, proxy, name));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // Keeps every field of this store and takes the other's identity only when this one has
        // none; other must be a TshNodeStore or the cast throws ClassCastException.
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
    public String getTunnelHostName() {
        return name;
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int originPort, int remotePort, String host) {
        // Packs a plain port forward into PortForwardParams and goes through the TunnelParams
        // overload.
        return createTunnelSession(PortForwardParams.builder().originPort(originPort).remotePort(remotePort).remoteAddress(host).build());
    }

    @Override
    public TunnelSession createTunnelSession(TunnelParams params) {
        return TunnelSession.create(params, () -> {
            // Each session opens its own local sub-shell whose dumb open runs the ssh command
            // directly, without an init command.
            var control = new LocalStore().standaloneControl().subShell();
            control.setDumbOpen(new ShellOpenFunction() {

                @Override
                public CommandBuilder prepareWithoutInitCommand() throws Exception {
                    // The login name is read from the identity when the shell opens, so the
                    // identity must be set and must resolve a username.
                    return new TshControl(LocalShell.getShell())
                            .buildSshCommandWithInit(cluster, proxy,
                                    name, identity.unwrap().getUsername().retrieveUsername(),
                                    false, params.toTunnelArguments());
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                    // This opener supports only the path without an init command.
                    throw new UnsupportedOperationException();
                }
            });
            control.withSourceStore(this);
            return control;
        });
    }
}
