/*
 * Defines VM stores whose guest is reached after first querying the hypervisor host. Connecting
 * runs in two stages: a host-side shell derived from the hypervisor's session refreshes the guest
 * state through updateGuestState, then createGuestShell builds the guest connection. On guest init
 * the OS type, dialect and name are recorded and the VM is marked connectable, while startup
 * failures other than license errors mark it not connectable. validate follows the same host stage
 * and, when the VM is running, also fully starts a guest shell.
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

import java.util.function.Consumer;

public interface VmStore<T extends VmState> extends DataStore, ShellStore, StatefulDataStore<T> {

    /**
     * Dereferenced without a null check in shellFunction and validate, so it must be set before
     * either runs.
     */
    DataStoreEntryRef<ShellStore> getHypervisorHost();

    FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl sc);

    @Override
    Class<T> getStateClass();

    /**
     * A missing license leaves the state untouched; any other startup failure stores connectable =
     * false.
     */
    default Consumer<Throwable> onFail() {
        return throwable -> {
            if (throwable instanceof LicenseRequiredException) {
                return;
            }

            setState(getState().toBuilder()
                    .connectable(false)
                    .build().asNeeded());
        };
    }

    /**
     * By default the host session itself is returned, so the later identity check skips closing
     * it.
     */
    default ShellControl prepareHostShell(ShellControl shellControl) {
        return shellControl;
    };

    ShellControl createGuestShell();

    /**
     * Hook run on every guest shell before it is returned or started; does nothing by default.
     */
    default void prepareGuestShell(ShellControl shellControl) {
    };

    @Override
    default ShellControlFunction shellFunction() {
        return new ShellControlFunction() {
            @Override
            public ShellControl control() throws Exception {
                // Start a single connection that we first use to check whether the VM is running
                var hostControl = ((ShellStore) getHypervisorHost().getStore()).getOrStartSession();
                // Starts the host-side shell; a failure there also runs onFail.
                var control = prepareHostShell(hostControl)
                        .onStartupFail(onFail())
                        .start();
                try {
                    updateGuestState(control);
                } finally {
                    // The host's session stays open for the others that use it
                    if (control != hostControl) {
                        // Only a distinct control created by prepareHostShell is closed, even when
                        // updating the state throws.
                        control.close();
                    }
                }

                // Checked after the state refresh, so the running flag reflects the VM's current
                // status.
                throwIfNotRunning();
                var guest = createGuestShell();
                guest.withSourceStore(VmStore.this);
                // Runs once the guest shell initializes, replacing the VM's OS details with what
                // the guest reports.
                guest.onInit(shellControl -> {
                    var passed = getState().toBuilder()
                            .osType(shellControl.getOsType())
                            .shellDialect(shellControl.getOriginalShellDialect())
                            .connectable(true)
                            .osName(shellControl.getOsName())
                            .build();
                    setState(passed.asNeeded());
                });
                guest.onStartupFail(onFail());
                prepareGuestShell(guest);
                return guest;
            }
        };
    }

    @Override
    default void validate() throws Exception {
        var hostControl = ((ShellStore) getHypervisorHost().getStore()).getOrStartSession();
        var control = prepareHostShell(hostControl)
                .onStartupFail(onFail())
                .start();
        try {
            // Marked connectable before the refresh; a failing guest start later resets this
            // through onFail.
            setState(getState().toBuilder()
                    .connectable(true)
                    .build().asNeeded());

            updateGuestState(control);

            // Boolean.TRUE.equals treats a null running flag as not running.
            if (Boolean.TRUE.equals(getState().getRunning())) {
                // Try starting the init sequence for the complete shell
                try (var completeSession = createCompleteGuestShell().start()) {}
            }
        } finally {
            // The host's session stays open for the others that use it
            if (control != hostControl) {
                control.close();
            }
        }
    }

    /**
     * Same guest setup as in shellFunction, without the host stage or the running check.
     */
    default ShellControl createCompleteGuestShell() {
        var hostControl = createGuestShell();
        hostControl.withSourceStore(VmStore.this);
        hostControl.onInit(cc -> {
            setState(getState()
                    .toBuilder()
                    .osType(cc.getOsType())
                    .shellDialect(cc.getOriginalShellDialect())
                    .connectable(true)
                    .osName(cc.getOsName())
                    .build()
                    .asNeeded());
        });
        hostControl.onStartupFail(onFail());
        prepareGuestShell(hostControl);
        return hostControl;
    }

    void updateGuestState(ShellControl control) throws JsonProcessingException;

    default void throwIfNotRunning() {
        // Raised as an expected error so the guest connection is not attempted.
        if (!getState().getRunning()) {
            throw ErrorEventFactory.expected(new IllegalStateException("VM is not running"));
        }
    }
}
