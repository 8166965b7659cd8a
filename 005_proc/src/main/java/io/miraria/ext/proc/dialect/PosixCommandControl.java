/*
 * Runs one command through the parent shell. Closing writes an empty line to the parent, ignores
 * any write error, and then always runs the base close. Starting a control that is already running
 * returns it unchanged.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.ProcessCommandControl;

import java.io.IOException;

final class PosixCommandControl extends ProcessCommandControl {

    PosixCommandControl(ShellControl parent, CommandBuilder builder, CommandBuilder input) {
        // The input builder argument is not forwarded; null goes to the base constructor instead.
        super(parent, builder, null);
    }

    @Override
    public void close() {
        try {
            parent.writeLine("");
        } catch (IOException ex) {
            // Ignore
        } finally {
            super.close();
        }
    }

    @Override
    public ProcessCommandControl start() throws IOException {
        if (running) {
            return this;
        }

        return super.start();
    }
}
