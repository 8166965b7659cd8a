/*
 * Registers the awsProfile store type and supplies its dialog, its place under its install in the
 * hierarchy and its badges. File profiles get a read-only dialog showing name and region, while
 * profiles with their own keys get editable fields whose values are bound back into a new store
 * built from the current one.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Each method that reads the entry's store casts it with asNeeded to AwsProfileStore, so the entry
 * must hold that type.
 */
public final class AwsProfileStoreProvider implements DataStoreProvider {

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var profile = (AwsProfileStore) store.getValue();
        // Profiles from a file only show their name and region, with an empty string for a missing
        // region, and cannot be edited here.
        if (profile.isFromFile()) {
            return new OptionsBuilder()
                    .nameAndDescription("awsProfileName")
                    .addStaticString(profile.getName())
                    .nameAndDescription("awsProfileRegion")
                    .addStaticString(profile.getRegion() != null ? profile.getRegion() : "")
                    .buildDialog();
        }

        // Each field is backed by its own property, initialized from the current store.
        var name = new SimpleStringProperty(profile.getName());
        var region = new SimpleStringProperty(profile.getRegion());
        var accessKeyId = new SimpleStringProperty(profile.getAccessKeyId());
        var secretAccessKey = new SimpleObjectProperty<>(profile.getSecretAccessKey());
        // The bound supplier rebuilds the store from the properties, taking the install and config
        // details from the current store and always marking the result as not coming from a file.
        return new OptionsBuilder()
                .nameAndDescription("awsProfileName")
                .addString(name)
                .nonNull()
                .nameAndDescription("awsProfileRegion")
                .addString(region)
                .nameAndDescription("awsAccessKeyId")
                .documentationLink(DocumentationLink.AWS)
                .addString(accessKeyId)
                .nonNull()
                .nameAndDescription("awsSecretAccessKey")
                .addSecret(secretAccessKey, model.getExistingEntry() != null)
                .nonNull()
                .bind(
                        () -> profile.toBuilder()
                                .name(name.get())
                                .region(region.get())
                                .accessKeyId(accessKeyId.get())
                                .secretAccessKey(secretAccessKey.get())
                                .sourceFromFile(false)
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        return entry.getStore().<AwsProfileStore>asNeeded().getInstall();
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry entry) {
        // Unlike getDisplayParent, a missing install yields no parent entry instead of a call to
        // get on null.
        var install = entry.getStore().<AwsProfileStore>asNeeded().getInstall();
        return install != null ? install.get() : null;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var profile = section.getWrapper().getEntry().getStore().<AwsProfileStore>asNeeded();
        // The second badge reads Vault for profiles with their own keys; file profiles pass null
        // in its place.
        return StoreEntryInformation.of(
                StoreEntryBadge.ofSetting(profile.getRegion()),
                StoreEntryBadge.ofSetting(profile.isFromFile() ? null : "Vault"));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.AWS;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:aws_icon.svg";
    }

    @Override
    public String getId() {
        return "awsProfile";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AwsProfileStore.class);
    }
}
