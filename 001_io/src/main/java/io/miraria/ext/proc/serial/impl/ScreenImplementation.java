/*
 * Runs GNU screen attached to the port after the inherited stty setup; screen is also given the
 * baud rate as its own argument.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.serial.SerialStore;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

@JsonTypeName("screen")
@EqualsAndHashCode(callSuper = true)
public final class ScreenImplementation extends SttyImplementation {

    @Override
    public String getName() {
        return "screen";
    }

    @Override
    @SneakyThrows
    public void checkAvailable(SerialStore s, ShellControl parent) {
        // The base class's stty check runs before the screen check.
        super.checkAvailable(s, parent);
        CommandSupport.isInPathOrThrow(parent, "screen", "screen", null);
    }

    @Override
    protected CommandBuilder toLaunchCommand(SerialStore s) {
        return CommandBuilder.of()
                .environment("SCREENDIR", c -> {
                    return c.view().userHome().join(".screen").toString();
                })
                .add("screen")
                .add(parent -> "\"" + s.getFormattedSerialPort(parent) + "\"")
                .add(s.getBaudRate() + "");
    }
}
