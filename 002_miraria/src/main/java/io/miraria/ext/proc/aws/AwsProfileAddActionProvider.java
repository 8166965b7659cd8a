/*
 * Adds a major hub action on AWS installation entries that opens the store creation dialog for a
 * new profile tied to that installation. The profile is marked as not read from the config file,
 * which is one of the cases that makes the installation syncable in AwsInstallProvider.isSyncable.
 * After creation the installation's children are refreshed so the new profile appears under it.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class AwsProfileAddActionProvider implements HubLeafProvider<AwsInstallStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<AwsInstallStore> store) {
        return Action.builder().ref(store).build();
    }

    @JsonTypeName("awsAddProfile")
    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<AwsInstallStore> {

        @Override
        public void executeImpl() {
            // No name is preset here, unlike the default-profile dialog in AwsInstallStore, so the
            // user chooses it.
            StoreCreationDialog.showCreation(
                    null,
                    AwsProfileStore.builder().install(ref).sourceFromFile(false).build(),
                    null,
                    entry -> {
                        // The refresh is given the created entry.
                        DataStorage.get().refreshChildren(entry);
                    },
                    true);
        }
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<AwsInstallStore> store) {
        return AppI18n.observable("addProfile");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<AwsInstallStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-domain-plus");
    }

    @Override
    public Class<AwsInstallStore> getApplicableClass() {
        return AwsInstallStore.class;
    }
}
