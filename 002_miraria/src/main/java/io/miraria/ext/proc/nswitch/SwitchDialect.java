/*
 * Shell dialect extension that creates a switch control for a session and maps a model string to a
 * port connection state.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;

public interface SwitchDialect extends ShellDialect {

    SwitchControl createControl(ShellControl shellControl);

    PortConnectionState resolveModel(String model);
}
