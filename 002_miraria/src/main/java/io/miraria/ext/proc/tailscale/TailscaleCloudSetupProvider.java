/*
 * Registers Tailscale as a cloud setup choice with the id and name key "tailscale", tied to the
 * Tailscale webtop app and a 16-pixel icon. Each call to getScan builds a new
 * TailscaleScanProvider rather than sharing one. When the setup is unsupported, the Tailscale
 * documentation link is opened instead.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.ext.CloudSetupProvider;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.webtop.WebtopApp;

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
    public WebtopApp getWebtopApp() {
        return WebtopApp.TAILSCALE;
    }

    @Override
    public LabelGraphic getGraphic() {
        return new LabelGraphic.ImageGraphic("proc:tailscale_icon.svg", 16);
    }

    @Override
    public ScanProvider getScan() {
        return new TailscaleScanProvider();
    }

    @Override
    public void handleUnsupported() {
        DocumentationLink.TAILSCALE.open();
    }
}
