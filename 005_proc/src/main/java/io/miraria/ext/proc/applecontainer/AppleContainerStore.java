/*
 * Represents one named container reached through an Apple container install and turns it into a
 * shell connection opened with the container CLI on the install host's session. Before each shell
 * is opened, and after each start or stop, the store asks the CLI for the container's state string
 * and writes it into the persisted ContainerStoreState. That shared state also answers, later on,
 * whether the container runs Alpine, and a failed startup marks it as not running.
 */
package io.miraria.ext.proc.applecontainer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.BaseElevationHandler;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("appleContainer")
@Value
@AllArgsConstructor
public class AppleContainerStore
        implements FixedChildStore, NameableStore, ShellStore, StatefulDataStore<ContainerStoreState>,
        StartableStore, StoppableStore {

    /**
     * Must point to an AppleContainerInstallStore, as checkComplete enforces; the host store of
     * that install supplies the session every CLI call runs on.
     */
    DataStoreEntryRef<AppleContainerInstallStore> install;
    String name;
    /**
     * Optional; when null, no username is passed to the CLI and no password-based elevation is set
     * up.
     */
    IdentityValue identity;

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(install);
        Validators.isType(install, AppleContainerInstallStore.class);
        // The install is checked before the name, so an incomplete install is reported first.
        install.checkComplete();
        Validators.nonNull(name);
        if (identity != null) {
            identity.checkComplete();
        }
    }

    @Override
    public OptionalInt getFixedId() {
        // Depends only on the name, so two stores with the same name but different installs or
        // identities get the same id.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // Assumes the other store is also an AppleContainerStore; the cast throws otherwise.
        // Install and name always come from this store, and the other's identity is taken only
        // when this one has none.
        var o = (AppleContainerStore) other;
        return toBuilder()
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            @Override
            public ShellControl control(ShellControl parent) throws Exception {
                // The state refresh runs on the host's own session, not on the parent handed to
                // this function.
                var parentControl = install.getStore().getHost().getStore().getOrStartSession();
                refreshContainerState(parentControl);

                var username =
                        identity != null ? identity.unwrap().getUsername().retrieveUsername() : null;
                // Tells the CLI whether the container runs Alpine
                var cc = new AppleContainerCli(parent).open(name, username, () -> {
                    var state = getState();
                    return state.getOsName() != null
                            && state.getOsName().toLowerCase().contains("alpine");
                });
                cc.withSourceStore(AppleContainerStore.this);
                // Password elevation is tried first, and the CLI's existing handler is kept as the
                // fallback.
                if (identity != null && identity.unwrap().getPassword() != null) {
                    cc.setElevationHandler(new BaseElevationHandler(
                            AppleContainerStore.this, identity.unwrap().getPassword())
                            .orElse(cc.getElevationHandler()));
                }
                cc.withShellStateInit(AppleContainerStore.this);
                // License failures leave the state as it was; any other failure records the
                // container as not running with the text "Connection failed".
                cc.onStartupFail(t -> {
                    if (t instanceof LicenseRequiredException) {
                        return;
                    }

                    var newState = getState().toBuilder()
                            .running(false)
                            .containerState("Connection failed")
                            .build();
                    setState(newState);
                });
                return cc;
            }

            @Override
            public ShellStore getParentStore() {
                return install.getStore().getHost().getStore();
            }
        };
    }

    /**
     * Keeps the raw CLI state string and sets running only on an exact "running" match; "Running"
     * or "stopped" both give false.
     */
    private void refreshContainerState(ShellControl pc) throws Exception {
        var s = getState();
        var cc = new AppleContainerCli(pc);
        var state = cc.getContainerState(name);
        var running = "running".equals(state);
        setState(s.toBuilder().containerState(state).running(running).build());
    }

    @Override
    public void start() throws Exception {
        // Refreshing after the start lets the stored state show the result without waiting for a
        // shell to open.
        var parentControl = install.getStore().getHost().getStore().getOrStartSession();
        new AppleContainerCli(parentControl).startContainer(name);
        refreshContainerState(parentControl);
    }

    @Override
    public void stop() throws Exception {
        var parentControl = install.getStore().getHost().getStore().getOrStartSession();
        new AppleContainerCli(parentControl).stopContainer(name);
        refreshContainerState(parentControl);
    }

    @Override
    public String getName() {
        return name;
    }
}
