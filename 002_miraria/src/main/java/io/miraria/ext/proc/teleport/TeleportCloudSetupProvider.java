/*
 * Registers Teleport as a cloud setup option by supplying its id, name key, icon, scan provider
 * and webtop app. When Teleport is not supported, it opens the tsh client documentation page in a
 * browser and then shows an information dialog.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.CloudSetupProvider;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.util.Hyperlinks;
import io.miraria.app.webtop.WebtopApp;

public class TeleportCloudSetupProvider implements CloudSetupProvider {

    @Override
    public String getId() {
        return "teleport";
    }

    @Override
    public String getNameKey() {
        return "teleport";
    }

    @Override
    public LabelGraphic getGraphic() {
        return new LabelGraphic.ImageGraphic("proc:teleport_icon.png", 16);
    }

    @Override
    public ScanProvider getScan() {
        return new TeleportScanProvider();
    }

    @Override
    public WebtopApp getWebtopApp() {
        return WebtopApp.TELEPORT;
    }

    @Override
    public void handleUnsupported() {
        // The documentation page is opened before the dialog is shown, so the page can load while
        // the user reads the dialog.
        Hyperlinks.open("https://goteleport.com/docs/connect-your-client/teleport-clients/tsh/");
        AppDialog.information("teleportInstall");
    }
}
