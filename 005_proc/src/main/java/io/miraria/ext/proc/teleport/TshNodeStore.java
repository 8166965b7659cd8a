/*
 * Persisted description of one Teleport node reached through a tsh installation, serialized under
 * the type name tshNode and copied through its builder. Opening a shell wraps the parent in a
 * configured TshControl that points back to this store as its state source, and the parent is
 * always the local machine. The fixed id depends on cluster, proxy and name only, so a
 * rediscovered node can be merged while keeping a chosen identity. Port forwarding turns a tunnel
 * description into a local subshell whose open function builds the tsh command itself.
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
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LocalShell;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.tunnel.ProcessTunnelSession;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelStore;
import io.miraria.ext.proc.tunnel.TunnelHost;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("tshNode")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
public class TshNodeStore
        implements FixedChildStore,
                NetworkTunnelStore,
                ShellStore,
                StatefulDataStore<ShellStoreState>,
                TunnelHost {

    /**
     * Reference to the installation entry this node belongs to; checkComplete requires it to point
     * to a TshInstallStore.
     */
    DataStoreEntryRef<TshInstallStore> install;
    String cluster;
    String proxy;
    String name;
    IdentityValue identity;

    @Override
    public void checkComplete() throws Throwable {
        // Null and type checks on the reference run before install.checkComplete is called through
        // it.
        Validators.nonNull(install);
        Validators.isType(install, TshInstallStore.class);
        install.checkComplete();
        Validators.nonNull(cluster);
        Validators.nonNull(proxy);
        Validators.nonNull(name);
        Validators.nonNull(identity);
        identity.checkCompleteUser();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            @Override
            public ShellControl control(ShellControl parent) throws Exception {
                var sc = new TshControl(parent)
                        .configure(TshNodeStore.this, cluster, proxy, name, identity)
                        .withSourceStore(TshNodeStore.this)
                        .withShellStateInit(TshNodeStore.this)
                        .withShellStateFail(TshNodeStore.this);
                // The license check runs for every control this function creates, after
                // configuration.
                sc.requireLicensedFeature(LicenseProvider.get().getFeature("teleport"));
                return sc;
            }

            @Override
            public ShellStore getParentStore() {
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
        // identity is left out of the hash, so two nodes that differ only in identity get the same
        // fixed id.
        return OptionalInt.of(Objects.hash(cluster, proxy, name));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // The cast expects other to be a TshNodeStore. Every field is taken from this store, and
        // identity falls back to the other store's identity only when this one has none.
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
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String remoteHost) {
        // The local port becomes originPort, remotePort and remoteHost pass through unchanged, and
        // the overload below builds the session.
        return createTunnelSession(SshLocalTunnelStore.builder()
                .originPort(localPort)
                .remotePort(remotePort)
                .remoteAddress(remoteHost)
                .build());
    }

    @Override
    public ProcessTunnelSession createTunnelSession(SshTunnelStore tunnel) {
        return ProcessTunnelSession.create(tunnel, () -> {
            var sc = new LocalStore().standaloneControl().subShell();
            // The subshell is opened by this function, which builds the tsh command directly
            // instead of running an init command.
            sc.setDumbOpen(new ShellOpenFunction() {

                @Override
                public CommandBuilder prepareWithoutInitCommand() throws Exception {
                    var tsh = new TshControl(LocalShell.getShell());
                    // identity must be set here, because unwrap is called on it each time the
                    // tunnel opens, and the username is read from the result.
                    return tsh.configure(
                            cluster,
                            proxy,
                            name,
                            identity.unwrap().getUsername().retrieveUsername(),
                            false,
                            tunnel.toTunnelArguments());
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String init) {
                    // Opening with an init command is not supported for these tunnel subshells.
                    throw new UnsupportedOperationException();
                }
            });
            // this refers to the TshNodeStore here, since the lambda does not rebind it, so the
            // subshell records this node as its source.
            sc.withSourceStore(this);
            return sc;
        });
    }
}
