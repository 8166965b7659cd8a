package io.miraria.app.ext;

import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.webtop.WebtopApp;

import java.util.List;
import java.util.ServiceLoader;

/**
 * A cloud whose command-line tool a connection can be set up with: its scan, and the webtop app that holds its tool.
 */
public interface CloudSetupProvider {

    static List<CloudSetupProvider> getAll() {
        return ServiceLoader.load(CloudSetupProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .toList();
    }

    String getId();

    String getNameKey();

    LabelGraphic getGraphic();

    ScanProvider getScan();

    WebtopApp getWebtopApp();

    /**
     * What the user is shown where the cloud's tool can't be set up here, for example its installation guide.
     */
    default void handleUnsupported() {}

    /**
     * Sets the cloud up on the local machine: where its tool is installed, its scan adds its connections; elsewhere
     * the user is shown how to install it.
     */
    default void setup() throws Throwable {
        var local = DataStorage.get().local();
        var sc = local.<ShellStore>ref().getStore().getOrStartSession();
        var scan = getScan();
        var opportunity = scan.create(local, sc);
        if (opportunity == null || opportunity.isDisabled()) {
            handleUnsupported();
            return;
        }

        scan.scan(local, sc);
    }
}
