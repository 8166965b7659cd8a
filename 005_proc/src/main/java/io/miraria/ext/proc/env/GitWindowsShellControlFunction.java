/*
 * Builds the sub-shell that enters a Git for Windows environment from its host shell.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;

final class GitWindowsShellControlFunction implements ShellControlParentStoreFunction {

    final GitForWindowsStore store;

    GitWindowsShellControlFunction(GitForWindowsStore store) {
        this.store = store;
    }

    @Override
    public ShellControl control(ShellControl parent) {
        // The same open function serves both dumb and terminal launches, and the parent system
        // access is handed this function so it can reach the store's session.
        var dialect = store.createOpenFunction();
        var cc = parent.subShell();
        cc.setDumbOpen(dialect);
        cc.setTerminalOpen(dialect);
        cc.setParentSystemAccess(new GitWindowsParentSystemAccess(this));
        cc.withSourceStore(store);
        cc.withShellStateInit(store);
        cc.withShellStateFail(store);
        // Once the shell has started, the dialect version it reports is written into the store
        // state as the shell name.
        cc.onInit(sc -> {
            var version = sc.getShellDialect().queryVersion(sc);
            store.setState(store.getState().toBuilder()
                    .shellName(version)
                    .build());
        });
        return cc;
    }

    @Override
    public ShellStore getParentStore() {
        // Reads the package-visible host field directly to return the host entry's store.
        return store.host.getStore();
    }
}
