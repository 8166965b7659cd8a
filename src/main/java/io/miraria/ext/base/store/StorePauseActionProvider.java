/*
 * Hub action for pauseable stores, labelled through the pause translation key and shown with a
 * pause icon. Running it calls the store's pause method and then asks the store view, if one
 * exists, to update its list.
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
 * Pauses a store that can be paused, for example a container.
 */
public class StorePauseActionProvider implements HubLeafProvider<PauseableStore> {

    @Override
    public String getId() {
        return "pauseStore";
    }

    @Override
    public Class<?> getApplicableClass() {
        return PauseableStore.class;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<PauseableStore> store) {
        return AppI18n.observable("pause");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<PauseableStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-pause");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<PauseableStore> {

        @Override
        public void executeImpl() throws Exception {
            // If pause throws, the exception propagates and the list is not updated.
            ref.getStore().pause();
            // The list update is skipped when there is no store view state.
            if (StoreViewState.get() != null) {
                StoreViewState.get().triggerStoreListUpdate();
            }
        }
    }
}
