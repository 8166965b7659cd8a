package io.miraria.ext.proc.serial.impl;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellScript;
import io.miraria.core.OsType;
import io.miraria.ext.proc.serial.SerialOptionException;
import io.miraria.ext.proc.serial.SerialPortHelper;
import io.miraria.ext.proc.serial.SerialStore;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

@EqualsAndHashCode(callSuper = true)
public abstract class SttyImplementation extends SerialImplementation {

    @Override
    @SneakyThrows
    public void checkAvailable(SerialStore s, ShellControl parent) {
        // Only stty is checked here; subclasses call this first and then check their own tool.
        CommandSupport.isInPathOrThrow(parent, "stty", "STTY", null);
    }

    @Override
    @SneakyThrows
    public CommandControl toCommand(SerialStore s, ShellControl parent) {
        String flowControlCode =
                switch (s.getFlowControlWindow()) {
                    // NONE turns off both software and hardware flow control, so settings left on
                    // the device from earlier use do not carry over.
                    case NONE -> "-ixon -ixoff -crtscts";
                    case XON_XOFF -> "ixon ixoff";
                    case RTS_CTS -> "crtscts";
                    case DSR_DTR -> throw ErrorEventFactory.expected(new SerialOptionException("stty", "DSR/DTR"));
                };
        String parityControlCode =
                switch (s.getParity()) {
                    case NONE -> "-parenb";
                    case ODD -> "parenb parodd -parmrk";
                    case EVEN -> "parenb -parodd -parmrk";
                    // Mark parity is expressed as stick parity (cmspar) together with parodd.
                    case MARK -> "parenb parodd cmspar -parmrk";
                    case SPACE -> throw ErrorEventFactory.expected(new SerialOptionException("stty", "space parity"));
                };
        String dataBitsCode =
                "cs" + s.getDataBits();

        // 1 gives "-cstopb" and any other value, such as 2, gives "cstopb"; intValue unboxes, so a
        // null value would throw, which the dialog's nonNull check prevents.
        String stopBitsCode = s.getStopBits().intValue() == 1
                ? "-cstopb"
                : "cstopb";
        // BSD-style stty on macOS and BSD takes the device with -f, while GNU stty uses -F.
        var fileOption = parent.getOsType() == OsType.MACOS || parent.getOsType() == OsType.BSD ? "-f" : "-F";
        var prepare = CommandBuilder.of()
                .add("stty", fileOption)
                .add(d -> {
                    return "\"" + s.getFormattedSerialPort(d) + "\"";
                })
                .add("" + s.getBaudRate())
                .add(dataBitsCode)
                .add(stopBitsCode)
                .add(flowControlCode)
                .add(parityControlCode)
                .add("&&")
                .add(toLaunchCommand(s));
        // The port-wait script runs first so stty sees an existing device; elevation is tagged
        // with the tool name "stty".
        return parent.command(ShellScript.lines(
                                SerialPortHelper.waitForPortScript(parent, s.getSerialPort())
                                        .getValue(),
                                prepare.buildFull(parent)))
                .elevated(elevationFunction(s, "stty"));
    }

    /**
     * Returns only the tool invocation that follows "&&"; the port setup is already handled above.
     */
    protected abstract CommandBuilder toLaunchCommand(SerialStore s);
}
