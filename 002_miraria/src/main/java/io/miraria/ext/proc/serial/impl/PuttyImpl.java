/*
 * Opens a serial port through PuTTY's plink command-line client. The availability check and the
 * command share findPlinkInstallation, which prefers the standard Windows install folder and
 * otherwise searches the shell's programs. The command waits for the port, then runs plink with
 * the quoted port and a single -sercfg string. It is elevated when the port is not both readable
 * and writable.
 */
package io.miraria.ext.proc.serial.impl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellScript;
import io.miraria.app.util.FilePath;
import io.miraria.app.util.OsType;
import io.miraria.ext.proc.serial.SerialPortSupport;
import io.miraria.ext.proc.serial.SerialStore;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

@JsonTypeName("putty")
@EqualsAndHashCode(callSuper = true)
public final class PuttyImpl extends SerialImplementation {

    @Override
    public String getName() {
        return "plink";
    }

    @Override
    @SneakyThrows
    public void checkAvailable(SerialStore store, ShellControl sc) {
        // Falls back to the PATH check only when neither the install folder nor the program search
        // found plink; that check throws if plink is absent.
        if (findPlinkInstallation(sc).isEmpty()) {
            CommandSupport.isInPathOrThrow(sc, "plink", "PuTTY plink", null);
        }
    }

    @Override
    @SneakyThrows
    public CommandControl toCommand(SerialStore store, ShellControl sc) {
        var flowArg =
                switch (store.getFlowControlWindow()) {
                    case NONE -> "N";
                    case XON_XOFF -> "X";
                    case RTS_CTS -> "R";
                    case DSR_DTR -> "D";
                };
        var parityArg =
                switch (store.getParity()) {
                    case NONE -> "n";
                    case ODD -> "o";
                    case EVEN -> "e";
                    case MARK -> "m";
                    case SPACE -> "s";
                };
        // Settings are joined as baud,data,parity,stop,flow. For example, 9600 baud, 8 data bits,
        // no parity, 1 stop bit and no flow control give "9600,8,n,1,N".
        var sercfg = store.getBaudRate() + "," + store.getDataBits() + "," + parityArg + "," + store.getStopBits()
                + "," + flowArg;

        var cmd = CommandBuilder.of()
                .addFile(pc -> {
                    // Resolved again against the shell the command is built for; orElseThrow
                    // raises if plink cannot be found there.
                    return findPlinkInstallation(pc).orElseThrow();
                })
                .add("-serial")
                .add(pc -> {
                    return "\"" + store.getFormattedSerialPort(pc) + "\"";
                })
                .add("-sercfg", sercfg);

        // The port wait script comes first in the script, ahead of the plink line.
        return sc.command(ShellScript.lines(
                                SerialPortSupport.waitForPortScript(sc, store.getSerialPort())
                                        .getValue(),
                                cmd.buildFull(sc)))
                .elevated(elevationFunction(store, "putty"));
    }

    /**
     * On Windows, the PuTTY folder under ProgramFiles is tried first, and a missing ProgramFiles
     * variable throws. Other systems go straight to findProgram.
     */
    private Optional<FilePath> findPlinkInstallation(ShellControl st) throws Exception {
        if (st.getOsType() == OsType.WINDOWS) {
            var expected =
                    FilePath.of(st.view().getEnvironmentVariableOrThrow("ProgramFiles"))
                            .join("PuTTY", "plink.exe");
            if (st.view().fileExists(expected)) {
                return Optional.of(expected);
            }
        }

        return st.view().findProgram("plink");
    }
}
