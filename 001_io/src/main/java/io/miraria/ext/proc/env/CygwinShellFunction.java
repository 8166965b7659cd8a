/*
 * Builds a Cygwin sub-shell on top of a parent shell. Both dumb and terminal opens use the store's
 * open function, the store is attached as source and as state holder, and path translation goes
 * through CygwinParentSystemAccess. After init, the dialect's version query becomes the stored
 * shell name. The parent store is the store of the host entry.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class CygwinShellFunction implements ShellControlParentStoreFunction {

    /**
     * Read by CygwinParentSystemAccess to reach the session that runs cygpath.
     */
    final CygwinStore store;

    @Override
    public ShellControl control(ShellControl parent) {
        ShellOpenFunction openFunction = store.createOpenFunction();
        var cc = parent.subShell();
        cc.setDumbOpen(openFunction);
        cc.setTerminalOpen(openFunction);
        cc.setParentSystemAccess(new CygwinParentSystemAccess(this));
        cc.withSourceStore(store);
        cc.withShellStateInit(store);
        cc.withShellStateFail(store);
        cc.onInit(s -> {
            var shellId = s.getShellDialect().queryVersion(s);
            // Copies the current state through its builder and replaces only shellName, so the
            // other state fields keep their values.
            store.setState(store.getState().toBuilder()
                    .shellName(shellId)
                    .build());
        });
        return cc;
    }

    @Override
    public ShellStore getParentStore() {
        return store.getHost().getStore();
    }
}
