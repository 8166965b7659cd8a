/*
 * Runs one command through the parent shell. Closing first closes the command's standard input and
 * then always runs the base close, so the command sees end of input before cleanup.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.ProcessCommandControl;

import java.io.IOException;

final class CloseStdinCommandControl extends ProcessCommandControl {

    CloseStdinCommandControl(ShellControl parent, CommandBuilder builder, CommandBuilder extraBuilder) {
        super(parent, builder, null);
    }

    @Override
    public void close() {
        try {
            closeStdin();
        } finally {
            super.close();
        }
    }

    @Override
    public ProcessCommandControl start() throws IOException {
        // Calling start on a control that is already running returns it unchanged, so the command
        // is not launched a second time.
        if (running) {
            return this;
        }

        return super.start();
    }
}
