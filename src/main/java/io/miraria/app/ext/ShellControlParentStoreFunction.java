package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;

/**
 * Builds a shell control on top of a parent store's; with no argument it uses a fresh standalone
 * control of that parent.
 */
public interface ShellControlParentStoreFunction extends ShellControlFunction {

    @Override
    default ShellControl control() throws Exception {
        return control(getParentStore().standaloneControl());
    }

    ShellControl control(ShellControl parent) throws Exception;

    ShellStore getParentStore();
}
