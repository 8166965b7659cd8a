/*
 * Registers the hcloud cloud setup option with its id, localized name key, 16-pixel SVG icon and
 * matching webtop app. Each getScan call returns a new HetznerCloudScanProvider, which detects and
 * imports the local configuration.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.ext.CloudSetupProvider;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.webtop.WebtopApp;

public final class HcloudCloudSetupProvider implements CloudSetupProvider {

    @Override
    public String getId() {
        return "hcloud";
    }

    @Override
    public String getNameKey() {
        return "hetznerCloud";
    }

    @Override
    public LabelGraphic getGraphic() {
        return new LabelGraphic.ImageGraphic("proc:hetzner_icon.svg", 16);
    }

    @Override
    public ScanProvider getScan() {
        return new HetznerCloudScanProvider();
    }

    @Override
    public WebtopApp getWebtopApp() {
        return WebtopApp.HCLOUD;
    }
}
