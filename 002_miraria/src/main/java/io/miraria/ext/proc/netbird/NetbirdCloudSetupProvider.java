/*
 * Registers Netbird as a cloud setup option for the app, supplying its id, name key, webtop app,
 * 16-pixel icon and the scan that discovers it on a device.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.ext.CloudSetupProvider;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.webtop.WebtopApp;

public class NetbirdCloudSetupProvider implements CloudSetupProvider {
    @Override
    public String getId() {
        return "netbird";
    }

    @Override
    public String getNameKey() {
        return "netbird";
    }

    @Override
    public WebtopApp getWebtopApp() {
        return WebtopApp.NETBIRD;
    }

    @Override
    public LabelGraphic getGraphic() {
        return new LabelGraphic.ImageGraphic("proc:netbird_icon.svg", 16);
    }

    @Override
    public ScanProvider getScan() {
        return new NetbirdDeviceScanProvider();
    }

    /**
     * When Netbird cannot be set up, this opens the Netbird documentation page instead of failing.
     */
    @Override
    public void handleUnsupported() {
        DocumentationLink.NETBIRD.open();
    }
}
