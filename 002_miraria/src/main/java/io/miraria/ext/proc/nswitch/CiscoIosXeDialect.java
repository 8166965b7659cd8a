/*
 * Dialect entry for IOS-XE devices: it reports a fixed version text, creates a CiscoIosXeControl
 * and maps the status column of "show ip interface brief" onto PortConnectionState.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.dialect.DeviceShellDialect;

public final class CiscoIosXeDialect extends DeviceShellDialect implements SwitchDialect {

    @Override
    public String queryVersion(ShellControl sc) {
        return "Cisco IOS-XE";
    }

    @Override
    public String getId() {
        return "ciscoIosXe";
    }

    @Override
    public String getDisplayName() {
        return "Cisco IOS-XE";
    }

    @Override
    public SwitchControl createControl(ShellControl control) {
        return new CiscoIosXeControl(control);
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

        // Matching is exact, so "administratively down" is DISABLED while plain "down" is
        // NOT_CONNECTED; null and any other text give UNKNOWN.
        return switch (state) {
            case "down" -> PortConnectionState.NOT_CONNECTED;
            case "administratively down" -> PortConnectionState.DISABLED;
            case "up" -> PortConnectionState.CONNECTED;
            default -> PortConnectionState.UNKNOWN;
        };
    }
}
