/*
 * Opens the port with PuTTY's plink, which takes the whole line configuration as a single -sercfg
 * argument. Unlike the stty-based tools, it needs no separate setup step and has a code for every
 * parity and flow-control value. Plink is looked for first in the Windows PuTTY install folder and
 * then on the PATH, both when checking availability and when building the command. The generated
 * script waits for the port first, then runs plink, elevated when the port is not accessible.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellScript;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.serial.SerialPortHelper;
import io.miraria.ext.proc.serial.SerialStore;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

@JsonTypeName("putty")
@EqualsAndHashCode(callSuper = true)
public final class PlinkImplementation extends SerialImplementation {

    @Override
    public String getName() {
        return "plink";
    }

    @Override
    @SneakyThrows
    public void checkAvailable(SerialStore s, ShellControl parent) {
        // The PATH check is used only as a fallback when no installation is found; it throws an
        // error that names PuTTY plink.
        if (findPlinkInstallation(parent).isEmpty()) {
            CommandSupport.isInPathOrThrow(parent, "plink", "PuTTY plink", null);
        }
    }

    @Override
    @SneakyThrows
    public CommandControl toCommand(SerialStore s, ShellControl parent) {
        // These are the single-letter flow-control codes accepted by -sercfg.
        String flowControlCode =
                switch (s.getFlowControlWindow()) {
                    case NONE -> "N";
                    case XON_XOFF -> "X";
                    case RTS_CTS -> "R";
                    case DSR_DTR -> "D";
                };
        String parityControlCode =
                switch (s.getParity()) {
                    case NONE -> "n";
                    case ODD -> "o";
                    case EVEN -> "e";
                    case MARK -> "m";
                    case SPACE -> "s";
                };
        // Example: 115200 baud, 8 data bits, no parity, 1 stop bit and no flow control give
        // "115200,8,n,1,N".
        var serialConfig =
                s.getBaudRate() + "," + s.getDataBits() + "," + parityControlCode + "," + s.getStopBits() + ","
                        + flowControlCode;
        var builder = CommandBuilder.of()
                .addFile(sub -> {
                    // The path is resolved on the shell the command is built for; orElseThrow
                    // throws NoSuchElementException if plink cannot be found at that point.
                    var installation = findPlinkInstallation(sub);
                    return installation.orElseThrow();
                })
                .add("-serial")
                .add(sub -> "\"" + s.getFormattedSerialPort(sub) + "\"")
                .add("-sercfg", serialConfig);
        // The port-wait script comes first so plink starts only once the device exists; the
        // elevation decision is tagged with the tool name "putty".
        return parent.command(ShellScript.lines(
                                SerialPortHelper.waitForPortScript(parent, s.getSerialPort())
                                        .getValue(),
                                builder.buildFull(parent)))
                .elevated(elevationFunction(s, "putty"));
    }

    private Optional<FilePath> findPlinkInstallation(ShellControl sc) throws Exception {
        // On Windows, %ProgramFiles%\PuTTY\plink.exe is tried first; getEnvironmentVariableOrThrow
        // fails if ProgramFiles is not set.
        if (sc.getOsType() == OsType.WINDOWS) {
            var path = FilePath.of(sc.view().getEnvironmentVariableOrThrow("ProgramFiles"))
                    .join("PuTTY", "plink.exe");
            if (sc.view().fileExists(path)) {
                return Optional.of(path);
            }
        }

        // Otherwise, or if that file is missing, the program is looked up by name, which may
        // return empty.
        return sc.view().findProgram("plink");
    }
}
