package io.miraria.ext.base.script;

import io.miraria.app.process.ShellControl;

public final class ScriptStoreSetup {

    private ScriptStoreSetup() {}

    public static ShellControl controlWithDefaultScripts(ShellControl shellControl) {
        return shellControl;
    }
}
