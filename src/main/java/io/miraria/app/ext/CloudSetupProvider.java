package io.miraria.app.ext;

import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.webtop.WebtopApp;

/**
 * A cloud whose command-line tool a connection can be set up with: its scan, and the webtop app that holds its tool.
 */
public interface CloudSetupProvider {

    String getId();

    String getNameKey();

    LabelGraphic getGraphic();

    ScanProvider getScan();

    WebtopApp getWebtopApp();

    /**
     * What the user is shown where the cloud's tool can't be set up here, for example its installation guide.
     */
    default void handleUnsupported() {}
}
