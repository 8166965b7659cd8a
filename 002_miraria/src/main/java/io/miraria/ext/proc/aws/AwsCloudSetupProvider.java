/*
 * Plugs AWS into the application's cloud setup: it supplies the id and label key "aws", a 16-pixel
 * icon, a scanner for local installations and the matching webtop app.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.CloudSetupProvider;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.util.Hyperlinks;
import io.miraria.app.webtop.WebtopApp;

public final class AwsCloudSetupProvider implements CloudSetupProvider {

    @Override
    public String getId() {
        return "aws";
    }

    @Override
    public String getNameKey() {
        return "aws";
    }

    @Override
    public LabelGraphic getGraphic() {
        return new LabelGraphic.ImageGraphic("proc:aws_icon.svg", 16);
    }

    @Override
    public ScanProvider getScan() {
        // A fresh scanner is returned on each call; the scanner keeps no fields, so callers share
        // no state through it.
        return new AwsScanProvider();
    }

    @Override
    public WebtopApp getWebtopApp() {
        return WebtopApp.AWS;
    }

    @Override
    public void handleUnsupported() {
        // When the integration is unsupported, the CLI installation guide opens first, then an
        // information dialog keyed "awsCliInstall" follows.
        Hyperlinks.open("https://docs.aws.amazon.com/cli/latest/userguide/getting-started-install.html");
        AppDialog.information("awsCliInstall");
    }
}
