/*
 * Sends the same sequence as the numbered menu mode: 8, a dumb TERM export, and sh with a trailing
 * exit. Each step is separated by a 500 ms pause, and 0 is answered after leaving sh.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.util.ThreadHelper;

import java.io.IOException;

final class DigitMenuFallbackDumbMode implements ShellDumbMode {

    @Override
    public void prepareInlineShellSwitch(ShellControl sc) throws IOException {
        sc.writeLine("8");
        ThreadHelper.sleep(500);
        sc.writeLine("export TERM=dumb");
        ThreadHelper.sleep(500);
        // Continue the session in sh
        sc.writeLine("sh; exit");
        ThreadHelper.sleep(500);
    }

    @Override
    public void prepareDumbExit(ShellControl sc) throws IOException {
        // Leaving sh triggers the queued exit of the outer shell. The pause that follows comes
        // before 0 is written.
        sc.writeLine("exit");
        ThreadHelper.sleep(500);
        sc.writeLine("0");
    }
}
