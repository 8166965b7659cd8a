/*
 * Turns a WSL distribution store into a shell: control wraps a given shell in a sub-shell whose
 * opening commands, elevation, state hooks and parent-system access all come from the store, and
 * getParentStore walks two host links up to the shell that runs wsl.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.BaseElevationHandler;

final class EClosure implements ShellControlParentStoreFunction {

    final WslDistributionStore store;

    EClosure(WslDistributionStore store) {
        this.store = store;
    }

    @Override
    public ShellControl control(ShellControl sc) {
        var open = new WslOpenFunction(this);
        ShellControl pc = sc.subShell();
        pc.setDumbOpen(open);
        pc.setTerminalOpen(open);
        // Elevation uses the identity's password only when both identity and password exist;
        // orElse keeps the sub-shell's existing handler as the fallback.
        if (store.getIdentity() != null && store.getIdentity().unwrap().getPassword() != null) {
            pc.setElevationHandler(new BaseElevationHandler(store, store.getIdentity().unwrap()
                            .getPassword())
                    .orElse(pc.getElevationHandler()));
        }
        pc.withSourceStore(store);
        pc.withShellStateInit(store);
        pc.withShellStateFail(store);
        pc.setParentSystemAccess(new WslParentSystemAccess(this));
        return pc;
    }

    @Override
    public ShellStore getParentStore() {
        return store.getHost().getStore().getHost().getStore();
    }
}
