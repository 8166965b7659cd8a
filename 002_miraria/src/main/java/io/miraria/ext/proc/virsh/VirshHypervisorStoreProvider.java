/*
 * Registers the hypervisor store type and defines how its entries look and are edited. Each entry
 * is placed under its install and is drawn with a toggle for non-running children. A dialog edits
 * only the connection URI, and the URI is shown as a badge ahead of the default group information.
 * As a counting group provider, it labels its child count with the Connection key.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;

public final class VirshHypervisorStoreProvider
        implements CountGroupStoreProvider {

    @Override
    public String getId() {
        // Same string as the JSON type name on VirshHypervisorStore.
        return "virshHypervisor";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KVM;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VirshHypervisorStore.class);
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The toggle's getter reads showNonRunning from the store's state. Its setter copies that
        // state through toBuilder with the new flag and sets it back, so this switch and
        // enableShowAll change the same field.
        return StoreEntryComp.create(
                section,
                StoreToggleComp.childrenToggle(
                        true,
                        section,
                        store -> {
                            return ((VirshHypervisorStore.State) store.getState())
                                    .isShowNonRunning();
                        },
                        (store, enabled) -> {
                            store.setState(((VirshHypervisorStore.State) store.getState())
                                    .toBuilder()
                                    .showNonRunning(enabled)
                                    .build());
                        }),
                preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        // Returns the install reference, so a hypervisor is shown beneath the virsh installation
        // it came from.
        VirshHypervisorStore store = entry.getStore().asNeeded();
        return store.getInstall();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // Only the URI can be edited. The field starts from the current store's uri and is marked
        // non-null, and each rebuild copies the existing install reference into a new store
        // together with the field's value.
        VirshHypervisorStore enc = store.getValue().asNeeded();
        var uri = new SimpleStringProperty(enc.getUri());
        var builder = new OptionsBuilder().nameAndDescription("virshUri").addString(uri).nonNull();
        return builder.bind(
                        () -> VirshHypervisorStore.builder()
                                .install(enc.getInstall())
                                .uri(uri.getValue())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var store = section.getEntry().getStore().<VirshHypervisorStore>asNeeded();
        // The URI badge comes first, followed by whatever the counting group provider builds by
        // default.
        var information = CountGroupStoreProvider.super.buildInformation(section);
        return StoreEntryInformation.of(
                        StoreEntryBadge.ofSuccess(store.getUri()))
                .append(information);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:virsh_icon.svg";
    }

    @Override
    public String getCountTranslationKey(){
        // Translation key used to label this group's child count.
        return "Connection";
    }
}
