/*
 * Registers the EC2 group store type with the hub: it reports the group usage category and shows
 * each group under the entry its parent reference points to. Each group is drawn with a children
 * toggle that reads and writes the showOffline flag in the group's state. The state indicator is a
 * fixed success marker.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.CountGroupStoreProvider;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;

public final class Ec2GroupStoreProvider implements CountGroupStoreProvider, DataStoreProvider {

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The entry's store must be an AwsEc2GroupStore or the cast throws; the group's own parent
        // reference, not the entry tree, decides where it is displayed.
        return ((AwsEc2GroupStore) store.getStore().asNeeded()).getParent().get();
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The toggle never mutates the state in place: it rebuilds a copy through toBuilder with
        // only showOffline changed and stores that copy on the entry.
        return StoreEntryComp.create(
                sec,
                StoreToggleComp.childrenToggle(
                        true,
                        sec,
                        e -> ((AwsEc2GroupStore.GroupState) e.getState()).isShowOffline(),
                        (e, aBoolean) -> e.setState(((AwsEc2GroupStore.GroupState) e.getState())
                                .toBuilder()
                                .showOffline(aBoolean)
                                .build())),
                preferLarge);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The status is always SUCCESS, whatever the wrapped entry holds.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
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
