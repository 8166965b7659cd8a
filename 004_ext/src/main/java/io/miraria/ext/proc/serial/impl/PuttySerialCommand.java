/*
 * Builds a PuTTY plink command that opens a serial connection using the port settings held by a
 * SerialStore. checkAvailable confirms that plink is on the shell's path. toCommand maps the flow
 * control and parity enums to plink's single-letter codes and joins them with baud rate, data bits
 * and stop bits into one -sercfg value. It then wraps the command with the store's elevation rule.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.serial.SerialStore;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

@JsonTypeName("putty")
@EqualsAndHashCode(callSuper = true)
public final class PuttySerialCommand extends SerialCommand {

    @Override
    @SneakyThrows
    public void checkAvailable(SerialStore store, ShellControl pc) {
        CommandSupport.isInPathOrThrow(pc, "plink", "PuTTY plink", null);
    }

    @Override
    public CommandControl toCommand(SerialStore store, ShellControl pc) {
        var flowControl = switch (store.getFlowControlWindow()) {
            case NONE -> "N";
            case XON_XOFF -> "X";
            case RTS_CTS -> "R";
            case DSR_DTR -> "D";
        };
        var parity = switch (store.getParity()) {
            case NONE -> "n";
            case ODD -> "o";
            case EVEN -> "e";
            case MARK -> "m";
            case SPACE -> "s";
        };
        // For example, 9600 baud, 8 data bits, no parity, 1 stop bit and XON/XOFF give
        // "9600,8,n,1,X".
        var serConfig = store.getBaudRate() + "," + store.getDataBits() + "," + parity + "," + store.getStopBits() + "," + flowControl;
        var builder = CommandBuilder.of().add("plink", "-serial").add(shellControl -> "\"" + store.getFormattedSerialPort(shellControl) + "\"").add("-sercfg", serConfig);
        return pc.command(builder).elevated(elevationFunction(store, "putty"));
    }
}
