/*
 * Moves a csh session into sh. It marks the terminal as dumb with setenv, then starts sh so that
 * leaving sh also exits csh. Exiting writes exit, waits, and closes stdin.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.util.ThreadHelper;

import java.io.IOException;

final class CshDumbMode implements ShellDumbMode {

    @Override
    public void prepareInlineShellSwitch(ShellControl sc) throws IOException {
        // Each line is separated by a half-second pause, so a line is not sent before the previous
        // one has been handled.
        ThreadHelper.sleep(500);
        sc.writeLine("setenv TERM dumb");
        ThreadHelper.sleep(500);
        // Continue the session in sh
        sc.writeLine("sh; exit");
        ThreadHelper.sleep(500);
    }

    @Override
    public void prepareDumbExit(ShellControl sc) throws IOException {
        sc.writeLine("exit");
        ThreadHelper.sleep(500);
        sc.closeStdin();
    }
}
