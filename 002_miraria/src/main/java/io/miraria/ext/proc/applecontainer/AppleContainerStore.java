/*
 * Represents one container reached through its install group, with a shell into it, start, stop
 * and a persisted ContainerStoreState. Shell access, start and stop all first open or reuse the
 * host session through install and then host, issue container commands through
 * AppleContainerCommandView, and then refresh the state from the container's reported status. The
 * fields are final, so changes such as merging or updating the identity build new instances
 * through toBuilder.
 */
package io.miraria.ext.proc.applecontainer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("appleContainer")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public final class AppleContainerStore
        implements EncryptionStore, FixedChildStore, NameableStore, ShellStore, StatefulDataStore<ContainerStoreState>, StartableStore, StoppableStore {
    /**
     * The parent group, which is also the only route to the host session used for every container
     * command.
     */
    private final DataStoreEntryRef<AppleContainerInstallStore> install;
    private final String name;
    private final IdentityValue identity;
    /**
     * Nullable, and every method here treats null as false.
     */
    private final Boolean containerMachine;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // The install reference is always a dependency. The identity's own dependencies are added
        // only when an identity is set.
        return DataStoreDependencies.of(install, identity != null ? identity.getDependencies() : null);
    }

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    @Override
    public void checkComplete() throws Throwable {
        // The type is checked before install.checkComplete runs, so a reference to a different
        // store kind fails validation first. The name is required and the identity is optional.
        Validators.nonNull(install);
        Validators.isType(install, AppleContainerInstallStore.class);
        install.checkComplete();

        Validators.nonNull(name);
        if (identity != null) {
            identity.checkComplete();
        }
    }

    @Override
    public OptionalInt getFixedId() {
        // The id hashes only the name. A container found again with the same name gets the same
        // id, whatever its identity or machine flag.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // The cast throws if other is not a container store. Every field comes from this instance
        // except the identity, which falls back to the other store's identity only when this one
        // has none.
        var o = (AppleContainerStore) other;
        return toBuilder()
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            private AppleContainerStore store = AppleContainerStore.this;

            @Override
            public ShellControl control(ShellControl subControl) throws Exception {
                // The host session is opened before the container shell because the status query
                // and the service start both run on the host.
                var parentCon = store.getInstall().getStore().getHost().getStore()
                        .getOrStartSession();
                store.refreshContainerState(parentCon);
                var parentView = new AppleContainerCommandView(parentCon);
                // Starts the container service on the host before the shell command into the
                // container is issued.
                parentView.startSystem();
                // With no identity, the username is null and openShell receives no user.
                var username = store.identity != null
                        ? store.identity.unwrap().getUsername().retrieveUsername()
                        : null;
                var sc = new AppleContainerCommandView(subControl)
                        .openShell(
                                store.name,
                                username,
                                store.containerMachine != null && store.containerMachine,
                                () -> {
                                    // The supplier reads the state when it is called and matches
                                    // "alpine" case-insensitively against the recorded OS name.
                                    // For example, "Alpine Linux" gives true, and a null OS name
                                    // gives false.
                                    var s = store.getState();
                                    return s.getOsName() != null && s.getOsName().toLowerCase().contains("alpine");
                                })
                        .withSourceStore(AppleContainerStore.this);
                // A password-based elevation handler is installed only when the identity carries a
                // password. orElse keeps the shell's existing handler as the fallback.
                if (store.identity != null && store.identity.unwrap().getPassword() != null) {
                    sc.setElevationHandler(new BaseElevationHandler(
                                    store,
                                    store.identity.unwrap().getPassword())
                            .orElse(sc.getElevationHandler()));
                }
                sc.withShellStateInit(store);
                // The state is refreshed again after the shell has initialized, so it reflects the
                // container after connecting rather than only before.
                sc.onInit(shellControl -> {
                    store.refreshContainerState(parentCon);
                });
                sc.onStartupFail(throwable -> {
                    // A LicenseRequiredException leaves the stored state as it was. Any other
                    // startup failure marks the container as not running with the status text
                    // "Connection failed".
                    if (throwable instanceof LicenseRequiredException) {
                        return;
                    }
                    var newState = store.getState().toBuilder().running(false).containerState("Connection failed").build();
                    store.setState(newState);
                });
                return sc;
            }

            @Override
            public ShellStore getParentStore() {
                return store.getInstall().getStore()
                        .getHost()
                        .getStore();
            }
        };
    }

    /**
     * Queries the container's status by name on the host and stores that text as containerState.
     * running is true only for the exact string "running", so a status of "stopped" or null gives
     * running false.
     */
    private void refreshContainerState(ShellControl parent) throws Exception {
        var shellState = getState();
        var view = new AppleContainerCommandView(parent);
        var status = view.getStatus(name);
        var running = "running".equals(status);
        setState(shellState.toBuilder().containerState(status).running(running).build());
    }

    @Override
    public void start() throws Exception {
        var parent = getInstall().getStore().getHost().getStore()
                .getOrStartSession();
        var view = new AppleContainerCommandView(parent);
        view.runContainer(name, containerMachine != null && containerMachine);
        refreshContainerState(parent);
    }

    @Override
    public void stop() throws Exception {
        // Closes any open session into the container before the stop command is sent.
        stopSessionIfNeeded();
        var parent = getInstall().getStore().getHost().getStore()
                .getOrStartSession();
        var view = new AppleContainerCommandView(parent);
        view.stopContainer(name, containerMachine != null && containerMachine);
        refreshContainerState(parent);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataStore withUpdatedPrincipals() {
        return toBuilder()
                .identity(identity != null ? identity.withUpdatedPrincipals() : null)
                .build();
    }
}
