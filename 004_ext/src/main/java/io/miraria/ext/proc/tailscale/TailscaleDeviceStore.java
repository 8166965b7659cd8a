/*
 * Describes one device of a tailnet as a shell store that is reached over SSH from the local
 * machine, and as a tunnel endpoint. Opening a shell first checks the tailnet's license and
 * switches the local tailscale CLI to the tailnet's account. It then looks the device up as a peer
 * and merges what it finds into the stored State. It refuses offline devices and devices without
 * SSH, and only then builds an SSH shell control. Tunnels reuse the same SSH configuration with
 * extra tunnel arguments. Merging with a refreshed copy, and switching the address, both go
 * through the Lombok toBuilder copy, so the store itself is never mutated.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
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
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.ssh.ShellControls;
import io.miraria.ext.proc.ssh.SshShellControlConfig;
import io.miraria.ext.proc.tunnel.PortForwardParams;
import io.miraria.ext.proc.tunnel.TunnelCapableStore;
import io.miraria.ext.proc.tunnel.TunnelParams;
import io.miraria.ext.proc.tunnel.TunnelSession;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("tailscaleDevice")
@Value
public class TailscaleDeviceStore
        implements FixedChildStore,
                NameableStore,
                NetworkTunnelStore,
                SelfReferentialStore,
                ShellStore,
                StatefulDataStore<TailscaleDeviceStore.State>,
                HostAddressSwitchStore,
                TunnelCapableStore {

    /**
     * Reference to the owning tailnet entry. Its store supplies the license check, the account,
     * the active-state refresh and the show-offline setting.
     */
    DataStoreEntryRef<TailnetStore> tailnet;
    /**
     * Device identifier within the tailnet. It is the only input to getFixedId.
     */
    String id;

    HostAddress hostName;
    IdentityValue identity;

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(tailnet);
        // The type is verified before tailnet.checkComplete(), so a reference to some other store
        // kind fails here with a validation error.
        Validators.isType(tailnet, TailnetStore.class);
        tailnet.checkComplete();
        Validators.nonNull(id);
        Validators.nonNull(hostName);
        // Identity must be present and include a user, because buildShellControlConfig calls
        // identity.unwrap() and reads its username without a null check.
        Validators.nonNull(identity);

        identity.checkComplete();
        identity.checkCompleteUser();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            private TailscaleDeviceStore store = TailscaleDeviceStore.this;

            // The steps run in a fixed order. The account switch must happen before findPeer so
            // that the peer lookup runs against the right tailnet. The found peer state must be
            // merged before the online and SSH flags are read.
            @Override
            public ShellControl control(ShellControl parent) {
                store.getTailnet().getStore().checkLicenseOrThrow();

                var cmd = new TailscaleCommand(LocalShell.getShell());
                if (!cmd.switchAccount(store.getTailnet().getStore().getAccount())) {
                    throw ErrorEventFactory.expected(new IllegalStateException("Tailscale login is needed"));
                }
                store.getTailnet().getStore().updateActiveState();
                var found = cmd.findPeer(store);
                if (found.isEmpty()) {
                    throw ErrorEventFactory.expected(
                            new IllegalStateException("Tailscale device has been removed from the tailnet."));
                }

                store.setState(store.getState().mergeCopy(found.get()));
                // Boolean.TRUE.equals treats a null (unknown) flag as false, so a device whose
                // online state was never reported is rejected here.
                if (!Boolean.TRUE.equals(store.getState().getOnline())) {
                    throw ErrorEventFactory.expected(new IllegalStateException(
                            "Tailscale device is not online. The device needs to be running and added to the tailnet."));
                }

                if (!Boolean.TRUE.equals(store.getState().getSsh())) {
                    var e = new IllegalStateException(
                            "Tailscale SSH is not enabled for this device. The device needs to be added to the tailnet with \"tailscale up --ssh\".");
                    // The error event is preconfigured as expected and given a help link. The
                    // plain exception is then thrown, so the error surfaces with that
                    // preconfiguration attached.
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                            .expected()
                            .link("https://tailscale.com/kb/1193/tailscale-ssh"));
                    throw e;
                }

                var sc = ShellControls.create(parent, store.buildShellControlConfig());
                // A successful shell init proves that the device is reachable over SSH, so both
                // flags are set to true even if the last peer lookup said otherwise.
                sc.onInit(shellControl -> store.setState(store.getState().toBuilder()
                        .online(true)
                        .ssh(true)
                        .build()));
                return sc;
            }

            @Override
            public ShellStore getParentStore() {
                // The SSH client runs on the local machine, so the local store is the parent of
                // every device shell.
                return new LocalStore();
            }
        };
    }

    @Override
    public OptionalInt getFixedId() {
        // The fixed id depends only on the device id, so a changed host name or identity still
        // matches the same child. Objects.hash with one argument gives 31 + id.hashCode(), so an
        // id whose hashCode is 5 yields 36.
        return OptionalInt.of(Objects.hash(id));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // The cast throws ClassCastException if other is a different store type. The tailnet and
        // id are always kept from this instance.
        var o = (TailscaleDeviceStore) other;
        // Take the refreshed host name but keep an identity that was already configured
        return toBuilder()
                .hostName(o.hostName)
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // Network parent is the local machine's entry, matching the local parent store used for
        // shells.
        return DataStorage.get().local().ref();
    }

    @Override
    public String getTunnelHostName() {
        // Tunnel host name is the first available host address, the same value as getName.
        return getName();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String remoteHost) {
        // The local port becomes the forward's origin port, and the remote host and port are the
        // target on the device's side.
        var config = PortForwardParams.builder()
                .originPort(localPort)
                .remotePort(remotePort)
                .remoteAddress(remoteHost)
                .build();
        return createTunnelSession(config);
    }

    @Override
    public TunnelSession createTunnelSession(TunnelParams tunnelConfig) {
        // The supplier builds a new local process control and SSH config each time it is invoked.
        // Identity or host changes made before that point are therefore picked up.
        return TunnelSession.create(tunnelConfig, () -> {
            var c = buildShellControlConfig().toBuilder()
                    .tunnelArguments(tunnelConfig.toTunnelArguments())
                    .build();
            return ShellControls.create(ProcessControlProvider.get().createLocalProcessControl(true), c);
        });
    }

    private SshShellControlConfig buildShellControlConfig() {
        var c = SshShellControlConfig.builder()
                .baseExecutable("ssh")
                .baseCommand((shellProcess, commandBuilderContext) -> {
                    // Port 22 is always passed, and user@host is quoted as a single argument. For
                    // example, user "dev" and host "box" give -p 22 "dev@box".
                    var cmd = CommandBuilder.of()
                            .add("-p", "22")
                            .addQuoted(identity.unwrap().getUsername().retrieveUsername() + "@" + hostName.get());
                    return cmd;
                })
                .displayHostName(hostName.get())
                .password(
                        identity.unwrap().getPassword() != null
                                ? identity.unwrap().getPassword()
                                : new SecretNoneStrategy())
                .identity(new NoIdentityStrategy())
                .checkLocalhostKey(false)
                .forwardX11(false)
                .noInteraction(false)
                .additionalOptions(null)
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this)
                .build();
        return c;
    }

    @Override
    public String getName() {
        // Uses the first available address. List.getFirst throws NoSuchElementException if no
        // address is available.
        return hostName.getAvailable().getFirst();
    }

    @Override
    public HostAddress getHostAddress() {
        return hostName;
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String newHostName) {
        // The builder always returns an instance, so the Optional is always present.
        return Optional.ofNullable(toBuilder().hostName(hostName.withValue(newHostName)).build());
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class State extends ShellStoreState {

        /**
         * Nullable flags where null means the value has not been reported yet. Consumers compare
         * them with Boolean.TRUE.equals.
         */
        private final Boolean ssh;
        private final Boolean online;
        private final Boolean exitNode;

        @Override
        public State mergeCopy(DataStoreState newer) {
            // Throws ClassCastException if the newer state is not a device State.
            var n = (State) newer;
            var b = toBuilder();
            mergeBuilder(n, b);
            return b.build();
        }

        /**
         * Base-class fields are merged first, then each of the three flags is combined through
         * useNewer from the current and newer values.
         */
        protected void mergeBuilder(State n, StateBuilder<?, ?> b) {
            super.mergeBuilder(n, b);
            b.online(useNewer(online, n.online));
            b.exitNode(useNewer(exitNode, n.exitNode));
            b.ssh(useNewer(ssh, n.ssh));
        }
    }
}
