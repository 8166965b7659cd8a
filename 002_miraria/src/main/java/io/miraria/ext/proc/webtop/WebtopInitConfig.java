/*
 * Holds immutable, JSON-deserializable setup options for a webtop store. initialize uses them in a
 * fixed order: it opens the store, ensures a session, runs the transfer-settings action
 * synchronously, installs the listed apps, and optionally opens the mobile-connect dialog.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.webtop.WebtopApp;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Builder
@Jacksonized
@Value
public class WebtopInitConfig {

    List<WebtopApp> preinstallApps;

    boolean showMobileConnect;

    public void initialize(DataStoreEntryRef<WebtopStore> ref) {
        var store = ref.getStore();
        store.open();
        store.getOrStartSession();

        WebtopTransferSettingsHubLeafProvider.Action.builder()
                .ref(ref)
                .build()
                .executeSync();
        store.installApps(preinstallApps);
        if (showMobileConnect) {
            store.openMobileConnectDialog();
        }
    }
}
