/*
 * Offers a major, custom-category hub action for webtop stores, with a localized name and a cast
 * icon. Its nested Action, once built for a store reference, creates a default mobile-connect
 * configuration from that reference and opens the connect dialog with it.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class WebtopMobileConnectHubLeafProvider implements HubLeafProvider<WebtopStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public StoreActionCategory getCategory() {
        return StoreActionCategory.CUSTOM;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<WebtopStore> store) {
        return AppI18n.observable("webtopMobileConnect");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<WebtopStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-cast-connected");
    }

    @Override
    public Class<?> getApplicableClass() {
        return WebtopStore.class;
    }

    @Override
    public String getId() {
        // The id is the same string as the localized name key used by getName.
        return "webtopMobileConnect";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<WebtopStore> {

        @Override
        public void executeImpl() throws Exception {
            // The configuration is built first because showDialog receives both the reference and
            // this configuration.
            var config = WebtopMobileConnect.createDefault(ref);
            WebtopMobileConnect.showDialog(ref, config);
        }
    }
}
