package io.miraria.ext.proc.serial;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellScript;
import io.miraria.core.OsType;

/**
 * Scripts around a serial port of a host.
 */
public final class SerialPortHelper {

    private SerialPortHelper() {}

    /**
     * A script that waits until the port's device exists, as an adapter that is plugged in later makes it. Windows
     * opens its ports by name, so nothing is waited for there.
     */
    public static ShellScript waitForPortScript(ShellControl sc, String port) {
        if (sc.getOsType() == OsType.WINDOWS) {
            return new ShellScript("");
        }

        var device = port.startsWith("/") ? port : "/dev/" + port;
        var quoted = "'" + device.replace("'", "'\\''") + "'";
        return new ShellScript("while [ ! -e " + quoted + " ]; do echo 'Waiting for " + device.replace("'", "")
                + " ...'; sleep 1; done");
    }
}
