/*
 * Shell dialect for switches, adding a view factory and port status parsing.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;

public interface SwitchDialect extends ShellDialect {

    SwitchView createView(ShellControl p);

    PortStatus parsePortStatus(String string);
}
