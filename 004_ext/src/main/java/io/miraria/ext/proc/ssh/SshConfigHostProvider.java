/*
 * Connects SshConfigHostStore to the UI by supplying its edit dialog, summary text, icon, id and
 * display parent. The parent is the owning config-file entry, so hosts appear under their file.
 * guiDialog copies the store's editable values into JavaFX properties, and the bound supplier
 * builds a new store from them. That new store is written into the given store property. getId
 * returns the same string as the store's JSON type name.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;

import java.util.List;

import javafx.beans.property.Property;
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
        // asNeeded treats the entry's store as an SshConfigHostStore, and get() resolves its
        // config reference to the file entry shown as parent.
        var config = store.getStore().<SshConfigHostStore>asNeeded();
        return config.getConfig().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var value = (SshConfigHostStore) store.getValue();
        var identity = new SimpleObjectProperty<>(value.getIdentity());
        // A null Boolean is shown as off, so a store holding null gets false written back by the
        // bound supplier, even if the toggle is never touched.
        var dontInteract = new SimpleBooleanProperty(
                value.getDontInteractWithSystem() != null
                        ? value.getDontInteractWithSystem().booleanValue()
                        : false);
        var jumpServer = new SimpleBooleanProperty(
                value.getJumpServer() != null
                        ? value.getJumpServer().booleanValue()
                        : false);

        // Advanced section holding the two toggles, each with its own name, description key and
        // documentation link.
        var advanced = new OptionsBuilder()
                .nameAndDescription("useAsJumpServer")
                .documentationLink(DocumentationLink.SSH_JUMP_SERVERS)
                .addToggle(jumpServer)
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteract);

        // The identity chooser is the main section, bound to the identity property; the toggles go
        // under the advanced section.
        return new OptionsBuilder()
                .sub(IdentityChoiceBuilder.ssh(identity, false), identity)
                .subAdvanced(advanced)
                .bind(
                        () -> {
                            // The config reference and host entry are copied unchanged from the
                            // edited store; only the identity and the two flags come from the
                            // dialog.
                            return SshConfigHostStore.builder()
                                    .config(value.getConfig())
                                    .hostEntry(value.getHostEntry())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteract.get())
                                    .jumpServer(jumpServer.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        // Delegates to the store's own summary text.
        return wrapper.getEntry().getStore().<SshConfigHostStore>asNeeded().toSummary();
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return null;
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
        return List.of(SshConfigHostStore.class);
    }
}
