/*
 * Replaces an interactive fish session with sh for command parsing. The switch dialect is sh, and
 * the inline command launches sh as a login shell unless the source system is known to be BSD.
 * Dumb init exports a dumb terminal and C.UTF-8 locale variables. Exit defers to the interface's
 * default behavior.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.SystemState;
import io.miraria.core.OsType;

import java.io.IOException;

final class FishDumbMode implements ShellDumbMode {

    @Override
    public ShellDialect getSwitchDialect() {
        return ShellDialects.SH;
    }

    @Override
    public CommandBuilder prepareInlineDumbCommand(ShellControl proc, ShellOpenFunction openFunction) throws Exception {
        var sourceStore = proc.getSourceStore();
        // Only a stateful source store whose state is a SystemState supplies an OS type. Any other
        // store, or no store at all, falls back to plain sh.
        if (sourceStore.isPresent()
                && sourceStore.get() instanceof StatefulDataStore<?> s
                && s.getState() instanceof SystemState su) {

            // A null OS type counts as non-BSD, so the login form sh -l is chosen; on BSD plain sh
            // is used.
            var bsd = su.getOsType() != null && su.getOsType() == OsType.BSD;
            var newInit = bsd ? "sh" : "sh -l";
            return openFunction.prepareWithInitCommand(newInit);
        }

        return openFunction.prepareWithInitCommand("sh");
    }

    @Override
    public void prepareDumbInit(ShellControl sc) throws IOException {
        sc.writeLine("export TERM=dumb");
        // C.UTF-8 keeps the C locale's untranslated messages while still allowing UTF-8 text.
        sc.writeLine("export LC_ALL=C.UTF-8");
        sc.writeLine("export LANG=C.UTF-8");
        sc.writeLine("export LANGUAGE=C.UTF-8");
    }

    @Override
    public void prepareDumbExit(ShellControl sc) throws IOException {
        ShellDumbMode.super.prepareDumbExit(sc);
    }
}
