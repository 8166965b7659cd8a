/*
 * Dialect entry for IOS devices: it reports a fixed version text without querying the shell,
 * creates a CiscoIosControl for switch operations, and maps the status column of "show interface
 * status" onto PortConnectionState.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.dialect.DeviceShellDialect;

public final class CiscoIosDialect extends DeviceShellDialect implements SwitchDialect {

    @Override
    public String queryVersion(ShellControl sc) {
        return "Cisco IOS";
    }

    @Override
    public String getId() {
        return "ciscoIos";
    }

    @Override
    public String getDisplayName() {
        return "Cisco IOS";
    }

    @Override
    public SwitchControl createControl(ShellControl control) {
        return new CiscoIosControl(control);
    }

    @Override
    public String getLicenseFeatureId() {
        return "cisco";
    }

    @Override
    public PortConnectionState resolveModel(String state) {
        if(state == null) {
            return PortConnectionState.UNKNOWN;
        }

        // suspended and err-disabled both count as DISABLED; null and any unlisted text give
        // UNKNOWN.
        return switch (state) {
            case "notconnect" -> PortConnectionState.NOT_CONNECTED;
            case "disabled" -> PortConnectionState.DISABLED;
            case "connected" -> PortConnectionState.CONNECTED;
            case "suspended" -> PortConnectionState.DISABLED;
            case "err-disabled" -> PortConnectionState.DISABLED;
            default -> PortConnectionState.UNKNOWN;
        };
    }
}
