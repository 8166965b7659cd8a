/*
 * Command control whose close first writes an empty line to the parent shell and then runs the
 * normal close.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.ProcessCommandControl;

import java.io.IOException;

final class TerminatingCommandControl extends ProcessCommandControl {

    TerminatingCommandControl(ShellControl shellControl, CommandBuilder command, CommandBuilder commandToStore) {
        super(shellControl, command, null);
    }

    @Override
    public void close() {
        try {
            // An IO failure on this write is ignored, and the finally block still runs the parent
            // close.
            parent.writeLine("");
        } catch (IOException ignored) {
        } finally {
            super.close();
        }
    }
}
