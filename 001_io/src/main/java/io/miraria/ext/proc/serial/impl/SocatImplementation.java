/*
 * Uses socat to connect the port to the terminal's standard input and output after the inherited
 * stty setup, and also passes the baud rate to socat for both directions.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.serial.SerialStore;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

@JsonTypeName("socat")
@EqualsAndHashCode(callSuper = true)
public final class SocatImplementation extends SttyImplementation {

    @Override
    public String getName() {
        return "socat";
    }

    @Override
    @SneakyThrows
    public void checkAvailable(SerialStore s, ShellControl parent) {
        // The stty check runs before the socat check.
        super.checkAvailable(s, parent);
        CommandSupport.isInPathOrThrow(parent, "socat", "socat", null);
    }

    @Override
    protected CommandBuilder toLaunchCommand(SerialStore s) {
        return CommandBuilder.of()
                .add("socat")
                .add(parent -> {
                    // Example: /dev/ttyUSB0 at 9600 gives "/dev/ttyUSB0,ispeed=9600,ospeed=9600".
                    return s.getFormattedSerialPort(parent) + ",ispeed="+s.getBaudRate() +",ospeed="+s.getBaudRate();
                })
                .add("-");
    }
}
