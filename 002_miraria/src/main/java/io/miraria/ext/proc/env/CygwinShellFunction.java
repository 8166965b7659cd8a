/*
 * Builds the shell control that runs Cygwin's bash on top of the host's shell. control opens a
 * sub-shell of the parent and uses the store's open function for both dumb and terminal opens. It
 * then attaches Cygwin path conversion and the store's state hooks. After init it records the
 * version reported by the shell as shellName in the store's state.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellControlParentStoreFunction;
import io.miraria.app.store.ShellStore;

final class CygwinShellFunction implements ShellControlParentStoreFunction {

    final CygwinStore store;

    CygwinShellFunction(CygwinStore store) {
        this.store = store;
    }

    @Override
    public ShellControl control(ShellControl parent) {
        var openFunction = store.createOpenFunction();
        var sc = parent.subShell();
        sc.setDumbOpen(openFunction);
        sc.setTerminalOpen(openFunction);
        sc.setParentSystemAccess(new CygwinParentSystemAccess(this));
        sc.withSourceStore(store);
        sc.withShellStateInit(store);
        sc.withShellStateFail(store);
        // Runs on the initialized sub-shell so its dialect can be queried. toBuilder copies the
        // current state, so only shellName changes.
        sc.onInit(initSc -> {
            var version = initSc.getShellDialect().queryVersion(initSc);
            store.setState(
                    store.getState().toBuilder().shellName(version).build());
        });
        return sc;
    }

    @Override
    public ShellStore getParentStore() {
        return store.getHost().getStore();
    }
}
