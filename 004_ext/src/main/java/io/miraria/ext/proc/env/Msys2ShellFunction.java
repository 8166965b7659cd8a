/*
 * Wraps a parent shell in a sub-shell that launches bash from the store's install location, and
 * reports the store's host as the parent store. The sub-shell is wired to the store for its launch
 * commands, path translation and state, and records the detected shell version once it is
 * initialised.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;

final class Msys2ShellFunction implements ShellControlParentStoreFunction {

    final Msys2Store store;

    Msys2ShellFunction(Msys2Store store) {
        this.store = store;
    }

    @Override
    public final ShellControl control(ShellControl parent) {
        // One open function serves both the dumb and the terminal open, so both modes run the same
        // launch command.
        var function = store.createOpenFunction();
        var sc = parent.subShell();
        sc.setDumbOpen(function);
        sc.setTerminalOpen(function);
        // Closing stdin on exit is wrapped because the callback cannot throw checked exceptions; a
        // failure surfaces unchecked.
        sc.onExit((p) -> {
            try {
                p.closeStdin();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The system access holds this function so that its path translation can reach back to the
        // store's session.
        sc.setParentSystemAccess(new Msys2SystemAccess(this));
        sc.withSourceStore(store);
        sc.withShellStateInit(this.store);
        sc.withShellStateFail(this.store);
        sc.onInit((c) -> {
            var name = c.getShellDialect().queryVersion(c);
            // toBuilder copies the other state fields, so only shellName is replaced.
            store.setState(
                    store.getState().toBuilder().shellName(name).build());
        });
        return sc;
    }

    @Override
    public ShellStore getParentStore() {
        return store.host.getStore();
    }
}
