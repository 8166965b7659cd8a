/*
 * Registers how Hetzner Cloud context entries behave in the hub, linking each one to
 * `HcloudContextStore`. Refreshing a context goes through its parent install entry, and the
 * context is also displayed under that install entry. The custom entry component is a children
 * toggle that reads and writes the `showNonRunning` flag in the entry's `State`.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

public final class HcloudContextProvider implements CountGroupStoreProvider {

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HcloudContextStore.class);
    }

    @Override
    public void onChildrenRefresh(DataStoreEntry entry) {
        var store = (HcloudContextStore) entry.getStore().asNeeded();
        // Refreshes the children of the parent install entry rather than this context, so the
        // install's `listChildren` builds the context entries again.
        DataStorage.get().refreshChildren(store.getInstall().get());
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HCLOUD;
    }

    @Override
    public String getId() {
        return "hcloudContext";
    }

    @Override
    public String getCountTranslationKey() {
        return "Connection";
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The getter reads the flag from the entry's `State`. `State` is immutable, so the setter
        // builds a changed copy with `toBuilder` and stores it on the entry.
        return StoreEntryComp.create(sec, StoreToggleComp.childrenToggle(true, sec, e -> {
            var state = (HcloudContextStore.State) e.getState();
            return state.isShowNonRunning();
        }, (e,val)-> {
            var state = (HcloudContextStore.State) e.getState();
            e.setState(state.toBuilder().showNonRunning(val).build());
        }), preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // Returning the install reference makes each context appear nested under the install it
        // was listed from.
        var omg = (HcloudContextStore) store.getStore().asNeeded();
        return omg.getInstall();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hetzner_icon.svg";
    }
}
