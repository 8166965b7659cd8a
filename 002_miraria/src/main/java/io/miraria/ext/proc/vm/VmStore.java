/*
 * Models a virtual machine that is reached through the shell of a hypervisor host. Connecting
 * opens or reuses the host session, lets the implementation refresh the guest state through it,
 * checks that the guest is running, and only then builds a guest shell. All status travels through
 * getState/setState. A startup failure marks the state as not connectable, unless the cause is a
 * LicenseRequiredException. A successful guest init records the OS type, shell dialect, OS name
 * and connectable=true. prepareHostShell and prepareGuestShell are hooks that implementations can
 * override.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.core.FailableFunction;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.base.host.HostAddressIdentityStore;
import io.miraria.ext.base.host.HostAddressTunnelStore;

import java.util.function.Consumer;

public interface VmStore<T extends VmStoreState>
        extends DataStore, ShellStore, StatefulDataStore<T>, HostAddressIdentityStore, HostAddressTunnelStore {

    DataStoreEntryRef<ShellStore> getHypervisorHost();

    FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl sc);

    Class<T> getStateClass();

    /**
     * The returned consumer is attached as the startup-failure handler of both host and guest
     * shells. A license exception leaves the state untouched, and any other throwable rebuilds the
     * current state with only connectable switched to false.
     */
    default Consumer<Throwable> onFail() {
        return throwable -> {
            if (throwable instanceof LicenseRequiredException) {
                return;
            }

            setState(getState()
                    .toBuilder()
                    .connectable(false)
                    .build()
                    .asNeeded());
        };
    }

    default ShellControl prepareHostShell(ShellControl shellControl) {
        return shellControl;
    }

    ShellControl createGuestShell() throws ProcessOutputException;

    default void prepareGuestShell(ShellControl shellControl) {}

    /**
     * control() repeats the full host-then-guest sequence on every call, so the guest state is
     * refreshed before each new guest shell is made.
     */
    default ShellControlFunction shellFunction() {
        return new ShellControlFunction() {

            // Holds the enclosing store so that calls from inside the anonymous class reach the
            // VmStore and not the function object.
            private VmStore<?> store = VmStore.this;

            @Override
            public final ShellControl control() throws Exception {
                var parent = store.getHypervisorHost().getStore().getOrStartSession();
                // prepareHostShell may hand back the parent session itself or a different control,
                // which is why the finally block compares the two by reference.
                var hostControl = store.prepareHostShell(parent).onStartupFail(store.onFail()).start();
                try {
                    store.updateGuestState(hostControl);
                } finally {
                    // The host's session stays open for the others that use it
                    if (hostControl != parent) {
                        hostControl.close();
                    }
                }

                // Runs after updateGuestState so that it sees fresh state; a running flag that is
                // null also counts as not running.
                store.throwIfNotRunning();

                var sc = store.createGuestShell();
                sc.withSourceStore(store);
                sc.onInit(init -> {
                    var newState = store.getState().toBuilder()
                            .osType(init.getOsType())
                            .shellDialect(init.getOriginalShellDialect())
                            .connectable(true)
                            .osName(init.getOsName())
                            .build();
                    store.setState(newState.asNeeded());
                });
                sc.onStartupFail(store.onFail());
                store.prepareGuestShell(sc);
                // The guest shell is returned unstarted, and the caller starts it; the init and
                // failure callbacks fire at that later start.
                return sc;
            }
        };
    }

    @SuppressWarnings("unchecked")
    default void validate() throws Exception {
        var parent = getHypervisorHost().getStore().getOrStartSession();
        var hostControl = prepareHostShell(parent)
                .onStartupFail(onFail())
                .start();
        try {
            // Setting connectable to true first clears an earlier failure flag, and a failing
            // guest start below sets it back to false through onFail.
            setState((T) getState().toBuilder().connectable(true).build());
            updateGuestState(hostControl);

            // The guest connection is only tested when updateGuestState reported running as
            // exactly TRUE; a stopped VM still validates through the host alone.
            if (Boolean.TRUE.equals(getState().getRunning())) {
                // Starting the guest shell once checks that it can be connected to
                try (var sc = createCompleteGuestShell().start()) {}
            }
        } finally {
            // The host's session stays open for the others that use it
            if (hostControl != parent) {
                hostControl.close();
            }
        }
    }

    /**
     * Gives the same setup as shellFunction's control() but skips the host and running checks, so
     * it assumes the state is already current.
     */
    default ShellControl createCompleteGuestShell() throws ProcessOutputException {
        var sc = createGuestShell();
        sc.withSourceStore(this);
        sc.onInit(init -> {
            setState(getState().toBuilder()
                    .osType(init.getOsType())
                    .shellDialect(init.getOriginalShellDialect())
                    .connectable(true)
                    .osName(init.getOsName())
                    .build()
                    .asNeeded());
        });
        sc.onStartupFail(onFail());
        prepareGuestShell(sc);

        return sc;
    }

    void updateGuestState(ShellControl shellControl) throws ProcessOutputException;

    /**
     * Raised as an expected error event instead of a bare exception, and a null running value
     * throws as well.
     */
    default void throwIfNotRunning() {
        if (!Boolean.TRUE.equals(getState().getRunning())) {
            throw ErrorEventFactory.expected(new IllegalStateException("VM is not running"));
        }
    }
}
