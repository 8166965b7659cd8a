/*
 * Defines how a VM store connects. The hypervisor host's shell is used first to refresh the guest
 * state, and then a guest shell is created, configured and returned. shellFunction and validate
 * follow the same order: prepare and start a host shell, call updateGuestState, and close the
 * prepared shell only if it differs from the shared host session. Startup failures mark the state
 * as not connectable. A successful guest init records OS type, shell dialect, OS name and
 * connectable true.
 */
package io.miraria.ext.proc.vm;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.core.FailableFunction;
import io.miraria.ext.base.host.HostAddressIdentityStore;
import io.miraria.ext.base.host.HostAddressTunnelStore;

import java.util.function.Consumer;

public interface VmStore<T extends VmState> extends DataStore, ShellStore, StatefulDataStore<T>, HostAddressIdentityStore, HostAddressTunnelStore {

    /**
     * The shell store the VM runs on, used as the parent session for every host-side query.
     */
    DataStoreEntryRef<ShellStore> getHypervisorHost();

    FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl pc);

    @Override
    Class<T> getStateClass();

    default Consumer<Throwable> onFail() {
        // License errors leave the state untouched. Any other failure sets connectable to false.
        return ex -> {
            if (ex instanceof LicenseRequiredException) {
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
        // By default the prepared shell is the host session itself, so callers' identity check
        // skips closing it.
        return shellControl;
    }

    ShellControl createGuestShell();

    default void prepareGuestShell(ShellControl shellControl) {}

    @Override
    default ShellControlFunction shellFunction() {
        return new ShellControlFunction() {

            // Keeps the enclosing store so the anonymous function can reach its methods.
            private VmStore store = VmStore.this;

            @Override
            public ShellControl control() throws Exception {
                var body = (ShellStore) store.getHypervisorHost().getStore();
                var parent = body.getOrStartSession();
                // Startup failure on the host shell goes through onFail, marking the VM not
                // connectable.
                var sc = store.prepareHostShell(parent).onStartupFail(store.onFail()).start();
                try {
                    store.updateGuestState(sc);
                } finally {
                    // The host's session stays open for the others that use it
                    if (sc != parent) {
                        sc.close();
                    }
                }

                // Checked only after updateGuestState has run against the host, so the state read
                // here comes from that refresh.
                store.throwIfNotRunning();

                var base = store.createGuestShell();
                base.withSourceStore(store);
                // Only a successful guest init updates the OS details and sets connectable back to
                // true.
                base.onInit(shellControl -> {
                    var updated = ((VmState) store.getState()).toBuilder()
                            .osType(shellControl.getOsType())
                            .shellDialect(shellControl.getOriginalShellDialect())
                            .connectable(true)
                            .osName(shellControl.getOsName())
                            .build();
                    store.setState(updated.asNeeded());
                });
                base.onStartupFail(store.onFail());
                store.prepareGuestShell(base);
                return base;
            }
        };
    }

    @Override
    default void validate() throws Exception {
        var session = ((ShellStore) getHypervisorHost().getStore()).getOrStartSession();
        var parent = prepareHostShell(session)
                .onStartupFail(onFail())
                .start();
        try {
            // Connectable is set true once the host shell has started, before the guest state
            // refresh.
            setState(getState().toBuilder().connectable(true).build());
            updateGuestState(parent);

            // Only a running VM gets a guest connection check. A stopped VM passes on the host
            // check alone.
            if (Boolean.TRUE.equals(getState().getRunning())) {
                // Starting and closing the guest shell verifies that it can be reached
                try (var tmpGuest = createCompleteGuestShell().start()) {

                }
            }
        } finally {
            // The host's session stays open for the others that use it
            if (parent != session) {
                parent.close();
            }
        }
    }

    default ShellControl createCompleteGuestShell() {
        // Applies the same guest setup as shellFunction, without the host state refresh or running
        // check.
        var base = createGuestShell();
        base.withSourceStore(this);
        base.onInit(shellControl -> {
            var updated = getState().toBuilder()
                    .osType(shellControl.getOsType())
                    .shellDialect(shellControl.getOriginalShellDialect())
                    .connectable(true)
                    .osName(shellControl.getOsName())
                    .build();
            setState(updated.asNeeded());
        });
        base.onStartupFail(onFail());
        prepareGuestShell(base);
        return base;
    }

    void updateGuestState(ShellControl sc) throws JsonProcessingException;

    default void throwIfNotRunning() {
        // A null running flag counts as not running.
        if (!Boolean.TRUE.equals(getState().getRunning())) {
            throw ErrorEventFactory.expected(new IllegalStateException("VM is not running"));
        }
    }
}
