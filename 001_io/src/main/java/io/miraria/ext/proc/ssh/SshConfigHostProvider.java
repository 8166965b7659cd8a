/*
 * Provides the UI and registration for SSH config host stores under the id "sshConfigHost": each
 * store is shown beneath its config store entry, and its summary comes from the store. The edit
 * dialog offers an identity choice and an advanced toggle for limited system interaction. Its bind
 * step writes a new store, built from the edited store's config and host entry plus the dialog
 * values, back into the given property.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class SshConfigHostProvider extends SshStoreProvider {

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CONFIG;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The display parent is the config store entry the host was parsed from.
        var p = store.getStore().<SshConfigFileHostStore>asNeeded();
        return p.getConfig().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> property) {
        // The property is expected to hold a SshConfigFileHostStore; any other store type fails
        // this cast.
        var st = (SshConfigFileHostStore) property.getValue();

        var identity = new SimpleObjectProperty<>(st.getIdentity());
        var dontInteractProperty =
                new SimpleBooleanProperty(st.getDontInteractWithSystem() != null ? st.getDontInteractWithSystem() : false);
        var systemBuilder = new OptionsBuilder()
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteractProperty);
        // Identity choices are resolved against the config's host when it has one, otherwise
        // against the local entry.
        var gateway = st.getConfig() != null
                && st.getConfig().getStore().getHost() != null
                ? st.getConfig().getStore().getHost()
                : DataStorage.get().local().ref();
        var identityBuilder = new IdentityChoiceBuilder(
                        identity,
                        true,
                        false,
                        true,
                        true,
                        true,
                        true,
                        "identityChoice",
                        new ReadOnlyStringWrapper("passwordAuthentication"),
                        new ReadOnlyObjectWrapper<>(gateway));

        return new OptionsBuilder()
                .sub(identityBuilder.build(), identity)
                .subAdvanced(systemBuilder)
                .bind(
                        () -> {
                            // The supplier builds a new store on each call from the current
                            // property values rather than changing the old one.
                            return SshConfigFileHostStore.builder()
                                    .config(st.getConfig())
                                    .hostEntry(st.getHostEntry())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteractProperty.get())
                                    .build();
                        },
                        property)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper w) {
        var store = w.getEntry().getStore().<SshConfigFileHostStore>asNeeded();
        return store.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public String getId() {
        return "sshConfigHost";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshConfigFileHostStore.class);
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return null;
    }
}
