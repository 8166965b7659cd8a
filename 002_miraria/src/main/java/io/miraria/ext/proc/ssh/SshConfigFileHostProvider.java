/*
 * Provides the editor and display hooks for store entries of type WebtopMobileConnect, each one a
 * host listed in an SSH config file. The dialog edits only the identity and two advanced toggles.
 * It then rebuilds the store from the old store's config reference and host entry plus the edited
 * values, and writes the result back into the passed property. Entries are shown under the config
 * store that holds them. Summary text comes from the store's own toSummary.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class SshConfigFileHostProvider extends SshBaseStoreProvider {

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CONFIG;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The display parent is the config reference held by the store, so each listed host
        // appears nested under the config entry it came from.
        return ((WebtopMobileConnect) store.getStore().asNeeded()).getConfig();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var old = (WebtopMobileConnect) store.getValue();
        var identity = new SimpleObjectProperty<>(old.getIdentity());
        // Both flags are nullable on the store; a null value is shown as an unchecked toggle.
        var doNotInteract = new SimpleBooleanProperty(
                old.getDontInteractWithSystem() != null ? old.getDontInteractWithSystem() : false);
        var disableShellInitTimeout = new SimpleBooleanProperty(
                old.getDisableShellInitTimeout() != null ? old.getDisableShellInitTimeout() : false);

        var advancedOptions = new OptionsBuilder()
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(doNotInteract)
                .nameAndDescription("sshDisableShellInitTimeout")
                .documentationLink(DocumentationLink.SSH_DISABLE_TIMEOUT)
                .addToggle(disableShellInitTimeout);

        // The identity chooser is given the host where the config file lives. It falls back to the
        // local machine when there is no config or the config has no host.
        var localOpt = old.getConfig() != null && old.getConfig().getStore().getHost() != null ? old.getConfig()
                .getStore()
                .getHost() : DataStorage.get().local().ref();
        var builder = new IdentityChoiceBuilder(
                        identity,
                        model.getSyncable(),
                        true,
                        false,
                        true,
                        true,
                        true,
                        "identityChoice",
                        new ReadOnlyStringWrapper("passwordAuthentication"),
                        new ReadOnlyObjectWrapper(localOpt))
                .build();

        // The bound supplier creates a new store from the current property values rather than
        // modifying the old one. Only config and host entry are carried over unchanged from the
        // old store.
        return new OptionsBuilder()
                .sub(builder, identity)
                .subAdvanced(advancedOptions, model.getUuid().toString())
                .bind(
                        () -> WebtopMobileConnect.builder()
                                .config(old.getConfig())
                                .hostEntry(old.getHostEntry())
                                .identity(identity.get())
                                .dontInteractWithSystem(doNotInteract.get())
                                .disableShellInitTimeout(disableShellInitTimeout.get())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper entry) {
        var r = (WebtopMobileConnect) entry.getEntry().getStore().asNeeded();
        return r.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public String getId() {
        // This id is the same string as the JSON type name on WebtopMobileConnect.
        return "sshConfigHost";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(WebtopMobileConnect.class);
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return null;
    }
}
