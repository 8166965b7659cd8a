/*
 * Adds a stop entry for stoppable stores: the provider gives the id, label key and icon, and the
 * nested Action calls stop on the referenced store and then refreshes the store list.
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
 * Stops a store that can be stopped, for example a container or a VM.
 */
public class StoreStopActionProvider implements HubLeafProvider<StoppableStore> {

    @Override
    public String getId() {
        return "stopStore";
    }

    @Override
    public Class<?> getApplicableClass() {
        return StoppableStore.class;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<StoppableStore> store) {
        return AppI18n.observable("stop");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<StoppableStore> store) {
        return new LabelGraphic.IconGraphic("mdi2s-stop");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<StoppableStore> {

        @Override
        public void executeImpl() throws Exception {
            // If stop throws, the exception leaves executeImpl and no list refresh is requested.
            ref.getStore().stop();
            // Refreshing the store list lets the changed state show; without a view state this
            // step is skipped.
            if (StoreViewState.get() != null) {
                StoreViewState.get().triggerStoreListUpdate();
            }
        }
    }
}
