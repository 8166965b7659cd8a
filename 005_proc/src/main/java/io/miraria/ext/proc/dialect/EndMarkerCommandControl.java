/*
 * Runs one command through the parent shell. On close it writes an empty line to the parent,
 * ignores any write failure, and then always runs the base close.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.ProcessCommandControl;

import java.io.IOException;

final class EndMarkerCommandControl extends ProcessCommandControl {

    EndMarkerCommandControl(ShellControl parent, CommandBuilder builder, CommandBuilder input) {
        // The input builder is not forwarded; the base constructor receives null in its place.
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
}
