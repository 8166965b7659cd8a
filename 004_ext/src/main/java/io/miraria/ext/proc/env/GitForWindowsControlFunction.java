/*
 * Turns a parent shell into a Git for Windows sub-shell. The store's open function starts it in
 * both dumb and terminal mode, and path translation goes through GitForWindowsSystemAccess. Once a
 * session initialises, its shell version is written into the store's state.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;

final class GitForWindowsControlFunction implements ShellControlParentStoreFunction {

    final GitForWindowsStore store;

    GitForWindowsControlFunction(GitForWindowsStore store) {
        this.store = store;
    }

    @Override
    public ShellControl control(ShellControl parent) {
        var s = store.createOpenFunction();
        var sc = parent.subShell();
        sc.setDumbOpen(s);
        sc.setTerminalOpen(s);
        sc.setParentSystemAccess(new GitForWindowsSystemAccess(this));
        sc.withSourceStore(store);
        sc.withShellStateInit(store);
        sc.withShellStateFail(store);
        sc.onInit(session -> {
            var shellName = session.getShellDialect().queryVersion(session);
            // The state is rebuilt from a copy, so only the shell name changes.
            store.setState(store.getState().toBuilder().shellName(shellName).build());
        });
        return sc;
    }

    @Override
    public ShellStore getParentStore() {
        // Reads the package-visible host field directly rather than through the getter.
        return store.host.getStore();
    }
}
