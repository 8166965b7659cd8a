/*
 * Adds a restart entry for stores that can be both stopped and started. The provider supplies the
 * id, label key and icon, and its Action calls stop and then start on the referenced store.
 * Afterwards it asks the store view, if one exists, to refresh the store list.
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
 * Restarts a store that can be stopped and started: it stops it, then starts it again.
 */
public class StoreRestartActionProvider implements HubLeafProvider<StoppableStore> {

    @Override
    public String getId() {
        return "restartStore";
    }

    @Override
    public Class<?> getApplicableClass() {
        return StoppableStore.class;
    }

    @Override
    public boolean isApplicable(DataStoreEntryRef<StoppableStore> store) {
        // Besides the base check, the store must also be startable, because the Action casts it to
        // StartableStore after stopping it.
        return HubLeafProvider.super.isApplicable(store) && store.getStore() instanceof StartableStore;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<StoppableStore> store) {
        return AppI18n.observable("restart");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<StoppableStore> store) {
        return new LabelGraphic.IconGraphic("mdi2r-restart");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<StoppableStore> {

        @Override
        public void executeImpl() throws Exception {
            // Stop runs first; if it throws, start is never reached and no refresh is requested.
            ref.getStore().stop();
            ((StartableStore) ref.getStore()).start();
            if (StoreViewState.get() != null) {
                StoreViewState.get().triggerStoreListUpdate();
            }
        }
    }
}
