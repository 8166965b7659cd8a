/*
 * Dialect entry for Junos OS with a fixed version text and display name; it creates no switch
 * control and returns null as its license feature id.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.dialect.DeviceShellDialect;

public final class JunosOsDialect extends DeviceShellDialect {

    @Override
    public String queryVersion(ShellControl sc) {
        return "Junos OS";
    }

    @Override
    public String getId() {
        return "junosOs";
    }

    @Override
    public String getDisplayName() {
        return "Junos OS";
    }

    @Override
    public String getLicenseFeatureId() {
        return null;
    }
}
