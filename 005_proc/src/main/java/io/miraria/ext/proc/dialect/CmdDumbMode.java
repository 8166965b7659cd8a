/*
 * Prepares a cmd session for parsing. It switches the console to the UTF-8 code page and sets a
 * dumb terminal and the C locale through environment variables.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDumbMode;

import java.io.IOException;

final class CmdDumbMode implements ShellDumbMode {

    @Override
    public void prepareDumbInit(ShellControl sc) throws IOException {
        // Redirecting to NUL hides chcp's confirmation line, so it does not mix into later output.
        sc.writeLine("\"%SystemRoot%\\System32\\chcp.com\" 65001 >NUL");
        sc.writeLine("set TERM=dumb");
        sc.writeLine("set LC_ALL=C");
        sc.writeLine("set LANG=C");
        sc.writeLine("set LANGUAGE=C");
    }
}
