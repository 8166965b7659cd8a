/*
 * Models a virtual machine guest whose state is read through its hypervisor host's shell. Each
 * connection first gets the hypervisor session, passes it through prepareHostShell and lets
 * updateGuestState refresh the stored state. Only then is the guest shell built by
 * createGuestShell and given the source store, an init hook that records OS type, dialect and name
 * and marks the state connectable, a startup failure hook and prepareGuestShell. A shell wrapped
 * by prepareHostShell is closed after the update, but the shared hypervisor session itself is left
 * open.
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

public interface VmStore<T extends VmStoreState>
        extends DataStore, ShellStore, StatefulDataStore<T>, HostAddressIdentityStore, HostAddressTunnelStore {

    DataStoreEntryRef<ShellStore> getHypervisorHost();

    FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl pc);

    @Override
    Class<T> getStateClass();

    default Consumer<Throwable> onFail() {
        return t -> {
            // A license error leaves the state untouched; any other startup failure marks the
            // guest not connectable.
            if (t instanceof LicenseRequiredException) {
                return;
            }

            setState(getState()
                    .toBuilder()
                    .connectable(false)
                    .build()
                    .asNeeded());
        };
    }

    /**
     * By default the hypervisor session is used as is; callers close the result only when it is a
     * different object.
     */
    default ShellControl prepareHostShell(ShellControl pc) {
        return pc;
    }

    ShellControl createGuestShell() throws JsonProcessingException;

    /**
     * Runs last, after the standard hooks are attached.
     */
    default void prepareGuestShell(ShellControl pc) {}

    @Override
    default ShellControlFunction shellFunction() {
        // control() repeats the state refresh on every call, then refuses a stopped guest before
        // building the same decorated shell as createCompleteGuestShell.
        return new ShellControlFunction() {
            private VmStore<T> store = VmStore.this;

            @Override
            public final ShellControl control() throws Exception {
                var hc = store.getHypervisorHost().getStore().getOrStartSession();
                var cc = store.prepareHostShell(hc).onStartupFail(store.onFail()).start();
                try {
                    store.updateGuestState(cc);
                } finally {
                    // The host's session stays open for the others that use it
                    if (cc != hc) {
                        cc.close();
                    }
                }
                // A stopped guest fails with an expected error before any SSH attempt.
                store.throwIfNotRunning();
                var pc = store.createGuestShell();
                pc.withSourceStore(store);
                pc.onInit(guestPc -> {
                    var state = store.getState()
                            .toBuilder()
                            .osType(guestPc.getOsType())
                            .shellDialect(guestPc.getOriginalShellDialect())
                            .connectable(true)
                            .osName(guestPc.getOsName())
                            .build();
                    store.setState(state.asNeeded());
                });
                pc.onStartupFail(store.onFail());
                store.prepareGuestShell(pc);
                return pc;
            }
        };
    }

    /**
     * Marks the state connectable before the refresh; if the host shell fails to start, onFail
     * resets it.
     */
    @Override
    default void validate() throws Exception {
        var hc = getHypervisorHost().getStore().getOrStartSession();
        var cc = prepareHostShell(hc)
                .onStartupFail(onFail())
                .start();
        try {
            setState(getState().toBuilder().connectable(true).build().asNeeded());
            updateGuestState(cc);

            // The guest shell is only opened and closed immediately for a running guest, so a
            // stopped VM still validates without a guest connection.
            if (Boolean.TRUE.equals(getState().getRunning())) {
                try (var gc = createCompleteGuestShell().start()) {}
            }
        } finally {
            // The host's session stays open for the others that use it
            if (cc != hc) {
                cc.close();
            }
        }
    }

    /**
     * Returns an unstarted shell; the caller starts it and owns closing it.
     */
    default ShellControl createCompleteGuestShell() throws JsonProcessingException {
        var pc = createGuestShell();
        pc.withSourceStore(this);
        pc.onInit(gc -> {
            var state = getState()
                    .toBuilder()
                    .osType(gc.getOsType())
                    .shellDialect(gc.getOriginalShellDialect())
                    .connectable(true)
                    .osName(gc.getOsName())
                    .build();
            setState(state.asNeeded());
        });
        pc.onStartupFail(onFail());
        prepareGuestShell(pc);
        return pc;
    }

    void updateGuestState(ShellControl cc);

    default void throwIfNotRunning() {
        // A null running flag counts as not running.
        if (!Boolean.TRUE.equals(getState().getRunning())) {
            throw ErrorEventFactory.expected(new IllegalStateException("VM is not running"));
        }
    }
}
