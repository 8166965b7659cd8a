/*
 * Builds a sub-shell of the parent shell that opens through the wsl command and carries the
 * instance store's state hooks and parent system access.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;

import java.util.Objects;

final class WslShellFunction implements ShellControlParentStoreFunction {
    final WslInstanceStore store;

    WslShellFunction(WslInstanceStore store) {
        this.store = Objects.requireNonNull(store);
    }

    @Override
    public ShellControl control(ShellControl parent) {
        // One open function serves both dumb and terminal opening, so both start the same wsl
        // line.
        var openFunction = new WslOpenFunction(this);
        var sub = parent.subShell();
        sub.setDumbOpen(openFunction);
        sub.setTerminalOpen(openFunction);
        if (store.identity != null) {
            var pw = store.identity.unwrap().getPassword();
            if (pw != null) {
                // An identity password adds an elevation handler that falls back to the
                // sub-shell's existing one.
                sub.setElevationHandler(new BaseElevationHandler(store, pw).orElse(sub.getElevationHandler()));
            }
        }
        sub.withSourceStore(store);
        sub.withShellStateInit(store);
        sub.withShellStateFail(store);
        sub.setParentSystemAccess(new WslParentSystemAccess(this));
        return sub;
    }

    @Override
    public ShellStore getParentStore() {
        // Two hops up: the WslHostStore entry, then that host store's own host, where wsl runs.
        return store.getHost().getStore().getHost().getStore();
    }
}
