/*
 * Runs minicom on the port after the stty setup inherited from SttyImplementation; all line
 * settings come from stty, and minicom is given only the device.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.serial.SerialStore;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

@JsonTypeName("minicom")
@EqualsAndHashCode(callSuper = true)
public final class MinicomImplementation extends SttyImplementation {

    @Override
    public String getName() {
        return "minicom";
    }

    @Override
    @SneakyThrows
    public void checkAvailable(SerialStore s, ShellControl parent) {
        // The stty check from the base class runs first, so a missing stty is reported before a
        // missing minicom.
        super.checkAvailable(s, parent);
        CommandSupport.isInPathOrThrow(parent, "minicom", "minicom", null);
    }

    @Override
    protected CommandBuilder toLaunchCommand(SerialStore s) {
        // -o stops minicom from sending its init string, and -D names the device; the path is
        // quoted per shell so a path with spaces stays one argument.
        return CommandBuilder.of()
                .add("minicom", "-o", "-D")
                .add(parent -> "\"" + s.getFormattedSerialPort(parent) + "\"");
    }
}
