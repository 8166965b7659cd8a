/*
 * Supplies the cloud-setup entry with id "tailscale": its name key, a 16-pixel icon, a new device
 * scan provider for discovery, and opening the Tailscale documentation link when setup is reported
 * unsupported.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.ext.CloudSetupProvider;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.util.DocumentationLink;

public final class TailscaleCloudSetupProvider implements CloudSetupProvider {

    @Override
    public String getId() {
        return "tailscale";
    }

    @Override
    public String getNameKey() {
        return "tailscale";
    }

    @Override
    public LabelGraphic getGraphic() {
        return new LabelGraphic.ImageGraphic("proc:tailscale_icon.svg", 16);
    }

    @Override
    public ScanProvider getScan() {
        return new TailscaleDeviceScanProvider();
    }

    @Override
    public void handleUnsupported() {
        DocumentationLink.TAILSCALE.open();
    }
}
