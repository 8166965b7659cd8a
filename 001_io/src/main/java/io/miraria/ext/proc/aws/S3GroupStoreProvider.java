/*
 * Registers the awsS3Group store type. It maps that id to S3GroupStore, places entries in the
 * GROUP category and shows each one under the profile its group refers to. The state display is
 * fixed to success.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;

public final class S3GroupStoreProvider implements CountGroupStoreProvider, DataStoreProvider {

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // Assumes the entry holds an S3GroupStore, so the entry appears under the profile set as
        // its parent.
        var bs = (S3GroupStore) store.getStore().asNeeded();
        return bs.getParent();
    }

    @Override
    public String getId() {
        return "awsS3Group";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(S3GroupStore.class);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SERVICES;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The state is a constant SUCCESS; no check is run against AWS.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }
}
