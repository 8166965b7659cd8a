/*
 * Immutable, JSON-serializable store for one container on a Proxmox installation, identified by
 * its vmid and linked to the installation's entry. Start, stop and pause first check the
 * installation's license. They then run the matching pct command, elevated, in the installation
 * host's shell session, and only afterwards record the expected state locally without querying the
 * host. Shell access is handed to ProxmoxShellFunction, which reads vmid and identity from this
 * store.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@JsonTypeName("proxmoxContainer")
public class ProxmoxContainerStore implements ShellStore, StatefulDataStore<ContainerStoreState>, VmidStore {

    /**
     * Reference to the owning installation entry. checkComplete requires it to be present and of
     * type ProxmoxInstallStore.
     */
    DataStoreEntryRef<ProxmoxInstallStore> install;
    /**
     * Numeric container id, passed to every pct command and used as the fixed child id.
     */
    int vmid;
    String name;
    /**
     * Optional login identity. When null, the shell opens with a plain su -l and no password-based
     * elevation.
     */
    IdentityValue identity;

    @Override
    public void checkComplete() throws Throwable {
        // The installation is validated recursively. The identity is checked only when it is set.
        Validators.nonNull(install);
        Validators.isType(install, ProxmoxInstallStore.class);
        install.checkComplete();
        if (identity != null) {
            identity.checkComplete();
        }
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        var o = (ProxmoxContainerStore) other;
        // Keeps this store's vmid and install and takes the other store's name. This identity wins
        // unless it is null. Example: this identity null and the other's set to X gives X.
        return toBuilder().name(o.name).identity(identity != null ? identity : o.identity).build();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ProxmoxShellFunction(this);
    }

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    /**
     * If the license check or the command throws, setState is never reached and the recorded state
     * stays unchanged.
     */
    @Override
    public void start() throws Exception {
        ((ProxmoxInstallStore) getInstall().getStore()).checkLicenseOrThrow();

        ((ShellStore) (((ProxmoxInstallStore) getInstall().getStore()).getHost().getStore()))
                .getOrStartSession()
                .command(CommandBuilder.of().add("pct", "start", getVmid() + ""))
                .elevated(ProxmoxElevation.create())
                .execute();
        // Records the state assumed after a successful start: running true, containerState
        // "running".
        setState(getState().toBuilder()
                .running(true)
                .containerState("running")
                .build());
    }

    /**
     * Follows the same order as start: license check, elevated pct stop on the host, then a local
     * state update.
     */
    @Override
    public void stop() throws Exception {
        ((ProxmoxInstallStore) getInstall().getStore()).checkLicenseOrThrow();

        ((ShellStore) (((ProxmoxInstallStore) getInstall().getStore()).getHost().getStore()))
                .getOrStartSession()
                .command(CommandBuilder.of().add("pct", "stop", getVmid() + ""))
                .elevated(ProxmoxElevation.create())
                .execute();
        // Records the stop locally as running false and containerState "stopped".
        setState(getState().toBuilder()
                .running(false)
                .containerState("stopped")
                .build());
    }

    /**
     * Suspends with pct suspend, following the same check-then-execute order as start.
     */
    @Override
    public void pause() throws Exception {
        ((ProxmoxInstallStore) getInstall().getStore()).checkLicenseOrThrow();

        ((ShellStore) (((ProxmoxInstallStore) getInstall().getStore()).getHost().getStore()))
                .getOrStartSession()
                .command(CommandBuilder.of().add("pct", "suspend", getVmid() + ""))
                .elevated(ProxmoxElevation.create())
                .execute();
        // A suspended container is recorded as not running, with containerState "suspended".
        setState(getState().toBuilder()
                .running(false)
                .containerState("suspended")
                .build());
    }
}
