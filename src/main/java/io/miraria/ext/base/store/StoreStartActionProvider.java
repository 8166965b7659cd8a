/*
 * Adds a start entry for startable stores: the provider gives the id, label key and icon, and the
 * nested Action calls start on the referenced store and then refreshes the store list.
 */
package io.miraria.ext.base.store;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Starts a store that can be started, for example a container or a VM.
 */
public class StoreStartActionProvider implements HubLeafProvider<StartableStore> {

    @Override
    public String getId() {
        return "startStore";
    }

    @Override
    public Class<?> getApplicableClass() {
        return StartableStore.class;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<StartableStore> store) {
        return AppI18n.observable("start");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<StartableStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-play");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<StartableStore> {

        @Override
        public void executeImpl() throws Exception {
            // An exception from start leaves executeImpl, so the list refresh below is skipped.
            ref.getStore().start();
            // The refresh is requested only when a store view state exists, so the action also
            // runs without one.
            if (StoreViewState.get() != null) {
                StoreViewState.get().triggerStoreListUpdate();
            }
        }
    }
}
