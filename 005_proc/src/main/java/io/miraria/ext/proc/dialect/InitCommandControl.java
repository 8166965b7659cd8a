/*
 * Starts a command through the parent shell, then writes a fixed init command line to that parent.
 * Starting a control that is already running returns it without writing the line again.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.ProcessCommandControl;

import java.io.IOException;

final class InitCommandControl extends ProcessCommandControl {

    private String initCommand;

    InitCommandControl(ShellControl parent, CommandBuilder builder, String initCommand) {
        super(parent, builder);
        this.initCommand = initCommand;
    }

    @Override
    public ProcessCommandControl start() throws IOException {
        if (running) {
            return this;
        }

        var c = super.start();
        // The line is written only after super.start returns; if start throws, nothing is sent.
        c.getParent().writeLine(initCommand);
        return c;
    }
}
