package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellDumbMode;

/**
 * The shell of a network device, which only accepts its own command language. The connection stays
 * open without the shell initialization, and the device's own control talks to it line by line.
 */
public abstract class DeviceShellDialect extends UnsupportedShellDialect {

    @Override
    public ShellDumbMode getDumbMode() {
        return new UnsupportedDumbMode(getDisplayName() + " devices do not support system interaction");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getId() + ")";
    }
}
