/*
 * Shared base for implementations that configure the port with stty and then start a separate
 * program on it. toCommand turns the store's settings into stty flags. It joins the subclass's
 * toLaunchCommand with && so the program starts only when stty succeeds, and prefixes the port
 * wait script. The whole script may run elevated.
 */
package io.miraria.ext.proc.serial.impl;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellScript;
import io.miraria.app.util.OsType;
import io.miraria.ext.proc.serial.SerialPortSupport;
import io.miraria.ext.proc.serial.SerialStore;
import io.miraria.ext.proc.serial.UnsupportedSerialException;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

@EqualsAndHashCode(callSuper = true)
public abstract class SttyImpl extends SerialImplementation {

    @Override
    @SneakyThrows
    public void checkAvailable(SerialStore store, ShellControl sc) {
        // Only stty is checked here; the program from toLaunchCommand is not.
        CommandSupport.isInPathOrThrow(sc, "stty", "STTY", null);
    }

    @Override
    @SneakyThrows
    public CommandControl toCommand(SerialStore store, ShellControl sc) {
        // DSR/DTR flow control and space parity have no stty mapping here, and they raise an
        // expected error before any command is built.
        var flow =
                switch (store.getFlowControlWindow()) {
                    case NONE -> "-ixon -ixoff -crtscts";
                    case XON_XOFF -> "ixon ixoff";
                    case RTS_CTS -> "crtscts";
                    case DSR_DTR ->
                        throw ErrorEventFactory.expected(new UnsupportedSerialException("stty", "DSR/DTR"));
                };
        var parity =
                switch (store.getParity()) {
                    case NONE -> "-parenb";
                    case ODD -> "parenb parodd -parmrk";
                    case EVEN -> "parenb -parodd -parmrk";
                    case MARK -> "parenb parodd cmspar -parmrk";
                    case SPACE ->
                        throw ErrorEventFactory.expected(new UnsupportedSerialException("stty", "space parity"));
                };
        // Example: 9600 baud, 8 data bits, 1 stop bit, no flow control and no parity yield stty -F
        // "<port>" 9600 cs8 -cstopb -ixon -ixoff -crtscts -parenb.
        var dataBits = "cs" + store.getDataBits();
        // Any stop bit count other than 1 selects two stop bits.
        var stopBits = store.getStopBits() == 1 ? "-cstopb" : "cstopb";
        // stty on macOS and BSD takes the device with -f; other systems use -F.
        var device =
                sc.getOsType() == OsType.MACOS || sc.getOsType() == OsType.BSD
                        ? "-f"
                        : "-F";
        var cmd = CommandBuilder.of()
                .add("stty", device)
                .add(pc -> {
                    return "\"" + store.getFormattedSerialPort(pc) + "\"";
                })
                .add("" + store.getBaudRate())
                .add(dataBits)
                .add(stopBits)
                .add(flow)
                .add(parity);
        cmd.add("&&");
        cmd.add(toLaunchCommand(store));
        return sc.command(ShellScript.lines(
                                SerialPortSupport.waitForPortScript(sc, store.getSerialPort())
                                        .getValue(),
                                cmd.buildFull(sc)))
                .elevated(
                        elevationFunction(store, "stty"));
    }

    /**
     * Supplied by each subclass and appended after && to the stty command, so it runs only once
     * the port is configured.
     */
    protected abstract CommandBuilder toLaunchCommand(SerialStore store);
}
