/*
 * Read access to a system's OS type, OS name, shell dialect and tty state.
 */
package io.miraria.app.process;

import io.miraria.core.OsType;

public interface SystemState {

    OsType.Any getOsType();

    String getOsName();

    ShellDialect getShellDialect();

    ShellTtyState getTtyState();
}
