/*
 * Models one device in a tailnet as a persisted shell store that is reached from the local machine
 * over Tailscale SSH. Opening a shell checks the license and login through the local Tailscale
 * client, refreshes the device's state, and refuses unless the device is online with SSH enabled.
 * Only then does it build an ssh connection from buildShellControlConfig, which also drives port
 * tunnels. The nested State records the ssh, online and exit-node flags and merges fresher values
 * into older ones. The fixed id is derived only from the device id, so a device found again is
 * matched with its existing entry and merged.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.process.LocalShell;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.ssh.SshShellControlConfig;
import io.miraria.ext.proc.ssh.SshShellControlFactory;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelStore;
import io.miraria.ext.proc.tunnel.ProcessTunnelSession;
import io.miraria.ext.proc.tunnel.TunnelHost;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("tailscaleDevice")
@Value
@ToString
@EqualsAndHashCode
public class TailscaleDeviceStore
        implements FixedChildStore,
                HostAddressSwitchStore,
                NameableStore,
                NetworkTunnelStore,
                SelfReferentialStore,
                ShellStore,
                StatefulDataStore<TailscaleDeviceStore.State>,
                TunnelHost {

    /**
     * Parent tailnet; it supplies the account, the license check and the showOffline setting for
     * this device.
     */
    DataStoreEntryRef<TailnetStore> tailnet;
    String id;
    HostAddress hostName;
    IdentityValue identity;

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(tailnet);
        Validators.isType(tailnet, TailnetStore.class);
        tailnet.checkComplete();

        Validators.nonNull(id);
        Validators.nonNull(hostName);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
    }


    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            @Override
            public ShellControl control(ShellControl parent) {
                // Checks run from cheapest to most specific: license, login, device presence,
                // online, SSH; the first failure aborts before any ssh process starts.
                tailnet.getStore().checkLicenseOrThrow();

                // The client always runs in the local shell, matching getParentStore returning a
                // LocalStore.
                var client = new TailscaleClient(LocalShell.getShell());
                if (!client.isLoggedIn(tailnet.getStore().getAccount())) {
                    throw ErrorEventFactory.expected(
                            new IllegalStateException("Tailscale login is needed"));
                }

                tailnet.getStore().updateActiveState();

                // An empty result means the tailnet no longer lists this device.
                var stateO = client.fetchState(TailscaleDeviceStore.this);
                if (stateO.isEmpty()) {
                    throw ErrorEventFactory.expected(
                            new IllegalStateException("Tailscale device has been removed from the tailnet."));
                }

                // The fetched state is merged into the stored one with mergeCopy rather than
                // replacing it, so each flag goes through useNewer before the checks below read
                // it.
                setState(getState().mergeCopy(stateO.get()));
                if (!Boolean.TRUE.equals(getState().getOnline())) {
                    throw ErrorEventFactory.expected(new IllegalStateException(
                            "Tailscale device is not online. The device needs to be running and added to the tailnet."));
                }

                if (!Boolean.TRUE.equals(getState().getSsh())) {
                    var ex = new IllegalStateException(
                            "Tailscale SSH is not enabled for this device. The device needs to be added to the tailnet with \"tailscale up --ssh\".");
                    // The error event is preconfigured with a documentation link and marked
                    // expected before the plain exception is thrown, so whoever reports the error
                    // shows that extra information.
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).expected().link("https://tailscale.com/kb/1193/tailscale-ssh"));
                    throw ex;
                }

                var sc = SshShellControlFactory.create(parent, buildShellControlConfig());
                // Once the shell has initialized, the device was evidently reachable over SSH, so
                // online and ssh are recorded as true.
                sc.onInit(shellControl -> setState(
                        getState().toBuilder().online(true).ssh(true).build()));
                return sc;
            }

            @Override
            public ShellStore getParentStore() {
                return new LocalStore();
            }
        };
    }

    @Override
    public OptionalInt getFixedId() {
        // Only id is hashed, so two stores for the same device id count as the same fixed child,
        // whatever their host or identity.
        return OptionalInt.of(Objects.hash(id));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        var o = (TailscaleDeviceStore) other;
        // The other store's host always wins, but a configured identity is kept; the other's
        // identity is used only when this one has none.
        return toBuilder().hostName(o.hostName).identity(identity != null ? identity : o.identity).build();
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // Connections always start from the local machine, so its entry is the network parent.
        return DataStorage.get().local().ref();
    }

    @Override
    public String getTunnelHostName() {
        return getName();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int originPort, int remotePort, String address) {
        return createTunnelSession(SshLocalTunnelStore.builder()
                .originPort(originPort)
                .remotePort(remotePort)
                .remoteAddress(address)
                .build());
    }

    private SshShellControlConfig buildShellControlConfig() {
        return SshShellControlConfig.builder()
                .baseCommand((r, b) -> {
                    // User and host form one quoted argument, for example alice@node becomes a
                    // single word, and the port is always 22.
                    return CommandBuilder.of()
                            .addQuoted(identity.unwrap().getUsername().retrieveUsername() + "@" + hostName.get())
                            .add("-p", "22");
                })
                .displayHostName(hostName.get())
                .password(
                        identity.unwrap().getPassword() != null
                                ? identity.unwrap().getPassword()
                                : new SecretRetrievalStrategy.None())
                .identity(new NoIdentityStrategy())
                .checkLocalhostKey(false)
                .forwardX11(false)
                .noInteraction(false)
                .additionalOptions(null)
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this)
                .build();
    }

    @Override
    public String getName() {
        // The display name is the first of the host address's available values.
        return hostName.getAvailable().getFirst();
    }

    @Override
    public ProcessTunnelSession createTunnelSession(SshTunnelStore tunnel) {
        // Each tunnel session starts its own ssh process from a fresh local process control,
        // reusing the shell config with the tunnel's arguments added.
        return ProcessTunnelSession.create(
                tunnel,
                () -> {
                    var config = buildShellControlConfig().toBuilder()
                            .tunnelArguments(tunnel.toTunnelArguments())
                            .build();
                    return SshShellControlFactory.create(
                            ProcessControlProvider.get().createLocalProcessControl(true), config);
                });
    }

    @Override
    public HostAddress getHostAddress() {
        return hostName;
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String newAddress) {
        // Only the host address value changes; tailnet, id and identity are carried over by
        // toBuilder.
        return Optional.ofNullable(toBuilder()
                .hostName(hostName.withValue(newAddress))
                .build());
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class State extends ShellStoreState {

        /**
         * Each flag is nullable so that a state with unknown values can still be merged without
         * overwriting known ones.
         */
        private final Boolean ssh;
        private final Boolean online;
        private final Boolean exitNode;

        @Override
        public State mergeCopy(DataStoreState newerState) {
            var newer = (State) newerState;
            // The merge starts from a copy of this state, and the newer state's values are applied
            // on top of it.
            var builder = toBuilder();
            mergeBuilder(newer, builder);
            return builder.build();
        }

        protected void mergeBuilder(State newerState, StateBuilder<?, ?> builder) {
            // Fields of the base shell state are merged first, then the three Tailscale flags,
            // each chosen by useNewer.
            super.mergeBuilder(newerState, builder);
            builder.online(useNewer(online, newerState.online));
            builder.exitNode(useNewer(exitNode, newerState.exitNode));
            builder.ssh(useNewer(ssh, newerState.ssh));
        }
    }
}
