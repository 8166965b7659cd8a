/*
 * Configures a serial line with stty and then runs a launch command that subclasses supply, all as
 * one possibly elevated shell command. toCommand turns the store's flow control, parity, data bits
 * and stop bits into stty flags. It throws SerialException for DSR/DTR flow control and for space
 * parity, since neither has a mapping here. The stty call and toLaunchCommand are joined with
 * "&&", so the launcher runs only if stty succeeds.
 */
package io.miraria.ext.proc.serial.impl;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;
import io.miraria.ext.proc.serial.SerialException;
import io.miraria.ext.proc.serial.SerialStore;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

@EqualsAndHashCode(callSuper = true)
public abstract class SttySerialCommand extends SerialCommand {

    @Override
    @SneakyThrows
    public void checkAvailable(SerialStore store, ShellControl pc) {
        CommandSupport.isInPathOrThrow(pc, "stty", "STTY", null);
    }

    @Override
    public CommandControl toCommand(SerialStore store, ShellControl pc) {
        var flowControl = switch (store.getFlowControlWindow()) {
            case NONE -> "-ixon -ixoff -crtscts";
            case XON_XOFF -> "ixon ixoff";
            case RTS_CTS -> "crtscts";
            case DSR_DTR -> throw new SerialException("stty", "DSR/DTR");
        };
        var parity = switch (store.getParity()) {
            case NONE -> "-parenb";
            case ODD -> "parenb parodd -parmrk";
            case EVEN -> "parenb -parodd -parmrk";
            case MARK -> "parenb parodd cmspar -parmrk";
            case SPACE -> throw new SerialException("stty", "space parity");
        };
        var dataBits = "cs" + store.getDataBits();
        // Only a value of exactly 1 clears cstopb; any other value, such as 2, sets two stop bits.
        var stopBits = store.getStopBits() == 1 ? "-cstopb" : "cstopb";
        // macOS and BSD stty take the device with -f, while other systems use -F.
        var formatArg = pc.getOsType() != OsType.MACOS && pc.getOsType() != OsType.BSD ? "-F" : "-f";
        var builder = CommandBuilder.of()
                .add("stty", formatArg)
                .add(shellControl -> "\"" + store.getFormattedSerialPort(shellControl) + "\"")
                .add(dataBits)
                .add(stopBits)
                .add(flowControl)
                .add(parity)
                .add("&&")
                .add(toLaunchCommand(store));
        return pc.command(builder).elevated(elevationFunction(store, "stty"));
    }

    /**
     * Must return the program that uses the configured port, because it is appended after "&&" in
     * the same command line.
     */
    protected abstract CommandBuilder toLaunchCommand(SerialStore store);
}
