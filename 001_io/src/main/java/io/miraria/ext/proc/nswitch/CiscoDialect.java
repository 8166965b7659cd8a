/*
 * Describes the Cisco IOS switch dialect: fixed identifiers and display names, a factory that
 * builds a switch view on a shell session, and a mapping from the status text of interface
 * listings to PortStatus values.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.dialect.UnsupportedShellDialect;

public final class CiscoDialect extends UnsupportedShellDialect implements SwitchDialect {

    @Override
    public String queryVersion(ShellControl in) {
        return "Cisco IOS";
    }

    @Override
    public String getId() {
        return "cisco";
    }

    @Override
    public String getDisplayName() {
        return "Cisco IOS";
    }

    @Override
    public SwitchView createView(ShellControl p) {
        return new CiscoSwitchView(p);
    }

    @Override
    public String getLicenseFeatureId() {
        return "cisco";
    }

    @Override
    public PortStatus parsePortStatus(String string) {
        if (string == null) {
            return PortStatus.UNKNOWN;
        }

        if (string.equals("notconnect")) {
            return PortStatus.NOT_CONNECTED;
        }

        if (string.equals("disabled")) {
            return PortStatus.DISABLED;
        }

        if (string.equals("connected")) {
            return PortStatus.CONNECTED;
        }

        if (string.equals("suspended")) {
            return PortStatus.DISABLED;
        }

        if (string.equals("err-disabled")) {
            return PortStatus.DISABLED;
        }

        return PortStatus.UNKNOWN;
    }
}
