/*
 * Dialect entry for NX-OS devices: it reports a fixed version text, creates a CiscoNxOsControl and
 * maps status column text onto PortConnectionState.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.dialect.DeviceShellDialect;

public final class CiscoNxOsDialect extends DeviceShellDialect implements SwitchDialect {

    @Override
    public String queryVersion(ShellControl sc) {
        return "Cisco NX-OS";
    }

    @Override
    public String getId() {
        return "ciscoNxOs";
    }

    @Override
    public String getDisplayName() {
        return "Cisco NX-OS";
    }

    @Override
    public SwitchControl createControl(ShellControl control) {
        return new CiscoNxOsControl(control);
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

        // Values must match the status column text exactly; "notconnec" and "xcvrAbsen" both count
        // as NOT_CONNECTED, and null or any other text gives UNKNOWN.
        return switch (state) {
            case "notconnec", "xcvrAbsen" -> PortConnectionState.NOT_CONNECTED;
            case "connected" -> PortConnectionState.CONNECTED;
            default -> PortConnectionState.UNKNOWN;
        };
    }
}
