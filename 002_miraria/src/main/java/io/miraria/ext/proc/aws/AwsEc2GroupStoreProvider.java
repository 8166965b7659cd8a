/*
 * Registers and renders the EC2 group store. Its id matches the store's JSON type name,
 * getStoreClasses ties it to AwsEc2GroupStore, and children are counted under the translation key
 * "Connection". The entry view adds a children toggle that reads and writes State.showOffline, and
 * getDisplayParent places the group under its AWS profile.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;

import java.util.List;

public class AwsEc2GroupStoreProvider implements CountGroupStoreProvider, DataStoreProvider {

    @Override
    public String getCountTranslationKey() {
        return "Connection";
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLess) {
        return StoreEntryComp.create(
                sec,
                StoreToggleComp.childrenToggle(
                        true,
                        sec,
                        e -> ((AwsEc2GroupStore.State) e.getState()).isShowOffline(),
                        (e, b) -> {
                            // State is immutable, so toggling builds a new copy with the flag
                            // changed and stores that copy. The cast assumes the entry's state is
                            // an AwsEc2GroupStore.State.
                            e.setState(((AwsEc2GroupStore.State) e.getState())
                                    .toBuilder()
                                    .showOffline(b)
                                    .build());
                        }),
                preferLess);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        var groupStore = (AwsEc2GroupStore) store.getStore().asNeeded();
        return groupStore.getParent();
    }

    @Override
    public String getId() {
        return "awsEc2Group";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AwsEc2GroupStore.class);
    }
}
