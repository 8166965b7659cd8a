/*
 * Tells the hub how Proxmox container entries are shown, nested and edited. Entries sit under
 * their install entry and are hidden when not running, unless the install's state allows
 * non-running ones. Each entry shows a vmid summary plus state text built from the saved
 * ContainerStoreState. The edit dialog changes only the identity and rebuilds the store around it.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class ProxmoxContainerStoreProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper entry) {
        var store = (ProxmoxContainerStore) entry.getEntry().getStore().asNeeded();
        var saved = store.getState();
        // Boolean.TRUE.equals treats a null running flag as not running, so an entry with unknown
        // state is also hidden unless isShowNonRunning is true.
        if (!Boolean.TRUE.equals(saved.getRunning())
                && !store.getInstall().getStore().getState().isShowNonRunning()) {
            return false;
        }

        return true;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var cont = (ProxmoxContainerStore) store.getStore().asNeeded();
        // Returning the install reference's entry nests each container under its Proxmox install.
        return cont.getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var c = (ProxmoxContainerStore) p.getValue();
        var id = new SimpleObjectProperty<>(c.getIdentity());
        // vmid, install and name are copied from the current store. The bound supplier builds a
        // new store from them and the identity property's current value, and that store is written
        // into p.
        var dialog = new OptionsBuilder()
                .sub(IdentityChoiceBuilder.container(id), id)
                .bind(
                        () -> ProxmoxContainerStore.builder()
                                .vmid(c.getVmid())
                                .install(c.getInstall())
                                .identity(id.getValue())
                                .name(c.getName())
                                .build(),
                        p)
                .buildDialog();
        return dialog;
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var cont = (ProxmoxContainerStore) wrapper.getEntry().getStore().asNeeded();
        return "vmid " + cont.getVmid();
    }

    @Override
    public String getId() {
        return "proxmoxContainer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ProxmoxContainerStore.class);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return StoreStateFormat.shellStore(
                section, (ContainerStoreState state) -> {
                    // A null or false shellMissing yields null in the first slot, followed by the
                    // saved container state string.
                    String shellMissing = state.getShellMissing() != null && state.getShellMissing()
                            ? "No shell available"
                            : null;
                    return new String[] {shellMissing, state.getContainerState()};
                }, null);
    }
}
